package DravoDor;

/**
 * Told of what an HTTP connection does: its start and end, errors, headers, log and status lines,
 * progress and transfers, and the server certificate it is asked to accept (accept[0]).
 */
public interface ConnectionEvents {
    void onServerCertificate(byte[] certificate, String subject, String issuer, String status, boolean[] accept);

    void onStart(int direction);

    void onError(int code, String description);

    void onConfirm(int code, int option, boolean[] accept);

    void onHeader(String name, String value);

    void onLog(int level, String message, String logType);

    void onProgress(int direction, long done, long total, int percent);

    void onStatus(String message);

    void onEnd(int direction);

    void onTransfer(int direction, long count, int percent, byte[] text);
}
