package DravoDor;

/**
 * A statement given as updategrams: XML of sync blocks whose before and after images are the rows
 * to insert, update or delete.
 */
public class Updategrams extends Input {
    private final String text;

    public Updategrams(String text, ParentNode owner) {
        super(owner);
        this.text = text;
    }

    public String getText() {
        return this.text;
    }
}
