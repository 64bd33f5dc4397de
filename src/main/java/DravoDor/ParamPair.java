package DravoDor;

/**
 * A request parameter: its name and value.
 */
public class ParamPair {
    public final String name;
    public final String value;

    public ParamPair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
