/*
 * Holds one compiled class in memory: the compiler writes bytecode into bos through
 * openOutputStream(), getBytes() copies it out, and a Class can be attached and read back, null
 * until set.
 */
package Reflector;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;

/**
 * コンパイラが出力するクラスファイル（バイトコード）をメモリ上に保持する
 */
class JavaClassObject extends SimpleJavaFileObject
{
	/** バイトコードの書き出し先 */
	protected final ByteArrayOutputStream bos = new ByteArrayOutputStream();
	
	/** 定義済みのクラス（未定義ならnull） */
	private Class definedClass = null;
	
	public JavaClassObject(String className, JavaFileObject.Kind kind)
	{
		super(URI.create("string:///" + className.replace('.', '/') + kind.extension), kind);
	}
	
	@Override
	public OutputStream openOutputStream()
	{
		return bos;
	}
	
	public byte[] getBytes()
	{
		return bos.toByteArray();
	}
	
	public Class getDefinedClass()
	{
		return definedClass;
	}
	
	public void setDefinedClass(Class cls)
	{
		definedClass = cls;
	}
}
