/*
 * Runs a reflected method through a class generated with Javassist whose `invoke` method calls the
 * target method directly. On a cache miss, `getNewClazz` builds the class name with
 * `decideClazzName`, writes the method body as source text, and has Javassist compile it into a
 * new subclass of `ReflectorJavassistTrigerComponent`. `invoke` keeps the new instance, together
 * with the target class and method names, in a `ProxyClassCnt` in a static cache keyed by
 * `Method`, and calls it on every later call. Errors are printed and produce null.
 * `byteCodeToClass` separately turns raw class-file bytes into a loaded class through the default
 * `ClassPool`.
 */
package Reflector;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

//JavaのリフレクションをJavassistを使って動的にクラスを生成してコンパイルする実装
public class ReflectorJavassist extends ReflectorReflectionWithCache implements Reflector_Interface
{
	static Hashtable<Method,ProxyClassCnt> proxyClassCache = new Hashtable<Method,ProxyClassCnt>();
	/**
	 * Looked up in the default `ClassPool` as the superclass of every generated class; `invoke`
	 * casts each new instance to this type.
	 */
	static final String TRIGER_SUPER_CLASS = "Reflector.ReflectorJavassistTrigerComponent";
	
	//リフレクション経由でメソッドを実行
	public Object invoke( Object instance, Method method, Object[] args ){
		ProxyClassCnt proxy = searchProxyClass( method );
		try {
			// If `getNewClazz` returned null, `newInstance` throws, nothing is cached, and the
			// next call tries to generate the class again.
			if( proxy == null ){
				//キャッシュが無い場合、インスタンスを生成。
				Class newClazz = getNewClazz( instance, method );
				proxy = new ProxyClassCnt();
				proxy.proxyClass = newClazz;
				proxy.trigerClassInstance = (ReflectorJavassistTrigerComponent) newClazz.newInstance();
				proxy.targetClassName = instance.getClass().getName();
				proxy.targetMethodName = method.getName();
				proxyClassCache.put( method, proxy );
			}
			return proxy.trigerClassInstance.invoke( proxy.targetClassName, instance, proxy.targetMethodName, args  );
		}
		catch( Exception e ) {
			// Any failure ends in null, which cannot be told apart from a void or null result.
			e.printStackTrace();
		}
		return null;		
	}
		
	private ProxyClassCnt searchProxyClass( Method method )
	{
		return proxyClassCache.get(method);
	}
	//クラス名を決める
	private static String decideClazzName( Object instance, Method method )
	{
		Class[] classes = method.getParameterTypes();
		String[] classNames = new String[classes.length];
		for( int i=0; i<classes.length; i++ ){
			classNames[i] = classes[i].getName(); //例：java.lang.String
			// `String[]` turns from `[Ljava.lang.String;` into `Ljava_lang_String_`.
			classNames[i] = classNames[i].replace( ".", "_" ).replace( ";", "_" ).replace( "[", "" ); //クラス名に使えない文字を置換・削除
		}
		
		// The dots in the target's class name are kept, so `a.B` with `foo(int)` gives
		// `a.BProxy_foo_int`, a class placed in package `a`.
		String className = instance.getClass().getName() + "Proxy" + "_";
		className += method.getName(); //関数の名前
		//引数のクラス名を連結する。
		for( int i=0; i<classNames.length; i++ )
			className += "_" + classNames[i];
		
		return className;
	}
	
	static int classMakingNumber = 0;
	
	//新しいクラスを生成する
	private static Class getNewClazz( Object instance, Method method )
	{
		String className = decideClazzName( instance, method );
		
		
		//メソッドのソースコードテキストを作る
		Class returnClazz = method.getReturnType();
		// For an object return type the result is cast, for example `ret = (java.lang.String)`.
		String retPrefix = "ret = (" + returnClazz.getTypeName() + ")";
		String retSuffix = "";
		if( returnClazz.isPrimitive() ){
			if( returnClazz == void.class ){
				retPrefix = "";
			}
			else {
				Class[]  kls = { boolean.class, char.class, byte.class, short.class, int.class, long.class, float.class, double.class,  void.class };
				String[] retB = { "Boolean", "Character", "Byte", "Short", "Integer", "Long", "Float", "Double", "Void" };
				for( int i=0; i<kls.length; i++ ){
					if( kls[i] == returnClazz ){
						// A primitive result is boxed; an `int` return is wrapped as `ret =
						// Integer.valueOf(...)`.
						retPrefix = "ret = " + retB[i] + ".valueOf(";
						retSuffix = ")";
					}
				}
			}
		}
	
		Class[] classes = method.getParameterTypes();
		String methodName = method.getName();
		String targetClassName = method.getDeclaringClass().getName();
		String[] paramClassNames = new String[classes.length];
		String[] paramClassParantheses = new String[classes.length];
		for( int i=0; i<paramClassNames.length; i++ ){
			Class clazz = classes[i];
			paramClassNames[i] = classes[i].getName(); //例：java.lang.String
			//プリミティブ型の場合はラッパークラスに変換
			//=========  プリミティブ型  ======
			//boolean, char, byte, short, int, long, float, double, and void
			Class[]  kls = { boolean.class, char.class, byte.class, short.class, int.class, long.class, float.class, double.class,  void.class };
			String[] classes2 = { "Boolean", "Character", "Byte", "Short", "Integer", "Long", "Float", "Double", "Void" };
			
			// A primitive parameter is cast to its wrapper and then unboxed, while an object
			// parameter is only cast.
			if( classes[i].isPrimitive() ){
				for( int n=0; n<kls.length; n++ ){
					if( kls[n] == clazz ){
						paramClassNames[i] = classes2[n];
						paramClassParantheses[i] = ")." + classes[i].getName()  + "Value()";
					}
				}
			}
			else{
				paramClassParantheses[i] = ")";
			}
			//配列の時の型変換
			if( paramClassNames[i].indexOf("[") >= 0 ){
				paramClassNames[i] = classes[i].getTypeName(); //int[] や java.lang.String[] の形
			}
			paramClassNames[i] = "(" + paramClassNames[i] + ")";
		}		
		
		// The body catches its own exceptions, prints them, and returns `ret`, which is still null
		// if the call failed.
		String sourceCode = "public Object invoke( String className, Object inst, String methodName, Object[] params) { \n" +
				"//System.out.println(\"Hello! This is javassist invoker()\");\n" +
				"Object ret = null; \n" +
				"try { \n" +
				retPrefix +
				(ReflectorTools.isStaticMethod(method) ? targetClassName : "( (" + targetClassName + ") inst )") + "." + methodName + "( ";
				for( int i=0; i<paramClassNames.length; i++ ){
					// Index 1 of type `int` gives `((Integer)params[1] ).intValue()`, and index 0
					// of type `String` gives `((java.lang.String)params[0] )`.
					sourceCode += "(" + paramClassNames[i] + "params[" +i+ "] " +paramClassParantheses[i];
					if( i+1 < paramClassNames.length )	sourceCode+= ",";
				}
				sourceCode +=	")" + retSuffix +
				";\n" +
				"} catch (Exception e ) { e.printStackTrace(); } \n" +
				"//System.out.println(\"This javassist invoker finished.\");\n" +
				" return ret; \n" +
				"} \n";

		Class clazz = null; 
		try {
			//CtClassを生成
			ClassPool cp = ClassPool.getDefault();
			// `cp.get` throws if the superclass is not in the pool; the catch below then leaves
			// `clazz` null.
			CtClass cc = cp.makeClass( className , cp.get(TRIGER_SUPER_CLASS) );
			//CtMethodを生成
			CtMethod cm = CtMethod.make( sourceCode ,cc );
			//CtClassにアタッチ
			cc.addMethod(cm);
			//クラスを返す
			clazz = cc.toClass();
		}
		catch( Exception e ){
			//スタックトレースを出力
			e.printStackTrace( System.err );
			System.err.println( sourceCode );
			System.out.println("ReflectorJavassist.getNewClazz() failed");
		}
		
		return clazz;
	}
	
	/**
	 * One cache entry per `Method`: the generated class, its single instance, and the names passed
	 * to that instance on every call.
	 */
	class ProxyClassCnt {
		public Class proxyClass;
		public ReflectorJavassistTrigerComponent trigerClassInstance;
		public String targetClassName;
		public String targetMethodName;
	}	
	
	//バイトコードからクラスを生成
	public static Class byteCodeToClass( byte[] code )
	{
		// Returns null if the bytes cannot be parsed or the class cannot be defined.
		Class clazz = null;
		try {
			ByteArrayInputStream input = new ByteArrayInputStream( code );
			ClassPool pool = ClassPool.getDefault();
			javassist.CtClass ctClass = pool.makeClass( input );	
			clazz = ctClass.toClass();			
		}catch( Exception e ){
			e.printStackTrace();
		}	
		
		return clazz;
	}
}
