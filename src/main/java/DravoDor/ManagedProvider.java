/*
 * Wraps the storage provider of a source, logging each listing with the connection's URL and
 * passing downloads and operations straight through. Closing resets the chain's command
 * operations, then closes it.
 */
package DravoDor;

/**
 * The outermost provider of a source: closing it resets its transfer state and closes the chain.
 */
public class ManagedProvider implements StorageProvider {
    private final StorageProvider provider;
    private final ConnectionContext context;

    public ManagedProvider(StorageProvider provider, ConnectionContext context) {
        this.provider = provider;
        this.context = context;
    }

    @Override
    public FileList list(FileEntry folder) throws AuthException {
        ConnectionContext.debug("listing " + folder.getPath() + " of " + context.getUrl());
        return provider.list(folder);
    }

    @Override
    public void download(FileEntry file) throws AuthException {
        provider.download(file);
    }

    @Override
    public CommandOperations getOperations() {
        return provider.getOperations();
    }

    @Override
    public void close() throws AuthException {
        // The reset runs before the close, and an exception from it skips provider.close().
        provider.getOperations().reset();
        provider.close();
    }
}
