/*
 * Package-private class with an empty body that gets the str constant only by implementing
 * TestInterface.
 */
package Reflector;

class TestInterfaceClass implements TestInterface{
}
