package DravoDor;

/**
 * The options written after the columns of a CREATE TABLE, or none.
 */
public class TableOptions {
    private final String text;

    public TableOptions(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }
}
