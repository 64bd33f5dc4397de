package DravoDor;

/**
 * Names the XML reads give their own columns.
 */
public final class XmlConstants {
    /** The column holding the URI a row was read from. */
    public static final String RESOURCE_COLUMN = "xml:resource";

    private XmlConstants() {
    }
}
