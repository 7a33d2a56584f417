/*
 * Declares four groups of reflective calls, each taking its target as a class name, an instance or
 * a Method. invoke makes one call with a flat argument array. invokeParallels takes one target and
 * a two-dimensional argument array. invokeDiffParallels and invokeChain take arrays of targets and
 * methods. Every method returns Object or Object[] and may throw Exception.
 */
package Reflector;

import java.lang.reflect.Method;

public interface Reflector_Interface {
	public Object invoke( String cls_name, String method_name, Object[] params )	throws Exception;
	public Object invoke( Object obj, String method_name, Object[] params )			throws Exception;
	public Object invoke( Object obj, Method m, Object[] params )					throws Exception;

	public Object[] invokeParallels(String cls_name, String method_name, Object[][] params) throws Exception;
	public Object[] invokeParallels(Object obj, String method_name, Object[][] params) throws Exception;
	public Object[] invokeParallels(Object obj, Method method, Object[][] params) throws Exception;

	public Object[] invokeDiffParallels(String[] cls_name, String[] method_name, Object[][] params) throws Exception;
	public Object[] invokeDiffParallels(Object[] obj, String[] method_name, Object[][] params) throws Exception;
	public Object[] invokeDiffParallels(Object[] obj, Method[] method, Object[][] params) throws Exception;

	public Object[] invokeChain(Object[] obj, Method[] method, Object[][] params) throws Exception;
}
