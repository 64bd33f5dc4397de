package DravoDor;

/**
 * A receiver of log messages over TCP: the local host and port to listen on (filled in with the
 * ones used when a ConnectionController becomes active) and the callback each message goes to.
 */
abstract class LogReceiver {
    private String localHost = "";
    private int localPort = 0;

    public String getLocalHost() {
        return localHost;
    }

    public void setLocalHost(String localHost) {
        this.localHost = localHost;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    /** Seconds a connection may take to shut down. */
    public int getTimeout() {
        return 60;
    }

    /** One whole message, from the sender at address and port. */
    public abstract void onLogMessage(byte[] message, String address, int port);
}
