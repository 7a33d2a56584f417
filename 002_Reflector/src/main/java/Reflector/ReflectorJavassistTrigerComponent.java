/*
 * Declares a call that takes a class name, an instance, a method name and parameters.
 */
package Reflector;

public abstract class ReflectorJavassistTrigerComponent {
	public abstract Object invoke( String className, Object inst, String methodName, Object[] params );
}
