/*
 * Runs a reflected method through a generated proxy class that calls it directly, built by writing
 * Java source and compiling it at run time with the system Java compiler. On the first `invoke`
 * for a `Method`, `compileProxyClass` takes a class name from `defineClassName` and source from
 * `makeProxySource`. `compile` then builds the class through a `ClassFileManager`, loads it from
 * that manager's class loader, and records its `JavaClassObject` so `getBytecode` can return it
 * later. One proxy instance per `Method` is kept in a static table shared by all instances. The
 * proxy extends the target's runtime class, so that class must be non-final and must have a no-arg
 * constructor the proxy can reach.
 */
package Reflector;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.tools.DiagnosticListener;
import javax.tools.JavaCompiler;
import javax.tools.JavaCompiler.CompilationTask;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.ToolProvider;

public class ReflectorJavaCompilerAPI extends ReflectorReflectionWithCache
{
	/**
	 * Filled only by `invoke` and keyed by `Method`, so each method is compiled once and then
	 * reused by every `ReflectorJavaCompilerAPI` instance.
	 */
	static Hashtable<Method,ReflectorJavaCompilerAPIProxy> proxyTable = new Hashtable<Method,ReflectorJavaCompilerAPIProxy>();
	
	/**
	 * Filled by `compile` for every class it loads, including the test class `Sample3`.
	 */
	static Hashtable<Class, JavaClassObject> proxyClassObjectTable = new Hashtable<Class, JavaClassObject>();
	
	static final boolean DEBUG_MODE = false;
	
	//バイト配列取得
	public byte[] getBytecode( Class clazz )
	{
		byte[] bytes = null;
		// Gives null for any class not loaded through `compile`.
		JavaClassObject jco = proxyClassObjectTable.get(clazz);
		if( jco != null ){
			bytes = jco.getBytes();
		}
		return bytes;
	}
	
	private static String defineClassName( Object target, Method method )
	{
		// Trace for target class `a.B` and method `foo(int, String[])`: the name starts as
		// `ReflectorJavaCompilerAPI_a.B_foo_int_[Ljava.lang.String;` and ends as
		// `ReflectorJavaCompilerAPI_a_B_foo_int_Ljava_lang_String_`. Overloads therefore get
		// distinct names.
		String className = "ReflectorJavaCompilerAPI" + "_" + target.getClass().getName() + "_" + method.getName();
		Class[] types = method.getParameterTypes();
		for( int i=0;i<types.length;i++) {
			className += "_" + types[i].getName();
		}
		//クラス名に使えない文字を置換・削除
		className = className.replace(".", "_" );
		className = className.replace(";", "_" );	
		className = className.replace("[", "" );	
		return className;
	}
	
	private static String makeProxySource( Object target, Method method )
	{
		String sourceCode = "";
	
		// The proxy is declared in the target's own package, and `compileProxyClass` adds the same
		// prefix when it loads the class.
		if( !target.getClass().getPackageName().isEmpty() ) {
			sourceCode += "package " + target.getClass().getPackage().getName() + ";\n";
			sourceCode += "import " + target.getClass().getName() + ";\n";
		}
		sourceCode += "import Reflector.ReflectorJavaCompilerAPIProxy;\n";
		sourceCode += "import Reflector.*;\n";
		
		String className = defineClassName( target , method );
		//プロキシクラスの宣言を作成
		sourceCode += "public class " + className + " extends " +  target.getClass().getName() + " implements ReflectorJavaCompilerAPIProxy" + "{\n";
		sourceCode += "public Object invoke( Object instance, Object[] params) {\n";
		sourceCode += "\tObject ret = null;\n";
		//戻り値を取得
		if( method.getReturnType().getName().equals( void.class.getName() ) == false ) {
			sourceCode += "\tret =";
			sourceCode += "(Object)";
		}
		// Static methods are called through the declaring class name; otherwise `instance` is cast
		// to the declaring class first.
		sourceCode += ( ReflectorTools.isStaticMethod( method ) ? method.getDeclaringClass().getName() : "( ("+ method.getDeclaringClass().getName() + ")instance )" ) + "." + method.getName();
		sourceCode += "(";
	
		//呼びだすメソッドの引数を追加
		Class[] types = method.getParameterTypes();
		// `primitiveName` and `primitiveType` are parallel arrays: index n pairs a primitive with
		// its wrapper.
		String[] primitiveName = {"boolean", "byte", "char", "short", "int", "long", "float", "double" };
		String[] primitiveType = { "Boolean", "Byte", "Character", "Short", "Integer", "Long", "Float", "Double"  };
		for( int i=0;i<types.length;i++) {
			String param = "";
			if( types[i].isPrimitive() == false ) {
				String typeName = types[i].getName();
				//javaソースコードが生成できるように配列の場合は[Lから始まるので、修正
				if( typeName.indexOf("[") >= 0 ){
					// `getName` gives `[I` for `int[]`, which is not valid in source, so the
					// `int[]` form is used instead.
					typeName = types[i].getTypeName(); //int[] や java.lang.String[] の形
				}
				param += " ("+ typeName +")params[" +i+"]";
			}
			//プリミティブの場合
			else {
				//javaソースコードの生成でプリミティブ型を仕様できないのでオブジェクトから値を取得
				for( int n=0;n<primitiveName.length;n++ ){
					if( types[i].getName().equals( primitiveName[n] ) ) {
						// An `int` at index 2 becomes `((Integer)params[2] ).intValue()`, so the
						// caller must pass that exact wrapper type or the generated code throws
						// `ClassCastException`.
						param += " ((" + primitiveType[n] + ")params[" +i+"] )."+ primitiveName[n] + "Value()";
					}
				}
			}					
			//配列の最後なら","を付けない。
			if( (i+1) != method.getParameterTypes().length ) param += ",";
			sourceCode += param;
		}
		sourceCode += ")";//javaソースコードを生成
		sourceCode += ";\n" ;	
	
		sourceCode += "return ret;\n";
		sourceCode += "}\n"; //end invoke
		//getValue()を作成
		sourceCode += "public String getValue() {\n";
		sourceCode += "return \"実行時にファイルを使わずコンパイル！\";\n";
		sourceCode += "}\n"; //end getValue
		sourceCode += "}\n"; //end class	
		return sourceCode;
	}
	//リフレクション経由でメソッドを実行
	public Object invoke( Object instance, Method method, Object[] args ) throws Exception
	{
		//キャッシュがあるかどうかのチェック
		ReflectorJavaCompilerAPIProxy proxyClassInstance = proxyTable.get( method );
		// Only a miss compiles, so the first call for each method is slow.
		if( proxyClassInstance == null ) {
			//プロキシクラスの作成がにはコンパイルなので最初は遅い
			proxyClassInstance = (ReflectorJavaCompilerAPIProxy)compileProxyClass( instance, method ).newInstance();
			//プロキシクラスインスタンス生成
			proxyTable.put( method, proxyClassInstance );
		}
		//プロキシクラスを実行
		return proxyClassInstance.invoke( instance, args );
	}
	public Class compileProxyClass( Object instance, Method method ) throws Exception
	{
		String className = defineClassName( instance, method );		
		String sourceCode = makeProxySource( instance, method );
		String packageName = "";
		// The binary name passed to `compile` has to match the package line written by
		// `makeProxySource`, or `loadClass` cannot find it.
		if( !instance.getClass().getPackageName().isEmpty() ) {
			packageName = instance.getClass().getPackage().getName() + ".";		
		}
		try{
			//コンパイルを実行する（コンパイルエラーの例外落ちする）
			return compile( packageName + className  ,sourceCode );
		}
		catch( Exception e ) {			
			// The source is printed next to the stack trace to help read compiler errors, and then
			// the exception is rethrown to the caller.
			e.printStackTrace( System.err );
			System.err.println( sourceCode );
			throw e;
		}
	}

	protected DiagnosticListener<? super JavaFileObject> listener = new ErrorListener();
	/**
	 * `getSystemJavaCompiler` returns null on a runtime that ships no compiler.
	 */
	protected JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();	
	//ソースコードをコンパイルしてクラスを返す
	public <T> Class<T> compile(String neme, String code)
	{
		JavaFileObject source = new JavaSourceFromString( neme , code );
		Iterable<? extends JavaFileObject> sources = Arrays.asList(source);
		
		// The generated source compiles against the running JVM's class path, so the target class
		// and the `Reflector` types must be on it.
		List options = Arrays.asList("-classpath",
			    System.getProperty("java.class.path"));

		// A new manager is made for each compilation, and the loaded class comes from that
		// manager's own loader.
		JavaFileManager mgr = new ClassFileManager( compiler, listener );	
			
		// compling
		CompilationTask task = compiler.getTask(null, mgr, listener, options, null, sources );
		Boolean result = task.call();
		// `call()` returns false on compile errors, which are reported to `listener`.
		if ( !result) {
		    throw new RuntimeException("コンパイル失敗："+neme);
		}
		//クラスロードでインスタンスを生成
		ClassLoader cl = mgr.getClassLoader( null );
		try {
		 	Class<T> proxy = (Class<T>)cl.loadClass(neme);
		 	//バイト配列を記録
		 	JavaClassObject jcs =  ((ClassFileManager)mgr).map.get( proxy.getName() );
		 	proxyClassObjectTable.put(proxy, jcs);
		 	return proxy;
		} catch (ClassNotFoundException e) {
		 		throw new RuntimeException(e);
		}
	}
	
	public void compileTest()
	{	
		// Writes a fixed sample class, compiles it as `Reflector.Sample3`, and prints what its
		// `getValue` returns.
		StringWriter writer = new StringWriter();
		PrintWriter out = new PrintWriter(writer);
		
		out.println("package Reflector;");
		out.println("import Reflector.ReflectorJavaCompilerAPIProxy;");
		
		out.println("public class Sample3 implements ReflectorJavaCompilerAPIProxy {");
		out.println("public String getValue() {");
		
		// Compiling this line needs `Reflector.ReflectorCoTest` on the class path.
		out.println("Reflector.ReflectorCoTest rct = new Reflector.ReflectorCoTest();");
		out.println("return \"実行時にファイルを使わずコンパイル！\";");
		out.println("}");
		

		out.println("public Object invoke( Object instance, Object[] params) {");
		out.println("return null;");
		out.println("}");
		
		
		out.println("}");
		out.close();		
		// This name must match the `package` line and the class name written above.
		Class<ReflectorJavaCompilerAPIProxy> class1 = compile("Reflector.Sample3", writer.toString() );
		try{			
			ReflectorJavaCompilerAPIProxy sample = class1.newInstance();
			System.out.println( sample.getValue() );
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
	}
	
	public static void main( String[] argv )
	{
		ReflectorJavaCompilerAPI c = new ReflectorJavaCompilerAPI();
		c.compileTest();		
	}
}
