/*
 * Prints a fixed message each time Soot hands it a method body, without changing the body, and is
 * reached through one lazily created shared instance.
 */
package Reflector.RtOptimizer;

import java.util.Map;

import soot.Body;
import soot.BodyTransformer;

public class TestBodyTransformer extends BodyTransformer{

	@Override
	public void internalTransform(Body body, String phase, Map options) {
		System.out.println("This is TestBodyTransformer!\n");
	}

	// シングルトンパターン
	private static TestBodyTransformer theInstance = null;
	private TestBodyTransformer() {}
	
	public static TestBodyTransformer v() {
		// The first call creates and stores the instance, and later calls return that same object.
		if (theInstance == null)
			return theInstance = new TestBodyTransformer();
		else
			return theInstance;
	}
	
}
