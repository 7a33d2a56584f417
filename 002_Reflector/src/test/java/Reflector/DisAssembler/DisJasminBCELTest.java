package Reflector.DisAssembler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Method;

import Reflector.ReflectorJasmin;
import Reflector.ReflectorJavaCompilerAPIProxy;
import Reflector.ReflectorTools;

import org.junit.Test;

public class DisJasminBCELTest
{
	/** 逆アセンブルした Jasmin を組み立て直し、新しいクラスローダに読み込む */
	private static Class<?> roundTrip(String name, byte[] bytecode)
	{
		String jasmin = new DisJasminBCEL().disassemble(bytecode);
		byte[] assembled = ReflectorJasmin.assembleJasmin(jasmin);
		assertTrue(jasmin, assembled != null);
		return new ClassLoader(DisJasminBCELTest.class.getClassLoader())
		{
			Class<?> define()
			{
				return defineClass(name, assembled, 0, assembled.length);
			}
		}.define();
	}
	
	@Test
	public void reassembledClassBehavesLikeTheOriginal() throws Exception
	{
		byte[] original;
		try (InputStream in = RoundTripSample.class.getResourceAsStream("RoundTripSample.class"))
		{
			original = in.readAllBytes();
		}
		Class<?> copy = roundTrip(RoundTripSample.class.getName(), original);
		
		Object instance = copy.getDeclaredConstructor().newInstance();
		Method run = copy.getMethod("run", int.class);
		for (int n = 0; n < 9; n++)
			assertEquals(new RoundTripSample().run(n), run.invoke(instance, n));
		assertEquals(RoundTripSample.BIG, copy.getField("BIG").get(null));
		assertEquals(RoundTripSample.TEXT, copy.getField("TEXT").get(null));
	}
	
	@Test
	public void programsCompilerAPIProxyComesBackTheSame() throws Exception
	{
		Method hello1 = ReflectorTools.getMethod(DisJasminBCEL.class.getName(), "Hello1", new Class[]{String.class, int.class});
		Class proxy = DisJasminBCEL.compileJavaCompilerAPIProxy(new DisJasminBCEL(), hello1);
		
		Class<?> copy = roundTrip(proxy.getName(), DisJasminBCEL.reflector_jc.getBytecode(proxy));
		ReflectorJavaCompilerAPIProxy p = (ReflectorJavaCompilerAPIProxy) copy.getDeclaredConstructor().newInstance();
		assertEquals(777L, p.invoke(new DisJasminBCEL(), new Object[]{"x", 1}));
		assertEquals("実行時にファイルを使わずコンパイル！", p.getValue());
	}
}
