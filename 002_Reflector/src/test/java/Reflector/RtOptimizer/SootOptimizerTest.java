/*
 * Checks SootOptimizer's printed run and its call-graph query. The second test installs a
 * hand-built call graph in Soot's global Scene, asks for the edges into Integer.intValue, and
 * releases the graph afterwards.
 */
package Reflector.RtOptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import Reflector.StdoutCapture;
import soot.Kind;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.jimple.Jimple;
import soot.jimple.toolkits.callgraph.CallGraph;
import soot.jimple.toolkits.callgraph.Edge;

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
		// The markers must appear in this order: the before-optimisation banner, then the test
		// transformer's message, then the after banner, with the intValue body printed between the
		// first two.
		assertTrue(out, before >= 0 && before < transformer && transformer < after);
		int body = out.indexOf("public int intValue()", before);
		assertTrue(out, body > before && body < transformer);
		assertTrue(out, out.indexOf("<java.lang.Integer: int value>", after) > after);
	}
	
	@Test
	public void getCallGraphTakesTheEdgesIntoTheMethodFromTheScenesGraph()
	{
		// Basic classes are loaded before Integer so its method bodies can be retrieved.
		Scene.v().loadBasicClasses();
		SootClass integer = Scene.v().loadClassAndSupport("java.lang.Integer");
		SootMethod intValue = integer.getMethodByName("intValue"), longValue = integer.getMethodByName("longValue");
		CallGraph program = new CallGraph();
		// Three edges in all: longValue and doubleValue into intValue, and longValue into
		// floatValue; two of them lead into intValue.
		program.addEdge(new Edge(longValue, Jimple.v().newNopStmt(), intValue, Kind.VIRTUAL));
		program.addEdge(new Edge(integer.getMethodByName("doubleValue"), Jimple.v().newNopStmt(), intValue, Kind.VIRTUAL));
		program.addEdge(new Edge(longValue, Jimple.v().newNopStmt(), integer.getMethodByName("floatValue"), Kind.VIRTUAL));
		Scene.v().setCallGraph(program);
		try
		{
			assertEquals(2, new SootOptimizer().getCallGraph(intValue.retrieveActiveBody()).size());
			// Scene のコールグラフは元のまま
			int out = 0;
			// Counts longValue's outgoing edges, of which there were two before the query.
			for (Iterator<Edge> it = program.edgesOutOf(longValue); it.hasNext(); it.next())
				out++;
			assertEquals(2, out);
		}
		finally
		{
			// Releasing in finally keeps this graph from reaching later users of the shared Scene,
			// even when an assertion fails.
			Scene.v().releaseCallGraph();
		}
	}
}
