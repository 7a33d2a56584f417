/*
 * Runs each sample program with its console output captured and checks the shape of what it
 * prints. It checks line counts and patterns for the timing programs, argument order for the
 * parallel calls, the exact message of the package-private class call, the CSV table of
 * Performance.execSet, and NanoStopwatch's start-to-stop measurement. Timings themselves are only
 * checked to be digit strings, since their values vary from run to run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import JTools.NanoStopwatch;
import JTools.Stopwatch;

import org.junit.Test;

public class ProgramsTest {
    /** プログラムが System.out と System.err に書いたものを取り出す（スタックトレースも含む） */
    private static String[] run(Runnable program) {
        // Both original streams are kept so they can be put back; out and err share one capture
        // stream, so stack traces land among the printed lines in the order they were written.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(bos, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
        try {
            program.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // String.split drops trailing empty strings, so a final newline adds no element: "a\nb\n"
        // gives two lines, which the line-count assertions rely on.
        return bos.toString(StandardCharsets.UTF_8).split("\n");
    }

    @Test
    public void testProgramPrintsFourTimings() {
        String[] lines = run(() -> test.main(new String[0]));
        // Only the first and last of the four lines get a pattern check; the middle two are only
        // counted.
        assertEquals(Arrays.toString(lines), 4, lines.length);
        assertTrue(lines[0], lines[0].matches("Reflecter/クラス動的ロードを用いた実行時間は \\d+"));
        assertTrue(lines[3], lines[3].matches("通常のメソッド呼び出し時間は \\d+"));
    }

    @Test
    public void chainTestPrintsTwoTimings() {
        String[] lines = run(() -> ChainTest.main(new String[0]));
        assertEquals(Arrays.toString(lines), 2, lines.length);
        assertTrue(lines[0], lines[0].matches("Reflector/インスタンス・メソッド渡しを用いた実行時間は \\d+"));
        assertTrue(lines[1], lines[1].matches("通常のメソッド呼び出し時間は \\d+"));
    }

    @Test
    public void parallelsTestPrintsResultsInArgumentOrder() {
        String[] lines = run(() -> ParallelsTest.main(new String[0]));
        assertEquals(Arrays.toString(lines), 14, lines.length);
        // The seven hello lines come from parallel threads and may appear in any order, so they
        // are sorted before comparing; lexical sorting matches numeric order for the single-digit
        // indices 0 to 6. The seven result lines after them must already be in argument order.
        String[] hellos = Arrays.copyOf(lines, 7);
        Arrays.sort(hellos);
        for (int i = 0; i < 7; i++) {
            assertEquals("HelloParallels" + i, hellos[i]);
            assertEquals("テストプログラム内での結果 " + i, lines[7 + i]);
        }
    }

    @Test
    public void privateClassTestCallsThePackagePrivateClass() {
        assertArrayEquals(new String[] {"Hello! This is Private Class"},
                          run(() -> PrivateClassTest.main(new String[0])));
    }

    @Test
    public void performanceGivesARowPerReflector() {
        int counts[][] = new int[Performance.methodNames.length][];
        Object objs[] = new Object[counts.length];
        // Each method name gets its own Performance instance and the run counts 1 and 2.
        for ( int i = 0; i < counts.length; i++ ) {
            counts[i] = new int[] {1, 2};
            objs[i] = new Performance();
        }
        String[] lines = run(() -> System.out.print(
            Performance.execSet(Performance.reflector_arr, objs, Performance.methodNames,
                                Performance.argses, Performance.methodExprains, counts).toCSV()));

        // One header row plus one row per reflector; every row has 13 cells, the reflector's class
        // name followed by twelve numeric cells.
        assertEquals(Arrays.toString(lines), 1 + Performance.reflector_arr.length, lines.length);
        assertTrue(lines[0], lines[0].startsWith("リフレクタ,static(void) 1,static(void) 2,stacic(int) 1,"));
        for ( int i = 0; i < Performance.reflector_arr.length; i++ ) {
            String[] cells = lines[1 + i].split(",");
            assertEquals(Performance.reflector_arr[i].getClass().getName(), cells[0]);
            assertEquals(13, cells.length);
            for ( int j = 1; j < cells.length; j++ ) {
                assertTrue(lines[1 + i], cells[j].matches("\\d+"));
            }
        }
    }

    @Test
    public void nanoStopwatchMeasuresFromStartToStop() throws Exception {
        Stopwatch sw = new NanoStopwatch();
        sw.start();
        Thread.sleep(20);
        sw.stop();
        // Twenty milliseconds of sleep is 20,000,000, so getTime is read as nanoseconds; the
        // second start/stop pair, with nothing between, must begin a fresh measurement and stay
        // below that.
        assertTrue(sw.getTime() >= 20000000L);

        sw.start();
        sw.stop();
        assertTrue(sw.getTime() < 20000000L);
    }
}
