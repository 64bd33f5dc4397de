package DravoDor;

/**
 * One attribute of a script statement, as written.
 */
public class ScriptAttribute {
    private final String name;
    private final String value;

    public ScriptAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }
}
