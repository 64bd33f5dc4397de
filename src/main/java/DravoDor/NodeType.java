package DravoDor;

/**
 * The types of the values JsonWriter writes: RAW text as it is (an object or array already in
 * JSON), a STRING quoted, a NUMBER and a BOOLEAN as written, and NULL.
 */
public final class NodeType {
    public static final int RAW = 0;
    public static final int STRING = 2;
    public static final int NUMBER = 3;
    public static final int BOOLEAN = 4;
    public static final int NULL = 5;

    private NodeType() {
    }
}
