/*
 * Runs the same calls through each Reflector_Interface implementation: by class name, by instance
 * and name, and by a Method found with ReflectorTools. Small target classes probe array arguments
 * and results, inherited methods on different subclasses, whether an instance is kept per class
 * name, and parallel or chained calls returning results in call order. ReflectorTools.getMethod is
 * checked to match wrapper classes to primitive parameters and subtypes to parameter types, and to
 * return null otherwise.
 */
package Reflector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import org.junit.Test;

/** 呼び出しごとに値が増える呼び出し先（インスタンスの再利用を見る） */
class Counter
{
	/**
	 * Each next() returns one more than before, so two calls on one instance give 1 then 2, while
	 * calls on fresh instances both give 1.
	 */
	int count = 0;
	
	public int next()
	{
		return ++count;
	}
}

/** 配列を受け取り、配列を返す呼び出し先 */
class ArrayTarget
{
	public int sum(int[] xs)
	{
		return xs[0] + xs[1];
	}
	
	public String[] swap(String[] pair)
	{
		return new String[]{pair[1], pair[0]};
	}
}

/** 継承したメソッドを、別々のサブクラスのインスタンスで呼ぶ */
class Animal
{
	public String kind()
	{
		return getClass().getSimpleName();
	}
}

class Dog extends Animal {}

class Cat extends Animal {}

public class ReflectorsTest
{
	/** ReflectorTest と同じ呼び出しを、クラス名・インスタンス・Method の三通りで行う */
	public static void assertInvokes(Reflector_Interface r) throws Exception
	{
		Object[] str = new Object[]{"HelloReflector!"};
		// Boxed values stand in for primitive_test's primitive parameters.
		Object[] prims = new Object[]{Integer.valueOf(1), Long.valueOf(2L), Boolean.TRUE};
		ReflectorCoTest obj = new ReflectorCoTest();
		obj.member = 7;
		
		assertEquals(1, r.invoke("Reflector.ReflectorCoTest", "static_test", str));
		assertEquals(2, r.invoke(obj, "non_static_test", str));
		assertEquals(3, r.invoke(obj, "test3", null));
		assertEquals(777, r.invoke(obj, "primitive_test", prims));
		// This getMethod overload matches on the runtime classes of the argument objects.
		Method m = ReflectorTools.getMethod("Reflector.ReflectorCoTest", "static_primitive_test", prims);
		assertEquals(777, r.invoke(obj, m, prims));
	}
	
	@Test
	public void reflectionInvokes() throws Exception
	{
		assertInvokes(new ReflectorReflection());
	}
	
	@Test
	public void reflectionWithCacheInvokes() throws Exception
	{
		assertInvokes(new ReflectorReflectionWithCache());
	}
	
	@Test
	public void javassistInvokes() throws Exception
	{
		assertInvokes(new ReflectorJavassist());
	}
	
	@Test
	public void proxiesTakeArraysAndInheritedMethodsOfEachSubclass() throws Exception
	{
		for (Reflector_Interface r : new Reflector_Interface[]{new ReflectorJavassist(), new ReflectorJavaCompilerAPI(), new ReflectorJasmin()})
		{
			// Failure messages carry the reflector's class name so a failing implementation can be
			// told apart.
			String name = r.getClass().getName();
			assertEquals(name, 3, r.invoke(new ArrayTarget(), "sum", new Object[]{new int[]{1, 2}}));
			assertArrayEquals(name, new String[]{"b", "a"}, (Object[]) r.invoke(new ArrayTarget(), "swap", new Object[]{new String[]{"a", "b"}}));
			// kind is declared on Animal but called on Dog and then Cat, so a reflector must not
			// reuse a call bound to the first receiver's class; getSimpleName gives the expected
			// names.
			assertEquals(name, "Dog", r.invoke(new Dog(), "kind", null));
			assertEquals(name, "Cat", r.invoke(new Cat(), "kind", null));
			// static なメソッドはインスタンスのクラスを問わない
			assertEquals(name, 1, r.invoke(new Dog(), ReflectorCoTest.class.getMethod("static_test", String.class), new Object[]{"x"}));
		}
	}
	
	@Test
	public void withCacheReusesTheInstanceOfAClassName() throws Exception
	{
		Reflector_Interface cached = new ReflectorReflectionWithCache();
		// The caching reflector keeps one Counter per class name, so the count goes 1 then 2; the
		// plain one builds a new Counter on each call and returns 1 both times.
		assertEquals(1, cached.invoke("Reflector.Counter", "next", null));
		assertEquals(2, cached.invoke("Reflector.Counter", "next", null));
		
		Reflector_Interface plain = new ReflectorReflection();
		assertEquals(1, plain.invoke("Reflector.Counter", "next", null));
		assertEquals(1, plain.invoke("Reflector.Counter", "next", null));
	}
	
	@Test
	public void parallelsAndChainReturnResultsInCallOrder() throws Exception
	{
		Reflector_Interface r = new ReflectorJavassist();
		ReflectorCoTest obj = new ReflectorCoTest();
		Object[] objs = new Object[]{obj, obj, obj};
		
		// Results follow the order of the method names, 3, 2, 1, whatever order the threads finish
		// in.
		assertArrayEquals(new Object[]{3, 2, 1}, r.invokeDiffParallels(objs,
				new String[]{"test3", "non_static_test", "static_test"}, new Object[][]{null, {"a"}, {"b"}}));
		assertArrayEquals(new Object[]{1, 1}, r.invokeParallels(obj, "static_test", new Object[][]{{"a"}, {"b"}}));
		// 引数が一組だけならスレッドを使わない
		assertArrayEquals(new Object[]{2}, r.invokeParallels(obj, "non_static_test", new Object[][]{{"a"}}));
		
		// The cast picks the Object[] overload of getMethod, since a bare null would fit both the
		// Class[] and Object[] versions used in this file.
		Method test3 = ReflectorTools.getMethod("Reflector.ReflectorCoTest", "test3", (Object[]) null);
		// Chained calls with a null argument list each run test3 and return 3.
		assertArrayEquals(new Object[]{3, 3}, r.invokeChain(new Object[]{obj, obj}, new Method[]{test3, test3}, null));
	}
	
	@Test
	public void getMethodMatchesWrappersAndSubtypesOnly() throws Exception
	{
		// Wrapper classes match primitive_test's primitive parameters.
		Class[] prims = new Class[]{Integer.class, Long.class, Boolean.class};
		assertEquals("primitive_test", ReflectorTools.getMethod("Reflector.ReflectorCoTest", "primitive_test", prims).getName());
		assertEquals("interface_test", ReflectorTools.getMethod("Reflector.ReflectorCoTest", "interface_test",
				new Object[]{new TestInterfaceClass()}).getName());
		// 引数のクラスに引数なしのコンストラクタが無くても、上位の型の引数に合う
		assertEquals("toString", ReflectorTools.getMethod("java.util.Objects", "toString", new Object[]{42}).getName());
		
		// String cannot stand for the third parameter, so no method matches and null comes back
		// instead of an exception; an unknown method or class name also gives null.
		assertNull(ReflectorTools.getMethod("Reflector.ReflectorCoTest", "primitive_test", new Class[]{Integer.class, Long.class, String.class}));
		assertNull(ReflectorTools.getMethod("Reflector.ReflectorCoTest", "no_such_method", new Class[0]));
		assertNull(ReflectorTools.getMethod("Reflector.NoSuchClass", "test3", new Class[0]));
	}
}
