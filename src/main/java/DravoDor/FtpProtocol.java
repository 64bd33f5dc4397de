/*
 * Adapts FtpFileSystem to the RemoteFileSystem that FileProtocol's provider drives. Each call
 * splits the entry's path into host, port and folder and opens its own FTP or FTPS session.
 * Downloads stream their bytes into the TransferProgress, which finish commits and abort closes.
 * Listings turn FTPFile entries into FileEntry paths under the same host.
 */
package DravoDor;

import java.io.OutputStream;
import org.apache.commons.net.ftp.FTPFile;

/**
 * The ftp:// source type. FTP_FILE_SYSTEM also serves ftps:// (FtpsProtocol): the scheme of the
 * connection's URL chooses TLS. A path is "host[:port]/folder/file".
 */
class FtpProtocol extends FileProtocol {
	public static final FtpProtocol FTP_FILE_SYSTEM = new FtpProtocol();

	private FtpProtocol() {
		super("ftp", "ftp://", false, false, false, true);
	}

	@Override
	protected RemoteFileSystem createFileSystem(ConnectionContext context, TransferProgress progress) throws AuthException {
		// The URL's scheme, checked without case, decides TLS for both listing and downloading.
		boolean secure = StringUtils.startsWith(context.getUrl(), "ftps://", true);
		FtpFileSystem ftp = new FtpFileSystem(context.getConnection(), secure);
		return new RemoteFileSystem() {
			@Override
			public void write(FileEntry file) throws AuthException {
				String[] parts = split(file.getPath());
				// The range is begun before download sends any bytes into progress.
				progress.beginRange();
				ftp.download(parts[0], port(parts), parts[2], new OutputStream() {
					@Override
					public void write(int b) {
						// A single byte goes through the array write, so every byte reaches
						// progress the same way.
						write(new byte[] { (byte) b }, 0, 1);
					}

					@Override
					public void write(byte[] b, int off, int len) {
						progress.write(b, off, len);
					}
				});
			}

			@Override
			public FileList list(FileEntry directory) throws AuthException {
				String[] parts = split(directory.getPath());
				FileList list = new FileList();
				// A trailing slash is added so child paths join cleanly: folder /pub on h:2121
				// gives h:2121/pub/a.txt.
				String folder = parts[2].endsWith("/") ? parts[2] : parts[2] + "/";
				for (FTPFile f : ftp.list(parts[0], port(parts), parts[2])) {
					// The port is kept only when the path gave one, and entries without a
					// timestamp get 0.
					list.append(new FileEntry(directory.getType(), parts[0] + (parts[1].isEmpty() ? "" : ":" + parts[1]) + folder + f.getName(), f.getName(),
							f.isFile(), f.getTimestamp() == null ? 0 : f.getTimestamp().getTimeInMillis()));
				}
				return list;
			}

			@Override
			public void finish() {
				progress.commit();
			}

			@Override
			public void abort() {
				progress.close();
			}
		};
	}

	/** host, port (or ""), path of "host[:port]/path". */
	private static String[] split(String path) {
		String p = StringUtils.startsWith(path, "ftps://", true) ? path.substring(7) : StringUtils.startsWith(path, "ftp://", true) ? path.substring(6) : path;
		int slash = p.indexOf('/');
		String hostPort = slash < 0 ? p : p.substring(0, slash);
		int colon = hostPort.indexOf(':');
		return new String[] { colon < 0 ? hostPort : hostPort.substring(0, colon), colon < 0 ? "" : hostPort.substring(colon + 1), slash < 0 ? "/" : p.substring(slash) };
	}

	private static int port(String[] parts) {
		// A port of 0 makes signIn connect on FTP.DEFAULT_PORT.
		return StringUtils.toInt(parts[1], 0);
	}
}
