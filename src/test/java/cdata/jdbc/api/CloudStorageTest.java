/*
 * Lists and reads files in Azure Blob, Data Lake Gen2, Google Drive, OneDrive, SharePoint and S3
 * through the driver. Each store is a local server that serves dir/store, or a graph folder, and
 * records the requests it gets. files() writes Files.rsd and puts a.json and sub/b.json under
 * store/box. The expected rows read "uri | multiple | content", where multiple is true when the
 * connection's URI names a folder and false when it names one file. Beyond the rows, tests check
 * through getReceived the paging parameters, Authorization headers, request paths and token
 * requests. Each test stops its servers in a finally block.
 */
package cdata.jdbc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.AzureBlobStandIn;
import standin.GoogleDriveStandIn;
import standin.GraphStandIn;
import standin.OAuthStandIn;
import standin.S3StandIn;
import standin.SharePointStandIn;
import standin.StorageStandIn;

/** Tables over the files of the cloud stores, each against its stand-in, through the driver. */
class CloudStorageTest {
    /**
     * The account key the Azure server is started with and that SharedKey signing uses; both sides
     * take this same Base64 text.
     */
    static final String KEY = Base64.getEncoder().encodeToString("account-key-0123".getBytes(StandardCharsets.UTF_8));

    @TempDir
    Path dir;
    /**
     * store/box is served as the container, bucket or folder named "box". Tests add archives to it
     * before starting a server.
     */
    Path box;

    @BeforeEach
    void files() throws Exception {
        // readcontent='true' makes [file:content] hold each file's text. [file:multiple] fills the
        // middle column of the rows.
        Files.writeString(this.dir.resolve("Files.rsd"), "<script><info title='Files' methods='GET'>"
                + "<output name='Uri'/><output name='Multiple'/><output name='Content'/></info>"
                + "<get><call op='storageFiles' readcontent='true'>"
                + "<set attr='Uri' value='[file:uri]'/><set attr='Multiple' value='[file:multiple]'/>"
                + "<set attr='Content' value='[file:content]'/><push/></call></get></script>");
        Path store = Files.createDirectories(this.dir.resolve("store"));
        this.box = Files.createDirectories(store.resolve("box"));
        Files.writeString(this.box.resolve("a.json"), "{\"a\":1}");
        Files.createDirectories(this.box.resolve("sub"));
        Files.writeString(this.box.resolve("sub/b.json"), "{\"b\":2}");
    }

    /**
     * Arguments alternate entry name and bytes, so an odd count fails on the missing bytes.
     * Closing the stream in try-with-resources writes the zip's central directory before
     * toByteArray reads the buffer.
     */
    static byte[] zip(Object... nameThenBytes) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (int i = 0; i < nameThenBytes.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) nameThenBytes[i]));
                z.write((byte[]) nameThenBytes[i + 1]);
            }
        }
        return b.toByteArray();
    }

    /**
     * The entry size must be set before putArchiveEntry, because the tar header carries it and
     * commons-compress checks the written bytes against it.
     */
    static byte[] tar(String name, byte[] data) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (TarArchiveOutputStream t = new TarArchiveOutputStream(b)) {
            TarArchiveEntry e = new TarArchiveEntry(name);
            e.setSize(data.length);
            t.putArchiveEntry(e);
            t.write(data);
            t.closeArchiveEntry();
        }
        return b.toByteArray();
    }

    /**
     * The gzip trailer is written only when the stream closes, so the buffer is read after the try
     * block.
     */
    static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (OutputStream g = new GZIPOutputStream(b)) {
            g.write(data);
        }
        return b.toByteArray();
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * IncludeFiles=json,gz filters by extension, yet the zip archives are still opened and their
     * JSON entries listed, as the expected rows show.
     */
    private String blobUrl(StorageStandIn s, String extra) {
        return "jdbc:api:Location=" + this.dir + ";URI=azureblob://box/;StorageBaseURL=" + s.getUrl()
                + ";AzureStorageAccount=acct;IncludeFiles=json,gz;" + extra;
    }

    @Test
    void blobListingWithNestedArchivesAndResumedDownload() throws Exception {
        // arc.zip holds c.json in folder in/ and a tar in the same folder holding d.json, so the
        // rows reach two archive levels deep.
        Files.write(this.box.resolve("arc.zip"), zip("in/c.json", utf8("{\"c\":3}"), "in/inner.tar", tar("d.json", utf8("{\"d\":4}"))));
        Files.write(this.box.resolve("data.json.gz"), gzip(utf8("{\"g\":7}")));
        // evil.zip's first entry name starts with "../" and is itself a zip. The expected rows
        // keep only ok.json from evil.zip, so neither that entry nor the x.json inside it yields a
        // row.
        Files.write(this.box.resolve("evil.zip"), zip("../up.zip", zip("x.json", utf8("{}")), "ok.json", utf8("{\"ok\":1}")));
        // With pageSize(2), the five files in box take more than one listing page, which forces
        // the marker=2 continuation checked below.
        AzureBlobStandIn s = new AzureBlobStandIn(0, this.dir.resolve("store").toFile(), "acct", KEY, null).pageSize(2).start();
        try {
            // The next file read breaks after 3 bytes. The driver must resume from byte 3 with a
            // Range header and still return the whole content.
            s.breakNextReadAfter(3);
            List<String> rows = StorageFilesTest.rows(blobUrl(s, "AzureAccessKey=" + KEY + ";IncludeSubdirectories=true"));
            assertEquals(List.of("azureblob://box/a.json | true | {\"a\":1}",
                    "azureblob://box/arc.zip/in/c.json | true | {\"c\":3}",
                    "azureblob://box/arc.zip/in/inner.tar/d.json | true | {\"d\":4}",
                    "azureblob://box/data.json.gz | true | {\"g\":7}",
                    "azureblob://box/evil.zip/ok.json | true | {\"ok\":1}",
                    "azureblob://box/sub/b.json | true | {\"b\":2}"), rows);
            // Every request, listings and reads alike, carries a SharedKey signature for account
            // acct.
            assertTrue(s.getReceived().stream().allMatch(r -> r.header("Authorization").startsWith("SharedKey acct:")));
            assertTrue(s.getReceived().stream().anyMatch(r -> r.uri.contains("marker=2")));
            assertTrue(s.getReceived().stream().anyMatch(r -> String.valueOf(r.header("x-ms-range")).startsWith("bytes=3-")), "resumed at byte 3");

            // sub/b.json sits one folder below box and ok.json at the top of evil.zip, so both
            // stay within depth 1.
            rows = StorageFilesTest.rows(blobUrl(s, "AzureAccessKey=" + KEY + ";IncludeSubdirectories=true;DirectoryRetrievalDepth=1"));
            // depth 1: the files in the zip's folder "in/" (and the tar there) are past the limit
            assertEquals(List.of("azureblob://box/a.json | true | {\"a\":1}", "azureblob://box/data.json.gz | true | {\"g\":7}",
                    "azureblob://box/evil.zip/ok.json | true | {\"ok\":1}", "azureblob://box/sub/b.json | true | {\"b\":2}"), rows);
        } finally {
            s.stop();
        }
    }

    @Test
    void blobSasAndRefusedCredentials() throws Exception {
        // "s1g" is the signature this server accepts in a shared access signature.
        AzureBlobStandIn s = new AzureBlobStandIn(0, this.dir.resolve("store").toFile(), "acct", KEY, "s1g").start();
        try {
            // Without IncludeSubdirectories only the top-level a.json is listed.
            assertEquals(List.of("azureblob://box/a.json | true | {\"a\":1}"),
                    StorageFilesTest.rows(blobUrl(s, "AzureSharedAccessSignature=sv=2021&sig=s1g")));
            // The signature travels in the query string of the request.
            assertTrue(s.getReceived().get(0).uri.contains("sig=s1g"));
            String msg = assertThrows(SQLException.class, () -> StorageFilesTest.rows(blobUrl(s, "AzureAccessKey="
                    + Base64.getEncoder().encodeToString(utf8("wrong"))))).getMessage();
            // the refused listing leaves the folder itself, which is no blob
            assertEquals("Could not find Blob path!", msg);
        } finally {
            s.stop();
        }
    }

    @Test
    void dataLakeGen2WithAccountKeyOrSas() throws Exception {
        // pageSize(1) forces the continuation=1 parameter on the Data Lake listing.
        AzureBlobStandIn s = new AzureBlobStandIn(0, this.dir.resolve("store").toFile(), "acct", KEY, "s1g").pageSize(1).start();
        try {
            String url = "jdbc:api:Location=" + this.dir + ";URI=abfss://box/;StorageBaseURL=" + s.getUrl()
                    + ";AzureStorageAccount=acct;IncludeSubdirectories=true;";
            assertEquals(List.of("abfss://box/a.json | true | {\"a\":1}", "abfss://box/sub/b.json | true | {\"b\":2}"),
                    StorageFilesTest.rows(url + "AzureAccessKey=" + KEY));
            assertTrue(s.getReceived().stream().anyMatch(r -> r.uri.contains("continuation=1")));
            assertTrue(s.getReceived().stream().allMatch(r -> r.header("Authorization").startsWith("SharedKey acct:")));
            // A URI naming one file lists only that file, with multiple false. The signature form
            // also works on the abfss path.
            assertEquals(List.of("abfss://box/sub/b.json | false | {\"b\":2}"),
                    StorageFilesTest.rows(url.replace("abfss://box/", "abfss://box/sub/b.json") + "AzureSharedAccessSignature=sv=1&sig=s1g"));
            // A missing file is reported by its name.
            assertEquals("The path 'none.json' was not found.", assertThrows(SQLException.class,
                    () -> StorageFilesTest.rows(url.replace("abfss://box/", "abfss://box/none.json") + "AzureAccessKey=" + KEY)).getMessage());
        } finally {
            s.stop();
        }
    }

    @Test
    void googleDriveWithTheConnectionsToken() throws Exception {
        // Accepts only the bearer token gtok. Pages of one entry force pageToken=1.
        GoogleDriveStandIn s = new GoogleDriveStandIn(0, this.dir.resolve("store").toFile(), "gtok").pageSize(1).start();
        try {
            String url = "jdbc:api:Location=" + this.dir + ";URI=gdrive://box/;StorageBaseURL=" + s.getUrl() + ";IncludeSubdirectories=true;";
            assertEquals(List.of("gdrive://box/a.json | true | {\"a\":1}", "gdrive://box/sub/b.json | true | {\"b\":2}"),
                    StorageFilesTest.rows(url + "OAuthAccessToken=gtok"));
            assertTrue(s.getReceived().stream().allMatch(r -> "Bearer gtok".equals(r.header("Authorization"))));
            assertTrue(s.getReceived().stream().anyMatch(r -> r.uri.contains("pageToken=1")));
            // A token the server does not accept surfaces as its 401 in the message.
            String msg = assertThrows(SQLException.class, () -> StorageFilesTest.rows(url.replace("gdrive://box/", "gdrive://box/a.json")
                    + "OAuthAccessToken=old")).getMessage();
            assertTrue(msg.startsWith("HTTP protocol error. 401:"), msg);
        } finally {
            s.stop();
        }
    }

    @Test
    void googleDriveSignsInWithTheClientGrantForTheDriveScope() throws Exception {
        OAuthStandIn idp = new OAuthStandIn(0, "client1", "secret1", "alice", "pw1").start();
        // This Drive server accepts any token the OAuth server issued, checked through
        // idp::isIssued.
        GoogleDriveStandIn s = new GoogleDriveStandIn(0, this.dir.resolve("store").toFile(), idp::isIssued).start();
        try {
            assertEquals(List.of("gdrive://box/a.json | false | {\"a\":1}"), StorageFilesTest.rows("jdbc:api:Location=" + this.dir + ";URI=gdrive://box/a.json;StorageBaseURL="
                    + s.getUrl() + ";OAuthVersion=2.0;AuthScheme=OAuthClient;OAuthClientId=client1;OAuthClientSecret=secret1;OAuthAccessTokenUrl=" + idp.getUrl() + "/token"));
            String token = idp.getReceived().get(0);
            // A client-credentials grant, with the Drive scope URL-encoded in the form body.
            assertTrue(token.contains("grant_type=client_credentials") && token.contains("scope=https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fdrive"), token);
        } finally {
            s.stop();
            idp.stop();
        }
    }

    @Test
    void oneDriveFoldersAndItemsSharedWithMe() throws Exception {
        // me/ holds the signed-in user's files. drives/d42 is a separate drive, whose shared.json
        // is what SharedWithMe lists below.
        Path graph = Files.createDirectories(this.dir.resolve("graph"));
        Files.createDirectories(graph.resolve("me/Docs"));
        Files.writeString(graph.resolve("me/Docs/m.json"), "{\"m\":1}");
        Files.writeString(graph.resolve("me/Docs/n.json"), "{\"n\":2}");
        Files.createDirectories(graph.resolve("drives/d42"));
        Files.writeString(graph.resolve("drives/d42/shared.json"), "{\"s\":3}");
        GraphStandIn s = new GraphStandIn(0, graph.toFile(), "mstok").pageSize(1).start();
        try {
            String url = "jdbc:api:Location=" + this.dir + ";AzureEnvironment=" + s.getUrl() + ";OAuthAccessToken=mstok;URI=onedrive://";
            assertEquals(List.of("onedrive://Docs/m.json | true | {\"m\":1}", "onedrive://Docs/n.json | true | {\"n\":2}"),
                    StorageFilesTest.rows(url + "Docs/"));
            // Pages of one item force the $skiptoken=1 request.
            assertTrue(s.getReceived().stream().anyMatch(r -> r.uri.contains("$skiptoken=1")));
            assertEquals(List.of("onedrive://SharedWithMe/shared.json | true | {\"s\":3}"), StorageFilesTest.rows(url + "SharedWithMe/"));
            // The shared item's content is read from its own drive, d42, by path.
            assertTrue(s.getReceived().stream().anyMatch(r -> r.uri.startsWith("/v1.0/drives/d42/root:/shared.json:/content")));
            assertTrue(s.getReceived().stream().allMatch(r -> "Bearer mstok".equals(r.header("Authorization"))));
        } finally {
            s.stop();
        }
    }

    @Test
    void oneDriveSignsInAsServicePrincipalWithGraphScope() throws Exception {
        Files.createDirectories(this.dir.resolve("graph/me/Docs"));
        Files.writeString(this.dir.resolve("graph/me/Docs/m.json"), "{\"m\":1}");
        OAuthStandIn idp = new OAuthStandIn(0, "client1", "secret1", "alice", "pw1").start();
        GraphStandIn s = new GraphStandIn(0, this.dir.resolve("graph").toFile(), idp::isIssued).start();
        try {
            Path log = this.dir.resolve("driver.log");
            // OAuthClientSecret comes last, so each call appends the secret and then its URI.
            String url = "jdbc:api:Location=" + this.dir + ";AzureEnvironment=" + s.getUrl() + ";AuthScheme=AzureServicePrincipal;AzureTenant=t1;"
                    + "Logfile=" + log + ";OAuthAccessTokenUrl=" + idp.getUrl() + "/t1/oauth2/v2.0/token;OAuthClientId=client1;OAuthClientSecret=";
            assertEquals(List.of("onedrive://Docs/m.json | true | {\"m\":1}"), StorageFilesTest.rows(url + "secret1;URI=onedrive://Docs/"));
            String token = idp.getReceived().get(0);
            // The token is requested at the tenant's v2.0 token path with a client-credentials
            // grant and Graph's .default scope.
            assertTrue(token.startsWith("POST /t1/oauth2/v2.0/token") && token.contains("grant_type=client_credentials")
                    && token.contains("scope=https%3A%2F%2Fgraph.microsoft.com%2F.default"), token);
            // the token request's lines come to the log through GraphAuthenticator, at the default Verbosity
            assertTrue(Files.readString(log).contains("[LOG] HTTP Sending HTTP POST request to: " + idp.getUrl() + "/t1/oauth2/v2.0/token"), Files.readString(log));
            // substring(7) drops the 7 characters of "Bearer " and leaves a token that must be one
            // the OAuth server issued.
            assertTrue(s.getReceived().stream().allMatch(r -> idp.isIssued(r.header("Authorization").substring(7))));
            // a wrong secret: refused by the token endpoint, nothing sent to Graph
            int sent = s.getReceived().size();
            assertThrows(SQLException.class, () -> StorageFilesTest.rows(url + "wrong;URI=onedrive://Docs/"));
            assertEquals(sent, s.getReceived().size());
        } finally {
            s.stop();
            idp.stop();
        }
    }

    @Test
    void oneDriveTokenEndpointCertificateIsTrustedAsSslServerCertSays() throws Exception {
        Files.createDirectories(this.dir.resolve("graph/me/Docs"));
        Files.writeString(this.dir.resolve("graph/me/Docs/m.json"), "{\"m\":1}");
        OAuthStandIn idp = new OAuthStandIn(0, "client1", "secret1", "alice", "pw1", this.dir.toFile()).start();
        GraphStandIn s = new GraphStandIn(0, this.dir.resolve("graph").toFile(), idp::isIssued).start();
        Path pem = this.dir.resolve("idp.pem");
        // The PEM text holds the certificate's DER bytes in MIME Base64, which breaks lines at 76
        // characters, between the BEGIN and END lines.
        Files.writeString(pem, "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(idp.getServerCertificate().getEncoded()) + "\n-----END CERTIFICATE-----\n");
        try {
            String url = "jdbc:api:Location=" + this.dir + ";AzureEnvironment=" + s.getUrl() + ";AuthScheme=AzureServicePrincipal;AzureTenant=t1;"
                    + "OAuthAccessTokenUrl=" + idp.getUrl() + "/t1/oauth2/v2.0/token;OAuthClientId=client1;OAuthClientSecret=secret1;URI=onedrive://Docs/";
            // the self-signed certificate is refused unless SSLServerCert names it
            assertThrows(SQLException.class, () -> StorageFilesTest.rows(url));
            // The token endpoint recorded no request for the refused attempt.
            assertTrue(idp.getReceived().isEmpty());
            assertEquals(List.of("onedrive://Docs/m.json | true | {\"m\":1}"), StorageFilesTest.rows(url + ";SSLServerCert=" + pem));
            // With the certificate named, exactly one token request was made.
            assertEquals(1, idp.getReceived().size());
        } finally {
            s.stop();
            idp.stop();
        }
    }

    @Test
    void sharePointRestSignsInAsServicePrincipalForTheSite() throws Exception {
        OAuthStandIn idp = new OAuthStandIn(0, "client1", "secret1", "alice", "pw1").start();
        SharePointStandIn s = new SharePointStandIn(0, this.dir.resolve("store").toFile(), idp::isIssued).start();
        try {
            assertEquals(List.of("sprest://box/a.json | false | {\"a\":1}"), StorageFilesTest.rows("jdbc:api:Location=" + this.dir + ";SharepointUrl=" + s.getUrl()
                    + ";AuthScheme=AzureServicePrincipal;AzureTenant=t1;OAuthAccessTokenUrl=" + idp.getUrl() + "/t1/oauth2/token;"
                    + "OAuthClientId=client1;OAuthClientSecret=secret1;URI=sprest://box/a.json"));
            String token = idp.getReceived().get(0);
            // The resource is the site URL with any trailing slash removed, URL-encoded as form
            // data.
            assertTrue(token.startsWith("POST /t1/oauth2/token") && token.contains("grant_type=client_credentials")
                    && token.contains("resource=" + java.net.URLEncoder.encode(s.getUrl().replaceAll("/$", ""), StandardCharsets.UTF_8)), token);
        } finally {
            s.stop();
            idp.stop();
        }
    }

    @Test
    void sharePointRestJsonTableAndRefusedToken() throws Exception {
        // The folder name contains a space, which the file request below must send as %20.
        Path docs = Files.createDirectories(this.dir.resolve("store/Shared Documents"));
        Files.copy(Path.of("example/rest/people.json"), docs.resolve("people.json"));
        Files.writeString(this.dir.resolve("SP.rsd"), "<script><info title='SP' methods='GET'><output name='name'/><output name='city'/></info>"
                + "<get><call op='jsonRead' uri='sprest://Shared Documents/people.json' repeatelement='$.people'><push/></call></get></script>");
        SharePointStandIn s = new SharePointStandIn(0, this.dir.resolve("store").toFile(), "sptok").start();
        // OAuthAccessToken comes last, so each connection appends its token, plus further
        // properties where needed.
        String url = "jdbc:api:Location=" + this.dir + ";SharepointUrl=" + s.getUrl() + ";IncludeFiles=json;OAuthAccessToken=";
        try (java.sql.Connection c = java.sql.DriverManager.getConnection(url + "sptok");
                java.sql.ResultSet rs = c.createStatement().executeQuery("SELECT name FROM SP WHERE city = 'Rome'")) {
            assertTrue(rs.next());
            assertEquals("Cid", rs.getString(1));
            // jsonRead on a sprest URI fetches the file by server-relative URL with the /$value
            // suffix, and that fetch is the first request.
            assertEquals("/_api/web/GetFileByServerRelativeUrl('/Shared%20Documents/people.json')/$value", s.getReceived().get(0).uri);
            // the listing of a folder and its subfolder
            assertEquals(List.of("sprest://box/a.json | true | {\"a\":1}", "sprest://box/sub/b.json | true | {\"b\":2}"),
                    StorageFilesTest.rows(url + "sptok;URI=sprest://box/;IncludeSubdirectories=true"));
            // Subfolders are found through the Folders endpoint of the folder's server-relative
            // URL.
            assertTrue(s.getReceived().stream().anyMatch(r -> r.uri.equals("/_api/web/GetFolderByServerRelativeUrl('/box')/Folders")));
            assertTrue(s.getReceived().stream().allMatch(r -> "Bearer sptok".equals(r.header("Authorization"))));
            String msg = assertThrows(SQLException.class, () -> StorageFilesTest.rows(url + "old;URI=sprest://Shared Documents/people.json")).getMessage();
            // The message carries the server's reason text after the 401.
            assertEquals("HTTP protocol error. 401: Invalid issuer or signature.", msg);
        } finally {
            s.stop();
        }
    }

    private String s3Url(StorageStandIn s, String uri, String extra) {
        // Every S3 connection uses region us-east-1. extra supplies the authentication properties.
        return "jdbc:api:Location=" + this.dir + ";URI=" + uri + ";StorageBaseURL=" + s.getUrl() + ";Region=us-east-1;" + extra;
    }

    @Test
    void s3SignedListingAndReads() throws Exception {
        // A gzip wrapping a tar, which has to be unpacked in two steps to reach t.json.
        Files.write(this.box.resolve("pack.tar.gz"), gzip(tar("t.json", utf8("{\"t\":5}"))));
        // pageSize(1) forces continuation-token=1, and "tok" is the bearer token this server
        // accepts under OAuth.
        S3StandIn s = new S3StandIn(0, this.dir.resolve("store").toFile(), "AKID", "s3cret", "tok").pageSize(1).start();
        try {
            String keys = "AuthScheme=IAMSecretKey;AccessKey=AKID;SecretKey=s3cret;IncludeSubdirectories=true;IncludeFiles=json";
            assertEquals(List.of("s3://box/a.json | true | {\"a\":1}", "s3://box/pack.tar.gz/t.json | true | {\"t\":5}",
                    "s3://box/sub/b.json | true | {\"b\":2}"), StorageFilesTest.rows(s3Url(s, "s3://box/", keys)));
            // Each listing and read is signed with a SigV4 header naming access key AKID.
            assertTrue(s.getReceived().stream().allMatch(r -> r.header("Authorization").startsWith("AWS4-HMAC-SHA256 Credential=AKID/")));
            assertTrue(s.getReceived().stream().anyMatch(r -> r.uri.contains("continuation-token=1")));
            // the region settings go through AwsCredentialsResolver, which wants a key also for OAuth
            assertEquals(List.of("s3://box/sub/b.json | false | {\"b\":2}"),
                    StorageFilesTest.rows(s3Url(s, "s3://box/sub/b.json", "AuthScheme=OAuth;OAuthAccessToken=tok;AccessKey=AKID;SecretKey=s3cret")));
            // The last request, the file read, carries the bearer token instead of a SigV4
            // signature.
            assertEquals("Bearer tok", s.getReceived().get(s.getReceived().size() - 1).header("Authorization"));
        } finally {
            s.stop();
        }
    }

    @Test
    void s3OAuthListingSendsTheTokenNotTheUsersKey() throws Exception {
        S3StandIn s = new S3StandIn(0, this.dir.resolve("store").toFile(), "AKID", "s3cret", "tok").start();
        try {
            // User and Password are set as well, yet the listing must succeed with the OAuth
            // token.
            assertEquals(List.of("s3://box/sub/b.json | true | {\"b\":2}"),
                    StorageFilesTest.rows(s3Url(s, "s3://box/sub/", "AuthScheme=OAuth;OAuthAccessToken=tok;User=u;Password=p")));
        } finally {
            s.stop();
        }
    }

    @Test
    void jsonAndXmlTablesReadTheirDocumentsFromAStore() throws Exception {
        Files.copy(Path.of("example/rest/people.json"), this.box.resolve("people.json"));
        Files.write(this.box.resolve("p.zip"), zip("people.xml", Files.readAllBytes(Path.of("example/rest/people.xml"))));
        // Both tables share these columns, and id is typed int.
        String info = "<info title='T' methods='GET'><output name='id' datatype='int'/><output name='name'/><output name='city'/></info>";
        Files.writeString(this.dir.resolve("PJ.rsd"), "<script>" + info + "<get><call op='jsonRead' uri='s3://box/people.json'"
                + " repeatelement='$.people'><push/></call></get></script>");
        // The XML document is read from inside p.zip, one row per person element.
        Files.writeString(this.dir.resolve("PX.rsd"), "<script>" + info + "<get><call op='xmlRead' uri='s3://box/p.zip/people.xml'"
                + " repeatelement='/people/person' getallrepeatelementtags='true'><push/></call></get></script>");
        S3StandIn s = new S3StandIn(0, this.dir.resolve("store").toFile(), "AKID", "s3cret", null).start();
        try (java.sql.Connection c = java.sql.DriverManager.getConnection(s3Url(s, "s3://box/", "AuthScheme=IAMSecretKey;AccessKey=AKID;SecretKey=s3cret"));
                java.sql.Statement st = c.createStatement()) {
            // Both tables run over one statement, and the same example data gives the same name
            // for city Rome in JSON and XML.
            for (String table : new String[] { "PJ", "PX" }) {
                try (java.sql.ResultSet rs = st.executeQuery("SELECT name FROM " + table + " WHERE city = 'Rome'")) {
                    assertTrue(rs.next(), table);
                    assertEquals("Cid", rs.getString(1), table);
                }
            }
        } finally {
            s.stop();
        }
    }

    @Test
    void s3ErrorsNameTheMissingPartOrTheRefusal() throws Exception {
        S3StandIn s = new S3StandIn(0, this.dir.resolve("store").toFile(), "AKID", "s3cret", null).start();
        try {
            String keys = "AuthScheme=IAMSecretKey;AccessKey=AKID;SecretKey=s3cret";
            // A missing key and a missing bucket get separate messages, each naming what was not
            // found.
            assertEquals("The path 'none.json' was not found.", assertThrows(SQLException.class,
                    () -> StorageFilesTest.rows(s3Url(s, "s3://box/none.json", keys))).getMessage());
            assertEquals("The bucket 'nob' was not found.", assertThrows(SQLException.class,
                    () -> StorageFilesTest.rows(s3Url(s, "s3://nob/a.json", keys))).getMessage());
            String msg = assertThrows(SQLException.class,
                    () -> StorageFilesTest.rows(s3Url(s, "s3://box/a.json", "AuthScheme=IAMSecretKey;AccessKey=AKID;SecretKey=wrong"))).getMessage();
            // A wrong secret fails the server's signature check with a 403.
            assertTrue(msg.contains("403: SignatureDoesNotMatch"), msg);
            // AuthScheme=HMAC with no keys is refused with the driver's message about the missing
            // access key.
            assertEquals("An Access Key must be specified.", assertThrows(SQLException.class,
                    () -> StorageFilesTest.rows(s3Url(s, "s3://box/a.json", "AuthScheme=HMAC"))).getMessage());
        } finally {
            s.stop();
        }
    }
}
