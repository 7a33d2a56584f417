/*
 * Loads a JDK class into Soot's shared Scene, fetches the Jimple body of one of its methods and
 * runs Soot packs over it, printing the body before and after. The static tests follow one order:
 * load the class, look up a method body by its reflected name and parameter types, then print it,
 * copy its incoming call-graph edges, or transform it. All state lives in Soot's singletons Scene
 * and PackManager, so repeated calls share loaded classes and registered transforms.
 */
package Reflector.RtOptimizer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import soot.Body;
import soot.Pack;
import soot.PackManager;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.Transform;
import soot.jimple.toolkits.callgraph.CallGraph;
import soot.jimple.toolkits.callgraph.Edge;

public class SootOptimizer {

	public byte[] optimize(byte[] jbinary) {
		return null;
	}
	
	/**
	 * Basic classes are loaded first so Soot can resolve references to core types before the
	 * requested class and its support classes are loaded.
	 */
	private SootClass getSootClass(Class clazz) {
		Scene scene = Scene.v();
		scene.loadBasicClasses();
		SootClass sClass = scene.loadClassAndSupport(clazz.getName());
		return sClass;
	}
	
	/**
	 * Copies into a fresh CallGraph only the edges of the Scene's call graph that end in this
	 * body's method, then prints how many were copied.
	 */
	public CallGraph getCallGraph(Body body) {
		CallGraph cg = new CallGraph();
		SootMethod rootMethod = body.getMethod();
		Iterator it = Scene.v().getCallGraph().edgesInto(rootMethod);
		while(it.hasNext()) {
			Edge edge = (Edge)it.next();
			cg.addEdge(new Edge(edge.getSrc(), edge.srcUnit(), edge.getTgt(), edge.kind()));
		}
		System.out.println(cg.size());
		return cg;
	}
	
	/**
	 * The test transformer is added to the shared jtp pack, so it stays registered after this
	 * call; wjop, jtp and jap are then applied, in that order, to this single body.
	 */
	private void transform(Body body) {
		PackManager packs = PackManager.v();
		Pack jtPack = packs.getPack("jtp");
		jtPack.add(new Transform("jtp.test", TestBodyTransformer.v()));

		System.out.println("=============最適化前=====================");
		System.out.println(body);
		System.out.println();
		Pack cgPack = packs.getPack("cg");
		Pack wjtPack = packs.getPack("wjtp");
		Pack wjoPack = packs.getPack("wjop");
		Pack wjaPack = packs.getPack("wjap");
		wjoPack.apply(body);
		jtPack = packs.getPack("jtp");
		jtPack.apply(body);
		Pack jopPack = packs.getPack("jop");
		Pack japPack = packs.getPack("jap");
		japPack.apply(body);

		System.out.println("=============最適化後=====================");
		System.out.println(body);
	}
	
	/**
	 * The method is looked up by its name plus a list built from its reflected parameter classes.
	 */
	private Body getMethodBody(Class clazz, Method method) {
		SootClass sClass = this.getSootClass(clazz);
		Class[] parameterClasses = method.getParameterTypes();
		List parameters = new ArrayList();
		for (int i=0; i < parameterClasses.length; i++)
			parameters.add(parameterClasses[i]);
		SootMethod sMethod = sClass.getMethod(method.getName(), parameters);
		return this.getMethodBody(sMethod);
	}
	
	/**
	 * retrieveActiveBody builds the body on first use and keeps it as the method's active body.
	 */
	private Body getMethodBody(SootMethod sMethod) {
		Body body = sMethod.retrieveActiveBody();
		return body;
	}
	
	public static void test_loadSootClass() {
		SootOptimizer optimizer = new SootOptimizer();
		SootClass sClass = optimizer.getSootClass(Integer.class);
		System.out.println(sClass.getName());
	}

	
	public static void test_getMethodBody() {
		try {
			SootOptimizer optimizer = new SootOptimizer();
			optimizer.getSootClass(Integer.class);
			Body body = optimizer.getMethodBody(
								Integer.class, Integer.class.getMethod("intValue"));
			System.out.println(body);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void test_getCallGraph() {
		try {
			SootOptimizer optimizer = new SootOptimizer();
			optimizer.getSootClass(Integer.class);
			Body body = optimizer.getMethodBody(
								Integer.class, Integer.class.getMethod("intValue"));
			optimizer.getCallGraph(body);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void test_transform() {
		try {
			SootOptimizer optimizer = new SootOptimizer();
			optimizer.getSootClass(Integer.class);
			Body body = optimizer.getMethodBody(
								Integer.class, Integer.class.getMethod("intValue"));
			optimizer.transform(body);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the transform test runs from here.
	 */
	public static void main(String [] arg) {
		test_transform();
	}
}
