package DravoDor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Hashtable;

/**
 * A TCP daemon: while listening it accepts clients, gives each a handler from createHandler,
 * keeps them by name in getClients and checks their timeouts about twice a second. Not the JDBC
 * base class of the same name in coreapi.
 */
abstract class BaseConnection {
    private static final int TICK = 500;

    /**
     * Handlers synchronize their events on it, so the events of one daemon never overlap: the
     * context given, or the daemon itself.
     */
    protected Object sharedState;

    private final Hashtable clients = new Hashtable();
    private String localHost = "";
    private int localPort = 0;
    private ServerSocket server = null;

    BaseConnection(Object callback, Object context) {
        sharedState = context != null ? context : this;
    }

    Hashtable getClients() {
        return clients;
    }

    /** "Name" returns the setting's value, "Name=Value" sets it and returns "". */
    public String config(String setting) {
        return parseSetting(new ParamAccessor(setting));
    }

    /**
     * LocalHost is the address to listen on ("" for all); LocalPort the port, 0 for one the system
     * picks, which a query returns while listening.
     */
    protected String parseSetting(ParamAccessor setting) {
        if (setting.hasKey("LocalHost")) {
            if (setting.isQuery()) {
                return localHost;
            }
            localHost = setting.getString().trim();
        } else if (setting.hasKey("LocalPort")) {
            if (setting.isQuery()) {
                ServerSocket s = server;
                return (s != null ? s.getLocalPort() : localPort) + "";
            }
            localPort = setting.getInt();
        } else {
            throw new Asn1Exception(202, "Unknown config property name \"" + setting.getName() + "\".");
        }
        return "";
    }

    public boolean isListening() {
        return server != null;
    }

    public synchronized void setListening(boolean listening) {
        if (listening == (server != null)) {
            return;
        }
        if (!listening) {
            try {
                server.close();
            } catch (IOException ex) {
            }
            server = null;
            KeyIterator keys = CollectionUtils.keys(clients);
            while (keys.hasNext()) {
                ((ClientConnection) CollectionUtils.get(clients, keys.next())).close();
            }
            return;
        }
        try {
            ServerSocket s = new ServerSocket();
            s.bind(new InetSocketAddress(localHost.length() == 0 ? null : InetAddress.getByName(localHost), localPort));
            s.setSoTimeout(TICK);
            server = s;
        } catch (IOException ex) {
            throw new ErrorException(ex);
        }
        Thread accept = new Thread(() -> acceptClients(server), "listener:" + server.getLocalPort());
        accept.setDaemon(true);
        accept.start();
    }

    private void acceptClients(ServerSocket s) {
        while (!s.isClosed()) {
            try {
                Socket socket = s.accept();
                String key = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
                ClientConnection client = createHandler(socket, key);
                CollectionUtils.put(clients, key, client);
                synchronized (sharedState) {
                    onConnected(key, 0, "");
                }
                client.start();
            } catch (SocketTimeoutException ex) {
            } catch (IOException ex) {
                break;
            }
            synchronized (sharedState) {
                checkTimeouts(0);
            }
        }
    }

    /** Stops listening, drops every client and restores the settings. */
    public void reset() {
        setListening(false);
        localHost = "";
        localPort = 0;
    }

    /** Drops the clients whose connection has ended; lingerTime is not used at this level. */
    void checkTimeouts(int lingerTime) {
        KeyIterator keys = CollectionUtils.keys(clients);
        while (keys.hasNext()) {
            Object key = keys.next();
            if (((ClientConnection) CollectionUtils.get(clients, key)).isClosed()) {
                clients.remove(key);
            }
        }
    }

    protected abstract ClientConnection createHandler(Socket socket, String key);

    protected void onConnected(String name, int wsaError, String error) {
    }

    protected void onDisconnected(String name, int wsaError, String error) {
    }
}
