package DravoDor;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;

/**
 * The engine behind ForwardingListener: it takes lines and field entries and raises its listener's
 * events for them, keeps the settings its owner applies (configuring is set while the owner applies
 * them) and answers options.
 */
class ListenerEngine {
  public boolean configuring = false;
  private final EngineListener listener;
  private final Object owner;
  private final Hashtable options = new Hashtable();
  private boolean flagE;
  private boolean flagK;
  private String textE = "";
  private String textA = "";
  private int valueQ;
  private int valueI;
  private int timeout;

  ListenerEngine(EngineListener listener, Object owner) {
    this.listener = listener;
    this.owner = owner;
  }

  void e(boolean value) {
    flagE = value;
  }

  void e_(String value) {
    textE = value;
  }

  void q(int value) {
    valueQ = value;
  }

  void a_(String value) {
    textA = value;
  }

  void k(boolean value) {
    flagK = value;
  }

  void I(int value) {
    valueI = value;
  }

  void setTimeout(int seconds) {
    timeout = seconds;
  }

  /**
   * A line is raised as the info event; a field entry as the (row, field, value) event, its value
   * the text or else the decoded base64. Base64 that does not decode is an error.
   */
  void process(EngineInput entry) throws Asn1Exception {
    if (entry.line != null) {
      listener.onInfo(entry.line);
      return;
    }
    String value = entry.text;
    if (value == null && entry.base64 != null) {
      try {
        value = new String(Base64.getDecoder().decode(entry.base64), StandardCharsets.UTF_8);
      } catch (IllegalArgumentException ex) {
        throw new Asn1Exception(ex);
      }
    }
    listener.onEntry(entry.rowId, entry.field, value);
  }

  /** "Name" returns the option's value ("" when unset), "Name=Value" sets it and returns "". */
  String config(String option) throws Asn1Exception {
    ParamAccessor p = new ParamAccessor(option);
    if (p.isQuery()) {
      return (String) options.getOrDefault(p.getName().toLowerCase(), "");
    }
    options.put(p.getName().toLowerCase(), p.getString());
    return "";
  }
}
