package DravoDor;

/**
 * A name and value of a query string.
 */
public class ParamPair {
    private final String name;
    private final String value;

    public ParamPair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
