/*
 * Invokes the no-argument method test on a TargetPrivateClass instance through a
 * ReflectorJavaCompilerAPI, printing any exception's stack trace.
 */
import Reflector.ReflectorJavaCompilerAPI;
import Reflector.Reflector_Interface;

public class PrivateClassTest {
    public static void main(String args[]) {
        Reflector_Interface intf = new ReflectorJavaCompilerAPI();
        TargetPrivateClass obj = new TargetPrivateClass();

        try {
            intf.invoke(obj, "test", new Object[0]);
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
    }
}
