/*
 * Supplies target methods for testing the generated proxies: static and instance String methods, a
 * no-argument method reading member, an interface-typed one, and static and instance
 * int/long/boolean ones. Each prints a line and returns a fixed number (1, 2, 3, 4 or 777) showing
 * which ran.
 */
package Reflector;

/**
 * @ClassName ReflectorCoTest
 *
 * 動的生成コードのメソッド呼び出しテスト用クラス。
 */
public class ReflectorCoTest
{
	int member = 2;
	
	/** 静的テストメソッド*/
 	public static int static_test(String str)
	{
		System.out.println("static_test() " + str);
		return 1;
	}
	
	/** 非静的テストメソッド*/
 	public int non_static_test(String str)
	{
		ReflectorCoTest.static_test(str);
		return 2;
	}
	
	// 非静的テストメソッド　引数なし
 	public int test3()
	{
		ReflectorCoTest.static_test("非staticメソッド member = " + member);
		return 3;
	}
	
	public int interface_test(TestInterface ti)
	{
		ReflectorCoTest.static_test("インターフェーステスト str = " + "TestInterface");
		return 4;
	}
	
 	public int primitive_test(int x, long y, boolean b)
	{
		System.out.println("primitive_test() x=" + x + ", y=" + y + ", z=" + b);
		return 777;
	}
	public static int static_primitive_test(int x, long y, boolean b)
	{
		System.out.println("static_primitive_test() x=" + x + ", y=" + y + ", z=" + b);
		return 777;
	}
}
