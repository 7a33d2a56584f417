/*
 * Declares a call taking an instance and a parameter array, plus a string accessor.
 */
package Reflector;

public interface ReflectorJavaCompilerAPIProxy
{
	public abstract Object invoke( Object instance, Object[] params );
	public abstract String getValue();
}
