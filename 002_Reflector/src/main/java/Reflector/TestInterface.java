/*
 * Declares one string constant; interface fields are implicitly public, static and final.
 */
package Reflector;

interface TestInterface {
	String str = "TestInterface";
}
