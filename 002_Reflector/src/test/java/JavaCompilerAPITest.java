/*
 * Exercises the compiler-API reflector against targets in the default package and runs the shared
 * ReflectorsTest checks. It also covers compiling source strings into classes and proxies, failure
 * on broken source, and the text the main program prints.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import Reflector.ReflectorJavaCompilerAPI;
import Reflector.ReflectorJavaCompilerAPIProxy;
import Reflector.ReflectorTools;
import Reflector.ReflectorsTest;
import Reflector.StdoutCapture;

import org.junit.Test;

/** デフォルトパッケージの package-private な呼び出し先 */
class PackagePrivateTarget
{
	public int twice(int x)
	{
		return x * 2;
	}
}

/** デフォルトパッケージの public な呼び出し先を兼ねる */
public class JavaCompilerAPITest
{
	public String greet(String name)
	{
		return "Hello " .concat(name);
	}
	
	@Test
	public void compilerAPIInvokesDefaultPackageAndPackagedTargets() throws Exception
	{
		ReflectorJavaCompilerAPI r = new ReflectorJavaCompilerAPI();
		
		assertEquals("Hello Java", r.invoke(this, "greet", new Object[]{"Java"}));
		// The Integer 21 must reach the int parameter; the boxed result is 42.
		assertEquals(42, r.invoke(new PackagePrivateTarget(), "twice", new Object[]{21}));
		ReflectorsTest.assertInvokes(r);
	}
	
	@Test
	public void compileTurnsSourceIntoAClassAndKeepsProxyBytecode() throws Exception
	{
		ReflectorJavaCompilerAPI r = new ReflectorJavaCompilerAPI();
		// compile takes a fully qualified class name and its source and returns the loaded class,
		// which is instantiated here through its no-argument constructor.
		Class<Object> cls = r.compile("sample.Compiled",
				"package sample; public class Compiled { public String toString() { return \"compiled\"; } }");
		assertEquals("compiled", cls.getDeclaredConstructor().newInstance().toString());
		
		Method greet = ReflectorTools.getMethod("JavaCompilerAPITest", "greet", new Class[]{String.class});
		Class proxy = r.compileProxyClass(this, greet);
		assertTrue(ReflectorJavaCompilerAPIProxy.class.isAssignableFrom(proxy));
		byte[] bytes = r.getBytecode(proxy);
		// The first four bytes, read big-endian, must form the class-file magic number, showing
		// getBytecode returns the proxy's class file.
		assertEquals(0xCAFEBABE, ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff));
	}
	
	@Test(expected = RuntimeException.class)
	public void compileFailsOnBrokenSource()
	{
		// A compile error is expected to surface as a RuntimeException.
		new ReflectorJavaCompilerAPI().compile("Broken", "public class Broken { int x = ; }");
	}
	
	@Test
	public void programCompilesSample3AtRunTime()
	{
		String out = StdoutCapture.capture(() -> ReflectorJavaCompilerAPI.main(new String[0]));
		// The trailing newline from println is part of the captured text.
		assertEquals("実行時にファイルを使わずコンパイル！\n", out);
	}
}
