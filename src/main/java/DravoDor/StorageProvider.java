package DravoDor;

/**
 * A provider that also copies a file into the output of its transfer state.
 */
public interface StorageProvider extends EntryProvider {
    void download(FileEntry file) throws AuthException;

    /** The transfer state the provider writes downloads to. */
    CommandOperations getOperations();
}
