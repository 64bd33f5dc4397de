package DravoDor;

/**
 * Table metadata that is only its kind.
 */
public class SimpleTableMetadata implements TableMetadata {
    private final MetadataKind kind;

    public SimpleTableMetadata(MetadataKind kind) {
        this.kind = kind;
    }

    @Override
    public MetadataKind getKind() {
        return this.kind;
    }
}
