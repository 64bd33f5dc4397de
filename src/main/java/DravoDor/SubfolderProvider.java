/*
 * Wraps a StorageProvider that lists one level and makes list recursive; download, getOperations
 * and close pass straight to the wrapped provider.
 */
package DravoDor;

/**
 * Lists a folder with the files of all its subfolders, through a provider that lists one level.
 */
public class SubfolderProvider implements StorageProvider {
    private final StorageProvider provider;

    public SubfolderProvider(StorageProvider provider) {
        this.provider = provider;
    }

    @Override
    public FileList list(FileEntry folder) throws AuthException {
        FileList results = new FileList();
        for (FileEntry entry : provider.list(folder)) {
            results.append(entry);
            // A directory whose path equals the listed folder's is not listed again, so a provider
            // that returns the folder itself does not recurse into it. Each directory is appended
            // before its contents.
            if (entry.isDirectory() && !entry.getPath().equals(folder.getPath())) {
                results.appendAll(list(entry));
            }
        }
        return results;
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
