package DravoDor;

/**
 * The objects of one bucket: test that one exists and list a folder.
 */
public interface FileSystem {
    void checkExists(FileEntry key) throws AuthException;

    FileList listFiles(FileEntry key) throws AuthException;

    void close();

    void reset();
}
