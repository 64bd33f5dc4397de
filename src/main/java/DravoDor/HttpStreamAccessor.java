/*
 * Reads files over HTTP for the stream resolver interface and also acts as the listener for the
 * HTTP client it creates. openRead builds a fresh client on each call and registers this object as
 * that client's listener. The response body is gathered through onData into a buffer that exists
 * only while the request runs, and the collected bytes are returned as an in-memory stream. The
 * other listener callbacks do nothing except grantAccess, which sets its flag.
 */
package DravoDor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

/**
 * Read-only HTTP access. Only getPath and openRead work; the other file operations throw
 * IOException.
 */
class HttpStreamAccessor implements StreamResolver, StreamListener {
    /**
     * Both fields are replaced on each openRead, so one instance must not run two reads at the
     * same time.
     */
    private HttpClient httpClient;
    private ByteArrayOutputStream responseBuffer;

    @Override
    public String getPath(String path) throws IOException {
        URI uri = URI.create(path);
        return uri.getPath();
    }

    @Override
    public long getLastModified(String path) throws IOException {
        throw new IOException("getLastModified() not supported for HTTP access");
    }

    @Override
    public InputStream openRead(String path, String password, boolean include) throws IOException {
        ByteArrayInputStream is = null;

        try {
            httpClient = new HttpClient(this);
            httpClient.config("useragent=Contoso Client");
            httpClient.setMode(1);

            // Security mode 1 is applied unless the client's UseManagedSecurityAPI setting reads
            // TRUE, compared without regard to case.
            if (!"TRUE".equalsIgnoreCase(httpClient.config("UseManagedSecurityAPI"))) {
                httpClient.setSecurityMode(1);
            }

            // The response body is collected by onData while the request runs
            responseBuffer = new ByteArrayOutputStream();
            httpClient.get(path);

            is = new ByteArrayInputStream(responseBuffer.toByteArray());
            // Nulling the buffer afterwards makes any later onData call do nothing.
            responseBuffer.close();
            responseBuffer = null;
        } catch (HttpException e) {
            // Only the message of the HTTP error is kept; the exception itself is not attached as
            // the cause.
            throw new IOException(e.getMessage());
        }

        return is;
    }

    @Override
    public OutputStream openWrite(String path, String password, boolean truncate)
            throws IOException {
        throw new IOException("openWrite() not supported for HTTP access");
    }

    @Override
    public void release(String path) {
    }

    /**
     * Sets the first flag to true on every call, whatever the other arguments; args must have at
     * least one element.
     */
    @Override
    public void grantAccess(byte[] proxy, String system, String field, String flags,
                            boolean[] args) {
        args[0] = true;
    }

    @Override
    public void onNotice(int code, String msg) {
    }

    @Override
    public void onWarning(String id, int seq, String msg) {
    }

    @Override
    public void onError(int code, String msg) {
    }

    @Override
    public void onStart(int style) {
    }

    @Override
    public void onCode(int line, String data) {
    }

    @Override
    public void onPair(String prefix, String uri) {
    }

    @Override
    public void onDetail(int depth, String context, String data) {
    }

    @Override
    public void onEnd(int style) {
    }

    @Override
    public void onTrace(String category, int depth, String data) {
    }

    @Override
    public void onSource(String method, String remoteAddr, String remoteHost, String requestURI,
                         String qs, boolean complete) {
    }

    @Override
    public void checkAccess(String path, boolean[] granted) {
    }

    /**
     * Appends the whole data array to the buffer of the read in progress; chunks arriving outside
     * openRead are dropped.
     */
    @Override
    public void onData(int dataSize, long thisPart, int offset, byte[] data) {
        if (responseBuffer != null) {
            try {
                responseBuffer.write(data);
            } catch (IOException e) {
                // Not a lot we can do anyway
            }
        }
    }

    @Override
    public DirEntry[] listDirectory(String path, String select, String context)
            throws IOException, AdoException {
        throw new IOException("listDir() not supported for HTTP access");
    }

    @Override
    public boolean exists(String path, String password) throws IOException, AdoException {
        throw new IOException("exists() not supported for HTTP access");
    }

    @Override
    public String resolveFileOrDir(String path, String password) throws IOException, AdoException {
        throw new IOException("fileordir() not supported for HTTP access");
    }

    @Override
    public String getParentDir(String path) throws IOException, AdoException {
        throw new IOException("getParentDirName() not supported for HTTP access");
    }
}
