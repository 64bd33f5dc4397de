package DravoDor;

/**
 * Where a ConnectionController reports what happens on its connections, each event naming the
 * remote address and port it concerns. Not the SQL log sink EventSink.
 */
interface LogEventSink {
    void error(String address, int port, int level, String message);

    void log(String address, int port, int level, String message);

    void status(String address, int port, String message);

    void incomingTransfer(String address, int port, byte[] data, String inContent, String outContent, String by, boolean[] flags);

    void outgoingTransfer(String address, int port, byte[] data, String inContent, String outContent, String by, boolean[] flags);

    void notice(String address, int port, String message);

    void message(int level, String message);
}
