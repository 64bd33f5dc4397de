/*
 * Wraps another StorageProvider so that listing a folder also lists the files inside its archives;
 * downloads, operations and close go straight to the wrapped provider.
 */
package DravoDor;

/**
 * Lists a folder through a provider with the files inside its archives (RecursiveDirectoryLister).
 */
public class ArchiveProvider implements StorageProvider {
    private final StorageProvider provider;
    private final ConnectionContext context;

    public ArchiveProvider(StorageProvider provider, ConnectionContext context) {
        this.provider = provider;
        this.context = context;
    }

    @Override
    public FileList list(FileEntry folder) throws AuthException {
        // A new lister is built on each call, so no results carry over from an earlier listing.
        RecursiveDirectoryLister lister = new RecursiveDirectoryLister(provider, context, provider.getOperations());
        lister.scanFolder(folder);
        return lister.getResults();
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
        provider.close();
    }
}
