package DravoDor;

/**
 * Told of a download: the request it sends, then the body's bytes as they arrive; it can be
 * cancelled and is closed at the end.
 */
public interface DownloadListener {
    void onRequest(ErrorBuilder.Builder request);

    void onData(byte[] data, int offset, int length) throws AuthException;

    void cancel();

    void close();
}
