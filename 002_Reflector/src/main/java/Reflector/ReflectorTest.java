/*
 * Runs a fixed series of reflective calls through Reflector_Interface.invoke against
 * Reflector.ReflectorCoTest, naming the target by class name or passing an instance, and prints
 * some results; an exception at any call skips the remaining calls and is printed, and test always
 * returns 0.
 */
package Reflector;

public class ReflectorTest {

	public static int test(){
		Object o;
		try{
			Reflector_Interface ri = new ReflectorJasmin();
			Object[] os = new Object[1];

			os[0] = new String("HelloReflector!");
			
			o = ri.invoke("Reflector.ReflectorCoTest", "static_test", os);
			System.out.println("static_test() returned " + o );
			o = ri.invoke("Reflector.ReflectorCoTest", "non_static_test", os);
			System.out.println("non_static_test() returned " + o );

			// A null argument array is passed here in place of arguments.
			o = ri.invoke("Reflector.ReflectorCoTest", "test3", null);
			System.out.println("non_static_test() returned " + o );

			o = ri.invoke("Reflector.ReflectorCoTest", "primitive_test", 
					new Object[]{Integer.valueOf(1), Long.valueOf(2L), Boolean.valueOf(true)});
			System.out.println("primitive_tes() returned " + o );
			o = ri.invoke("Reflector.ReflectorCoTest", "static_primitive_test", 
					new Object[]{Integer.valueOf(1), Long.valueOf(2L), Boolean.valueOf(true)});
			System.out.println("static_primitive_test() returned " + o );

			{
				ReflectorCoTest obj1 = new ReflectorCoTest();
				obj1.member = 7;
				// Targets an existing instance instead of a class name, with member set before the
				// call.
				o = ri.invoke(obj1, "test3", null);
			}

			{ //インターフェース型を渡すテスト
				os[0] = new TestInterfaceClass();
				o = ri.invoke("Reflector.ReflectorCoTest", "interface_test", os);
			}
		}
		catch( Exception e ){
			e.printStackTrace();
		}
		return 0;
	}

	public static void main(String[] args) {
		for( int i = 0; i < 1; i++ ){
			test();
		}
	}
}
