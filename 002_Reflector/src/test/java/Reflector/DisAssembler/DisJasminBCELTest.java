/*
 * Checks that disassembling a class to Jasmin text and assembling it again yields a class that
 * behaves like the original. The cases are a sample with switches, arrays and constants, a proxy
 * made by the compiler API, and a class using string concatenation. Each copy is defined in a
 * fresh class loader and compared with the original by calling it through reflection.
 */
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
		// A new loader per call lets a class be defined again under a name its parent has already
		// loaded; the anonymous subclass exists because defineClass is protected.
		return new ClassLoader(DisJasminBCELTest.class.getClassLoader())
		{
			Class<?> define()
			{
				return defineClass(name, assembled, 0, assembled.length);
			}
		}.define();
	}
	
	private static byte[] bytes(Class<?> c) throws Exception
	{
		// The class file is looked up next to the class by its simple file name: for Concat, the
		// part after the last dot is DisJasminBCELTest$Concat, so DisJasminBCELTest$Concat.class
		// is read.
		try (InputStream in = c.getResourceAsStream(c.getName().substring(c.getName().lastIndexOf('.') + 1) + ".class"))
		{
			return in.readAllBytes();
		}
	}
	
	@Test
	public void reassembledClassBehavesLikeTheOriginal() throws Exception
	{
		Class<?> copy = roundTrip(RoundTripSample.class.getName(), bytes(RoundTripSample.class));
		
		Object instance = copy.getDeclaredConstructor().newInstance();
		Method run = copy.getMethod("run", int.class);
		// n from 0 to 8 drives the loop through every case of the i % 4 switch and through the i *
		// 1000 cases 0 and 5000.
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
		// The cast works because the new loader delegates to the test's loader, so the copy
		// implements the same ReflectorJavaCompilerAPIProxy type.
		ReflectorJavaCompilerAPIProxy p = (ReflectorJavaCompilerAPIProxy) copy.getDeclaredConstructor().newInstance();
		assertEquals(777L, p.invoke(new DisJasminBCEL(), new Object[]{"x", 1}));
		assertEquals("実行時にファイルを使わずコンパイル！", p.getValue());
	}
	
	/** 文字列連結 + だけで分岐のないクラス（invokedynamic のあるクラスを Jasmin は版 51 で書き、StackMapTable を書かない） */
	public static class Concat
	{
		public String join(String name, int n)
		{
			return name + " =:,\t\"日本" + n + name;
		}
	}
	
	@Test
	public void stringConcatenationComesBackTheSameAndLambdaIsWritten() throws Exception
	{
		Class<?> copy = roundTrip(Concat.class.getName(), bytes(Concat.class));
		Method join = copy.getMethod("join", String.class, int.class);
		Object instance = copy.getDeclaredConstructor().newInstance();
		assertEquals(new Concat().join("a", 1), join.invoke(instance, "a", 1));
		assertEquals(new Concat().join("b c", -20), join.invoke(instance, "b c", -20));
		
		// The lambda is never run; it puts an invokedynamic named run into this class's bytecode
		// for the check below.
		Runnable lambda = () -> {};
		assertTrue(new DisJasminBCEL().disassemble(bytes(DisJasminBCELTest.class)).contains("\tinvokedynamic \"run\""));
	}
}
