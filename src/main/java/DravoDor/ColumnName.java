package DravoDor;

/**
 * An attribute name split at its first colon: the namespace before it, the label after it.
 */
public class ColumnName {
    public final String namespace;
    public final String label;

    ColumnName(String namespace, String label) {
        this.namespace = namespace;
        this.label = label;
    }
}
