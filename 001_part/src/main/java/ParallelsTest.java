/*
 * Passes seven one-element argument arrays, holding the strings "0" to "6", to invokeParallels for
 * this class's static method test, then prints each returned result. test keeps the CPU busy,
 * sleeps one second, prints its argument and returns it parsed as an int.
 */
import Reflector.ReflectorReflection;

public class ParallelsTest {
  public static void main(String argv[]) {
    Object[][]argses = new Object[7][1];

    for ( int i = 0; i < argses.length; i++ ) {
      argses[i][0] = Integer.toString(i);
    }

    try {
      Object results[] =
          new ReflectorReflection().
              invokeParallels("ParallelsTest", "test", argses);

      for ( int i = 0; i < results.length; i++ ) {
        System.out.println("テストプログラム内での結果 " + results[i]);
    }
    }
    catch ( Exception e ) {
      e.printStackTrace();
    }
  }
  public static int test(String sArg) {
    try {
      for ( int i = 0; i < 100000000; i++ ) {
        int a = i * 2;
      }
      Thread.sleep(1000);
    }
    catch ( Exception e ) {
      e.printStackTrace();
    }
    System.out.println("HelloParallels" + sArg);
    return Integer.parseInt(sArg);
  }
}
