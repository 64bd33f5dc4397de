package DravoDor;

/**
 * Filesystem implementation providing access to Blob storage.
 *
 */
public class BlobFileSystem implements RemoteFileSystem {

	private final BlobClient blobClient;
	private final ConnectionContext connectionContext;
	private final TransferProgress progress;
	/**
	 * lastIndex 0 means the blob size is not known yet. position is the next byte offset to
	 * download. Both survive a failed write call so a transfer can resume.
	 */
	private long lastIndex = 0;
	private long position = 0;
	/**
	 * This key is the other stream or, failing that, the listener. A different key on a later call
	 * restarts the transfer from byte 0.
	 */
	private Object cachedKey;

	/**
	 * Constructs a BlobFileSystem object.
	 *
	 * @param connectionContext The connection context.
	 * @param progress an instance of TransferProgress for tracking operations.
	 */
	public BlobFileSystem(ConnectionContext connectionContext, TransferProgress progress) throws AuthException {
		this.connectionContext = connectionContext;
		this.progress = progress;
		this.blobClient = new BlobClient(connectionContext);

		this.cachedKey = connectionContext.getOtherStream();
		if (this.cachedKey == null) {
			this.cachedKey = connectionContext.getListener();
		}
	}

	/**
	 * Transfers the given blob in ranges, resuming from the last position reached.
	 *
	 * @param file The file to transfer.
	 */
	@Override
	public void write(FileEntry file) throws AuthException {
		// This must run before the range loop so resume state from a different destination is
		// never reused.
		this.resetIfChanged(false);
		String path = file.getPath();
		String containerName = DataSourcePaths.getRootFolder(path, this.connectionContext.getConnection());
		if (StringUtils.isNullOrEmpty(containerName)) {
			throw ErrorFactory.create("Could not find Blob container!");
		}

		// The blob path is what follows the container name in the path, with the leading slash
		// stripped.
		String blobPath = DataSourcePaths.stripLeadingSlash(path.substring(containerName.length()));
		if (StringUtils.isNullOrEmpty(blobPath)) {
			throw ErrorFactory.create("Could not find Blob path!");
		}

		this.progress.setCommitted(false);
		this.blobClient.setContainer(containerName);
		this.blobClient.setTarget(progress);

		// Properties are only fetched while the size is unknown. A blob of length 0 gives
		// lastIndex -1, so no range is downloaded.
		if (this.lastIndex == 0) {
			try {
				blobClient.getBlobProperties(blobPath);
			} catch (Exception e) {
				Diagnostics.debug(e);
				blobClient.handleError(blobPath, e);
			}
			
			this.lastIndex = blobClient.getContentLength(0) - 1;
		}

		try {
			while (this.position <= lastIndex) {
				long startIndex = this.position;
				// Ranges hold at most 1048576000 bytes and are inclusive. For example, 2500000000
				// bytes give 0-1048575999, 1048576000-2097151999 and 2097152000-2499999999.
				long endIndex = Math.min(this.position + 1048576000L - 1, lastIndex);
				blobClient.setRange(startIndex + "-" + endIndex);
				
				try {
					blobClient.download(blobPath);
				} catch (Exception e) {
					Diagnostics.debug(e);
					blobClient.handleError(blobPath, e);
				}
				
				// The position advances past each finished range, so a resumed write continues at
				// the next range.
				this.position = endIndex + 1;
			}
		} catch (Exception ex) {
			// account for the data already transferred before rethrowing
			this.position += progress.getTransferred();
			
			throw ErrorFactory.wrap(ex);
		}

		// A finished transfer leaves no resume state, so the next write starts a blob at byte 0.
		this.position = 0;
		this.lastIndex = 0;
		this.progress.close();
	}

	/**
	 * Lists the contents of a directory.
	 *
	 * @param directory The directory to list.
	 * @return the contents of the directory.
	 */
	@Override
	public FileList list(FileEntry directory) throws AuthException {
		String path = directory.getPath();
		// The trailing slash makes the prefix match only entries under this directory, not
		// siblings that share the same leading characters.
		if (path.length() > 0 && !path.endsWith("/")) {
			path = path + "/";
		}

		String containerName = DataSourcePaths.getRootFolder(path, this.connectionContext.getConnection());
		if (StringUtils.isNullOrEmpty(containerName)) {
			throw ErrorFactory.create("Could not find Blob container!");
		}

		String blobPrefix = DataSourcePaths.stripLeadingSlash(path.substring(containerName.length()));
		this.blobClient.setContainer(containerName);
		this.blobClient.setPrefix(blobPrefix);
		this.blobClient.setDelimiter("/");
		// Prefix[i] can only be read while this is on, and the finally block turns it off again.
		this.blobClient.config("StorePrefixList=true");
		FileList list = StorageUtils.createResults(this.connectionContext);
		
		try {
			do {
				try {
					this.blobClient.listBlobs();
				} catch (Exception e) {
					Diagnostics.debug(e);
					this.blobClient.handleError(blobPrefix, e);
				}
				
				// determine how many blobs and prefixes we got, and if we got a file list back that actually represents a single file
				int blobCount = this.blobClient.getBlobCount();
				int prefixCount = this.blobClient.getPrefixCount();

				// If the only result is the prefix itself, the path names a single blob rather
				// than a directory. Nothing from this page is added.
				boolean singleFile = blobCount == 1 && 
										prefixCount == 0 && 
										blobPrefix != null 
										&& (this.blobClient.getBlobName(0).equals(blobPrefix) || (this.blobClient.getBlobName(0) + "/").equals(blobPrefix));

				if (singleFile) {
					break;
				}
				
				// add our files to the list
				for (int i = 0; i < blobCount; i++) {
					// Names are made relative to the prefix. An entry equal to the prefix gives an
					// empty name and is skipped.
					String name = blobPrefix != null 
												? this.blobClient.getBlobName(i).substring(blobPrefix.length()) 
												: this.blobClient.getBlobName(i);
					if (!StringUtils.isNullOrEmpty(name)) {
						// -1 marks a timestamp the service did not report.
						long modificationTime = -1;
						if (!StringUtils.isNullOrEmpty(this.blobClient.getBlobModified(i))) {
							Clock clock = Clock.parse(this.blobClient.getBlobModified(i));
							modificationTime = clock.getTime();
						}
						long creationTime = -1;
						if (!StringUtils.isNullOrEmpty(this.blobClient.getBlobCreated(i))) {
							Clock clock = Clock.parse(this.blobClient.getBlobCreated(i));
							creationTime = clock.getTime();
						}


						list.add(new FileEntry(
							this.connectionContext.getConnectionType(), 
							containerName + "/" + this.blobClient.getBlobName(i), 
							name,
							true,
							modificationTime,
							creationTime));
					}
				}
				
				// add the prefixes as directories
				for (int i = 0; i < prefixCount; i++) {
					String prefix = this.blobClient.config("Prefix[" + i + "]");
					String name = blobPrefix != null ? prefix.substring(blobPrefix.length()) : prefix;
					// A trailing slash is dropped, so "a/b/" lists as "b".
					if (StringUtils.endsWith(name, "/", false)) {
						name = name.substring(0, name.length() - 1);
					}

					if (name != null) {
						list.add(new FileEntry(
							this.connectionContext.getConnectionType(), 
							containerName + "/" + prefix, 
							name,
							false));
					}
				}

			} while (!StringUtils.isNullOrEmpty(this.blobClient.getNextMarker()));
			
		} finally {
			// This runs even when listing throws, so later calls on the same client start with
			// prefix storage off.
			this.blobClient.config("StorePrefixList=false");
		}

		return list;
	}

	/**
	 * Finishes the operation that was started with write.
	 */
	@Override
	public void finish() {
		if (this.progress != null) {
			// Progress is committed before the transfer is finished, and a failure to finish is
			// only logged.
			this.progress.commit();
		}
		try {
			blobClient.finishTransfer();
		} catch (HttpException ie) {
			Diagnostics.warn(ie);
		}
	}

	/**
	 * Aborts the operation that was started with write.
	 */
	@Override
	public void abort() {
		// Aborting always clears resume state, so the next write starts at byte 0.
		this.resetIfChanged(true);

		if (progress != null)
			progress.close();
		try {
			blobClient.abortTransfer();
		} catch (HttpException ie) {
			Diagnostics.warn(ie);
		}
	}

	/**
	 * Clears resume state when aborting or when the key object differs by reference from the
	 * cached one.
	 */
	private void resetIfChanged(boolean aborting) {
		Object key = this.connectionContext.getOtherStream();
		if (key == null) {
			key = this.connectionContext.getListener();
		}

		if (aborting || this.cachedKey != key) {
			this.position = 0;
			this.lastIndex = 0;
			this.cachedKey = key;
		}
	}

}
