/*
 * Holds one timing sample: the reflector used, a method name, a call count and the elapsed
 * nanoseconds.
 */
import Reflector.Reflector_Interface;

class PerfResult {
  // センテンス　リフレクタ + メソッド + 呼び出し回数
  Reflector_Interface usedReflector;
  String              methodName;
  String              exprain;
  int                 callCount;
  long                spendNanoSeconds;
}
