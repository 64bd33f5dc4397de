/*
 * Downloads a file named by a remote URI. isRemote tests the scheme without regard to case. copy
 * parses the URI, checks it, and hands host, port and path to SftpFileSystem for sftp or
 * FtpFileSystem otherwise. read runs copy into a memory buffer and returns the bytes.
 */
package DravoDor;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Reads a file of an ftp://, ftps:// or sftp:// URI with the settings of the connection (User,
 * Password, SSHClientCert).
 */
final class RemoteFileReader {
    private RemoteFileReader() {
    }

    static boolean isRemote(String uri) {
        return StringUtils.startsWith(uri, "ftp://", true) || StringUtils.startsWith(uri, "ftps://", true)
                || StringUtils.startsWith(uri, "sftp://", true);
    }

    /** Copies the file into out, and returns the bytes copied. */
    static long copy(String uri, ConnectionProps connection, OutputStream out) throws AuthException {
        URI u;
        try {
            u = new URI(uri);
        } catch (URISyntaxException e) {
            // A malformed URI is rethrown as a data-source error.
            throw ErrorFactory.wrap(e, ErrorCategory.DATA_SOURCE);
        }
        if (StringUtils.isEmpty(u.getHost()) || StringUtils.isEmpty(u.getPath())) {
            // Both a host and a path are required before any connection is attempted.
            throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "The URI {0} names no host or no file.", uri);
        }
        String scheme = u.getScheme().toLowerCase();
        if (scheme.equals("sftp")) {
            // URI.getPort gives -1 when the URI has no port, and that value is passed on as is.
            return new SftpFileSystem(connection).download(u.getHost(), u.getPort(), u.getPath(), out);
        }
        // Any scheme other than sftp reaches the FTP client, and TLS is requested only for ftps.
        return new FtpFileSystem(connection, scheme.equals("ftps")).download(u.getHost(), u.getPort(), u.getPath(), out);
    }

    static byte[] read(String uri, ConnectionProps connection) throws AuthException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The byte count copy returns is not needed here, since the buffer holds all the bytes.
        copy(uri, connection, out);
        return out.toByteArray();
    }
}
