package DravoDor;

/**
 * The events of a BlockProtocolConnection, one per connection-level happening, each naming the
 * client connection it concerns.
 */
public interface BlockEventListener {
    void onConnected(String name, int wsaError, String error);

    void onFlagsReceived(String name, int wsaError, boolean[] flags);

    void onDisconnected(String name, int wsaError, String error);

    void onStatusA(String text);

    void onStatusB(String text);

    void onData(String name, long eventCode, byte[] data);

    void onLog(String name, int logLevel, String text, String category);

    void onError(String name, int wsaError, String error);

    void onSetFlag(String name, boolean flag);

    void onFlags(String name, boolean[] flags);
}
