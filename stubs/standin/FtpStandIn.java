// Stand-in for an FTP / FTPS server (tests and README runs only): Apache FtpServer (ftpserver-core)
// on 127.0.0.1 serving a folder to one user, with explicit TLS (AUTH TLS) on a self-signed key made
// by the JDK's keytool, plain FTP accepted too; it notes each command it receives.
package standin;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

public class FtpStandIn {
    private final int port;
    private final File root;
    private final String user;
    private final String password;
    private final List<String> commands = new CopyOnWriteArrayList<String>();
    private FtpServer server;
    private Listener listener;

    public FtpStandIn(int port, File root, String user, String password) {
        this.port = port;
        this.root = root;
        this.user = user;
        this.password = password;
    }

    public FtpStandIn start() throws Exception {
        File work = File.createTempFile("ftpstandin", "");
        work.delete();
        work.mkdirs();
        File keystore = new File(work, "server.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", "ftp", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore);
        ssl.setKeystorePassword("standin");
        ssl.setKeystoreType("PKCS12");
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.1");
        lf.setPort(port);
        lf.setSslConfiguration(ssl.createSslConfiguration());
        lf.setImplicitSsl(false);
        DataConnectionConfigurationFactory dc = new DataConnectionConfigurationFactory();
        dc.setPassiveAddress("127.0.0.1");
        dc.setPassiveExternalAddress("127.0.0.1");
        lf.setDataConnectionConfiguration(dc.createDataConnectionConfiguration());
        listener = lf.createListener();

        PropertiesUserManagerFactory umf = new PropertiesUserManagerFactory();
        File users = new File(work, "users.properties");
        users.createNewFile();
        umf.setFile(users);
        UserManager um = umf.createUserManager();
        BaseUser u = new BaseUser();
        u.setName(user);
        u.setPassword(password);
        u.setHomeDirectory(root.getAbsolutePath());
        um.save(u);

        FtpServerFactory sf = new FtpServerFactory();
        sf.addListener("default", listener);
        sf.setUserManager(um);
        java.util.Map<String, org.apache.ftpserver.ftplet.Ftplet> ftplets = new java.util.HashMap<String, org.apache.ftpserver.ftplet.Ftplet>();
        ftplets.put("log", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) {
                commands.add(request.getCommand().equals("PASS") ? "PASS ***" : request.getRequestLine());
                return FtpletResult.DEFAULT;
            }
        });
        sf.setFtplets(ftplets);
        server = sf.createServer();
        server.start();
        return this;
    }

    public int getPort() {
        return listener.getPort();
    }

    /** The commands received, the password masked. */
    public List<String> getCommands() {
        return commands;
    }

    public void stop() {
        server.stop();
    }

    /** Usage: FtpStandIn PORT FOLDER USER PASSWORD */
    public static void main(String[] args) throws Exception {
        FtpStandIn s = new FtpStandIn(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]).start();
        System.out.println("FTP / FTPS stand-in on ftp://127.0.0.1:" + s.getPort() + "/ serving " + args[1]);
    }
}
