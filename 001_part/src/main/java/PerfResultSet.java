/*
 * Builds a CSV table with a header line from the first row's column names, then one line per row
 * from toCsvRow.
 */
import java.util.ArrayList;

class PerfResultSet {
  ArrayList<PerfResultRow> rows =
      new ArrayList<PerfResultRow>();

  public String toCSV() {
    String table = "";

    table += "リフレクタ";
    // Only the first row's column names form the header, and an empty rows list throws
    // IndexOutOfBoundsException here.
    ArrayList<String> columns = rows.get(0).columnNames;

    for ( int i = 0; i < columns.size(); i++ ) {
      table += "," + columns.get(i);
    }
    table += "\n";

    for ( int i = 0; i < rows.size(); i++ ) {
      PerfResultRow row = rows.get(i);
      table += row.toCsvRow() + "\n";
    }

    return table;
  }
}
