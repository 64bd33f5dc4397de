package DravoDor;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * A client of an MLLP listener. In block mode a message is framed as StartBlockChar, data,
 * EndBlockChar, EOLChar; each whole block is handed on as data and acknowledged with the block
 * StartBlockChar ACKChar EndBlockChar EOLChar. A block cut off by the start of the next one is
 * dropped and answered with NAKChar in place of ACKChar.
 */
class BlockClientConnection extends ClientConnection {
    private final BlockProtocolConnection connection;
    private final ByteArrayOutputStream block = new ByteArrayOutputStream();
    private boolean inBlock = false;
    private boolean endSeen = false;
    private volatile long deadline = 0;

    BlockClientConnection(BlockProtocolConnection connection, Socket socket, Object sharedState, String name) {
        super(connection, socket, sharedState, name);
        this.connection = connection;
    }

    /** The time by which the block being received must be complete, 0 when none is. */
    public long getDeadline() {
        return deadline;
    }

    protected void onReceived(byte[] data, int length) {
        if (!connection.isBlockMode()) {
            connection.onData(getName(), 0, Arrays.copyOf(data, length));
            return;
        }
        for (int i = 0; i < length; i++) {
            byte b = data[i];
            if (b == connection.getStartBlockChar()) {
                if (inBlock) {
                    connection.logVerbose(getName(), "Incomplete data block dropped.");
                    reply(connection.getNakChar());
                }
                inBlock = true;
                endSeen = false;
                block.reset();
                deadline = System.currentTimeMillis() + connection.getReceiveTimeout() * 1000L;
            } else if (!inBlock) {
                // bytes between blocks are not data
            } else if (endSeen && b == connection.getEolChar()) {
                inBlock = false;
                deadline = 0;
                byte[] message = block.toByteArray();
                connection.logVerbose(getName(), "Received a data block of " + message.length + " bytes.");
                connection.onData(getName(), 0, message);
                reply(connection.getAckChar());
            } else {
                // an EndBlockChar not followed by EOLChar is data
                if (endSeen) {
                    block.write(connection.getEndBlockChar());
                }
                endSeen = b == connection.getEndBlockChar();
                if (!endSeen) {
                    block.write(b);
                }
            }
        }
    }

    private void reply(byte code) {
        send(new byte[] {connection.getStartBlockChar(), code, connection.getEndBlockChar(), connection.getEolChar()});
    }
}
