package DravoDor;

import java.util.Vector;

/**
 * One parameter of a header value such as "charset=utf-8" in "text/plain; charset=utf-8".
 */
class HeaderParam {
  private final String name;
  private final String value;

  HeaderParam(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public boolean hasName(String other) {
    return name.equalsIgnoreCase(other);
  }

  public String getValue() {
    return value;
  }

  /**
   * The value and its parameters: the first element is the value itself (with an empty name),
   * then one element per parameter.
   */
  public static Vector parse(String header) {
    Vector result = new Vector();
    if (header == null) {
      return result;
    }
    int semi = nextSeparator(header, 0);
    result.addElement(new HeaderParam("", header.substring(0, semi).trim()));
    if (semi < header.length()) {
      result.addAll(parseParams(header.substring(semi + 1)));
    }
    return result;
  }

  /** The ";"-separated "name=value" parameters; quotes around a value are removed. */
  public static Vector parseParams(String params) {
    Vector result = new Vector();
    int start = 0;
    while (start < params.length()) {
      int end = nextSeparator(params, start);
      String item = params.substring(start, end).trim();
      int eq = item.indexOf('=');
      if (eq > 0) {
        String value = item.substring(eq + 1).trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
          value = value.substring(1, value.length() - 1);
        }
        result.addElement(new HeaderParam(item.substring(0, eq).trim(), value));
      }
      start = end + 1;
    }
    return result;
  }

  /** The index of the next ";" outside quotes, or the length of the text. */
  private static int nextSeparator(String text, int from) {
    boolean quoted = false;
    for (int i = from; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '"') {
        quoted = !quoted;
      } else if (c == ';' && !quoted) {
        return i;
      }
    }
    return text.length();
  }
}
