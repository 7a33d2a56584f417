/*
 * Calls methods by reflection, starting from a class name, an instance or a Method object.
 * Name-based overloads build a fresh instance with the no-argument constructor, resolve the Method
 * through ReflectorTools.getMethod, and pass down to the Method overload, which does the actual
 * method.invoke. Failures are caught, printed to standard error and returned as null rather than
 * thrown. Parallel variants start one Parallels thread per argument set and collect the results in
 * input order. invokeChain runs several calls one after another.
 */
package Reflector;

import java.lang.reflect.Method;
import java.util.concurrent.Semaphore;

//リフレクション実装クラス
public class ReflectorReflection implements Reflector_Interface
{	
	/**
	 * Used only to format invocation errors in the catch blocks.
	 */
	ReflectorTools tools = new ReflectorTools();
	
	// 呼び出すクラスの名前から
	public Object invoke( String targetClassName, String methodName, Object[] th_args ) throws Exception {
		Object ret = null;
		// A null argument list means a no-argument call, so it is replaced with an empty array.
		if( th_args == null ) { th_args = new Object[0]; }
		try{
			// A new instance is built on every call, which needs an accessible no-argument
			// constructor; any failure here ends with a null result.
			ret = invoke( Class.forName( targetClassName ).newInstance(), methodName, th_args );
		}
		catch( Exception e ){
			e.printStackTrace();
			printError(e);
		}
		return ret;
	}

	// 呼び出すクラスのインスタンスから
	public Object invoke( Object instance, String methodName, Object[] th_args ) throws Exception
	{			
		Object ret = null;
		Method method = null;
		if( th_args == null ) { th_args = new Object[0]; }
		//インスタンスからクラスを取り出す
		try{
			// The Method is chosen from the runtime class name together with the argument values,
			// then the call goes to the Method overload.
			Class clazz = instance.getClass();
			//メソッドの取得
			method = ReflectorTools.getMethod( clazz.getName(), methodName, th_args );
			ret = invoke( instance, method, th_args );
		}
		catch( Exception e ){
			e.printStackTrace();
			printError(e);
			// method is still null here if the lookup itself failed.
			tools.printInvokeError( System.err , " ReflectorReflection.invoke(Object, Method, Object[]) is ERROR.", method );
		}
		return ret;
	}
	
	// Methodオブジェクトから
	public Object invoke( Object instance, Method method, Object[] th_args) throws Exception
	{	
		Object object = null;
		try {
			// Exceptions thrown by the target arrive wrapped as InvocationTargetException and are
			// caught with access and argument errors, so callers and worker threads get null
			// instead of an exception.
			object = method.invoke( instance, th_args ); //メソッドを呼び出す
		}
		catch( Exception e ) {
			//スタックトレースを出力
			StackTraceElement[] elems = e.getStackTrace();
			// Prints the caught exception's frames, not those of a wrapped cause.
			for( int i=0; i<elems.length; i++ ){
				System.err.println( elems[i] );
			}
			printError(e);
			tools.printInvokeError( System.err, " ReflectorReflection.invoke(Object, Method, Object[]) is ERROR.", method );
		}
		
		return object;
	}	
	
	//並列処理版
	//リフレクションをクラスと文字列メソッド名から並列処理
	public Object[] invokeParallels( String targetClassName, String methodName, Object[][] th_argsList ) throws Exception {
		Object[] ret = null;
		try{
			// One instance is created and shared by every thread.
			ret = invokeParallels( Class.forName( targetClassName ).newInstance(), methodName, th_argsList );
		}
		catch( Exception e ) {
			e.printStackTrace();
			printError(e);
		}
		return ret;		
	}
	//リフレクションをインスタンスと文字列メソッド名から並列処理
	public Object[] invokeParallels( Object instance ,String methodName,  Object[][] th_argsList ) throws Exception {
		Object[] ret = null;
			// Only the first argument set selects the Method, so every set must fit that
			// signature; a null first set becomes an empty array, but later null sets are passed
			// on unchanged.
			if( th_argsList[0] == null ) { th_argsList[0] = new Object[0]; }
			// methodNameからMethodインスタンスを取得し、Reflectorクラスに渡す
			try 
			{
				ret = invokeParallels( instance, ReflectorTools.getMethod( instance.getClass().getName(), methodName, th_argsList[0] ), th_argsList );
			} 
			catch(Exception e) 
			{
				e.printStackTrace();
				printError(e);
			}	
		return ret;
	}
	
	//リフレクション→Methodを入力し並列処理
	public Object[] invokeParallels( Object instance, Method method, Object[][] th_argsList ) throws Exception {
		//配列要素が2つ以上か確認
		if( th_argsList.length < 2 ) return invokeParallelsNonThread( instance, method, th_argsList );
		
		// Zero or one argument set ran inline above; otherwise each set gets its own thread, all
		// calling the same method on the same shared instance.
		Parallels[] th_thread = new Parallels[ th_argsList.length ]; //マルチスレッタずのインスタンス
		
		//スレッド起動
		for( int i=0; i<th_argsList.length; i++ ){			//実行前にスレッド用のクラスインスタンスを作成
			th_thread[i] = new Parallels();
			//最終的にこれがmethod.invoke()を呼ぶ
			th_thread[i].reflectorThreadStarter( instance, method, th_argsList[i], this );  
		}
		//終了処理(スレッドが終わるまで待つ)
		Object[] ret = new Object[ th_argsList.length ];
		// getReturnValue blocks until its thread finishes, so ret[i] is the result for
		// th_argsList[i].
		for( int i=0; i<ret.length; i++ ){
			ret[i] = th_thread[i].getReturnValue();
		}

		return ret;
	}
	
	//非スレッド版
	public Object[] invokeParallelsNonThread( Object instance, Method method, Object[][] th_argsList ) throws Exception {	
		// Runs in the calling thread, with results kept in input order.
		Object[] ret = new Object[ th_argsList.length ];
		//スレッドを使わず動作
		for( int i=0; i<th_argsList.length; i++ )
			ret[i] = invoke( instance, method, th_argsList[i]  );
		return ret;
	}
	
	//リフレクションをメソッド名とクラス名から並列処理
	public Object[] invokeDiffParallels( String[] targetClassNames, String[] methodNames, Object[][] methodsArgList ) throws Exception {	
		Object[] ret = null;
		//クラス名からインスタンスを生成
		try 
		{	
			// The arrays are parallel: entry i gives the class, method name and arguments for call
			// i, and each class gets its own new instance.
			Object[] instances = new Object[ targetClassNames.length ];
			for( int i=0; i<targetClassNames.length; i++ )
				instances[i] = Class.forName( targetClassNames[i] ).newInstance();

			ret = invokeDiffParallels( instances, methodNames, methodsArgList );
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
			printError(e);
		}	
		return ret;
	}
	
	//リフレクションをメソッド名とインスタンスから並列処理
	public Object[] invokeDiffParallels( Object[] targetInstances, String[] methodNames, Object[][] methodsArgList ) throws Exception{
		Object[] ret = null;
		//メソッド名からMethodインスタンスを生成
		try 
		{
			Method[] methods = new Method[ methodNames.length ];
			// Null argument entries are replaced in place, which changes the caller's array; each
			// Method is resolved against its own instance's class.
			for( int i=0; i<methodNames.length; i++ ){
				//引数がnullなら引数なし（空配列を入れておく）
				if( methodsArgList[i] == null ) { methodsArgList[i] = new Object[0]; }
				methods[i] = ReflectorTools.getMethod( targetInstances[i].getClass().getName(), methodNames[i], methodsArgList[i] );
			}
			ret = invokeDiffParallels( targetInstances, methods, methodsArgList );
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
			printError(e);
		}	
		return ret;
	}
	
	//リフレクション→Methodを入力し並列処理
	public Object[] invokeDiffParallels( Object[] targetInstances, Method[] methods, Object[][] methodsArgList ) throws Exception
	{	
		// The thread count follows methodsArgList.length with no inline shortcut, so
		// targetInstances and methods must be at least that long.
		Parallels[] th_thread = new Parallels[ methodsArgList.length ]; //マルチスレッタずのインスタンス
		
		//スレッド起動
		for( int i=0; i<methodsArgList.length; i++ ){			//実行前にスレッド用のクラスインスタンスを作成
			th_thread[i] = new Parallels();
			//最終的にこれがmethod.invoke()を呼ぶ
			th_thread[i].reflectorThreadStarter( targetInstances[i], methods[i], methodsArgList[i], this );  
		}
		//終了処理(スレッドが終わるまで待つ)
		Object[] ret = new Object[ methodsArgList.length ];
		// Waits for the threads in index order and keeps results aligned with their inputs.
		for( int i=0; i<ret.length; i++ ){
			ret[i] = th_thread[i].getReturnValue();
		}
	
		return ret;
	}
	
	//並列処理用のクラス
	private class Parallels extends Thread {
		/**
		 * A single permit serves as a completion latch: the starter takes it before start(), run()
		 * gives it back once the result is stored, and getReturnValue waits for it.
		 */
		private Semaphore exit_flag = new Semaphore(1);
		private Object return_value = null;
		private Object instance;
		private Method method;
		private Object[] args;
		private boolean exit_operation = true;
		/**
		 * The invoker whose Method overload this thread calls; the enclosing object passes itself.
		 */
		private Reflector_Interface reflector;
		//スレッドの内容（メイン処理）
		public void run()
		{
			exit_operation = false;
			try {
				return_value = reflector.invoke( instance, method, args );
				// The result is written before the release, so a thread that then acquires the
				// permit sees it.
				exit_flag.release();
			} catch(Exception e) {
				e.printStackTrace();
			}
			exit_operation = true;
		}
		//スレッド起動
		public void reflectorThreadStarter( Object instance, Method method, Object[] args, Reflector_Interface reflector ) throws Exception {
			try{
				// Taking the permit before start() means getReturnValue cannot get it ahead of the
				// result.
				exit_flag.acquire();
				exit_operation = false;
				this.instance = instance;
				this.method = method;
				this.args = args;
				this.reflector = reflector;
				//このクラスでスレッドを起動する
				start();
			} catch(Exception e) {
				System.out.println( "reflectorThreadStarter() failed\n" );
				e.printStackTrace();
			}
		}
		//終了を待ちリターン値を返す
		public Object getReturnValue() {
			try{
				// Blocks until run() releases the permit; releasing it again lets the value be
				// read more than once.
				exit_flag.acquire();
				Object object = return_value; 
				exit_flag.release();
				return object;
			}catch(Exception e){
				System.out.println( "ReflectorReflection.getReturnValue() failed\n" );
				e.printStackTrace();
			}	
			return null;
		}
	}

	//リフレクションをメソッド名とクラス名から直列処理
	public Object[] invokeChain( Object[] targetInstances, Method[] methods, Object[][] methodsArgList ) throws Exception
	{	
		Object[] ret = null;
		
		try{	
			ret = new Object[ methods.length ];
			// Calls run in index order; a null methodsArgList passes null arguments to every call,
			// which Method.invoke accepts only for methods with no parameters.
			for( int i=0; i<methods.length; i++ ){
				Object[] args = null;
				if( methodsArgList != null ) args = methodsArgList[i];
				ret[i] = invoke( targetInstances[i], methods[i], args ); //リフレクション経由でメソッドを呼び出す		
			} 
		} 
		catch(Exception e) 
		{
			// Individual call failures are already absorbed by invoke, so this is reached mostly
			// when the arrays are shorter than methods; ret then holds the results so far and
			// nulls.
			printError(e);
		}	
		return ret; //戻り値
	}
	
	/**
	 * Writes a fixed header and the exception's stack frames to standard error, without its
	 * message.
	 */
	private void printError( Exception e ){
		System.err.println( "ReflectorReflection invoke() failed\n" );
		StackTraceElement[] stackElem = e.getStackTrace();
		for( int n=0; n<stackElem.length; n++ ){
			System.err.println( stackElem[n].toString() );
		}	
	}

}
