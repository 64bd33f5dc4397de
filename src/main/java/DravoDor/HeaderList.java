package DravoDor;

import java.util.Vector;

/**
 * Reads and writes a header block as a Vector of HeaderField.
 */
class HeaderList {

  /**
   * Adds the fields of the header text to headers. Folded lines (starting with a space or tab)
   * continue the field before them; the block ends at the first empty line.
   */
  public static void parse(Vector headers, String text) {
    if (text == null) {
      return;
    }
    String[] lines = text.split("\r\n|\r|\n");
    HeaderField last = null;
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i];
      if (line.length() == 0) {
        if (last != null) {
          break;
        }
        continue;
      }
      if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && last != null) {
        last.setValue((last.getValue() + " " + line.trim()).trim());
        continue;
      }
      int colon = line.indexOf(':');
      if (colon <= 0) {
        continue;
      }
      last = new HeaderField(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
      headers.addElement(last);
    }
  }

  /** The first field of that name, ignoring case, or null. */
  public static HeaderField find(Vector headers, String name) {
    for (int i = 0; i < headers.size(); i++) {
      HeaderField field = (HeaderField) headers.elementAt(i);
      if (field.getName().equalsIgnoreCase(name)) {
        return field;
      }
    }
    return null;
  }

  /** The fields as header text, one "Name: value" line each, CRLF-terminated. */
  public static String format(Vector headers) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < headers.size(); i++) {
      HeaderField field = (HeaderField) headers.elementAt(i);
      sb.append(field.getName()).append(": ").append(field.getValue()).append("\r\n");
    }
    return sb.toString();
  }
}
