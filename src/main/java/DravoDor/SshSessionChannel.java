/*
 * Holds the state of one SSH session channel: terminal settings for the pty, the command with its
 * line terminator, the encoding and input stream, and what the server reports back. Incoming
 * channel messages arrive through the handle methods: plain data goes to the session as stdout,
 * extended data of type 1 as stderr, and requests update the exit status or exit signal and decide
 * the reply. reset clears per-run state, and copyFrom carries settings over from another channel.
 */
package DravoDor;

import java.io.InputStream;

class SshSessionChannel extends ChannelBase {
    /**
     * Defaults give a vt100 pty of 80 by 24 with flow control off.
     */
    private boolean ptyEnabled = true;
    private String termType = "vt100";
    private int termWidth = 80;
    private int termHeight = 24;
    private boolean flowControl = false;
    private byte[] terminalModes;
    private boolean open;
    private int exitStatus;
    protected long byteCount;
    private String command;
    private String lineTerminator;
    private String exitSignal;
    protected String encoding;
    protected InputStream inputStream;

    public SshSessionChannel(String channelType) {
        super(channelType);
        // Starts from the shared defaultTerminalModes array; setTerminalModes swaps in another
        // array rather than changing this one.
        this.terminalModes = defaultTerminalModes;
        this.open = false;
        this.exitStatus = 0;
        this.byteCount = 0L;
        this.command = "";
        this.lineTerminator = "\n";
        this.exitSignal = "";
        this.encoding = "";
        this.inputStream = null;
    }

    @Override
    public void reset() {
        // Terminal settings, the pty flag and exitSignal are left as they are.
        this.open = false;
        this.exitStatus = 0;
        this.byteCount = 0L;
        this.receivedCount = 0;
        this.command = "";
        this.lineTerminator = "\n";
        this.encoding = "";
        this.inputStream = null;
    }

    @Override
    public void copyFrom(ChannelBase channel) {
        // The argument must be a SshSessionChannel or the cast throws ClassCastException; open
        // state and exit status are not copied, and inputStream and terminalModes end up shared by
        // reference.
        this.command = ((SshSessionChannel)channel).command;
        this.lineTerminator = ((SshSessionChannel)channel).lineTerminator;
        this.encoding = ((SshSessionChannel)channel).encoding;
        this.inputStream = ((SshSessionChannel)channel).inputStream;
        this.ptyEnabled = ((SshSessionChannel)channel).ptyEnabled;
        this.termType = ((SshSessionChannel)channel).termType;
        this.termWidth = ((SshSessionChannel)channel).termWidth;
        this.termHeight = ((SshSessionChannel)channel).termHeight;
        this.flowControl = ((SshSessionChannel)channel).flowControl;
        this.terminalModes = ((SshSessionChannel)channel).terminalModes;
    }

    public void setOpen(boolean value) {
        this.open = value;
    }

    public void setLineTerminator(String value) {
        this.lineTerminator = value;
    }

    public void setEncoding(String value) {
        this.encoding = value;
    }

    public void setPtyEnabled(boolean value) {
        this.ptyEnabled = value;
    }

    public void setTermType(String value) {
        this.termType = value;
    }

    public void setTermWidth(int value) {
        this.termWidth = value;
    }

    public void setTermHeight(int value) {
        this.termHeight = value;
    }

    public void setFlowControl(boolean value) {
        this.flowControl = value;
    }

    public void setTerminalModes(byte[] value) {
        this.terminalModes = value;
    }

    public boolean isOpen() {
        return this.open;
    }

    public int getExitStatus() {
        return this.exitStatus;
    }

    public String getCommand() {
        return this.command;
    }

    public String getLineTerminator() {
        return this.lineTerminator;
    }

    public String getEncoding() {
        return this.encoding;
    }

    public boolean isPtyEnabled() {
        return this.ptyEnabled;
    }

    public String getTermType() {
        return this.termType;
    }

    public int getTermWidth() {
        return this.termWidth;
    }

    public int getTermHeight() {
        return this.termHeight;
    }

    public boolean isFlowControl() {
        return this.flowControl;
    }

    public byte[] getTerminalModes() {
        return this.terminalModes;
    }

    public void setCommand(String value) {
        // Adds the current line terminator unless the command is empty or already ends with it,
        // e.g. ls becomes ls plus a newline by default; a terminator set afterwards is not applied
        // to a stored command.
        if (!ByteArrayUtils.isNullOrEmpty(value) && !value.endsWith(this.lineTerminator)) {
            value = value + this.lineTerminator;
        }

        this.command = value;
    }

    public void onStderr(byte[] data) {
        // Without a session the data is dropped.
        if (this.session != null) {
            this.session.fireStderr(this.channelId, this, data);
        }

    }

    public void onStdout(byte[] data) {
        if (this.session != null) {
            this.session.fireStdout(this.channelId, this, data);
        }

    }

    @Override
    public void onOpen() {
        this.open = true;
        // open is set before releasing waiters on openSignal and firing the opened event, so they
        // see isOpen as true.
        CollectionUtils.release(this.openSignal);
        this.fireOpened();
    }

    @Override
    public void handleData(ChannelData body) {
        this.onStdout(body.readByteString());
    }

    @Override
    public void handleExtendedData(ChannelData body) {
        int extendedDataType = body.readInt();
        // Type 1 is stderr; any other type is reported through session.fireError and its payload
        // left unread.
        if (extendedDataType == 1) {
            this.onStderr(body.readByteString());
        } else {
            this.session.fireError(this.channelId, 304, "Unexpected channel extended data type: " + extendedDataType + ".");
        }

    }

    @Override
    public void handleRequest(String requestType, ChannelData data, boolean[] doReply) {
        if (requestType.equals("exit-status")) {
            this.exitStatus = data.readInt();
        } else if (requestType.equals("exit-signal")) {
            // Skips a string, reads and drops a boolean, keeps the following UTF8 string as
            // exitSignal and skips a final string.
            data.skipString();
            data.readBoolean();
            this.exitSignal = data.readString("UTF8");
            data.skipString();
        } else if (this.session.ignoresKeepAlive() && requestType.equals("keepalive@openssh.com")) {
            doReply[0] = false;
            return;
        }

        doReply[0] = true;
    }
}
