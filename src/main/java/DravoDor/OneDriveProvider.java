/*
 * Lists and downloads OneDrive files. Each call opens its own OneDriveStorage and closes it in a
 * finally block. A download is wired to the shared CommandOperations through a listener: the
 * listener hands on the request, writes each chunk to the operations' output stream, and closes
 * the operations when the storage closes it.
 */
package DravoDor;

/**
 * The files of OneDrive (onedrive://folder/path, onedrive://SharedWithMe/...) through
 * OneDriveStorage; a download's bytes go to the transfer state's output.
 */
public class OneDriveProvider implements StorageProvider {
    private final ConnectionContext context;
    private final CommandOperations operations;

    public OneDriveProvider(ConnectionContext context, CommandOperations operations) {
        this.context = context;
        this.operations = operations;
    }

    @Override
    public FileList list(FileEntry folder) throws AuthException {
        // A listing streams no bytes, so no listener is given; the finally block closes the
        // storage even when list throws.
        OneDriveStorage storage = new OneDriveStorage(context, null);
        try {
            return storage.list(folder);
        } finally {
            storage.close();
        }
    }

    @Override
    public void download(FileEntry file) throws AuthException {
        OneDriveStorage storage = new OneDriveStorage(context, new DownloadListener() {
            @Override
            public void onRequest(ErrorBuilder.Builder request) {
                operations.setRequest(request);
            }

            @Override
            public void onData(byte[] data, int offset, int length) throws AuthException {
                try {
                    // Each chunk is written exactly as offset and length give it; an IOException
                    // is wrapped by ErrorFactory so it leaves as an AuthException.
                    operations.getOutputStream().write(data, offset, length);
                } catch (java.io.IOException e) {
                    throw ErrorFactory.wrap(e);
                }
            }

            @Override
            public void cancel() {
            }

            @Override
            public void close() {
                // The listener closes the operations, while the provider's own close only resets
                // them.
                operations.close();
            }
        });
        try {
            storage.download(file);
        } finally {
            storage.close();
        }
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
