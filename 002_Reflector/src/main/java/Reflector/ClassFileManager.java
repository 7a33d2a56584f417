/*
 * Routes the Java compiler's class output into in-memory JavaClassObject entries keyed by class
 * name, instead of files. A lazily created loader turns those bytes into classes on demand and
 * caches each defined Class on its entry. Compilation must write an entry through
 * getJavaFileForOutput before the loader can resolve that name.
 */
package Reflector;

import java.io.IOException;
import java.security.SecureClassLoader;
import java.util.HashMap;
import java.util.Map;

import javax.tools.DiagnosticListener;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;

/**
 * JavaライクスクリプトのコードをメモリにJavaクラスオブジェクトを定義するためのユーティリティクラス
 */
class ClassFileManager extends ForwardingJavaFileManager<JavaFileManager>
{
	/**
	 * コンストラクタ
	 * @param c JavaCompilerオブジェクト
	 * @param listener エラー処理などを行うためのリスナオブジェクト
	 */
	public ClassFileManager(JavaCompiler c, DiagnosticListener<? super JavaFileObject> listener)
	{
		super(c.getStandardFileManager(listener, null, null));
	}
	
	protected final Map<String, JavaClassObject> map = new HashMap<String, JavaClassObject>();
	
	@Override 
	public JavaFileObject getJavaFileForOutput(JavaFileManager.Location location, final String className, JavaFileObject.Kind kind, FileObject sibling) 
						throws IOException
	{
		// Class要素を出力ストリームとする
		JavaClassObject classObject = new JavaClassObject(className, kind);
		// A second output for the same name replaces the earlier entry, dropping its bytes and any
		// Class already defined from it.
		map.put(className, classObject);
		return classObject;
	}

	protected ClassLoader loader = null;

	@Override
	public ClassLoader getClassLoader(JavaFileManager.Location location)
	{
		// One loader is shared across calls, so a name is resolved against the same cache every
		// time.
		if (loader == null)
		{
			loader = new Loader();
		}
		return loader;
	}
	
	private class Loader extends SecureClassLoader
	{
		@Override
		protected Class<?> findClass(String name) throws ClassNotFoundException
		{
			JavaClassObject classObject = map.get(name);
			if (classObject == null)
			{
				// Names the compiler did not produce go to the inherited findClass, which throws
				// ClassNotFoundException.
				return super.findClass(name);
			}
			
			Class cls = classObject.getDefinedClass();
			// Defining a class only once matters because defining the same name twice in one
			// loader raises a LinkageError.
			if (cls == null)
			{
				byte[] bb = classObject.getBytes();
				
				try
				{
					cls = super.defineClass(name, bb, 0, bb.length);
				}
				catch (IllegalAccessError e)
				{
					// defineClassできない時はJavassistでクラスにする
					cls = ReflectorJavassist.byteCodeToClass(bb);
				}
				// The class is cached whether it came from defineClass or from the Javassist
				// fallback.
				classObject.setDefinedClass(cls);
			}
			
			return cls;
		}
	}
}
