package DravoDor;

/**
 * Told of what an HttpClient exchange does: its start and end, the body as it arrives, and the
 * server certificate it is asked to accept (grantAccess sets args[0] to accept it).
 */
interface StreamListener {
    void grantAccess(byte[] certificate, String subject, String issuer, String status, boolean[] args);

    void onNotice(int code, String msg);

    void onWarning(String id, int seq, String msg);

    void onError(int code, String msg);

    void onStart(int style);

    void onCode(int line, String data);

    void onPair(String prefix, String uri);

    void onDetail(int depth, String context, String data);

    void onEnd(int style);

    void onTrace(String category, int depth, String data);

    void onSource(String method, String remoteAddr, String remoteHost, String requestURI, String qs, boolean complete);

    void onData(int dataSize, long thisPart, int offset, byte[] data);
}
