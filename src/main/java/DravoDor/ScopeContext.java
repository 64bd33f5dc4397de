package DravoDor;

/**
 * The select whose names are being resolved.
 */
public class ScopeContext {
    private final PagingSpec select;

    private ScopeContext(PagingSpec select) {
        this.select = select;
    }

    public static ScopeContext create(PagingSpec select) {
        return new ScopeContext(select);
    }

    public PagingSpec getSelect() {
        return this.select;
    }
}
