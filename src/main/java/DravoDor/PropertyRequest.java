package DravoDor;

/**
 * A read or a write of a named property of a request object: the name, and for a write the value.
 */
public class PropertyRequest {
    private final String name;
    private final String value;
    private final boolean read;

    /** A read of the property. */
    public PropertyRequest(String name) {
        this.name = name;
        this.value = null;
        this.read = true;
    }

    /** A write of the value. */
    public PropertyRequest(String name, String value) {
        this.name = name;
        this.value = value;
        this.read = false;
    }

    /** Whether it is the property of the name, ignoring case. */
    public boolean isNamed(String name) {
        return this.name.equalsIgnoreCase(name);
    }

    public boolean isRead() {
        return this.read;
    }

    public String getName() {
        return this.name;
    }

    public String readString() {
        return this.value;
    }

    public boolean readBoolean() {
        return StringUtils.toBoolean(this.value, false);
    }
}
