package DravoDor;

/**
 * Whether the connection's metadata is kept: then the delegate answers table and column questions
 * alone.
 */
public class MetadataCache {
    private final boolean enabled;

    public MetadataCache(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
