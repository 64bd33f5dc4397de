package DravoDor;

import java.util.HashMap;

class FtpsProtocol extends FileProtocol {
	/**
	 * This is a single shared instance. Options and file systems come from the FTP implementation.
	 */
	public static final FtpsProtocol INSTANCE = new FtpsProtocol();

	private FtpsProtocol() {
		super("ftps", "ftps://", false, false, false, true);
	}

	@Override
	public HashMap<String, String> parseOptions(String table) throws AuthException {
		return FtpProtocol.FTP_FILE_SYSTEM.parseOptions(table);
	}

	@Override
	protected RemoteFileSystem createFileSystem(ConnectionContext context, TransferProgress progress)
			throws AuthException {
		return FtpProtocol.FTP_FILE_SYSTEM.createFileSystem(context, progress);
	}

	@Override
	public void configure(ConnectionProps props, Request request, PropertyBag params) throws AuthException {
		// NO-OP
	}

}
