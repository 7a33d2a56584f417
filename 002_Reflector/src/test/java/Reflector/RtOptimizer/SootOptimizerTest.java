package Reflector.RtOptimizer;

import static org.junit.Assert.assertTrue;

import Reflector.StdoutCapture;

import org.junit.Test;

public class SootOptimizerTest
{
	@Test
	public void programPrintsIntValueBodyAndRunsTheTestTransformer()
	{
		String out = StdoutCapture.capture(() -> SootOptimizer.main(new String[0]));
		
		int before = out.indexOf("=============最適化前=====================");
		int transformer = out.indexOf("This is TestBodyTransformer!");
		int after = out.indexOf("=============最適化後=====================");
		assertTrue(out, before >= 0 && before < transformer && transformer < after);
		int body = out.indexOf("public int intValue()", before);
		assertTrue(out, body > before && body < transformer);
		assertTrue(out, out.indexOf("<java.lang.Integer: int value>", after) > after);
	}
}
