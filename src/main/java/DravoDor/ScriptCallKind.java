package DravoDor;

/**
 * The kinds of system script call a metadata provider makes, as its log names them: reading table
 * metadata, reading or changing table data, connecting and disconnecting.
 */
final class ScriptCallKind {
    static final String CALL_TABLE_META = "table metadata";
    static final String CALL_TABLE_DATA = "table data";
    static final String CALL_CONNECT = "connect";
    static final String CALL_DISCONNECT = "disconnect";

    private ScriptCallKind() {
    }
}
