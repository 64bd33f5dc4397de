package DravoDor;

/**
 * A named value a parser found outside the rows, kept in the scope of its parent element.
 */
public class ResultEntry {
    private final String name;
    private final String value;

    public ResultEntry(String name, String value) {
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
