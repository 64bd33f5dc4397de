package DravoDor;

/**
 * What a metadata provider is made within: the provider it hands on to, and the options of its
 * owner.
 */
public class MetadataSource {
    private final MetadataProvider delegate;
    private final ProviderOptions options;

    public MetadataSource(MetadataProvider delegate, ProviderOptions options) {
        this.delegate = delegate;
        this.options = options;
    }

    public MetadataProvider getDelegate() {
        return this.delegate;
    }

    public ProviderOptions getOptions() {
        return this.options;
    }
}
