/*
 * Times one million invokeChain calls, each given ten slots that all hold the same test instance
 * and the Method that ReflectorTools looks up by the names ChainTest and test. It then times one
 * million rounds of ten direct calls to test. Both timings use one NanoStopwatch and are printed
 * with Japanese labels.
 */
import JTools.NanoStopwatch;
import JTools.Stopwatch;

import Reflector.ReflectorJavassist;
import Reflector.ReflectorReflection;
import Reflector.ReflectorTools;

import java.lang.reflect.Method;

public class ChainTest {
    public static void main(String sArg[]) {
        Stopwatch sw = new NanoStopwatch();
        ReflectorReflection jvt = new ReflectorJavassist();

        try {
            test test = new test();

            Method m = ReflectorTools.getMethod("ChainTest", "test", null);

            Object invokeInstances[] = new Object[10];
            Method invokeMethods[] = new Method[10];

            // Every slot holds the same instance and Method, so each chain names test ten times.
            for ( int i = 0; i < 10; i++ ) {
                invokeInstances[i] = test;
                invokeMethods[i]   = m;
            }

            sw.start();
            for ( int i = 0; i < 1000000; i++ ) {
                jvt.invokeChain(invokeInstances, invokeMethods, null);
            }
            sw.stop();

            System.out.println("Reflector/インスタンス・メソッド渡しを用いた実行時間は " + sw.getTime());

            // 通常のメソッド呼び出し
            sw.start();
            for ( int i = 0; i < 1000000; i++ ) {
                // Ten direct calls per outer round mirror the ten slots of each chain array, so
                // both measurements cover the same number of requested calls.
                for ( int j = 0; j < 10; j++ ) {
                    test();
                }
            }
            sw.stop();
            System.out.println("通常のメソッド呼び出し時間は " + sw.getTime());
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }
    public static void test() {
        int a;

        for ( int i = 0; i < 1000; i++ ) {
            a = 0;
            a++;
        }
    }
}
