/*
 * Benchmarks five reflector implementations by timing repeated invoke calls on six empty methods:
 * static and non-static, each taking no argument, an int or a String, at 1, 10 and 100 calls each.
 * execSet builds one row per reflector through execRow, which times each method and count through
 * exec, and the result set is rendered as CSV. main then times the same six methods with direct
 * calls, puts them in an extra row appended to that CSV, and prints it all.
 */
import Reflector.ReflectorJasmin;
import Reflector.ReflectorJavaCompilerAPI;
import Reflector.ReflectorJavassist;
import Reflector.ReflectorReflection;
import Reflector.ReflectorReflectionWithCache;
import Reflector.Reflector_Interface;

public class Performance {
    /**
     * Each reflector here becomes one CSV row, in this order, because execSet keeps the array
     * order.
     */
    static Reflector_Interface reflector_arr[] = new Reflector_Interface[] {
        new ReflectorReflection(),
        new ReflectorReflectionWithCache(),
        new ReflectorJavassist(),
        new ReflectorJavaCompilerAPI(),
        new ReflectorJasmin(),
    };

    // テストに使用するメソッド
    static String methodNames[] = {
        "static_test1",
        "static_test2",
        "static_test3",
        "test1",
        "test2",
        "test3",
    };

    /**
     * Parallel to methodNames and methodExprains: entry i holds the arguments passed when invoking
     * method i, so all three arrays must keep the same length and order.
     */
    static Object argses[][] = {
        new Object[0],
        new Object[] { new Integer(1) },
        new Object[] { new String() },

        new Object[0],
        new Object[] { new Integer(0) },
        new Object[] { new String() },
    };
    /**
     * Label for each method, used as the start of every column name; its indices match
     * methodNames.
     */
    static String methodExprains[] = {
        // メソッド種類　引数の型など
        "static(void)",
        "stacic(int)",
        "static(String)",

        "non-static(void)",
        "non-stacit(int)",
        "non-static(String)",
    };
    /**
     * Call counts tried for every method; each becomes one timed column, so each row holds six
     * times three, or 18, results.
     */
    static final int COUNTS[] = {1, 10, 100};

    /**
     * Empty method called once through the Javassist reflector in main before the timed runs.
     */
    static public void hoge() {
    }
    /*
     * 計測用のメソッド群
     */
    static public int static_test1() {
        return 0;
    }
    static public int static_test2(int iArg) {
        return 0;
    }
    static public int static_test3(String sArg) {
        return 0;
    }

    public int test1() {
        return 0;
    }
    public Long test2(int iArg) {
        return (long)0;
    }
    public int test3(String sArg) {
        return 0;
    }

    /**
     * Times callCount invocations of methodName on obj through intf and records the total elapsed
     * nanoseconds, not a per-call figure. Any exception is printed and null is returned in place
     * of a result.
     */
    public static PerfResult exec(Reflector_Interface intf,
                                         Object obj,
                                         String methodName,
                                         Object args[],
                                         String methodExprain,
                                         int callCount) {
        try {
            // The clock spans only the loop, so building the PerfResult is not counted.
            long time_begin = System.nanoTime();

            for ( int i = 0; i < callCount; i++ ) {
                intf.invoke(obj, methodName, args);
            }

            long time_end = System.nanoTime();

            long spendNanoSeconds = (time_end - time_begin);

            PerfResult result_ = new PerfResult();
            result_.methodName = methodName;
            result_.exprain = methodExprain;
            result_.callCount = callCount;
            result_.usedReflector = intf;
            result_.spendNanoSeconds = spendNanoSeconds;

            return result_;
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
        // Reached only after an exception; execRow adds this null to the row as it is.
        return null;
    }

    /**
     * Builds one row for a reflector: for method i it runs exec once per entry of counts[i],
     * reading obj[i], argses[i] and methodExprains[i] at the same index, so all these arrays must
     * be at least methodNames.length long.
     */
    public static PerfResultRow execRow(Reflector_Interface intf,
            Object obj[],
            String methodNames[],
            Object argses[][],
            String methodExprains[],
            int counts[][]) {
        // The row is named by the reflector's fully qualified class name.
        String rowHeader = intf.getClass().getName();

        PerfResultRow row = new PerfResultRow();
        row.rowName = rowHeader;

        for ( int i = 0; i < methodNames.length; i++ ) {
            for ( int j = 0; j < counts[i].length; j++ ) {
      PerfResult result = exec(intf, obj[i], methodNames[i],
                               argses[i], methodExprains[i], counts[i][j]);

      row.perfResults.add(result);
      // For example "static(void) 100" for method 0 at count 100; the result and the column name
      // are added in step, so their indices match.
      String columnName = methodExprains[i] + " " + counts[i][j];
      row.columnNames.add(columnName);
    }
  }

  return row;
    }

    /**
     * Runs execRow for each reflector in turn, sharing the same obj instances and inputs across
     * all rows.
     */
    public static PerfResultSet execSet(Reflector_Interface intfs[],
                                               Object obj[],
                                               String methodNames[],
                                               Object argses[][],
                                               String methodExprains[],
                                               final int counts[][]) {
        PerfResultSet set = new PerfResultSet();

        for ( int i = 0; i < intfs.length; i++ ) {
            PerfResultRow row = execRow(intfs[i], obj, methodNames, argses, methodExprains, counts);

            set.rows.add(row);
        }

        return set;
    }

    public static void main(String args[]) {

        // Only reflectors that are ReflectorJavassist instances get this single untimed call to
        // hoge; a failure goes to standard error and the benchmark continues.
        for ( int i = 0; i < reflector_arr.length; i++ ) {
            if ( reflector_arr[i] instanceof ReflectorJavassist ) {
                Reflector_Interface intf = reflector_arr[i];
                Performance obj = new Performance();

                Object hogeArgs[] = new Object[0];
                
                try {
                    intf.invoke(obj, "hoge", hogeArgs);
                }
                catch ( Exception e ) {
                    e.printStackTrace(System.err);
                }
            }
        }

        // Every method gets the same COUNTS array and its own fresh Performance instance as the
        // invoke target, static methods included.
        int counts[][] = new int[methodNames.length][];
        Object hoge[] = new Object[methodNames.length];
        for ( int i = 0; i < counts.length; i++ ) {
            counts[i] = COUNTS;
            hoge[i] = new Performance();
        }

        // Runs every reflector over every method and count before any direct-call timing begins.
        String output =
            Performance.execSet(reflector_arr, hoge, methodNames, argses, methodExprains, counts).
              toCSV();

        Performance objArg1 = new Performance();

        // 通常のメソッド呼び出し
        PerfResultRow nonReflectorRow = new PerfResultRow();
        // Direct-call baseline row; its results follow the same method and count order as the
        // reflector rows, and usedReflector stays unset.
        nonReflectorRow.rowName = "通常のメソッド呼び出し";

        for ( int i = 0; i < COUNTS.length; i++ ) {
            long time_begin = System.nanoTime();

            for ( int j = 0; j < COUNTS[i]; j++ ) {
                static_test1();
            }
            long time_end = System.nanoTime();

            PerfResult result = new PerfResult();
            result.methodName = methodNames[0];
            result.exprain = methodExprains[0];
            result.callCount = COUNTS[i];
            result.spendNanoSeconds = (time_end - time_begin);

            nonReflectorRow.perfResults.add(result);
        }

        for ( int i = 0; i < COUNTS.length; i++ ) {
            long time_begin = System.nanoTime();

            for ( int j = 0; j < COUNTS[i]; j++ ) {
                // Passes the COUNTS index i as the int argument.
                static_test2(i);
            }
            long time_end = System.nanoTime();

            PerfResult result = new PerfResult();
            result.methodName = methodNames[1];
            result.exprain = methodExprains[1];
            result.callCount = COUNTS[i];
            result.spendNanoSeconds = (time_end - time_begin);

            nonReflectorRow.perfResults.add(result);
        }

        // One empty String reused for every timed static_test3 call, matching the new String() in
        // argses.
        String args2Arg = new String();
        for ( int i = 0; i < COUNTS.length; i++ ) {
            long time_begin = System.nanoTime();

            for ( int j = 0; j < COUNTS[i]; j++ ) {
                static_test3(args2Arg);
            }
            long time_end = System.nanoTime();

            PerfResult result = new PerfResult();
            result.methodName = methodNames[2];
            result.exprain = methodExprains[2];
            result.callCount = COUNTS[i];
            result.spendNanoSeconds = (time_end - time_begin);

            nonReflectorRow.perfResults.add(result);
        }

        for ( int i = 0; i < COUNTS.length; i++ ) {
            long time_begin = System.nanoTime();

            for ( int j = 0; j < COUNTS[i]; j++ ) {
                objArg1.test1();
            }
            long time_end = System.nanoTime();

            PerfResult result = new PerfResult();
            result.methodName = methodNames[3];
            result.exprain = methodExprains[3];
            result.callCount = COUNTS[i];
            result.spendNanoSeconds = (time_end - time_begin);

            nonReflectorRow.perfResults.add(result);
        }

        for ( int i = 0; i < COUNTS.length; i++ ) {
            long time_begin = System.nanoTime();

            for ( int j = 0; j < COUNTS[i]; j++ ) {
                objArg1.test2(i);
            }
            long time_end = System.nanoTime();

            PerfResult result = new PerfResult();
            result.methodName = methodNames[4];
            result.exprain = methodExprains[4];
            result.callCount = COUNTS[i];
            result.spendNanoSeconds = (time_end - time_begin);

            nonReflectorRow.perfResults.add(result);
        }

        String args3Arg = new String();
        for ( int i = 0; i < COUNTS.length; i++ ) {
            long time_begin = System.nanoTime();

            for ( int j = 0; j < COUNTS[i]; j++ ) {
                objArg1.test3(args3Arg);
            }
            long time_end = System.nanoTime();

            PerfResult result = new PerfResult();
            result.methodName = methodNames[5];
            result.exprain = methodExprains[5];
            result.callCount = COUNTS[i];
            result.spendNanoSeconds = (time_end - time_begin);

            nonReflectorRow.perfResults.add(result);
        }

        // Appends the baseline row after the reflector rows' CSV; how rows and columns are
        // separated depends on toCSV and toCsvRow.
        output += nonReflectorRow.toCsvRow();

        System.out.println(output);
    }
}
