/*
 * Tests the Jasmin reflector: the output of the ReflectorTest and ReflectorJasmin main programs,
 * calls to void and static methods, an exception when a proxy cannot be built, and a null from
 * assembleJasmin on bad source.
 */
package Reflector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 戻り値の無いメソッドを持つ呼び出し先 */
class VoidTarget
{
	/**
	 * Shared across all instances, so the later check for exactly 1 holds only while staticBump is
	 * called once in the run.
	 */
	static int staticBumps = 0;
	int bumps = 0;
	
	public void bump()
	{
		bumps++;
	}
	
	public static void staticBump()
	{
		staticBumps++;
	}
	
	public int bumps()
	{
		return bumps;
	}
}

public class JasminTest
{
	@Test
	public void reflectorTestProgramCallsThroughJasminProxies()
	{
		String out = StdoutCapture.capture(() -> ReflectorTest.main(new String[0]));
		
		assertTrue(out, out.contains("static_test() returned 1\n"));
		assertTrue(out, out.contains("non_static_test() returned 2\n"));
		assertTrue(out, out.contains("non_static_test() returned 3\n"));
		assertTrue(out, out.contains("primitive_tes() returned 777\n"));
		assertTrue(out, out.contains("static_primitive_test() returned 777\n"));
		assertTrue(out, out.contains("member = 7\n"));
		assertTrue(out, out.contains("インターフェーステスト str = TestInterface\n"));
	}
	
	@Test
	public void jasminProgramAssemblesAndCallsHello()
	{
		String out = StdoutCapture.capture(() -> ReflectorJasmin.main(new String[0]));
		
		assertTrue(out, out.contains(".class public JasminProxy_001"));
		assertTrue(out, out.contains("Hello. This is ReflectorJasmin#hello_1():message=\"Hello\", message.length()=5"));
	}
	
	@Test
	public void jasminReflectorRunsVoidMethodsAndReturnsNull() throws Exception
	{
		ReflectorJasmin r = new ReflectorJasmin();
		VoidTarget target = new VoidTarget();
		
		// A null argument array stands for no arguments; void methods come back as null.
		assertNull(r.invoke(target, "bump", null));
		// The static method is called with an instance as receiver.
		assertNull(r.invoke(target, "staticBump", null));
		assertEquals(1, target.bumps);
		assertEquals(1, VoidTarget.staticBumps);
		// The int result comes back boxed and shows that bump ran exactly once through the proxy.
		assertEquals(1, r.invoke(target, "bumps", null));
	}
	
	@Test(expected = Exception.class)
	public void jasminReflectorThrowsWhenItCannotMakeTheProxy() throws Exception
	{
		// java.lang の final なクラス String を継承するプロキシは作れない
		new ReflectorJasmin().invoke("text", String.class.getMethod("length"), null);
	}
	
	@Test
	public void assembleJasminReturnsNullOnSyntaxError()
	{
		// .super has no class name, so the text does not parse.
		assertNull(ReflectorJasmin.assembleJasmin(".class public Broken\n.super\n"));
	}
}
