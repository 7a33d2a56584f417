/*
 * Finds a public Method from a class name, a method name and argument types so that it can be
 * invoked reflectively. An exact Class.getMethod lookup is tried first. If it throws, the public
 * methods with that name are scanned and the first whose parameters all accept the given types is
 * returned. A parameter accepts the same class, a subtype, or its primitive or wrapper
 * counterpart. When nothing matches, diagnostics go to System.err and null is returned.
 */
package Reflector;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ReflectorTools {

	/** 
	 * クラス名, メソッド名, パラメータの型の配列を引数に受け取り、
	 * Reflector で Invoke するのに必要な、対応するメソッドを返します。
	 */
	public static Method getMethod( String className, String methodName, Class[] paramTypes ){
		Class clazz = null;
		int ii=0;
		
		try {
			clazz = Class.forName(className);
			
			// Throws when no signature matches exactly, for example an Integer argument against an
			// int parameter, which sends lookup to the looser scan below; if Class.forName itself
			// failed, clazz stays null and the scan sees no methods.
			return clazz.getMethod(methodName, paramTypes);
		} catch( Exception e ) {
			// 候補となるメソッドの配列を取得（クラスが見つからない場合は空）
			Method[] methods = clazz != null ? clazz.getMethods() : new Method[0];
			for( int j = 0; j < methods.length; j++ ){
				if( methods[j].getName().equals(methodName) ){
					if( methodParamsCompare(methods[j], paramTypes ) ){
						return methods[j];
					}
					// Counts same-named candidates whose parameters were rejected, reported below.
					ii++;
				}
			}
		}
		System.err.println( "ReflectorTools.getMethod() 該当なし : " + className + "." + methodName + " \n" );
		
		for( int i = 0; i < paramTypes.length; i++ ){
			System.err.println( "ReflectorTools.getMethod() paramTypes[i]=" + paramTypes[i] );
		}
		
		System.err.println( "ReflectorTools.getMethod() メソッド名が同一の数 " + ii );
		return null;
	}

	/**
	 * クラス名, メソッド名, パラメータの配列を引数に受け取り、
	 * Reflector で Invoke するのに必要な、対応するメソッドを返します。
	 */
	public static Method getMethod( String className, String methodName, Object[] params ){
		// A null array is treated as no arguments, so it matches only parameterless methods.
		if( params == null ){
			params = new Object[0];
		}

		Class[] paramTypes = new Class[params.length];

		for( int i = 0; i < paramTypes.length; i++ ){
			// Each element must be non-null, since its runtime class is used; a boxed value yields
			// its wrapper class, never a primitive type.
			paramTypes[i] = params[i].getClass();
		}

		return getMethod(className, methodName, paramTypes);
	}

	//メソッドのパラメーターと型の配列を比較する。
	public static boolean methodParamsCompare( Method m, Class[] paramTypes ){
		Class[] paramTypes1 = m.getParameterTypes();
		if( paramTypes1.length != paramTypes.length )
			return false;

		boolean b = true;
		for( int i = 0; i < paramTypes1.length; i++ ){
			// Example: an Integer argument against an int parameter fails the exact lookup but
			// passes here, because int and Integer share index 4 in the two tables.
			if( classTypePrimitiveRapper( paramTypes[i], paramTypes1[i] ) == true ){
				continue;
			}
			else{
				if( ReflectorTools.classTypeContainsClass( paramTypes[i], paramTypes1[i] ) == true){
					continue;
				}
			}
			
			b = false;
			break;
		}
		
		return b;
	}
	
	public static boolean classCompare( Class c1, Class c2 ){
		if( c1.getName().equals(c2.getName()) )
			return true;
		
		return false;
	}
	
	public static boolean classTypeContainsClass( Class var, Class dest ){
		if( classCompare(var, dest) )
			return true;
		
		try {
			// asSubclass throws ClassCastException unless var is dest or a subtype of it; for
			// example, String against Object succeeds, and Object against String fails.
			var.asSubclass(dest);
		} catch (Exception e) {
			System.out.println( "ReflectorTools.classTypeContainsClass() false " + 
					var.getName() + " : " + dest.getName() + "\n" );
			return false;
		}
		
		return true;
	}
	
	/**
	 * プリミティブなクラス(int, double, float etc...)と、Wrapper(プリミティブな
	 * クラスを専用にラップするクラス Integer, Double, Float etc...)を、相互に比較
	 * する。プリミティブ、あるいはそのWrapperの一方が同一の型になれば true を、それ
	 * 以外の場合には false を返す。
	 * @return プリミティブとWrapperが対応する場合 true、それ以外は false を返す。
	 */
	@SuppressWarnings("unchecked")
	public static boolean classTypePrimitiveRapper( Class var, Class param ){
		boolean b = false;
		
		Class primitive_param[] = new Class[]{
			boolean.class, char.class, byte.class, short.class, int.class, long.class, 
			float.class, double.class, void.class};
		
		Class rapper_param[] = null;
		
		{
			String tmp[] = new String[]{
					"java.lang.Boolean", "java.lang.Character", "java.lang.Byte", 
					"java.lang.Short", "java.lang.Integer", "java.lang.Long", 
					"java.lang.Float", "java.lang.Double", "java.lang.Void"};
			
			rapper_param = new Class[tmp.length];
			
			for( int i = 0; i < rapper_param.length; i++ ){
				try {
					rapper_param[i]=Class.forName(tmp[i]);
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}
		}
		
		// Only a mixed pair can match: two primitives or two wrappers give false here even when
		// equal, and identical types are accepted by classTypeContainsClass instead.
		if( var.isPrimitive() && !param.isPrimitive() ){
			for( int i = 0; i < primitive_param.length; i++ ){
				
				if( var.equals(primitive_param[i]) ){
					// param のほうは、対応するラッパーであるかを判定する
					
					if( param.equals(rapper_param[i]) ){
						b = true;
						break;
					}
				}
			}
		}
		
		if( var.isPrimitive() == false && param.isPrimitive() == true ){
			for( int i = 0; i < primitive_param.length; i++ ){
				
				if( param.equals(primitive_param[i]) ){
					// var のほうは、対応するラッパーであるかを判定する
					
					if( var.equals(rapper_param[i]) ){
						b = true;
						break;
					}
				}
			}
		}
		
		return b;
	}

	void printInvokeError( PrintStream ps, String error, Method m ){
		ps.println( "ReflectorTools.printInvokeError() : " + error );
		
		String name = "UNKNOWN";
		if( m != null ){
			name = m.getName();
		}
		
		ps.println("failed to invoke \"" + name + "\"" );
	}

	public static boolean isStaticMethod( Method m ){
		if( Modifier.isStatic(m.getModifiers()) ){
			return true;
		}
		else{
			return false;
		}
	}

}
