/*
 * Pairs an accepted socket with its name; the getters report the remote end of that socket as its
 * host name, port and textual IP address.
 */
package DravoDor;

import java.net.Socket;

/**
 * One connection a ListenerSocket accepted, known by its name.
 */
class Connection {
    final String name;
    final Socket socket;

    Connection(String name, Socket socket) {
        this.name = name;
        this.socket = socket;
    }

    public String getHostName() {
        // The host name may be resolved by a reverse lookup of the address.
        return socket.getInetAddress().getHostName();
    }

    public int getPort() {
        return socket.getPort();
    }

    public String getAddress() {
        return socket.getInetAddress().getHostAddress();
    }
}
