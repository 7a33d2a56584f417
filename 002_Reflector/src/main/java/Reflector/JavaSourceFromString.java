/*
 * Presents a source string to the Java compiler API as an in-memory source file, so it compiles
 * without touching disk.
 */
package Reflector;

import java.net.URI;

import javax.tools.SimpleJavaFileObject;

/**
 * 文字列のソースコードをコンパイラに渡す
 */
class JavaSourceFromString extends SimpleJavaFileObject
{
	/** ソースコード */
	final String code;
	
	public JavaSourceFromString(String name, String code)
	{
		super(URI.create("string:///" + name.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE);
		this.code = code;
	}
	
	@Override
	public CharSequence getCharContent(boolean ignoreEncodingErrors)
	{
		return code;
	}
}
