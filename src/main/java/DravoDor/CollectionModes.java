package DravoDor;

/**
 * How a parser keeps the values of a column that occurs more than once in a row: joined by the
 * value delimiter (DELIMITED), or each as a value of its own (PUSH_EACH_ENTRY).
 */
public final class CollectionModes {
    public static final int DELIMITED = 0;
    public static final int PUSH_EACH_ENTRY = 1;

    private CollectionModes() {
    }
}
