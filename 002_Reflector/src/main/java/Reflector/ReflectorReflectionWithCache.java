/*
 * Adds a per-class cache to the reflection invoker. Name-based calls reuse a cached instance,
 * raising its reference count. Instance-based calls look up or add a container for the instance's
 * class and take the Method from it. The cache list is kept ordered by descending reference count,
 * so frequently used classes are found early in the linear search.
 */
package Reflector;

import java.lang.reflect.Method;
import java.util.Vector;

public class ReflectorReflectionWithCache extends ReflectorReflection
{
	//ただのキャッシュ
	final int maxCacheSize = 1024 * 4;
	/**
	 * Holds at most maxCacheSize (4096) containers; classes met after that are still served but
	 * never stored.
	 */
	private Vector<ClassCacheContainar> cache = new Vector<ClassCacheContainar>();
	
	//呼び出すクラス名からからインスタンスを取得
	public Object invoke( String className, String methodName, Object[] args ) throws Exception
	{
		Object ret = null;
		//キャッシュが取得不可能ならエラー
		Object instance = getInstance( className );
		// A cached instance is reused across calls, so state left by one call is visible to the
		// next.
		if( instance == null ) return null;
		ret = invoke( instance, methodName, args );
		return ret; //戻り値
	}

	//呼び出すクラスのインスタンスから
	public Object invoke( Object instance, String methodName, Object[] args ) throws Exception
	{		
		Object ret = null;
		
		//クラスインスタンスをベクターに登録
		String clazz = instance.getClass().getName();
		//すでにコンテナに入っているか確認
		ClassCacheContainar cnt = searchClassCacheContainar( clazz , cache );
		// Keyed by class name; the call still runs on the passed instance, and this path never
		// raises the reference count.
		if( cnt == null ){ //無いなら新たにキャッシュに登録
			cnt = addCache( clazz ,instance  );
		}
		//キャッシュ生成に失敗した
		if( cnt == null ) return null;
		//メソッド取得
		Method m = cnt.getMethod( methodName, args );
			
		//メソッド呼び出し
		ret = invoke( instance, m, args );
		
		return ret; //戻り値
	}
	
	//ベクターから特定の名前のクラスを取得
	private static ClassCacheContainar searchClassCacheContainar( String className, Vector<ClassCacheContainar> vector )
	{
		// Linear scan that returns the first container with a matching name.
		for( int i=0; i<vector.size(); i++ ){
			ClassCacheContainar  cnt = vector.get(i);
			if( cnt.className.equals( className ) ) return cnt;
		}
		return null;
	}
	
	//ベクターに要素も加える
	private ClassCacheContainar addCache( String className ,Object obj )
	{
		try{
			Class c = Class.forName( className );
			Object instance = obj;
			// A null obj means a new instance is created; invoke passes its own non-null instance.
			if( instance == null ) instance = c.newInstance();	
			ClassCacheContainar newCnt = new ClassCacheContainar();
			newCnt.className = className;
			newCnt.instance = instance;
			newCnt.referenceCount = 1;
			// When full, the container is returned but not stored, so the next lookup misses and
			// builds another.
			if( this.cache.size() >= maxCacheSize ) return newCnt;
			this.cache.add( newCnt );
			cache = sortInstance( cache );
			return newCnt;
		}
		catch( Exception e ){
			e.printStackTrace();
		}			
		return null;		
	}
		
	//指定したクラスのインスタンスを返す（キャッシュを参照）
	private Object getInstance( String className )
	{
		ClassCacheContainar  cnt = searchClassCacheContainar( className , cache );
		
		//すでに作成されているクラスならクラスインスタンスを返す
		if( cnt != null ){
			// Only hits here raise the count, which decides the ordering.
			cnt.referenceCount += 1;
			cache = sortInstance( cache );
			return cnt.instance;
		}
		
		// キャッシュに無い場合は新たにインスタンスを生成
		try{
			Class c = Class.forName( className );
			Object instance = c.newInstance();	
			ClassCacheContainar newCnt = new ClassCacheContainar();
			newCnt.className = className;
			newCnt.instance = instance;
			newCnt.referenceCount = 1;
			// When the cache is full, the new instance is returned without being stored.
			if( this.cache.size() >= maxCacheSize ) return instance;
			this.cache.add( newCnt );
			cache = sortInstance( cache );
			return instance;
		}
		catch( Exception e ){
			e.printStackTrace();
		}
		
		return null;
	}

	
	//参照回数の多い順にバブルソートで並べ替える
	private static Vector sortInstance( Vector vector )
	{
		// Restarts from the top after each swap, and the strict comparison keeps equal counts in
		// their current order; for example, counts [3,2,3] swap at i=1 to give [3,3,2], and the
		// rescan finds nothing further to swap.
		for( int i=0; i<vector.size()-1; i++ ){
			ClassCacheContainar eachInstance = (ClassCacheContainar) vector.get(i);
			ClassCacheContainar eachInstanceNext = (ClassCacheContainar) vector.get(i+1);

			//交換条件を満たす場合順位を交換
			if( eachInstance.referenceCount < eachInstanceNext.referenceCount ){
				vector.set( i, eachInstanceNext );
				vector.set( i+1, eachInstance );
				return sortInstance( vector );
			}
		}
		return vector;	
	}
}
