package DravoDor;

/**
 * The JSON types of the paging values PagingInfo writes into a request body: numbers for offsets,
 * page numbers and page sizes, strings for tokens.
 */
public final class PagingLocation {
    public static final int QUERY = NodeType.NUMBER;
    public static final int TOKEN = NodeType.STRING;

    private PagingLocation() {
    }
}
