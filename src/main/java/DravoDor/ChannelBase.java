package DravoDor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import org.apache.sshd.client.channel.ChannelSubsystem;
import org.apache.sshd.client.channel.ClientChannel;

/**
 * An SSH channel of a session: it is opened on the session's connection, the bytes the server sends
 * come in as channel messages (handleData, handleExtendedData), and send writes to the server.
 */
abstract class ChannelBase {
    /** No terminal modes: the lone TTY_OP_END. */
    protected static final byte[] defaultTerminalModes = new byte[] { 0 };

    protected final String channelType;
    protected int channelId;
    protected SshSession session;
    protected int receivedCount;
    protected final CountDownLatch openSignal = new CountDownLatch(1);
    private ClientChannel channel;

    protected ChannelBase(String channelType) {
        this.channelType = channelType;
    }

    public abstract void reset();

    public abstract void copyFrom(ChannelBase channel);

    public abstract void onOpen();

    public abstract void handleData(ChannelData body);

    public abstract void handleExtendedData(ChannelData body);

    public abstract void handleRequest(String requestType, ChannelData data, boolean[] doReply);

    /** Opens the channel on the session and starts the subsystem (e.g. "sftp") on it. */
    public void openSubsystem(SshSession session, String subsystem) throws AuthException {
        this.session = session;
        try {
            ChannelSubsystem sub = session.getClientSession().createSubsystemChannel(subsystem);
            sub.setOut(new OutputStream() {
                @Override
                public void write(int b) {
                    write(new byte[] { (byte) b }, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    receivedCount += len;
                    handleData(ChannelData.ofData(b, off, len));
                }
            });
            sub.setErr(new OutputStream() {
                @Override
                public void write(int b) {
                    write(new byte[] { (byte) b }, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    handleExtendedData(ChannelData.ofExtendedData(1, b, off, len));
                }
            });
            sub.open().verify(session.getTimeout());
            this.channel = sub;
            this.channelId = (int) sub.getChannelId();
            onOpen();
        } catch (IOException e) {
            throw ErrorFactory.wrap(e, ErrorCategory.DATA_SOURCE);
        }
    }

    /** Writes the bytes to the server over the channel. */
    public void send(byte[] data) throws AuthException {
        try {
            OutputStream out = channel.getInvertedIn();
            out.write(data);
            out.flush();
        } catch (IOException e) {
            throw ErrorFactory.wrap(e, ErrorCategory.DATA_SOURCE);
        }
    }

    protected void fireOpened() {
        if (session != null) {
            session.fireOpened(channelId, this);
        }
    }

    public void close() {
        if (channel != null) {
            channel.close(false);
        }
        reset();
    }
}
