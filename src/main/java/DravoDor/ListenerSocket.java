/*
 * Accepts TCP or TLS connections on a local address and port, names each socket "Connection1",
 * "Connection2" and so on, and gives it a daemon reader thread that forwards the bytes it reads to
 * the owning ConnectionController. setListening(true) binds the server socket and starts an accept
 * thread; setListening(false) closes the server and every open socket, which ends the reader
 * threads. The connections table is shared by the accept thread, the reader threads and lookups by
 * name or socket.
 */
package DravoDor;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * The listening side of a ConnectionController. Each accepted connection gets a name and a thread
 * that hands what it reads to the controller as connection data; the controller also hears of
 * each connection's status (connected, disconnected), its read error and its closing.
 */
class ListenerSocket {
    private final ConnectionController owner;
    /**
     * Keyed by connection name; Hashtable is synchronized, so the threads can add, remove and look
     * up entries at the same time.
     */
    private final Hashtable connections = new Hashtable();
    private boolean secure = false;
    private boolean reuseAddress = false;
    private boolean useIPv6 = false;
    private String localHost = "";
    private int localPort = 0;
    private ServerSocket server = null;
    /**
     * Used only to build connection names; it is never reset, so names keep counting up across
     * stopping and restarting.
     */
    private int accepted = 0;

    ListenerSocket(ConnectionController owner) {
        this.owner = owner;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setReuseAddress(boolean reuseAddress) {
        this.reuseAddress = reuseAddress;
    }

    public void setLocalHost(String localHost) {
        this.localHost = localHost == null ? "" : localHost;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    /** The port listened on, or the one set while not listening. */
    public int getLocalPort() {
        // When bound with port 0 the system picks a port, and the real one is only known while the
        // server is open.
        return server != null ? server.getLocalPort() : localPort;
    }

    public String getLocalHost() {
        return server != null ? server.getInetAddress().getHostAddress() : localHost;
    }

    /** Takes a UseIPv6 setting: with no local host, it listens on all IPv6 rather than IPv4 addresses. */
    public void prepare(RequestOptions setting) {
        // Only a setting that assigns a value changes the flag; a query leaves it as it is.
        if (setting.isNamed("UseIPv6") && !setting.isAsked()) {
            useIPv6 = StringUtils.toBoolean(setting.getString(), false);
        }
    }

    public synchronized void setListening(boolean listening) throws ErrorException {
        // Already in the requested state: returns without rebinding or closing twice.
        if (listening == (server != null)) {
            return;
        }
        if (!listening) {
            try {
                server.close();
            } catch (IOException ex) {
            }
            server = null;
            // A snapshot is taken because reader threads remove their own entries as their sockets
            // close; closing a socket ends its blocked read, so each reader then reports and
            // removes itself.
            for (Object c : connections.values().toArray()) {
                try {
                    ((Connection) c).socket.close();
                } catch (IOException ex) {
                }
            }
            return;
        }
        try {
            // The secure case uses the platform's default SSL server socket factory, so accepted
            // sockets speak TLS.
            ServerSocket s = secure ? SSLServerSocketFactory.getDefault().createServerSocket() : new ServerSocket();
            s.setReuseAddress(reuseAddress);
            String host = localHost.length() > 0 ? localHost : useIPv6 ? "::" : "0.0.0.0";
            s.bind(new InetSocketAddress(host, localPort));
            server = s;
        } catch (IOException ex) {
            throw new ErrorException(ex);
        }
        // The final local pins the loop to this server socket, so the loop ends on its close even
        // after server is set to null or replaced.
        final ServerSocket s = server;
        Thread t = new Thread(() -> {
            // Errors from accept are ignored; once the server closes, accept throws and isClosed
            // ends the loop.
            while (!s.isClosed()) {
                try {
                    Socket socket = s.accept();
                    Connection c = new Connection("Connection" + (++accepted), socket);
                    connections.put(c.name, c);
                    Thread reader = new Thread(() -> read(c), c.name);
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException ex) {
                }
            }
        }, "log listener");
        t.setDaemon(true);
        t.start();
    }

    private void read(Connection c) {
        owner.onStatus(c.getAddress(), c.getPort(), "Connected.");
        try {
            InputStream in = c.socket.getInputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The loop ends when read returns -1 at end of stream; each chunk is copied because
            // the buffer is reused by the next read.
            while ((n = in.read(buffer)) > 0) {
                owner.onConnectionData(c.name, Arrays.copyOf(buffer, n), true);
            }
        } catch (IOException ex) {
            // Only read failures while still listening are reported; after setListening(false) has
            // closed the socket, the failure is expected.
            if (server != null) {
                owner.onConnectionError(c.name, -1, StringUtils.getMessage(ex));
            }
        }
        owner.onStatus(c.getAddress(), c.getPort(), "Disconnected.");
        // The entry is removed before onConnectionClosed, so a lookup by name from that callback
        // no longer finds it.
        connections.remove(c.name);
        owner.onConnectionClosed(c.name);
        try {
            c.socket.close();
        } catch (IOException ex) {
        }
    }

    public Connection findConnection(String name) {
        return (Connection) connections.get(name);
    }

    /** The connection over the given socket. */
    public Connection findConnectionFor(Object socket) {
        // Compares by identity over a snapshot, so the reader threads can remove entries during
        // the scan.
        for (Object c : connections.values().toArray()) {
            if (((Connection) c).socket == socket) {
                return (Connection) c;
            }
        }
        return null;
    }
}
