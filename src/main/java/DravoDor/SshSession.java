/*
 * Opens one authenticated SSH session with Apache MINA SSHD and collects the output of the
 * channels run on it. connect must come first: it starts the client, connects, adds the key and
 * password identities and authenticates, each step limited by the Timeout. Channel callbacks push
 * stdout chunks into a queue and append stderr text, and readStdout takes one chunk at a time,
 * waiting up to the same timeout. close shuts the session and stops the client, and connect calls
 * it itself on any failure.
 */
package DravoDor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.util.security.SecurityUtils;

/**
 * An SSH connection signed in as the connection's User, with the key of SSHClientCert (a private key
 * file, its passphrase in SSHClientCertPassword) and/or the Password. The channels opened on it hand
 * the server's output here (fireStdout, fireStderr), where their reader takes it.
 */
class SshSession implements AutoCloseable {
    private final ConnectionProps connection;
    /**
     * Timeout is given in seconds and kept in milliseconds: the default 60 becomes 60000, used for
     * connecting, authenticating and each read.
     */
    private final long timeout;
    /**
     * Each chunk stays a separate entry in arrival order; the queue has no bound, so fireStdout
     * never waits.
     */
    private final BlockingQueue<byte[]> stdout = new LinkedBlockingQueue<byte[]>();
    /**
     * Collects error text from all channels and is not cleared here; it only feeds the message of
     * a read that times out.
     */
    private final StringBuilder stderr = new StringBuilder();
    private SshClient client;
    private ClientSession session;
    /**
     * The last channel error, as "code: message"; cleared when a channel opens.
     */
    private String error;

    SshSession(ConnectionProps connection) {
        this.connection = connection;
        this.timeout = connection.getInt("Timeout", 60) * 1000L;
    }

    void connect(String host, int port) throws AuthException {
        client = SshClient.setUpDefaultClient();
        client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
        client.start();
        try {
            // A port of 0 or less means the SSH default, 22.
            session = client.connect(connection.getProperty("User"), host, port > 0 ? port : 22).verify(timeout).getSession();
            String cert = connection.getProperty("SSHClientCert");
            if (!StringUtils.isEmpty(cert)) {
                String passphrase = connection.getProperty("SSHClientCertPassword");
                // A leading "~" is replaced by the user's home directory, so "~/.ssh/id_rsa" is
                // read from under it.
                try (InputStream in = Files.newInputStream(Paths.get(cert.startsWith("~") ? System.getProperty("user.home") + cert.substring(1) : cert))) {
                    // The file may hold several keys, and each is offered; an empty passphrase is
                    // passed as no password provider.
                    for (KeyPair key : SecurityUtils.loadKeyPairIdentities(session, NamedResource.ofName(cert), in,
                            StringUtils.isEmpty(passphrase) ? null : FilePasswordProvider.of(passphrase))) {
                        session.addPublicKeyIdentity(key);
                    }
                }
            }
            // A password is added alongside any key, so the server may accept either.
            if (!StringUtils.isEmpty(connection.getProperty("Password"))) {
                session.addPasswordIdentity(connection.getProperty("Password"));
            }
            try {
                session.auth().verify(timeout);
            } catch (IOException e) {
                // The IOException from a failed sign-in becomes a message naming the user.
                throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "SSH authentication of {0} failed: {1}", connection.getProperty("User"), e.getMessage());
            }
        } catch (AuthException e) {
            // The client and session are closed on every failure before the error leaves, and an
            // AuthException is not wrapped a second time.
            close();
            throw e;
        } catch (Exception e) {
            close();
            throw ErrorFactory.wrap(e, ErrorCategory.DATA_SOURCE);
        }
    }

    ClientSession getClientSession() {
        return session;
    }

    long getTimeout() {
        return timeout;
    }

    /** Keep-alive requests of the server get no reply. */
    boolean ignoresKeepAlive() {
        return true;
    }

    void fireOpened(int channelId, ChannelBase channel) {
        // Clearing the error keeps a previous channel's failure out of a later read's message.
        error = null;
    }

    void fireStdout(int channelId, ChannelBase channel, byte[] data) {
        stdout.add(data);
    }

    void fireStderr(int channelId, ChannelBase channel, byte[] data) {
        stderr.append(new String(data, java.nio.charset.StandardCharsets.UTF_8));
    }

    void fireError(int channelId, int code, String message) {
        // For example, code 2 with "no such file" is stored as "2: no such file".
        error = code + ": " + message;
    }

    /** The next bytes the server sent on the channel; an error when none came in time. */
    byte[] readStdout() throws AuthException {
        try {
            // poll waits at most the timeout; when nothing arrives, the message uses the channel
            // error if one is set, otherwise the collected stderr.
            byte[] data = stdout.poll(timeout, TimeUnit.MILLISECONDS);
            if (data == null) {
                throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "No answer from the SSH server: {0}",
                        StringUtils.defaultIfEmpty(error, stderr.toString()));
            }
            return data;
        } catch (InterruptedException e) {
            // The interrupt flag is set again before the wrapped error is thrown, so callers
            // further up still see it.
            Thread.currentThread().interrupt();
            throw ErrorFactory.wrap(e, ErrorCategory.DATA_SOURCE);
        }
    }

    @Override
    public void close() {
        // The session is closed before the client is stopped; an IOException from either is
        // ignored.
        try {
            if (session != null) {
                session.close();
            }
            if (client != null) {
                client.stop();
            }
        } catch (IOException e) {
            // the connection is closed either way
        }
    }
}
