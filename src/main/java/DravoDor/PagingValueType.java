package DravoDor;

/**
 * The JSON types of the paging values PagingInfo writes into a request body: numbers for offsets,
 * page numbers and page sizes, strings for tokens.
 */
public final class PagingValueType {
    public static final int NUMBER = NodeType.NUMBER;
    public static final int STRING = NodeType.STRING;

    private PagingValueType() {
    }
}
