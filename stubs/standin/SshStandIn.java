// Stand-in for an SSH / SFTP server (tests and README runs only): sshd-core's server with the SFTP
// subsystem of sshd-sftp on 127.0.0.1, serving a folder to one user who signs in with a password or
// with the key whose public half it is given; it notes each sign-in it accepts and each file opened.
package standin;

import java.io.File;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.Handle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class SshStandIn {
    private final int port;
    private final File root;
    private final String user;
    private final String password;
    private final PublicKey key;
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private SshServer server;

    /** key: the public key the user may sign in with; null for none. */
    public SshStandIn(int port, File root, String user, String password, PublicKey key) {
        this.port = port;
        this.root = root;
        this.user = user;
        this.password = password;
        this.key = key;
    }

    public SshStandIn start() throws Exception {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((u, p, s) -> {
            boolean ok = user.equals(u) && password.equals(p);
            events.add("password " + u + (ok ? " accepted" : " refused"));
            return ok;
        });
        server.setPublickeyAuthenticator((u, k, s) -> {
            boolean ok = key != null && user.equals(u) && KeyUtils.compareKeys(k, key);
            events.add("publickey " + u + (ok ? " accepted" : " refused"));
            return ok;
        });
        SftpSubsystemFactory sftp = new SftpSubsystemFactory();
        sftp.addSftpEventListener(new SftpEventListener() {
            @Override
            public void open(ServerSession session, String remoteHandle, Handle localHandle) {
                events.add("open " + localHandle.getFile());
            }
        });
        server.setSubsystemFactories(Collections.singletonList(sftp));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath().toAbsolutePath()));
        server.start();
        return this;
    }

    public int getPort() {
        return server.getPort();
    }

    /** The sign-ins and the files opened. */
    public List<String> getEvents() {
        return events;
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** Usage: SshStandIn PORT FOLDER USER PASSWORD [PUBLIC_KEY_FILE (OpenSSH authorized_keys line)] */
    public static void main(String[] args) throws Exception {
        PublicKey key = args.length > 4
                ? org.apache.sshd.common.config.keys.AuthorizedKeyEntry.readAuthorizedKeys(Paths.get(args[4])).get(0).resolvePublicKey(null, Collections.emptyMap(), null)
                : null;
        SshStandIn s = new SshStandIn(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3], key).start();
        System.out.println("SSH / SFTP stand-in on sftp://127.0.0.1:" + s.getPort() + "/ serving " + args[1]);
        // The server's threads are daemons: the stand-in runs until it is stopped.
        Thread.currentThread().join();
    }
}
