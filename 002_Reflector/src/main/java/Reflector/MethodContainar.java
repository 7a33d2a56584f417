package Reflector;

import java.lang.reflect.Method;

/**
 * メソッド記憶に使う
 */
class MethodContainar
{
	/**メソッド名*/
	public String methodName = "";
	
	/**参照された回数をカウント　→　降順にソートして、大きい関数ほどヴェクタの先頭に持っていく*/
	public long referenceCount = 0;
	
	/**メソッドの情報 */
	public Method method;
}
