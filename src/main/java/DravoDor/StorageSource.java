package DravoDor;

/**
 * The files of a drive: download one (to the listener it was made with), list a folder.
 */
public interface StorageSource {
    void download(FileEntry item) throws AuthException;

    FileList list(FileEntry item) throws AuthException;

    void cancel();

    void close();
}
