package DravoDor;

import java.util.List;

/**
 * A query statement with its tables and paging.
 */
public abstract class SqlStatement extends ColumnRef {
    protected SqlStatement(ParentNode owner) {
        super(owner);
    }

    public abstract boolean isSelect();

    public abstract List<DataSource> getTables();

    /** The first row to give, from 1, or null when the statement has no OFFSET. */
    public abstract Integer getOffset();

    /** The most rows to give, or -1 for all. */
    public abstract int getLimit();
}
