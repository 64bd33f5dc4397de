package DravoDor;

/**
 * A value with its type.
 */
public class TypedValue {
    private final ValueType type;
    private final Object value;

    public TypedValue(ValueType type, Object value) {
        this.type = type;
        this.value = value;
    }

    /** The value with the type it has. */
    public static TypedValue of(Object value) {
        return new TypedValue(ValueType.of(value), value);
    }

    public ValueType getType() {
        return this.type;
    }

    public Object getValue() {
        return this.value;
    }

    /** The value as text, or the default when it is null. */
    public String asString(String defaultValue) {
        return this.value == null ? defaultValue : String.valueOf(this.value);
    }
}
