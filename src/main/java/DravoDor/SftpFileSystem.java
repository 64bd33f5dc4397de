/*
 * Downloads one file over SFTP. download connects a session, starts the sftp subsystem, trades
 * INIT for VERSION, opens the path, then sends READ requests at growing offsets and writes each
 * DATA reply to the stream until an end-of-file status, then closes the handle. request numbers
 * each call and checks the id echoed back. send adds a length prefix to each packet. receive keeps
 * session output in pending until a whole packet has arrived and saves any extra bytes for the
 * next call. Callers learn the reply's type from lastType, so they must read it right after each
 * request.
 */
package DravoDor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The files of an SSH server (sftp://): the SFTP subsystem (version 3) on an SshSessionChannel, a
 * file opened for reading and read by 32 KB requests until the server answers end of file.
 */
class SftpFileSystem {
    /**
     * These are the request packet types of SFTP protocol version 3, and the next line holds the
     * reply types.
     */
    private static final int INIT = 1, VERSION = 2, OPEN = 3, CLOSE = 4, READ = 5;
    private static final int STATUS = 101, HANDLE = 102, DATA = 103;
    private static final int STATUS_EOF = 1;
    /**
     * Bytes asked for per READ. The server may send fewer, so the offset grows by the length
     * actually received.
     */
    private static final int CHUNK = 32768;

    private final ConnectionProps connection;
    private SshSession session;
    private SshSessionChannel channel;
    /**
     * Holds bytes read from the session but not yet used as a packet, because one read may end
     * mid-packet or include the start of the next packet.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private int nextId = 1;

    SftpFileSystem(ConnectionProps connection) {
        this.connection = connection;
    }

    long download(String host, int port, String path, OutputStream out) throws AuthException {
        session = new SshSession(connection);
        try {
            session.connect(host, port);
            channel = new SshSessionChannel("session");
            channel.openSubsystem(session, "sftp");
            // INIT carries no request id, only the version number 3, so it goes through send and
            // receive directly rather than through request.
            send(INIT, ByteBuffer.allocate(4).putInt(3).array());
            ChannelData reply = receive(VERSION);
            byte[] handle = open(path);
            long offset = 0;
            while (true) {
                ByteArrayOutputStream req = new ByteArrayOutputStream();
                ChannelData.writeString(req, handle);
                // The READ body is the handle string, then a 64-bit offset and a 32-bit length,
                // which is 8 + 4 = 12 bytes.
                req.writeBytes(ByteBuffer.allocate(12).putLong(offset).putInt(CHUNK).array());
                reply = request(READ, req.toByteArray());
                // A STATUS reply in place of DATA ends the loop. Code 1 (end of file) is normal
                // completion, and any other code is raised with the server's message.
                if (lastType == STATUS) {
                    int code = reply.readInt();
                    if (code == STATUS_EOF) {
                        break;
                    }
                    throw statusError(path, code, reply);
                }
                byte[] data = reply.readByteString();
                out.write(data);
                // For example, a 70000-byte file read in full chunks takes 32768, 32768 and 4464
                // bytes, then an EOF status, and returns 70000.
                offset += data.length;
            }
            ByteArrayOutputStream req = new ByteArrayOutputStream();
            ChannelData.writeString(req, handle);
            request(CLOSE, req.toByteArray());
            return offset;
        } catch (IOException e) {
            throw ErrorFactory.wrap(e, ErrorCategory.DATA_SOURCE);
        } finally {
            // The channel is null when connecting fails before it is created, yet the session is
            // still closed.
            if (channel != null) {
                channel.close();
            }
            session.close();
        }
    }

    private byte[] open(String path) throws AuthException {
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        ChannelData.writeString(req, path.getBytes(StandardCharsets.UTF_8));
        // read access, no attributes
        req.writeBytes(ByteBuffer.allocate(8).putInt(1).putInt(0).array());
        ChannelData reply = request(OPEN, req.toByteArray());
        // Any reply other than HANDLE is read as a STATUS whose first int is the error code.
        if (lastType != HANDLE) {
            throw statusError(path, reply.readInt(), reply);
        }
        return reply.readByteString();
    }

    private AuthException statusError(String path, int code, ChannelData reply) {
        return ErrorFactory.create(ErrorCategory.DATA_SOURCE, "SFTP error {0} on {1}: {2}", code, path, reply.readString("UTF8"));
    }

    private int lastType;

    /** Sends a request with the next id and returns the body of its answer after the id. */
    private ChannelData request(int type, byte[] body) throws AuthException {
        // Ids start at 1 and grow by one for each request, so a reply carrying a different id
        // fails.
        int id = nextId++;
        send(type, ByteBuffer.allocate(4 + body.length).putInt(id).put(body).array());
        ChannelData reply = receive(-1);
        if (reply.readInt() != id) {
            throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "The SFTP server answered another request than {0}.", id);
        }
        return reply;
    }

    private void send(int type, byte[] body) throws AuthException {
        // Each packet is a 4-byte length that counts the type byte plus the body, then the type
        // byte, then the body. A 20-byte body gives length 21 and 25 bytes in all.
        channel.send(ByteBuffer.allocate(5 + body.length).putInt(1 + body.length).put((byte) type).put(body).array());
    }

    /** The next packet: its type in lastType, its body after the type; expected -1 takes any type. */
    private ChannelData receive(int expected) throws AuthException {
        // Reads more output until the 4 length bytes and the whole packet they announce are
        // buffered.
        while (pending.size() < 4 || pending.size() < 4 + ByteBuffer.wrap(pending.toByteArray()).getInt()) {
            pending.writeBytes(session.readStdout());
        }
        byte[] all = pending.toByteArray();
        int length = ByteBuffer.wrap(all).getInt();
        pending.reset();
        // Bytes past this packet stay in pending for the next receive.
        pending.write(all, 4 + length, all.length - 4 - length);
        lastType = all[4] & 0xff;
        if (expected >= 0 && lastType != expected) {
            throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "Unexpected SFTP packet {0}.", lastType);
        }
        // The body is length - 1 bytes from offset 5, which skips the length field and the type
        // byte.
        return new ChannelData(ByteArrayUtils.subArray(all, 5, length - 1));
    }
}
