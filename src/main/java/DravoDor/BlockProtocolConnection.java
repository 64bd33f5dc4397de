/*
 * Runs a socket server connection for block-framed traffic. It keeps the framing bytes (start
 * block, end block, end of line, ACK, NAK) and a receive timeout, which its per-client
 * BlockClientConnection handlers read through the getters. It forwards each connection, data,
 * flag, status, log and error event to the client callback when that callback implements
 * BlockEventListener. Settings arrive as key/value requests through parseSetting, and reset
 * restores the same defaults the fields start with. checkTimeouts, called after the base class's
 * own timeout checks, closes clients whose receive deadline has passed.
 */
package DravoDor;

import java.net.Socket;

public class BlockProtocolConnection extends BaseConnection
{
    /**
     * Only the value 2 is ever assigned in this class, so isBlockMode returns true.
     */
    private int mode = 2;

    private byte startBlockChar = 0x0B;

    private byte endBlockChar = 0x1C;

    private byte eolChar = 0x0D;

    private byte ackChar = 0x06;

    private byte nakChar = 0x15;

    private int logLevel = 1;

    /**
     * Zero disables the receive-timeout sweep in checkTimeouts; only a positive value turns it on.
     */
    private int receiveTimeout = 0;

    /**
     * Text forms of the framing bytes, returned unchanged by queries. They are stored from the
     * setting's own string and not rebuilt from the byte, so text and byte agree only because
     * parseSetting and reset write both together.
     */
    private String startBlockText = "0x0B";

    private String endBlockText = "0x1C";

    private String eolText = "0x0D";

    private String ackText = "0x06";

    private String nakText = "0x15";

    /**
     * Stays null when the callback object does not implement BlockEventListener, and then every
     * event method below does nothing.
     */
    private BlockEventListener listener = null;

    public BlockProtocolConnection(Object clientCallback, Object context) {
        super(clientCallback, context);
        if (clientCallback instanceof BlockEventListener) {
            listener = (BlockEventListener) clientCallback;
        }
    }

    public boolean isBlockMode()
    {
        return (mode == 2);
    }

    public int getReceiveTimeout()
    {
        return receiveTimeout;
    }

    public byte getStartBlockChar()
    {
        return startBlockChar;
    }

    public byte getEndBlockChar()
    {
        return endBlockChar;
    }

    public byte getEolChar()
    {
        return eolChar;
    }

    public byte getAckChar()
    {
        return ackChar;
    }

    public byte getNakChar()
    {
        return nakChar;
    }

    /**
     * A query returns the stored text and a set returns "". Unknown keys go to the base class,
     * whose answer is returned.
     */
    protected String parseSetting(ParamAccessor setting)
    {
        if (setting.hasKey("StartBlockChar"))
        {
            if (setting.isQuery())
            {
                return startBlockText;
            }
            else
            {
                // Only the low eight bits are kept, so a value of 0x10B becomes 0x0B, while the
                // text is stored exactly as the caller wrote it.
                startBlockChar = (byte)(setting.getInt() & 0xFF);
                startBlockText = setting.getString();
            }
        }
        else if (setting.hasKey("EndBlockChar"))
        {
            if (setting.isQuery())
            {
                return endBlockText;
            }
            else
            {
                endBlockChar = (byte)(setting.getInt() & 0xFF);
                endBlockText = setting.getString();
            }
        }
        else if (setting.hasKey("EOLChar"))
        {
            if (setting.isQuery())
            {
                return eolText;
            }
            else
            {
                eolChar = (byte)(setting.getInt() & 0xFF);
                eolText = setting.getString();
            }
        }
        else if (setting.hasKey("ACKChar"))
        {
            if (setting.isQuery())
            {
                return ackText;
            }
            else
            {
                ackChar = (byte)(setting.getInt() & 0xFF);
                ackText = setting.getString();
            }
        }
        else if (setting.hasKey("NAKChar"))
        {
            if (setting.isQuery())
            {
                return nakText;
            }
            else
            {
                nakChar = (byte)(setting.getInt() & 0xFF);
                nakText = setting.getString();
            }
        }
        else if (setting.hasKey("ReceiveTimeout"))
        {
            if (setting.isQuery())
            {
                // Numeric settings are reported as decimal strings; for example, a timeout of 30
                // is returned as "30".
                return (receiveTimeout + "");
            }
            else
            {
                receiveTimeout = setting.getInt();
            }
        }
        else if (setting.hasKey("LogLevel"))
        {
            if (setting.isQuery())
            {
                return (logLevel + "");
            }
            else
            {
                logLevel = setting.getInt();
            }
        }
        else
        {
            return super.parseSetting(setting);
        }

        // Reached only after a set on one of the keys handled here.
        return "";
    }

    public void reset()
    {
        // The base state is reset first, then every field here goes back to the value its
        // initializer gives it.
        super.reset();
        mode = 2;
        startBlockChar = 0x0B;
        endBlockChar = 0x1C;
        eolChar = 0x0D;
        ackChar = 0x06;
        nakChar = 0x15;
        receiveTimeout = 0;
        startBlockText = "0x0B";
        endBlockText = "0x1C";
        eolText = "0x0D";
        ackText = "0x06";
        nakText = "0x15";
        logLevel = 1;
    }

    protected ClientConnection createHandler(Socket socket, String key)
    {
        // Each accepted socket gets a BlockClientConnection that shares this connection's state,
        // and checkTimeouts casts clients back to that type.
        return new BlockClientConnection(this, socket, this.sharedState, key);
    }

    void checkTimeouts(int lingerTime) throws Asn1Exception
    {
        super.checkTimeouts(lingerTime);

        // The whole sweep is skipped while the timeout is zero or negative.
        if (getReceiveTimeout() > 0)
        {
            KeyIterator keyIter = CollectionUtils.keys(getClients());
            while (keyIter.hasNext())
            {
                String key = (String)keyIter.next();
                // The cast assumes each client was created by createHandler.
                BlockClientConnection client = (BlockClientConnection)CollectionUtils.get(getClients(), key);

                // A deadline of zero or less means no deadline is set. A client past a positive
                // deadline is reported with error 671 and closed, so its partial block is dropped.
                if ((client.getDeadline() > 0) && (System.currentTimeMillis() > client.getDeadline()))
                {
                    onError(client.getName(), 671, "Receive Timeout. Client failed to send full data block; data received as part of the current incoming transfer may be invalid and will be ignored.");
                    client.close();
                }
            }
        }
    }

    protected void onConnected(String name, int wsaError, String error)
    {
        // Logged at level 1 before the listener is told, so the message is suppressed only when
        // LogLevel is below 1.
        logInfo(name, "Remote host connected.");

        if (listener != null) {
            listener.onConnected(name, wsaError, error);
        }
    }

    protected void onFlagsReceived(String name, int wsaError, boolean[] flags)
    {
        if (listener != null) {
            listener.onFlagsReceived(name, wsaError, flags);
        }
    }

    protected void onDisconnected(String name, int wsaError, String error)
    {
        logInfo(name, "Remote host disconnected.");

        if (listener != null) {
            listener.onDisconnected(name, wsaError, error);
        }
    }

    public void onStatusA(String text)
    {
        if (listener != null) {
            listener.onStatusA(text);
        }
    }

    public void onStatusB(String text)
    {
        if (listener != null) {
            listener.onStatusB(text);
        }
    }

    public void onData(String name, long eventCode, byte[] data)
    {
        if (listener != null) {
            listener.onData(name, eventCode, data);
        }
    }

    public void onLog(String name, int logLevel, String text, String category)
    {
        if (listener != null) {
            listener.onLog(name, logLevel, text, category);
        }
    }

    public void onError(String name, int wsaError, String error)
    {
        if (listener != null) {
            listener.onError(name, wsaError, error);
        }
    }

    public void onSetFlag(String name, boolean flag)
    {
        if (listener != null) {
            listener.onSetFlag(name, flag);
        }
    }
    public void onFlags(String name, boolean[] flags)
    {
        if (listener != null) {
            listener.onFlags(name, flags);
        }
    }

    public void logInfo(String name, String text)
    {
        logAt(name, 1, text, "INFO");
    }

    public void logVerbose(String name, String text)
    {
        logAt(name, 2, text, "VERBOSE");
    }

    public void logAt(String name, int level, String text, String category)
    {
        // With the default level 1, logInfo messages pass and logVerbose messages (level 2) are
        // dropped; a LogLevel of 0 silences both.
        if (level > logLevel)
        {
            return;
        }

        onLog(name, level, text, category);
    }
}
