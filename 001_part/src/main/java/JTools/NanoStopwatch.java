/*
 * Measures elapsed nanoseconds: start() records System.nanoTime() and resets the stop mark, stop()
 * records it again, and getTime() returns their difference.
 */
package JTools;

/**
 * System.nanoTime() でナノ秒単位に計測するストップウォッチ
 */
public class NanoStopwatch implements Stopwatch {
    private long startTime = 0;
    private long stopTime = 0;

    public void start() {
        startTime = System.nanoTime();
        stopTime = startTime;
    }

    public void stop() {
        stopTime = System.nanoTime();
    }

    public long getTime() {
        return stopTime - startTime;
    }
}
