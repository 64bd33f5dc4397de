package DravoDor;

/**
 * The control-level side of a ConnectionController: the settings of its own channel and the
 * endpoint its own events name. A listener opens no channel of its own, so the endpoint is empty
 * and shutdown has nothing to close.
 */
class ConnectionStream {
    private boolean secure = false;
    private ProxySettings proxy = null;
    private int bufferSize = 4096;
    private int timeout = 60;
    private boolean useIPv6 = false;

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setProxy(ProxySettings proxy) {
        this.proxy = proxy;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void setTimeout(int seconds) {
        this.timeout = seconds;
    }

    public void shutdown(boolean force) {
    }

    /** The config of the channel: UseIPv6 is its one setting. */
    public String readLine(RequestOptions setting) throws ErrorException {
        if (!setting.isNamed("UseIPv6")) {
            throw new ErrorException(202, "Unknown config property name \"" + setting.getName() + "\".");
        }
        if (setting.isAsked()) {
            return useIPv6 + "";
        }
        useIPv6 = StringUtils.toBoolean(setting.getString(), false);
        return "";
    }

    public String getHostName() {
        return "";
    }

    public int getPort() {
        return 0;
    }

    public String getAddress() {
        return "";
    }
}
