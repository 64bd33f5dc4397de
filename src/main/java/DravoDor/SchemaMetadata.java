package DravoDor;

/**
 * A schema and the source of its metadata.
 */
public class SchemaMetadata {
    public final SchemaSource source;
    public final String schemaName;

    public SchemaMetadata(SchemaSource source, String schemaName) {
        this.source = source;
        this.schemaName = schemaName;
    }
}
