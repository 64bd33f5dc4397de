/*
 * Holds the one select statement whose names a resolver pass resolves; instances are made only
 * through create.
 */
package DravoDor;

/**
 * The select whose names are being resolved.
 */
public class ScopeContext {
    private final SelectStatement select;

    private ScopeContext(SelectStatement select) {
        this.select = select;
    }

    public static ScopeContext create(SelectStatement select) {
        return new ScopeContext(select);
    }

    public SelectStatement getSelect() {
        return this.select;
    }
}
