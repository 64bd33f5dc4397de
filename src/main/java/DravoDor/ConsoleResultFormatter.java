/*
 * Writes each record it receives to the holder's output stream as text, in one of two layouts
 * chosen by configure: a per-item listing of sorted "key : value" lines, or a table with
 * fixed-width columns. For each record, render has formatResults fill headerLine and rowLine, and
 * writeConsole then sends the buffered text. In the table layout, the columns picked from the
 * first record are kept for all later ones, and the header is written only with the first record.
 * configure should run before the first render so that the width and layout are already set.
 */
package DravoDor;

import java.util.Arrays;
import java.util.Vector;

public class ConsoleResultFormatter implements ResultFormatter {

  /**
   * Cell width in characters; when a width option is given, configure may change it but keeps it
   * at 10 or more.
   */
  private int columnWidth = 20;
  /**
   * 0 lists each record as "key : value" lines; 1 lays records out as table rows.
   */
  private int listMode = 0;
  private int columnCount = 0;
  /**
   * Column keys chosen from the first table record; null until that record is formatted.
   */
  private Vector columns = null;
  private StringBuffer output = new StringBuffer();
  /**
   * Counts rendered records; a count of 1 marks the record that also gets the header line.
   */
  private int itemIndex = 0;
  private String headerLine = "";
  private String rowLine = "";


  private void formatResults(Session2 session) {
    Vector names = session.getKeys(null, false);
    String[] keys = new String[names.size()];
    for (int i = 0; i < names.size(); i++) {
      keys[i] = (String) names.elementAt(i);
    }

    // sort keys
    Arrays.sort(keys);
    if (listMode == 0) {
      // single record mode
      rowLine = rowLine + "\n  ##### Item "
                    + itemIndex + "#####\n";
      for (int i = 0; i < keys.length; i++) {
        String key = keys[i];
        ColumnName column = ColumnNameUtil.parseName(key);
        // Keys that ColumnNameUtil cannot parse are left out of the listing.
        if (column != null) {
          rowLine = rowLine + "\n" + padCell(key) + " : "
                        + joinValues(session.getValues(key, true));
        }
      }
    } else {
      if (columns == null) {
        // build column names
        columns = new Vector();
        for (int i = 0; i < keys.length; i++) {
          String key = keys[i];
          ColumnName column = ColumnNameUtil.parseName(key);
          // The first table record defines the columns, skipping keys that cannot be parsed and
          // keys in the rss namespace.
          if ((column == null) || ((column.namespace != null) && (column.namespace.equals("rss")))) {
            continue;
          }

          columns.add(key);
          headerLine = headerLine + padCell(column.label);

          // build value
          rowLine = rowLine + padCell(joinValues(session.getValues(key, true)));
          columnCount++;
        }
        // If that filter leaves nothing, every key becomes a column, labelled by the raw key when
        // it cannot be parsed.
        if (columnCount == 0) {
          // no regular columns found: build column names from every key
          for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            ColumnName column = ColumnNameUtil.parseName(key);
            columns.add(key);
            headerLine = headerLine + padCell(column == null ? key : column.label);

            // build value
            rowLine = rowLine + padCell(joinValues(session.getValues(key, true)));
            columnCount++;
          }
        }
      } else {
        // reuse existing column names

        for (int i = 0; i < columns.size(); i++) {
          String key = (String) columns.elementAt(i);

          // build value
          rowLine = rowLine + padCell(joinValues(session.getValues(key, true)));
        }
      }
    }
  }

  @Override
  public void render(SessionHolder holder, Session2 session) throws AuthException
  {
    columnCount = 0;
    itemIndex++;
    headerLine = "";
    rowLine = "";

    // create message
    formatResults(session);
    // Only the first record adds the header line; in the list layout headerLine stays empty, so
    // that line is blank.
    if (itemIndex == 1) {
      output.append(headerLine + "\n");
    }
    output.append(rowLine + "\n");
    writeConsole(holder);
  }

  private void writeConsole(SessionHolder holder) throws AuthException {
    // write to console
    try {
      byte[] bytes = StringUtils.toBytes(output.toString());
      if (holder.out != null) {
        holder.out.write(bytes);
        holder.out.flush();
      }
      // The buffer is cleared after a write or when there is no output stream; after a failed
      // write the text stays and is sent with the next record.
      output = new StringBuffer();
    } catch (Exception e) {
      throw new AuthException("rsb:console_repsonse",
                              "Unable to write to the console. "
                                      + "The write failed because of the "
                                      + "following error."
                                      + StringUtils.getMessage(e));
    }
  }

  private String joinValues(Vector values) {
    String result = "";
    if (values != null) {
      // A single value is returned unescaped; several values are each escaped for commas with '/'
      // through ColumnNameUtil.escape and joined by commas, and null gives "".
      if (values.size() == 1) {
        result = (String) values.elementAt(0);
      } else {
        for (int i = 0; i < values.size(); i++) {
          if (i != 0) {
            result = result + ',';
          }
          result = result + ColumnNameUtil.escape((String) values.elementAt(i),
                                  new char[]{
                                    ','
                                  }, '/');
        }
      }
    }
    return result;
  }

  private String padCell(String value) {
    // With a width of 20, a 25-character value is cut to its first 14 characters plus " ..." (18
    // characters), then padded with 2 spaces to 20; the list layout pads on the right and the
    // table layout pads on the left.
    if (value.length() > (columnWidth - 1)) {
      value = value.substring(0, (columnWidth - 6)) + " ...";
    }
    while ((columnWidth - value.length()) > 0) {
      if (listMode == 0) {
        value = value + " ";
      } else {
        value = " " + value;
      }
    }
    return value;
  }

  @Override
  public void configure(SessionHolder holder) throws AuthException {
    if (holder.options.tableLayout) {
      listMode = 1;
    }
    String c = holder.options.columnWidth;
    int nc = 0;
    if (c != null) {
      // A zero or unparsable width (toInt defaults to 0) keeps the current width; any other value
      // below 10, such as 5 or -3, becomes 10.
      nc = StringUtils.toInt(c, 0);
      if (nc != 0) {
        columnWidth = nc;
      }
      if (columnWidth < 10) {
        columnWidth = 10;
      }
    }
  }
}
