/*
 * Connects through the JDBC driver with each AWS AuthScheme and runs EXEC Who, which reports the
 * identity that the AwsStandIn server's signed API saw, in the http:content column. start()
 * registers one long-term key pair with its user ARN and writes Who.rsb into the Location folder.
 * STSEndpointOverride points STS at the same server, so getReceived lists STS actions and API
 * calls together in arrival order, and the tests index into that list. The SAML, Roles Anywhere
 * and instance-metadata tests start further servers and stop them in finally blocks.
 */
package cdata.jdbc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.AwsStandIn;
import standin.IdpStandIn;
import standin.ImdsStandIn;

/**
 * AWS sign-ins through the driver: a REST call (EXEC Who) to the AWS stand-in's signed API, with
 * credentials the connection's AuthScheme and AWS properties resolve against the STS, instance
 * metadata and identity provider stand-ins.
 */
class AwsAuthTest {
    /**
     * The role every role-assuming test targets. The SAML users pair it with IDP in the
     * "role,provider" form.
     */
    private static final String ROLE = "arn:aws:iam::111122223333:role/Reader";
    private static final String IDP = "arn:aws:iam::111122223333:saml-provider/Corp";
    @TempDir
    Path dir;
    private AwsStandIn aws;

    @BeforeEach
    void start() throws Exception {
        this.aws = new AwsStandIn(0).addUser("AKIAUSER1", "user1secret", "arn:aws:iam::111122223333:user/alice").start();
        // urltype='relative' joins 'caller' to the connection's Url. push then emits one row
        // holding the response.
        Files.writeString(this.dir.resolve("Who.rsb"), "<script><info title='Who'/><call op='urlRequest' url='caller' urltype='relative'><push/></call></script>");
    }

    @AfterEach
    void stop() {
        this.aws.stop();
    }

    /** The identity the signed API saw for EXEC Who on a connection with the properties. */
    private String who(String props) throws SQLException {
        return who(props, null);
    }

    /** The same, with the user (and the same password) that the host hands, as sqlline's "none none". */
    private String who(String props, String user) throws SQLException {
        // The same string is passed as both user and password, and who(props) passes null for
        // both. Url and STSEndpointOverride send API calls and STS actions to one server.
        try (Connection conn = DriverManager.getConnection("jdbc:api:Location=" + this.dir + ";Url=" + this.aws.getUrl()
                + ";STSEndpointOverride=" + this.aws.getUrl() + ";" + props, user, user);
                ResultSet rs = conn.createStatement().executeQuery("EXEC Who")) {
            // A missing row fails here instead of returning null content.
            assertTrue(rs.next());
            return rs.getString("http:content");
        }
    }

    private String error(String props) {
        return assertThrows(SQLException.class, () -> who(props)).getMessage();
    }

    private long stsCalls(String action) {
        // Counts every request received since start() whose Action parameter matches, so the
        // counts add up over the whole test.
        return this.aws.getReceived().stream().filter(r -> action.equals(r.params.get("Action"))).count();
    }

    @Test
    void staticKeysAndCredentialsFileProfile() throws Exception {
        // Root keys sign directly with the long-term pair, so the identity is the user ARN and
        // Temporary is false.
        assertTrue(who("AuthScheme=AwsRootKeys;AWSAccessKey=AKIAUSER1;AWSSecretKey=user1secret").startsWith(
                "{\"Arn\":\"arn:aws:iam::111122223333:user/alice\",\"AccessKeyId\":\"AKIAUSER1\",\"Temporary\":false"));
        Path file = this.dir.resolve("credentials");
        // The default profile holds a different key pair, so only the "[profile dev]" section
        // yields a signature the server accepts.
        Files.writeString(file, "[default]\naws_access_key_id = AKIAOTHER\naws_secret_access_key = x\n\n[profile dev]\n"
                + "aws_access_key_id = AKIAUSER1\naws_secret_access_key = user1secret\nregion = eu-west-1\n");
        assertTrue(who("AuthScheme=AWSCredentialsFile;AWSCredentialsFile=" + file + ";AWSCredentialsFileProfile=dev").contains("\"AccessKeyId\":\"AKIAUSER1\""));
        // Index 1 is this second connection's API call (index 0 came from the root-keys call), and
        // the server recorded it as validly signed.
        assertEquals("signed", this.aws.getReceived().get(1).outcome);
        // A profile missing from the file is an error whose message names that profile.
        assertTrue(error("AuthScheme=AWSCredentialsFile;AWSCredentialsFile=" + file + ";AWSCredentialsFileProfile=prod")
                .contains("Couldn't find any configurations for profile [prod]."));
    }

    @Test
    void assumeRoleAndSessionTokenWithMfa() throws Exception {
        // The role now demands ExternalId ext-7, and an MFA device is registered with the one code
        // it accepts.
        this.aws.requireExternalId(ROLE, "ext-7").addMfaDevice("arn:aws:iam::111122223333:mfa/alice", "123456");
        String keys = "AuthScheme=AwsIAMRoles;AWSAccessKey=AKIAUSER1;AWSSecretKey=user1secret;";
        String role = who(keys + "AWSRoleARN=" + ROLE + ";AwsExternalId=ext-7;TemporaryTokenDuration=900");
        // The session ARN is an assumed-role ARN whose session name has a fixed prefix and a
        // generated rest. The access key starts with ASIA, the prefix AWS gives temporary keys.
        assertTrue(role.matches("\\{\"Arn\":\"arn:aws:sts::111122223333:assumed-role/Reader/Acme_[^\"]+\",\"AccessKeyId\":\"ASIA\\w+\",\"Temporary\":true\\}"), role);
        // Index 0 is the STS call. It is signed with the long-term key and carries the external id
        // and the 900 seconds from TemporaryTokenDuration; the API call follows at index 1.
        AwsStandIn.Received sts = this.aws.getReceived().get(0);
        assertEquals("AKIAUSER1", sts.accessKey);
        assertEquals("ext-7", sts.params.get("ExternalId"));
        assertEquals("900", sts.params.get("DurationSeconds"));

        // With MFA and no role ARN, the identity stays the user ARN but the key becomes temporary.
        // Index 2 is this connection's STS request, and it carries the token code.
        String mfa = keys + "MfaSerialNumber=arn:aws:iam::111122223333:mfa/alice;MfaToken=";
        assertTrue(who(mfa + "123456").matches("\\{\"Arn\":\"arn:aws:iam::111122223333:user/alice\",\"AccessKeyId\":\"ASIA\\w+\",\"Temporary\":true\\}"));
        assertEquals("123456", this.aws.getReceived().get(2).params.get("TokenCode"));
        // STS refuses a wrong code, and the refusal reaches the caller as the SQLException
        // message.
        assertTrue(error(mfa + "000000").contains("MultiFactorAuthentication failed"));
    }

    @Test
    void samlAssertionOfEachIdentityProvider() throws Exception {
        // The first user maps to one role/provider pair and the second user to two.
        IdpStandIn idp = new IdpStandIn(0).addUser("bob", "pw", ROLE + "," + IDP).addUser("carol", "pw", ROLE + "," + IDP,
                "arn:aws:iam::111122223333:role/Admin," + IDP).start();
        try {
            // The Okta, ADFS and PingFederate schemes each take a login URL in their own form.
            // AwsAzureAD instead takes a client id and a token URL with a tenant segment.
            String[] logins = { "AuthScheme=AwsOkta;SSOLoginURL=" + idp.getUrl() + "/home/amazon_aws/0oa1/272",
                    "AuthScheme=AwsADFS;SSOLoginURL=" + idp.getUrl(), "AuthScheme=AwsPingFederate;SSOLoginURL=" + idp.getUrl(),
                    "AuthScheme=AwsAzureAD;OAuthClientId=app-1;OAuthAccessTokenUrl=" + idp.getUrl() + "/tenant-1/oauth2/token" };
            for (String login : logins) {
                String identity = who(login + ";User=bob;Password=pw");
                // Every provider must yield the same assumed-role session, named after the user
                // who signed in.
                assertTrue(identity.startsWith("{\"Arn\":\"arn:aws:sts::111122223333:assumed-role/Reader/bob\""), login + " " + identity);
            }
            // The identity server logs "scheme:user" for each sign-in, in the order of the logins
            // above.
            assertEquals(List.of("okta:bob", "adfs:bob", "pingfederate:bob", "azuread:bob"), idp.getReceived());
            // One AssumeRoleWithSAML per successful login, four in all, counted before the failing
            // logins below.
            assertEquals(4, stsCalls("AssumeRoleWithSAML"));
            // The provider's 401 for a wrong password shows up in the message.
            assertTrue(error(logins[2] + ";User=bob;Password=wrong").contains("401"));
            // When the assertion carries two pairs and no role is chosen, the sign-in fails
            // instead of picking one.
            assertTrue(error(logins[1] + ";User=carol;Password=pw").contains("Found more than one RoleARN/PrincipalARN pair"));
        } finally {
            idp.stop();
        }
    }

    @Test
    void rolesAnywhereSessionParsedFromItsReply() throws Exception {
        // Null user: the host passes no user or password.
        rolesAnywhere(null);
    }

    @Test
    void rolesAnywhereSignedWithTheCertificateWhenTheHostHandsAUser() throws Exception {
        // "none" as both user and password must not replace the certificate-based sign-in.
        rolesAnywhere("none");
    }

    /** A Roles Anywhere sign-in with a new certificate (made by keytool) that the stand-in trusts. */
    private void rolesAnywhere(String user) throws Exception {
        Path p12 = this.dir.resolve("ra.p12");
        // keytool from the running JDK makes an RSA key pair with a two-day certificate in a
        // PKCS12 store. Exit code 0 is checked before the store is loaded.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ra", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=workload-1", "-validity", "2", "-storetype", "PKCS12", "-keystore", p12.toString(),
                "-storepass", "changeit").redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12.toFile())) {
            store.load(in, "changeit".toCharArray());
        }
        X509Certificate cert = (X509Certificate) store.getCertificate("ra");
        // Registers the new certificate with the server, so a session request signed with its key
        // is accepted.
        this.aws.trust(cert);
        String identity = who("AuthScheme=AwsIAMRolesAnywhere;AWSCertificate=" + p12 + ";AWSCertificatePassword=changeit;AWSRoleARN=" + ROLE
                + ";AWSProfileARN=arn:aws:rolesanywhere:us-east-1:111122223333:profile/p1;AWSTrustAnchorARN=arn:aws:rolesanywhere:us-east-1:111122223333:trust-anchor/t1"
                + ";RolesAnywhereEndpointOverride=" + this.aws.getUrl(), user);
        // The session name is the certificate's serial number.
        assertTrue(identity.startsWith("{\"Arn\":\"arn:aws:sts::111122223333:assumed-role/Reader/" + cert.getSerialNumber() + "\""), identity);
        // The session request to /sessions comes first, before any API call.
        assertEquals("/sessions", this.aws.getReceived().get(0).path);
    }

    @Test
    void instanceMetadataRoleCredentials() throws Exception {
        // The metadata server is given this.aws, the role name app-role and 3600.
        ImdsStandIn imds = new ImdsStandIn(0, this.aws, "app-role", 3600).start();
        try {
            assertTrue(who("AuthScheme=AwsEC2Roles;EC2MetadataEndpointOverride=" + imds.getUrl()).startsWith(
                    "{\"Arn\":\"arn:aws:sts::000000000000:assumed-role/app-role/i-0123456789\",\"AccessKeyId\":\"ASIA"));
        } finally {
            imds.stop();
        }
    }

    @Test
    void cachedCredentialsRefreshedBeforeTheyExpire() throws Exception {
        String base = "jdbc:api:Location=" + this.dir + ";Url=" + this.aws.getUrl() + ";STSEndpointOverride=" + this.aws.getUrl()
                + ";AuthScheme=AwsIAMRoles;AWSAccessKey=AKIAUSER1;AWSSecretKey=user1secret;AWSRoleARN=" + ROLE + ";TemporaryTokenDuration=";
        // stsCalls keeps counting across both runs. With 3600 seconds, both EXEC Who calls share
        // one AssumeRole, so the count is 1. With 100 seconds, each call assumes the role again,
        // which adds 2 for a total of 3.
        for (String[] run : new String[][] { { "3600", "1" }, { "100", "3" } }) {
            try (Connection conn = DriverManager.getConnection(base + run[0])) {
                conn.createStatement().executeQuery("EXEC Who").close();
                conn.createStatement().executeQuery("EXEC Who").close();
            }
            assertEquals(Long.parseLong(run[1]), stsCalls("AssumeRole"), "duration " + run[0]);
        }
    }

    @Test
    void authSchemeNamesIgnoreCaseAndRootKeysAssumeNoRole() throws Exception {
        // Scheme names match regardless of case, and under root keys AWSRoleARN is ignored: the
        // identity stays non-temporary and no AssumeRole is sent.
        assertTrue(who("AuthScheme=awsrootkeys;AWSAccessKey=AKIAUSER1;AWSSecretKey=user1secret;AWSRoleARN=" + ROLE).contains("\"Temporary\":false"));
        assertEquals(0, stsCalls("AssumeRole"));
        // A missing secret key gets the driver's own message. A wrong one fails the server's
        // signature check.
        assertTrue(error("AuthScheme=AwsRootKeys;AWSAccessKey=AKIAUSER1").contains("A Secret Key must be specified."));
        assertTrue(error("AuthScheme=AwsRootKeys;AWSAccessKey=AKIAUSER1;AWSSecretKey=wrong").contains("SignatureDoesNotMatch"));
    }
}
