package DravoDor;

import java.util.Vector;

class HeaderUtil {

  /** The value of the named header, or "" when the list has none. */
  public static String getHeader(Vector headers, String name) {
    HeaderField field = HeaderList.find(headers, name);
    return field == null ? "" : field.getValue();
  }
}
