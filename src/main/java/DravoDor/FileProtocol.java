package DravoDor;

import java.util.HashMap;

/**
 * A source type whose files a RemoteFileSystem lists and copies (FTP, FTPS): its listing provider
 * lists a folder through the file system and copies a file into the provider's transfer.
 */
abstract class FileProtocol extends ConnectionType {
	protected FileProtocol(String name, String uriPrefix, boolean fileBased, boolean flag2, boolean flag3, boolean flag4) {
		super(name, uriPrefix, fileBased, flag2, flag3, flag4);
	}

	/** The parameters of a table's URL; by default those of the source type. */
	public HashMap<String, String> parseOptions(String table) throws AuthException {
		return super.loadSettings(table);
	}

	@Override
	public HashMap<String, String> loadSettings(String url) throws AuthException {
		return parseOptions(url);
	}

	protected abstract RemoteFileSystem createFileSystem(ConnectionContext context, TransferProgress progress) throws AuthException;

	@Override
	protected StorageProvider createProvider(ConnectionContext context, CommandOperations operations) throws AuthException {
		return new StorageProvider() {
			@Override
			public FileList list(FileEntry folder) throws AuthException {
				return createFileSystem(context, new TransferProgress(operations)).list(folder);
			}

			@Override
			public void download(FileEntry file) throws AuthException {
				RemoteFileSystem fs = createFileSystem(context, new TransferProgress(operations));
				try {
					fs.write(file);
				} catch (AuthException e) {
					fs.abort();
					throw e;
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
		};
	}
}
