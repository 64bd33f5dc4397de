package DravoDor;

/**
 * An input of the ListenerEngine: a raw line, or a field entry of a row whose data is given as text
 * or, when the text is null, base64-encoded.
 */
class EngineInput {
  final String line;
  final int rowId;
  final String field;
  final String text;
  final String base64;

  EngineInput(String line) {
    this(line, -1, null, null, null);
  }

  EngineInput(int rowId, String field, String text, String base64) {
    this(null, rowId, field, text, base64);
  }

  private EngineInput(String line, int rowId, String field, String text, String base64) {
    this.line = line;
    this.rowId = rowId;
    this.field = field;
    this.text = text;
    this.base64 = base64;
  }
}
