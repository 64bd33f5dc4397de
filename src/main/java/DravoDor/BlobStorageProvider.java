/*
 * Adapts BlobFileSystem to StorageProvider: list and download each build a new file system over a
 * new TransferProgress on the shared operations, and close resets those operations.
 */
package DravoDor;

/**
 * The files of an Azure Blob source (azureblob://container/path) through BlobFileSystem.
 */
public class BlobStorageProvider implements StorageProvider {
    private final ConnectionContext context;
    private final CommandOperations operations;

    public BlobStorageProvider(ConnectionContext context, CommandOperations operations) {
        this.context = context;
        this.operations = operations;
    }

    @Override
    public FileList list(FileEntry folder) throws AuthException {
        return new BlobFileSystem(context, new TransferProgress(operations)).list(folder);
    }

    /** Downloads the blob, resuming once after a range that broke off. */
    @Override
    public void download(FileEntry file) throws AuthException {
        BlobFileSystem fs = new BlobFileSystem(context, new TransferProgress(operations));
        // A first AuthException is logged and the whole write repeated once; a second failure
        // propagates without finish being called.
        try {
            fs.write(file);
        } catch (AuthException e) {
            Diagnostics.debug(e);
            fs.write(file);
        }
        fs.finish();
    }

    @Override
    public CommandOperations getOperations() {
        return operations;
    }

    @Override
    public void close() {
        operations.reset();
    }
}
