package Reflector;

/**
 * @ClassName ReflectorJasminProxy
 *
 * プロキシクラスのインターフェース
 * 動的生成プロキシクラスはこのInterfaceを実装する
 */
public interface ReflectorJasminProxy
{
	Object invoke(Object instance,Object[] params);
}
