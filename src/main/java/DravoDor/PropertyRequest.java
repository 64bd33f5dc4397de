package DravoDor;

/**
 * A read or a write of a named property of a request object: the name, and for a write the value.
 * A setting as a component gets it, "Name" reads the value and "Name=Value" sets it.
 */
public class PropertyRequest {
    private final String name;
    private final String value;
    private final boolean read;

    /** A read of the property ("Name"), or a write of its value ("Name=Value"). */
    public PropertyRequest(String setting) {
        int eq = setting.indexOf('=');
        this.name = (eq < 0 ? setting : setting.substring(0, eq)).trim();
        this.value = eq < 0 ? null : setting.substring(eq + 1).trim();
        this.read = eq < 0;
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

    public int readInt() {
        return StringUtils.toInt(this.value, 0);
    }
}
