/*
 * Holds a column name and the ColumnDef that supplies its value; both are fixed at construction
 * and the getters return them unchanged.
 */
package DravoDor;

/**
 * One column = value item of an INSERT.
 */
public class ColumnBinding {
    private final String column;
    private final ColumnDef value;

    public ColumnBinding(String column, ColumnDef value) {
        this.column = column;
        this.value = value;
    }

    public String getColumn() {
        return this.column;
    }

    public ColumnDef getValue() {
        return this.value;
    }
}
