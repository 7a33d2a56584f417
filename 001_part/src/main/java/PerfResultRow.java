/*
 * Collects the timing samples for one row and renders them as a CSV line that starts with the row
 * name.
 */
import java.util.ArrayList;

class PerfResultRow {
  String             rowName;
  ArrayList<String>  columnNames = new ArrayList<String>();
  ArrayList<PerfResult> perfResults = new ArrayList<PerfResult>();

  public String toCsvRow() {
    String row = ""+rowName;

    for ( int i = 0; i < perfResults.size(); i++ ) {
      // Integer division turns nanoseconds into whole microseconds, so 2,500 ns is written as 2.
      row = row + "," + perfResults.get(i).spendNanoSeconds/1000;
    }

    return row;
  }
}
