package DravoDor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One accepted client of a BaseConnection: a thread reads its socket and hands each chunk to
 * onReceived, synchronized on the daemon's shared state; when the socket ends the daemon is told
 * of the disconnection.
 */
abstract class ClientConnection implements Runnable {
    private final BaseConnection owner;
    private final Socket socket;
    private final Object sharedState;
    private final String name;
    private volatile boolean closed = false;

    ClientConnection(BaseConnection owner, Socket socket, Object sharedState, String name) {
        this.owner = owner;
        this.socket = socket;
        this.sharedState = sharedState;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    void start() {
        Thread reader = new Thread(this, "client:" + name);
        reader.setDaemon(true);
        reader.start();
    }

    public void run() {
        int code = 0;
        String error = "";
        try {
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                synchronized (sharedState) {
                    onReceived(buffer, n);
                }
            }
        } catch (IOException ex) {
            if (!closed) {
                code = -1;
                error = StringUtils.getMessage(ex);
            }
        }
        close();
        synchronized (sharedState) {
            owner.onDisconnected(name, code, error);
        }
    }

    /** length bytes of data arrived. */
    protected abstract void onReceived(byte[] data, int length);

    /** Writes the bytes to the client; a failed write closes the connection. */
    protected void send(byte[] data) {
        try {
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
        } catch (IOException ex) {
            close();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ex) {
        }
    }
}
