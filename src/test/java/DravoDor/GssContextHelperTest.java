/*
 * Runs a Kerberos handshake against a KDC started inside the test to check DefaultGssContextHelper
 * as the accepting side. login signs a principal in from a keytab through JAAS; the client
 * principal builds an initiating GSS context and its first token, and the helper, once given the
 * service principal's login, turns that token into a reply that completes the client's context.
 * The order is fixed: the KDC must be running, the principals exported to the keytab and the
 * krb5.conf property set before any login.
 */
package DravoDor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Kerberos acceptor against a KDC of the test (kerb-simplekdc). */
class GssContextHelperTest {
    /**
     * Realm of both principals created in the KDC.
     */
    private static final String REALM = "EXAMPLE.COM";
    @TempDir
    Path dir;

    /**
     * Builds a one-entry JAAS configuration in code so Krb5LoginModule takes keys only from the
     * keytab without prompting; storeKey keeps the key in the Subject, which the accepting side
     * needs, refreshKrb5Config makes the module reread the krb5.conf set during the test, and
     * isInitiator separates the client login from the service login.
     */
    private static LoginContext login(String principal, File keytab, boolean initiator) throws Exception {
        Map<String, String> options = new HashMap<String, String>();
        options.put("useKeyTab", "true");
        options.put("keyTab", keytab.getPath());
        options.put("principal", principal);
        options.put("storeKey", "true");
        options.put("doNotPrompt", "true");
        options.put("refreshKrb5Config", "true");
        options.put("isInitiator", String.valueOf(initiator));
        AppConfigurationEntry entry = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
        // The configuration returns the same entry for any application name, so "kdc-test" only
        // labels the login.
        LoginContext lc = new LoginContext("kdc-test", new Subject(), null, new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] { entry };
            }
        });
        lc.login();
        return lc;
    }

    @Test
    void noContextBeforeTheFirstToken() {
        assertFalse(new DefaultGssContextHelper().isEstablished());
    }

    @Test
    void acceptsAContextForTheServicePrincipal() throws Exception {
        int port;
        // Binding port 0 lets the system choose a free port, which is read and released so the KDC
        // can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(this.dir.toFile());
        kdc.setKdcHost("127.0.0.1");
        kdc.setKdcRealm(REALM);
        // With UDP off the KDC serves only the TCP port chosen above.
        kdc.setAllowUdp(false);
        kdc.setKdcTcpPort(port);
        kdc.init();
        kdc.start();
        try {
            File keytab = this.dir.resolve("test.keytab").toFile();
            kdc.createPrincipal("HTTP/localhost@" + REALM, "service-secret");
            kdc.createPrincipal("alice@" + REALM, "alice-secret");
            // Both principals go into one keytab, which serves the client login and both service
            // logins below.
            kdc.exportPrincipals(keytab);
            // Points the JDK Kerberos code at the krb5.conf the test expects the KDC to have
            // written into its work directory; the property stays set after the test.
            System.setProperty("java.security.krb5.conf", this.dir.resolve("krb5.conf").toString());

            LoginContext client = login("alice@" + REALM, keytab, true);
            // The context is created inside Subject.doAs so the GSS layer finds alice's
            // credentials; the host-based name HTTP@localhost maps to the HTTP/localhost
            // principal, the OID selects the Kerberos 5 mechanism, and mutual authentication makes
            // the acceptor return a reply token.
            GSSContext initiator = Subject.doAs(client.getSubject(), (PrivilegedExceptionAction<GSSContext>) () -> {
                GSSManager m = GSSManager.getInstance();
                GSSContext c = m.createContext(m.createName("HTTP@localhost", GSSName.NT_HOSTBASED_SERVICE),
                        new Oid("1.2.840.113554.1.2.2"), null, GSSContext.DEFAULT_LIFETIME);
                c.requestMutualAuth(true);
                return c;
            });
            // An empty input on the first call yields the initial token to send to the acceptor.
            byte[] token = Subject.doAs(client.getSubject(), (PrivilegedExceptionAction<byte[]>) () -> initiator.initSecContext(new byte[0], 0, 0));

            DefaultGssContextHelper acceptor = new DefaultGssContextHelper();
            // Before a login is set the acceptor has no service key, and the test expects an
            // Asn1Exception instead of a reply.
            assertThrows(Asn1Exception.class, () -> acceptor.acceptToken(token));
            acceptor.setLoginContext(login("HTTP/localhost@" + REALM, keytab, false));
            byte[] reply = acceptor.acceptToken(token);
            assertNotNull(reply);
            assertTrue(acceptor.isEstablished());
            // Feeding the reply back to the initiator completes its side, which shows the reply is
            // a valid mutual-authentication token.
            Subject.doAs(client.getSubject(), (PrivilegedExceptionAction<byte[]>) () -> initiator.initSecContext(reply, 0, reply.length));
            assertTrue(initiator.isEstablished());

            DefaultGssContextHelper other = new DefaultGssContextHelper();
            other.setLoginContext(login("HTTP/localhost@" + REALM, keytab, false));
            // Bytes that are not a GSS token must fail with Asn1Exception and leave the context
            // unestablished.
            assertThrows(Asn1Exception.class, () -> other.acceptToken("not a token".getBytes()));
            assertFalse(other.isEstablished());
        } finally {
            // Stopping in finally frees the KDC port even when an assertion fails.
            kdc.stop();
        }
    }
}
