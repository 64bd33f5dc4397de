/*
 * Runs a log receiver over a listening socket and an outgoing stream, turning raw bytes from
 * either side into whole log messages and routing every other event to an optional event sink.
 * setActive opens or closes the socket using the receiver's host and port. It also creates the
 * per-connection buffer table that processLogBytes needs, so data must not arrive before the first
 * setActive call. Incoming bytes are grouped by address and port and held until a complete message
 * is present, then handed to the receiver's onLogMessage. Errors, notices, status and transfer
 * events go through the fire methods, tagged with the host and port of the connection or stream
 * that raised them.
 */
package DravoDor;

import java.util.Hashtable;

class ConnectionController {

    private LogReceiver logListener;
    private ListenerSocket socket;
    private ConnectionStream stream;
    private boolean active;
    /**
     * Maps "address:port" to a BinaryBuffer holding bytes that do not yet form a whole message.
     * Every setActive call replaces it with an empty table, so switching on or off discards any
     * partial data.
     */
    private Hashtable pendingBuffers;
    /**
     * May be null; every fire method checks it and then does nothing.
     */
    private LogEventSink logger;

    ConnectionController(LogReceiver logListener, LogEventSink logger) {
        this.logListener = logListener;
        this.logger = logger;
        this.socket = new ListenerSocket(this);
        this.stream = new ConnectionStream();
    }

    /**
     * Applies the same flag to both the outgoing stream and the listening socket so the two stay
     * in step.
     */
    public void setSecure(boolean val) {
        stream.setSecure(val);
        socket.setSecure(val);
    }

    public void setReuseAddress(boolean val) {
        socket.setReuseAddress(val);

    }

    public void setProxy(ProxySettings proxy) {
        stream.setProxy(proxy);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Activating twice throws. Deactivating when already inactive is allowed and still stops
     * listening and resets the buffer table.
     */
    public void setActive(boolean val) {
        if (isActive() && val)
            throw new ErrorException(0x68, "Control is already Active.");

        if (val) {
            // The receiver's host and port are copied to the socket before setListening(true), so
            // listening uses them.
            socket.setLocalHost(logListener.getLocalHost());
            socket.setLocalPort(logListener.getLocalPort());
            socket.setListening(true);

            // Writes back what the socket reports once it is listening, so a requested port of 0
            // becomes the port actually in use and an empty host becomes the socket's host.
            if (logListener.getLocalPort() == 0)
                logListener.setLocalPort(socket.getLocalPort());

            if (StringUtils.isEmpty(logListener.getLocalHost()))
                logListener.setLocalHost(socket.getLocalHost());
        } else {
            socket.setListening(false);
            applyTimeout(false);
        }

        active = val;
        pendingBuffers = new Hashtable();
    }

    /**
     * Always reads through the stream. Only a "UseIPv6" option that is not asked calls
     * socket.prepare with the same options first.
     */
    public String readLine(RequestOptions input) throws ErrorException {
        if (input.isNamed("UseIPv6")) {
            if (input.isAsked())
                return stream.readLine(input);

            socket.prepare(input);
            return stream.readLine(input);
        } else {
            return stream.readLine(input);
        }
    }

    public void setBufferSize(int val) {
        stream.setBufferSize(val);
    }

    /**
     * Uses a fixed timeout of 60 for the shutdown itself, then restores the receiver's configured
     * timeout so later stream operations are unaffected.
     */
    private void applyTimeout(boolean val) {
        stream.setTimeout(60);
        stream.shutdown(val);
        stream.setTimeout(logListener.getTimeout());
    }

    /**
     * Appends the chunk to the buffer for this address and port and extracts as many complete
     * messages as it holds. A message is either length-prefixed (a decimal count starting with
     * 1-9, a space, then exactly that many bytes) or a line ended by CR, LF or NUL. For example,
     * "5 hel" delivers nothing; once "lo" arrives the buffer reads "5 hello", i lands at 2, the 5
     * bytes "hello" are delivered and all 7 bytes are removed.
     */
    private void processLogBytes(byte bytes[], String localAddress, int localPort) {
        String key = localAddress + ":" + localPort;

        BinaryBuffer b;
        if (!pendingBuffers.containsKey(key)) {
            b = new BinaryBuffer();
            CollectionUtils.put(pendingBuffers, key, b);
        } else {
            b = (BinaryBuffer) CollectionUtils.get(pendingBuffers, key);
        }

        b.append(bytes);
        // Works on the whole accumulated buffer, not just the new chunk, and c is its length.
        bytes = b.getBytes();
        int c = b.length();

        int i;
        for (i = 0; i < c; ) {
            // Bytes '1' through '9' start a length header; anything else, including '0', is
            // treated as line data.
            if (bytes[i] >= 49 && bytes[i] <= 57) {
                // assume start of size header "12345 " (length of remaining data then a space)
                int msgLen = 0;
                int startBuffer = i;
                for (; i < c; i++) {
                    // Digits accumulate the decimal length. The space ends the header and is
                    // skipped, leaving i on the first payload byte.
                    if (bytes[i] >= 48 && bytes[i] <= 57)
                        msgLen = msgLen * 10 + (bytes[i] - 48);

                    else if (bytes[i] == 32) {
                        i++;
                        break;
                    } else {
                        // Any other byte inside a header makes the buffer unusable. The whole
                        // buffer is reported and cleared, dropping everything still in it, while
                        // messages delivered earlier in this call stay delivered.
                        String exMsg = StringUtils.toText(bytes, 0, c);
                        fireMessage(-1, "Received invalid log message '" + exMsg + "', ignore it.");
                        b.clear();

                        return;
                    }
                }

                // Log has been split between multiple buffers.
                // Ensure we have complete log in our buffer and log the rest.
                if (i >= c || c - i < msgLen) {
                    // Covers both an unfinished header (no space seen yet) and a payload shorter
                    // than msgLen. Bytes before startBuffer were already delivered, so the buffer
                    // is trimmed to begin at this header.
                    if (startBuffer > 0)
                        b.remove(0, startBuffer);  // clear unprocessed data

                    return;
                }

                logListener.onLogMessage(ByteArrayUtils.subArray(bytes, i, msgLen), localAddress,
                        localPort);
                // Moves past the payload to the start of the next message.
                i += msgLen;
            } else  // assume newline delimited data
            {
                int startBuffer;
                for (startBuffer = i; i < c; i++)
                    if (bytes[i] == 10 || bytes[i] == 13 || bytes[i] == 0)
                        break;

                if (i < c && i == startBuffer) {  // an empty line: step past its delimiter
                    i++;
                    continue;
                }
                if (i >= c)  // log split between multiple buffers
                {
                    if (startBuffer > 0)
                        b.remove(0, startBuffer);  // clear unprocessed data

                    return;
                }

                // Delivers the line without its terminator.
                logListener.onLogMessage(ByteArrayUtils.subArray(bytes, startBuffer, i - startBuffer), localAddress, localPort);
                // skip the LF of a CRLF pair as well
                if (bytes[i] == 13 && i + 1 < c && bytes[i + 1] == 10)
                    i++;
                // Steps past the terminator. For "ab\r\nc", "ab" is delivered, i moves from 2 past
                // both CR and LF to 4, and "c" stays buffered until its own terminator arrives.
                i++;
            }
        }

        // Reached only when the last message ended exactly at the buffer's end; the early returns
        // trim the buffer themselves.
        if (i > 0)
            b.remove(0, i);
    }

    /**
     * Events from accepted connections are matched by the name of their control thread, and an
     * event with no matching connection is dropped.
     */
    public void onConnectionError(String controlThreadName, int level, String message) {
        Connection m = socket.findConnection(controlThreadName);
        if (m != null)
            fireError(m.getHostName(), m.getPort(), level, message);
    }

    public void onConnectionRequest(String controlThreadName, int messageType, boolean messageData[]) {
    }

    /**
     * Keyed by the connection's address rather than its host name, so each peer address and port
     * gets its own buffer.
     */
    public void onConnectionData(String controlThreadName, byte bytes[], boolean incoming) {
        Connection m = socket.findConnection(controlThreadName);
        if (m != null)
            processLogBytes(bytes, m.getAddress(), m.getPort());
    }

    public void onConnectionLog(String controlThreadName, int level, String message) {
        Connection m = socket.findConnection(controlThreadName);
        if (m != null)
            fireLog(m.getHostName(), m.getPort(), level, message);
    }

    /**
     * Prefixes the thread name, giving for example "Connection[t1]: text". There is no lookup, so
     * the message is reported even for an unknown thread.
     */
    public void onConnectionMessage(String controlThreadName, int level, String message) {
        fireMessage(level, (new StringBuilder()).append("Connection[").append(controlThreadName).append("]: ").append(message).toString());
    }

    public void onConnectionClosed(String controlThreadName) {
    }

    /**
     * Stream-side events are tagged with the stream's own host name and port.
     */
    public void onError(int level, String message) {
        fireError(stream.getHostName(), stream.getPort(), level, message);
    }

    public void onStatus(String host, int port, String message) {
        fireStatus(host, port, message);
    }

    /**
     * Outgoing-stream data shares the buffer table with accepted connections, keyed by the
     * stream's address and port.
     */
    public void onData(byte bytes[], boolean incoming) {
        processLogBytes(bytes, stream.getAddress(), stream.getPort());
    }

    public void onLog(int level, String message) {
        fireLog(stream.getHostName(), stream.getPort(), level, message);
    }

    public void onMessage(int level, String message) {
        fireMessage(level, message);
    }

    public void onIdle() {
    }

    public void onNotice(String message) {
        fireNotice(stream.getHostName(), stream.getPort(), message);
    }


    public void onEvent(Object host, String description, String flags, int resultCode[], String severityPrio[], String origData[], String by[]) {
    }

    public void onTransfer(byte buf[], String inContent, String outContent, String by, boolean flags[]) {
        fireOutgoingTransfer(stream.getAddress(), stream.getPort(), buf, inContent, outContent, by, flags);
    }

    /**
     * Looks the connection up by its socket object instead of by thread name, and ignores sockets
     * that match none.
     */
    public void onConnectionTransfer(Object clientSocket, byte buf[], String inContent, String outContent, String by, boolean flags[]) {
        Connection m = socket.findConnectionFor(clientSocket);
        if (m != null) {
            fireIncomingTransfer(m.getHostName(), m.getPort(), buf, inContent, outContent, by, flags);
        }
    }

    public void onConnectionNotice(Object clientSocket, String message) {
        Connection m = socket.findConnectionFor(clientSocket);
        if (m != null) {
            fireNotice(m.getHostName(), m.getPort(), message);
        }
    }

    public void fireError(String localAddress, int localPort, int level, String message) {
        if (logger != null)
            logger.error(localAddress, localPort, level, message);
    }

    public void fireLog(String localAddress, int localPort, int level, String message) {
        if (logger != null)
            logger.log(localAddress, localPort, level, message);
    }

    public void fireStatus(String localAddress, int localPort, String message) {
        if (logger != null)
            logger.status(localAddress, localPort, message);
    }

    public void fireIncomingTransfer(String localAddress, int localPort, byte buf[], String inContent, String outContent, String by, boolean flags[]) {
        if (logger != null) {
            logger.incomingTransfer(localAddress, localPort, buf, inContent, outContent, by, flags);
        }
    }

    public void fireOutgoingTransfer(String localAddress, int localPort, byte buf[], String inContent, String outContent, String by, boolean flags[]) {
        if (logger != null) {
            logger.outgoingTransfer(localAddress, localPort, buf, inContent, outContent, by, flags);
        }
    }

    public void fireNotice(String localAddress, int localPort, String message) {
        if (logger != null) {
            logger.notice(localAddress, localPort, message);
        }
    }

    public void fireMessage(int level, String message) {
        if (logger != null) {
            logger.message(level, message);
        }
    }
}
