/*
 * Times four ways of calling a method one million times each and prints each elapsed time. The
 * ways are a reflector call given two name strings and no instance, one given an instance and a
 * method name, one given an instance and a looked-up Method, and a plain static call for
 * comparison. One stopwatch brackets every loop with start and stop.
 */
import JTools.NanoStopwatch;
import JTools.Stopwatch;

import Reflector.ReflectorJasmin;
import Reflector.ReflectorReflection;
import Reflector.ReflectorTools;

import java.lang.reflect.Method;

public class test {
    public static void main(String argv[]) {
        Stopwatch sw = new NanoStopwatch();
        ReflectorReflection jvt = new ReflectorJasmin();

        try {
            sw.start();
            for ( int i = 0; i < 1000000; i++ ) {
                // インスタンスを渡さず実行
                jvt.invoke("test", "test", null);
            }
            sw.stop();
            System.out.println("Reflecter/クラス動的ロードを用いた実行時間は " + sw.getTime());

            test test = new test();

            sw.start();
            for ( int i = 0; i < 1000000; i++ ) {
                jvt.invoke(test, "test", null);
            }
            sw.stop();
            System.out.println("Reflecter/インスタンス渡しを用いた実行時間は " + sw.getTime());

            // The Method is looked up once, before the timer starts, so that loop times only the
            // invocations.
            Method m = ReflectorTools.getMethod("test", "test", null);
            sw.start();
            for ( int i = 0; i < 1000000; i++ ) {
                jvt.invoke(test, m, null);
            }
            sw.stop();
            System.out.println("Reflecter/インスタンス・メソッド渡しを用いた実行時間は " + sw.getTime());

            // 通常のメソッド呼び出し
            sw.start();
            for ( int i = 0; i < 1000000; i++ ) {
                test();
            }
            sw.stop();
            System.out.println("通常のメソッド呼び出し時間は " + sw.getTime());
        }
        catch ( Exception e ) {
            // A failure in any reflective call skips the remaining measurements after the trace is
            // printed.
            e.printStackTrace();
        }
    }
    public static void test() {
        int a;

        // The same fixed thousand-step loop runs on every call, giving each call a constant amount
        // of work.
        for ( int i = 0; i < 1000; i++ ) {
            a = 0;
            a++;
        }
    }
}
