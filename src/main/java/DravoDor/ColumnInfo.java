package DravoDor;

/**
 * A parameter of a statement: its name, java.sql.Types type and value.
 */
public class ColumnInfo {
    private final String name;
    private final int type;
    private final Object value;

    public ColumnInfo(String name, int type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    /** A parameter whose type is its value's. */
    public ColumnInfo(String name, Object value) {
        this(name, value == null ? java.sql.Types.NULL : ValueType.of(value).sqlType, value);
    }

    public String getName() {
        return this.name;
    }

    public int getType() {
        return this.type;
    }

    public Object getValue() {
        return this.value;
    }
}
