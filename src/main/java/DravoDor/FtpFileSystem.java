package DravoDor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * The files of an FTP server (ftp://) or of an FTPS server (ftps://, TLS asked for by AUTH TLS on the
 * command connection, the data connections protected too), signed in with the connection's User and
 * Password.
 */
class FtpFileSystem {
    private final ConnectionProps connection;
    private final boolean secure;

    FtpFileSystem(ConnectionProps connection, boolean secure) {
        this.connection = connection;
        this.secure = secure;
    }

    /** Copies the file at path on host:port into out, and returns the bytes copied. */
    long download(String host, int port, String path, OutputStream out) throws AuthException {
        FTPClient ftp = secure ? new FTPSClient(false) : new FTPClient();
        try {
            signIn(ftp, host, port);
            long count;
            try (InputStream in = ftp.retrieveFileStream(path)) {
                if (in == null) {
                    throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "Could not read the file {0}: {1}", path, ftp.getReplyString().trim());
                }
                count = in.transferTo(out);
            }
            if (!ftp.completePendingCommand()) {
                throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "The transfer of {0} failed: {1}", path, ftp.getReplyString().trim());
            }
            ftp.logout();
            return count;
        } catch (IOException e) {
            throw ErrorFactory.wrap(e, ErrorCategory.DATA_SOURCE);
        } finally {
            disconnect(ftp);
        }
    }

    /** The files and folders of the folder at path on host:port. */
    FTPFile[] list(String host, int port, String path) throws AuthException {
        FTPClient ftp = secure ? new FTPSClient(false) : new FTPClient();
        try {
            signIn(ftp, host, port);
            FTPFile[] files = ftp.listFiles(path);
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "Could not list the folder {0}: {1}", path, ftp.getReplyString().trim());
            }
            ftp.logout();
            return files;
        } catch (IOException e) {
            throw ErrorFactory.wrap(e, ErrorCategory.DATA_SOURCE);
        } finally {
            disconnect(ftp);
        }
    }

    private void signIn(FTPClient ftp, String host, int port) throws IOException {
        ftp.connect(host, port > 0 ? port : FTP.DEFAULT_PORT);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "The FTP server refused the connection: {0}", ftp.getReplyString().trim());
        }
        if (secure) {
            ((FTPSClient) ftp).execPBSZ(0);
            ((FTPSClient) ftp).execPROT("P");
        }
        if (!ftp.login(StringUtils.defaultIfEmpty(connection.getProperty("User"), "anonymous"), StringUtils.defaultIfEmpty(connection.getProperty("Password"), ""))) {
            throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "FTP login failed: {0}", ftp.getReplyString().trim());
        }
        ftp.enterLocalPassiveMode();
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
    }

    private static void disconnect(FTPClient ftp) {
        try {
            ftp.disconnect();
        } catch (IOException e) {
            // the connection is closed either way
        }
    }
}
