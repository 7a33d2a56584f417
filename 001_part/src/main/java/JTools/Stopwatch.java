package JTools;

/**
 * 実行時間計測用のストップウォッチ
 */
public interface Stopwatch {
    /** 計測開始（呼ぶたびに新しい計測を始める） */
    public void start();

    /** 計測終了 */
    public void stop();

    /** start() から stop() までの経過時間 */
    public long getTime();
}
