package DravoDor;

/**
 * A store's files: list a folder, and copy a file into the transfer it was made with.
 */
public interface RemoteFileSystem {
    void write(FileEntry file) throws AuthException;

    FileList list(FileEntry directory) throws AuthException;

    void finish();

    void abort();
}
