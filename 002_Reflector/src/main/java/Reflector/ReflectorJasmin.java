/*
 * Calls a reflected method through a class generated at run time instead of through Method.invoke.
 * On the first call for a Method, invoke names a proxy class, writes Jasmin assembler source for
 * it, assembles that source in memory to class-file bytes, loads them through
 * ReflectorJavassist.byteCodeToClass and stores a new instance in the static proxyTable. Later
 * calls with the same Method reuse that instance. The generated class extends the target
 * instance's class and implements ReflectorJasminProxy. Its invoke unpacks the Object[] arguments,
 * unboxes primitives, calls the target directly and boxes any primitive result, and the gen
 * helpers each write one fragment of that source.
 */
package Reflector;

import jasmin.ClassFile;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.StringBufferInputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * @ClassName: ReflectorJasmin
 * Jasminでプロキシクラスを動的に生成し、メソッド呼び出しを行う。
 */
public class ReflectorJasmin extends ReflectorReflection implements Reflector_Interface
{
	/** 
	 * Method 毎に対応したプロキシクラスのインスタンスを保持するテーブル
	 */
	static final Hashtable<Method,ReflectorJasminProxy> proxyTable = new Hashtable<Method,ReflectorJasminProxy>();

	/** デバッグモード*/
 	final static boolean DEBUG_MODE = false;


	//--------------------------------------------------- Override Reflector_Interface
	/**
	 * 引数の 対象インスタンス とメソッドを使って、ByteCodeプロキシ クラスのキャッシュを作り、
	 * メソッド呼び出しを行う。
	 */
	@Override
	public  Object invoke(Object instance, Method method, Object[] params) throws Exception
	{
		/** Jasmin generate */
		ReflectorJasminProxy proxy = proxyTable.get(method);
		
		// On a cache miss the proxy is built once for this Method and kept in the static
		// proxyTable, which every ReflectorJasmin shares, so later calls skip generation and
		// assembly.
		if (proxy == null)
		{
			// When the method is declared on an interface, the instance's own class is used as the
			// call owner because the generated invokevirtual needs a class, not an interface; a
			// null instance fails inside this block with a NullPointerException.
			try
			{
				/** プロキシクラス名の生成 */
				String proxyClassName = this.defineProxyClassName(instance,method);
								
				/** プロキシクラスの生成ソースコード生成 */
				String proxyClassBody = ReflectorJasmin.generateCode_ProxyJasmin(proxyClassName, 
							instance.getClass().getName(), 
							(method.getDeclaringClass().isInterface() ? instance.getClass() : method.getDeclaringClass()).getName(), method.getName(), 
							ReflectorTools.isStaticMethod(method),
							method.getReturnType(), method.getParameterTypes());

				
				/** Java ByteCode（クラス）*/
				Class proxyClass = ReflectorJavassist.byteCodeToClass(assembleJasmin(proxyClassBody)); 
								
				/** プロキシクラスのインスタンス */
				proxy = (ReflectorJasminProxy) proxyClass.newInstance();
								
				/** キャッシュテーブルに登録*/
				proxyTable.put(method, proxy);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// The failure is printed and passed on to the caller, and nothing is stored in the
				// table, so the next call for the same Method tries generation again.
				throw e;
			}
		}
		// The proxy returns the target's result, boxed if it is primitive, or null for a void
		// method.
		Object ret = null;
			
		/** プロキシクラスの呼び出し */
		ret = proxy.invoke(instance,params);
		return ret;
	}
	
	/**
	 * @String プロキシクラス名生成する
	 *
	 *引数の 対象インスタンス とメソッドを使って、プロキシ クラス名の生成
	 */
	public String defineProxyClassName(Object instance, Method method)
	{
			// Takes the simple class name, the part after the last dot; for
			// Reflector.ReflectorCoTest this is ReflectorCoTest.
			String className_last = instance.getClass().getName().split("\\.")[instance.getClass().getName().split("\\.").length-1]; // クラス名最後だけ引っ張ってくる
			String proxy_sample = "ReflectorJasminProxy_" + className_last; 
			
			/** プロキシクラス名の生成 */
			String newName = proxy_sample + "_" + method.getName();

			/** 引数の型もプロキシクラス名に含める*/
			Class[] paramTypes = method.getParameterTypes();
			// Appending each parameter type keeps overloads apart: primitive_test(int, long,
			// boolean) gives ReflectorJasminProxy_ReflectorCoTest_primitive_test_int_long_boolean.
			for (int i = 0; i< paramTypes.length; i++)
			{
				newName += "_" + paramTypes[i].getName();
			}
			
			// Dots, semicolons and brackets from type names such as [Ljava.lang.String; cannot
			// appear in a simple class name, so java.lang.String becomes java_lang_String and a
			// String array becomes Ljava_lang_String_.
			newName = newName.replace(".","_");
			newName = newName.replace(";","_");
			newName = newName.replace("[","");
			
			// The proxy is put in the target class's package, so Reflector.ReflectorCoTest yields
			// Reflector.ReflectorJasminProxy_...; a class in the default package gets no prefix.
			if (instance.getClass().getName().split("\\.").length >= 2)
			{
				String clsPath = "";
				for (int i=0 ; i< instance.getClass().getName().split("\\.").length-1 ; i++ )
				{
					clsPath += instance.getClass().getName().split("\\.")[i] + ".";
				}
				
				newName = clsPath + newName;
			}

			return  newName;
	}
	
	// Jasminのソースをメモリ上でアセンブルしてバイトコードにする
	
	public static byte[] assembleJasmin(String str)
	{
		/** 書き出し先*/
		ByteArrayOutputStream bbos = null;
		
		// Jasmin's ClassFile parses the assembler text and counts errors; filename only labels the
		// messages printed here.
		ClassFile classfile;
		classfile = new ClassFile();
		
		String java_encoding = null;
		String filename="OnMemory";
		
    	try
    	{
        	InputStreamReader fr;
	    	
        	StringBufferInputStream sbis = new StringBufferInputStream(str);
        	if(null == java_encoding){
        		fr = new InputStreamReader(sbis);
        	}else{
        		fr = new InputStreamReader(sbis,java_encoding);
        	}
        	BufferedReader br = new BufferedReader(fr);
        	classfile.readJasmin(sbis, filename, false);
        	br.close();
        	
        	// Any parse error makes the method return null rather than bytes, so callers must
        	// check for null.
        	if (classfile.errorCount() > 0)
        	{
        		System.err.println(filename + ": Found " + classfile.errorCount() + " errors");
        		return null;
        	}
        	
            bbos = new ByteArrayOutputStream();
            
            classfile.write(bbos);
        	}
    	catch (FileNotFoundException e)
        {
    		System.err.println(": file not found");
    		// A FileNotFoundException ends the whole process with status -1.
    		System.exit(-1);
        }
    	catch (Exception e) {
    		    // Other exceptions are only printed, not rethrown.
    		    System.err.println("Jasmin Assemble ERROR.\n"+filename+": exception - <"+
    						e.getClass().getName()+"> "+e.getMessage()+".");
		 }
    	if (classfile.errorCount() > 0) {
    		System.err.println(filename + ": Found " + classfile.errorCount() + " errors");
   	 }
    
	// Null here means assembly never reached the output stream.
	if (bbos == null) {
		return null;
	}
	return bbos.toByteArray();
	}
	
	
	
	
	
	/**
	 * Target for the main test: prints the message and returns its length, which is 5 for "Hello".
	 */
	public int hello_1(String name)
	{
		System.out.println("Hello. This is ReflectorJasmin#hello_1():message=\"" + name + "\", message.length()=" + name.length());
		
		return name.length();
	}
	
	// テストメイン
	public static void main(String[] args)
	{
		
		// Builds proxy source for this class's hello_1(String) returning int, as an instance call,
		// with the proxy named JasminProxy_001 in the default package.
		String jasmin = 
			ReflectorJasmin.generateCode_ProxyJasmin("JasminProxy_001", new ReflectorJasmin().getClass().getName(), new ReflectorJasmin().getClass().getName(), "hello_1", false, int.class, new Class[]{String.class});
		
		System.out.println("========= Jasmin Source ==================");
		System.out.println(jasmin);
		System.out.println("==========================================");

		/** テスト実行 */
		ReflectorJasmin rj = new ReflectorJasmin();
		
		// The class is assembled in memory and then loaded, without writing a file.
		byte[] bytecode = assembleJasmin(jasmin);
		System.out.println("generated Java bytecode " + bytecode.length + " Bytes");
		
		
		Class cls = ReflectorJavassist.byteCodeToClass(bytecode); 
		System.out.println("cls=" + cls);
		
		// インスタンス生成
		try
		{
			ReflectorJasminProxy rjp = (ReflectorJasminProxy)cls.newInstance();
			// The proxy casts rj to ReflectorJasmin, casts "Hello" to String, calls hello_1 and
			// returns Integer 5.
			rjp.invoke(rj, new Object[]{"Hello"});
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
		}
		
	}
	
	/**
	 * Produces Jasmin source for a standalone class hello whose main prints Hello,World! and whose
	 * constructor only calls Object's.
	 */
	static String generateCode_HelloJasmin()
	{
		String code = "";
		
		code += "; file:\"hello.j\"\n";
		code += "; --- クラス hello の定義 ---\n";
		code += ".class public hello\n";
		code += ".super java/lang/Object\n";
		
		code += "; --- 初期化メソッド ---\n";
		code += ".method public <init>()V\n";
		code += "   aload_0\n";
		code += "   invokenonvirtual java/lang/Object/<init>()V\n";
		code += "   return\n";
		code += ".end method\n";
		
		code += "; --- 静的 main メソッド ---\n";
		code += ".method public static main([Ljava/lang/String;)V\n";
		code += "   .limit stack 2\n";
		code += "   ; --- 表示 ---\n";
		code += "  ; java.lang.System.out(\"Hello, World!\") と同等\n";
		code += "   getstatic java/lang/System/out Ljava/io/PrintStream;\n";
		code += "   ldc \"Hello,World!\"\n";
		code += "   invokevirtual java/io/PrintStream/println(Ljava/lang/String;)V\n";
		code += "   return\n";
		code += ".end method\n";		
		
		return code;
	}
	
	static String generateCode_ProxyJasmin(String proxyClassCanonicalName, String methodCannonicalClassName, String declaringClassCanonicalName, String methodName, boolean isStatic, Class retType, Class[] params)
	{
		// Jasmin needs internal names with slashes, so Reflector.ReflectorCoTest becomes
		// Reflector/ReflectorCoTest; the proxy extends methodCannonicalClassName, the instance's
		// class, while the cast and the call use declaringClassCanonicalName.
		String targetClassCanonicalName = methodCannonicalClassName.replace(".","/");
		String proxyClassCannonicalName = proxyClassCanonicalName.replace(".","/");
		
		String code = "";
		
		code += "; file:\"hello.j\"\n";
		code += "; --- クラスの定義 ---\n";
		code += ".class public " + proxyClassCannonicalName + "\n";
		code += ".super " + targetClassCanonicalName.replace(".", "/") + " \n";
		code += ".implements Reflector/ReflectorJasminProxy \n";
		
		// 初期化メソッド
		code += "; --- 初期化メソッド ---\n";
		// The constructor only chains to the superclass no-argument constructor, so the instance's
		// class must have an accessible one for newInstance to succeed.
		code += ".method public <init>()V \n";
		code += "	.limit stack 1 \n";
		code += "	.limit locals 1 \n";
		code += "	.var 0 is this L" + proxyClassCannonicalName.replace(".", "/") + "; from Label0 to Label1 \n";
		code += "	Label0: \n";
		code += ".line 5 \n";
		code += "	aload_0 \n";
		code += "	invokespecial " + targetClassCanonicalName.replace(".", "/") + "/<init>()V \n";
		code += "Label1: \n";
		code += "return \n";
		code += ".end method \n";
		
		// 動的プロキシメソッド
		code += "; --- 動的プロキシメソッド ---\n";
		// In invoke, local 1 holds the target instance, local 2 the argument array and local 3 the
		// result, which starts as null; the limits of 128 leave room for long argument lists.
		code += ".method public invoke(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object; \n";
		code += "	.limit stack 128 \n";
		code += "	.limit locals 128 \n";
		code += "	aconst_null \n";
		code += "	astore_3 \n";
		// For an instance method the receiver is pushed first, cast to the declaring class so the
		// verifier accepts the call.
		if (!isStatic)
		{
			code += "	aload_1 \n";
			code += "	checkcast " + declaringClassCanonicalName.replace(".","/") + " \n";
		}
		
		code += "	" + genParamsCastCode(params);
		
		// ターゲットメソッドの呼び出し
		code += "	" + genInvokeCode(isStatic, declaringClassCanonicalName, methodName, retType, params) + "\n";
		
		// Primitive results are boxed with valueOf so invoke can return an Object; for void,
		// convertPrimObjCode finds no match and adds only a newline.
		if (retType.isPrimitive())
		{
			code += "	" + convertPrimObjCode(retType) + "\n";
		}
		
		// A void call leaves nothing on the stack, so local 3 keeps its null and that null is
		// returned.
		if (retType != void.class)
			code += "	astore_3 \n";
		code += "	aload_3 \n";
		code += "	areturn \n";
		code += ".end method \n";
		code += "\n";
				
		code += "; --- 静的 main メソッド ---\n";
		code += ".method public static main([Ljava/lang/String;)V\n";
		code += "   .limit stack 2\n";
		code += "   ; --- 表示 ---\n";
		code += "  ; java.lang.System.out(\"Hello, World!\") と同等\n";
		code += "   getstatic java/lang/System/out Ljava/io/PrintStream;\n";
		code += "   ldc \"Hello,World!\"\n";
		code += "   invokevirtual java/io/PrintStream/println(Ljava/lang/String;)V\n";
		code += "   return\n";
		code += ".end method\n";		
		
		return code;		
	}
	
	
	/**
	 * For each argument in order it loads params[i] from the array, then casts an object type to
	 * its class, or casts a primitive to its wrapper and calls the matching value method to unbox
	 * it, leaving the values on the stack in call order.
	 */
	private static String genParamsCastCode(Class[] params)
	{
		String code = "";
		
		// 引数を配列からスタックに積む処理
		code += "; 引数を配列からスタックに積む処理\n";
		
		for (int i = 0; i < params.length; i++)
		{
			code += "	aload_2 \n";
			// iconst_ は 0～5 までしかない
			code += (i <= 5 ? "	iconst_" + i : "	bipush " + i) + " \n";
			code += "	aaload \n";
			
			// Array types arrive as names like [Ljava.lang.String;, which after the dot
			// replacement is also a valid checkcast operand.
			if (!params[i].isPrimitive())
			{
				// オブジェクト型なら
				code += "checkcast " + params[i].getName().replace(".","/") + " \n";
			}
			else if (params[i] == boolean.class)
			{
				code += "	checkcast " + Boolean.class.getName().replace(".","/") + "\n";
				code += "	invokevirtual " + Boolean.class.getName().replace(".","/") + "/booleanValue()Z \n";
			}
			else if (params[i] == byte.class)
			{
				code += "	checkcast " + Byte.class.getName().replace(".","/") + "\n";
				code += "	invokevirtual " + Byte.class.getName().replace(".","/") + "/byteValue()B \n";
			}
			else if (params[i] == short.class)
			{
				code += "	checkcast " + Short.class.getName().replace(".","/") + "\n";
				code += "	invokevirtual " + Short.class.getName().replace(".","/") + "/shortValue()S \n";
			}
			else if (params[i] == char.class)
			{
				code += "	checkcast " + Character.class.getName().replace(".","/") + "\n";
				code += "	invokevirtual " + Character.class.getName().replace(".","/") + "/charValue()C \n";
			}
			else if (params[i] == int.class)
			{
				code += "	checkcast " + Integer.class.getName().replace(".","/") + "\n";
				code += "	invokevirtual " + Integer.class.getName().replace(".","/") + "/intValue()I \n";
			}
			else if (params[i] == long.class)
			{
				code += "	checkcast " + Long.class.getName().replace(".","/") + "\n";
				code += "	invokevirtual " + Long.class.getName().replace(".","/") + "/longValue()J \n";
			}
			else if (params[i] == float.class)
			{
				code += "	checkcast " + Float.class.getName().replace(".","/") + "\n";
				code += "	invokevirtual " + Float.class.getName().replace(".","/") + "/floatValue()F \n";
			}
			else if (params[i] == double.class)
			{
				code += "	checkcast " + Double.class.getName().replace(".","/") + "\n";
				code += "	invokevirtual " + Double.class.getName().replace(".","/") + "/doubleValue()D \n";
			}
		}
		
		code += "; 引数ここまで\n";
		
		return code;
	}
	
	
	
	
	
	
	
	/**
	 * @return String	ターゲットメソッドの呼び出しコード
	 *
	 */
	private static String genInvokeCode(boolean isStatic, String className, String methodName, Class retType, Class[] params) 
	{
		// Owner, name and descriptor are joined as owner/name(args)ret; for
		// ReflectorCoTest.primitive_test this is Reflector/ReflectorCoTest/primitive_test(IJZ)I,
		// called with invokevirtual, or with invokestatic when isStatic is set.
		String code = "\n";
		
		if (isStatic)
		{
			code += "	invokestatic ";
		}
		else 
		{
			code += "	invokevirtual ";
		}
		code +=  className.replace(".","/") + "/" + methodName + "(" + genSignature(params) + ")" + genSignature(new Class[]{retType});
		return code;
	}
	
	private static String genSignature(Class[] params)
	{
		String sig = "";
		
		// The two arrays are parallel: a primitive's position in primitive_types picks its
		// descriptor letter, so long maps to J and void to V.
		Class[] primitive_types = new Class[]{boolean.class, byte.class, short.class, char.class, int.class, long.class, float.class, double.class, void.class};
		String[] character = new String[]{"Z","B","S","C","I","J","F","D","V"};
		
		for (int i = 0; i < params.length; i++)
		{
			if (params[i].isPrimitive())
			{
				for (int j = 0; j < primitive_types.length; j++)
				{
					if (params[i] == primitive_types[j])
					{
						sig += character[j];
						break;
					}
				}
			}
			else
			{
				sig += params[i].isArray() ? params[i].getName().replace(".","/") : "L" + params[i].getName().replace(".","/") + ";";
			}
		}
		
		return sig;
	}
	
	private static String convertPrimObjCode(Class retType)
	{
		// Each primitive is paired with its wrapper by position; an int result produces
		// invokestatic java/lang/Integer/valueOf(I)Ljava/lang/Integer;.
		Class[] primitive_types = new Class[]{boolean.class, byte.class, short.class, char.class, int.class, long.class, float.class, double.class};
		Class[] prim_object_types = new Class[]{Boolean.class, Byte.class, Short.class, Character.class, Integer.class, Long.class, Float.class, Double.class};
		
		String code = "";
		
		for (int i=0 ; i<primitive_types.length ; i++)
		{
			if (retType == primitive_types[i])
			{
				code += "	invokestatic " + prim_object_types[i].getName().replace(".", "/") + "/valueOf(" + genSignature(new Class[]{retType}) + ")" + "L" + prim_object_types[i].getName().replace(".", "/") + ";" + "\n";
				break;
			}
		}
		code += "\n";
		
		return code;
	}
}
