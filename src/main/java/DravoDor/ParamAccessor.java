package DravoDor;

/**
 * One setting given to a component's config: "Name" asks for its value, "Name=Value" sets it.
 */
class ParamAccessor {
    private final String name;
    private final String value;

    ParamAccessor(String setting) {
        int eq = setting.indexOf('=');
        this.name = (eq < 0 ? setting : setting.substring(0, eq)).trim();
        this.value = eq < 0 ? null : setting.substring(eq + 1);
    }

    public boolean hasKey(String key) {
        return name.equalsIgnoreCase(key);
    }

    public boolean isQuery() {
        return value == null;
    }

    public String getName() {
        return name;
    }

    public String getString() {
        return value;
    }

    /** The value as a number: decimal, or hexadecimal after "0x" as in "0x0B". */
    public int getInt() {
        try {
            return Integer.decode(value.trim());
        } catch (NumberFormatException ex) {
            throw new Asn1Exception(ex);
        }
    }
}
