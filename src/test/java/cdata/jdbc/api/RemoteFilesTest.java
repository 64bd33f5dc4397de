package cdata.jdbc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.FtpStandIn;
import standin.SshStandIn;

/** Files of FTP, FTPS and SFTP servers read as tables through the driver (xmlRead on the file's URI). */
class RemoteFilesTest {
    @TempDir
    Path dir;

    private File serve() throws Exception {
        File root = Files.createDirectories(dir.resolve("served")).toFile();
        Files.writeString(new File(root, "people.xml").toPath(),
                "<people><person><name>Ann</name><city>Oslo</city></person><person><name>Bo</name><city>Rome</city></person></people>");
        Files.writeString(dir.resolve("People.rsd"), "<script><info title='People' methods='GET'><output name='name'/><output name='city'/></info>"
                + "<get><call op=\"xmlRead\" uri=\"[_connection.Url]people.xml\" repeatelement=\"/people/person\" getallrepeatelementtags=\"true\"><push/></call></get></script>");
        return root;
    }

    private List<String> rows(String props) throws SQLException {
        try (Connection conn = DriverManager.getConnection("jdbc:api:Location=" + dir + ";" + props);
                ResultSet rs = conn.createStatement().executeQuery("SELECT name, city FROM People ORDER BY name")) {
            List<String> rows = new ArrayList<String>();
            while (rs.next()) {
                rows.add(rs.getString(1) + "/" + rs.getString(2));
            }
            return rows;
        }
    }

    @Test
    void ftpAndFtpsFilesReadAsTable() throws Exception {
        FtpStandIn ftp = new FtpStandIn(0, serve(), "joe", "s3cret").start();
        try {
            String base = "127.0.0.1:" + ftp.getPort() + "/";
            assertEquals(List.of("Ann/Oslo", "Bo/Rome"), rows("Url=ftp://" + base + ";User=joe;Password=s3cret"));
            assertTrue(!ftp.getCommands().contains("AUTH TLS") && ftp.getCommands().contains("RETR /people.xml"), ftp.getCommands().toString());
            ftp.getCommands().clear();
            assertEquals(List.of("Ann/Oslo", "Bo/Rome"), rows("Url=ftps://" + base + ";User=joe;Password=s3cret"));
            assertTrue(ftp.getCommands().containsAll(List.of("AUTH TLS", "PROT P", "USER joe", "RETR /people.xml")), ftp.getCommands().toString());

            SQLException e = assertThrows(SQLException.class, () -> rows("Url=ftp://" + base + ";User=joe;Password=wrong"));
            assertTrue(e.getMessage().contains("FTP login failed: 530"), e.getMessage());
        } finally {
            ftp.stop();
        }
    }

    @Test
    void sftpFilesReadAsTableWithPasswordAndKey() throws Exception {
        KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Path pem = dir.resolve("id_rsa.pem");
        Files.writeString(pem, "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(key.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n");
        SshStandIn ssh = new SshStandIn(0, serve(), "joe", "s3cret", key.getPublic()).start();
        try {
            String url = "Url=sftp://127.0.0.1:" + ssh.getPort() + "/;User=joe;";
            assertEquals(List.of("Ann/Oslo", "Bo/Rome"), rows(url + "Password=s3cret"));
            assertTrue(ssh.getEvents().contains("password joe accepted"), ssh.getEvents().toString());
            ssh.getEvents().clear();
            assertEquals(List.of("Ann/Oslo", "Bo/Rome"), rows(url + "SSHClientCert=" + pem));
            assertTrue(ssh.getEvents().contains("publickey joe accepted") && ssh.getEvents().contains("open /people.xml"), ssh.getEvents().toString());
        } finally {
            ssh.stop();
        }
    }

    @Test
    void sftpRefusalsAndMissingFileAreReported() throws Exception {
        SshStandIn ssh = new SshStandIn(0, serve(), "joe", "s3cret", null).start();
        try {
            String url = "Url=sftp://127.0.0.1:" + ssh.getPort() + "/;User=joe;";
            SQLException e = assertThrows(SQLException.class, () -> rows(url + "Password=wrong"));
            assertTrue(e.getMessage().contains("SSH authentication of joe failed"), e.getMessage());
            Files.writeString(dir.resolve("People.rsd"), Files.readString(dir.resolve("People.rsd")).replace("people.xml", "missing.xml"));
            e = assertThrows(SQLException.class, () -> rows(url + "Password=s3cret"));
            assertTrue(e.getMessage().contains("SFTP error 2 on /missing.xml"), e.getMessage());
        } finally {
            ssh.stop();
        }
    }
}
