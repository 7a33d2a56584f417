/*
 * Caches reflected Method objects for one class, keyed by method name plus parameter classes. A
 * lookup scans the cache in order; on a hit it bumps that entry's count and re-sorts so the
 * most-used methods are scanned first. On a miss it asks ReflectorTools for the method, appends it
 * with count 1 and returns it.
 */
package Reflector;

import java.lang.reflect.Method;
import java.util.Vector;

/*
 * クラスごとにメソッドをキャッシュする
 */
class ClassCacheContainar
{
	/** クラス名。メソッドを探す時に使う*/
 	public String className = "";
	
	/**クラスのインスタンス*/
 	public Object instance = null;

	/**参照された回数をカウント*/
	public long referenceCount = 0;
	
	/**メソッド記憶 */
	private Vector<MethodContainar> methodCache = new Vector<MethodContainar>();
	
	/** MethodCacheの中から目的のメソッドを取り出す　*/
 	public Method getMethod(String methodName, Object[] params)
 	{
 		if (params == null)
 		{
 			params = new Object[0];
 		}
 		
 		Class paramTypeClasses[] = new Class[params.length];
 		for (int i = 0; i < paramTypeClasses.length; i++)
 		{
 			// Elements of params must be non-null. The types come from the runtime classes of the
 			// arguments, so an Integer argument is searched as Integer.class, not int.class.
 			paramTypeClasses[i] = params[i].getClass();
 		}
 		
 		return getMethod(methodName, paramTypeClasses);
 	}

	/** MethodCacheの中から目的のメソッドを取り出す　*/
 	private Method getMethod(String methodName, Class[] paramTypeClasses)
	{
		if (paramTypeClasses == null)
		{
			paramTypeClasses = new Class[0];
		}
		
		MethodContainar mc  = searchMethodContainar(methodName, paramTypeClasses);
		if (mc != null)
		{
			// Counting before sorting lets a frequently called method move ahead, which shortens
			// later linear scans.
			mc.referenceCount++;
			sortMethodCache(methodCache);
			return mc.method;
		}
		
		// 無いので新しく作る
		Method newMethod = ReflectorTools.getMethod(className, methodName, paramTypeClasses);
		// A failed lookup is not cached, so the same miss repeats the full ReflectorTools search
		// each time.
		if (newMethod == null)
		{
			return null;
		}
		
		// 登録する
		addMethod(methodName, newMethod);
		
		return newMethod;
	}

	/** MethodCacheの中から目的のメソッドコンテナを取り出す　無ければnull*/
	private MethodContainar searchMethodContainar(String methodName, Class[] paramTypeClasses)
	{
		// The first matching entry wins, and entries are kept in descending reference order.
		for (int i = 0; i < methodCache.size(); i++)
		{
			MethodContainar mc = methodCache.get(i);
			if (mc.methodName.equals(methodName) 
				&& ReflectorTools.methodParamsCompare(mc.method, paramTypeClasses))
			{
				return mc;
			}
		}
		return null;
	}

	/**
	 * MethodCacheを参照回数の降順にソートする
	 */
	private static void sortMethodCache(Vector<MethodContainar>  methodCache)
	{
		// Each call stops at the first adjacent pair out of order, swaps it and restarts from the
		// front. For example, counts [3,2,4] become [3,4,2], then [4,3,2], and a final pass finds
		// no swap. Recursion depth equals the number of swaps.
		for (int i = 0; i < methodCache.size()-1; i++)
		{
			MethodContainar mc1 = methodCache.get(i);
			MethodContainar mc2 = methodCache.get(i+1);
			
			if (mc1.referenceCount < mc2.referenceCount)
			{
				// 交換
				methodCache.set(i, mc2);
				methodCache.set(i+1, mc1);
				
				// 再帰的にソート
				sortMethodCache(methodCache);
				return;
			}
		}
	}
	
	/**
	 * MethodCacheに新しいメソッドを登録する。
	 */
	private void addMethod(String methodName, Method m)
	{
		MethodContainar container = new MethodContainar();
		container.methodName = new String(methodName);
		container.method = m;
		// Registration counts as the first use. The entry is appended without sorting, so it sits
		// last until later hits lift it.
		container.referenceCount = 1;
		this.methodCache.add(container);
	}
}
