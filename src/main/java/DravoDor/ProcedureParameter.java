/*
 * Wraps a ProcedureColumn and forwards each getter to it, so it always shows that column's values.
 */
package DravoDor;

/**
 * A procedure's parameter with its mode as the JDBC code (1 IN, 2 INOUT, 4 OUT, 5 RETURN).
 */
public class ProcedureParameter {
    private final ProcedureColumn column;

    public ProcedureParameter(ProcedureColumn column) {
        this.column = column;
    }

    public String getProcedureName() {
        return this.column.getProcedureName();
    }

    public int getPosition() {
        return this.column.getPosition();
    }

    /**
     * Comes from the column's mode text through getColumnType, so an unknown or null mode gives 3,
     * the result column code, rather than a parameter code.
     */
    public int getMode() {
        return this.column.getColumnType();
    }

    public String getName() {
        return this.column.getName();
    }

    public String getTypeName() {
        return this.column.getTypeName();
    }

    public int getSqlType() {
        return this.column.getSqlType();
    }

    public int getLength() {
        return this.column.getLength();
    }

    public int getPrecision() {
        return this.column.getPrecision();
    }

    public int getScale() {
        return this.column.getScale();
    }
}
