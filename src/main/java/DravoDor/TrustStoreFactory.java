package DravoDor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;

/**
 * The trust store of a request: the server certificates its sslcert setting names, as PEM text or
 * as a certificate file (PEM or DER). No setting, or "*" (any certificate), gives none.
 */
public final class TrustStoreFactory {
    private TrustStoreFactory() {
    }

    public static KeyStore create(PropertyBag bag) throws Exception {
        String cert = bag.getString("sslcert");
        if (StringUtils.isEmpty(cert) || "*".equals(cert.trim())) {
            return null;
        }
        byte[] data = cert.contains("-----BEGIN") ? StringUtils.toBytes(cert) : Files.readAllBytes(new File(cert).toPath());
        Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(data));
        if (certs.isEmpty()) {
            throw ErrorFactory.create("No certificate was found in the SSLServerCert value.");
        }
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        int i = 0;
        for (Certificate c : certs) {
            store.setCertificateEntry("cert" + i++, c);
        }
        return store;
    }

    /** Logs why the trust store could not be made. */
    public static void logFailure(Logger logger, Exception e) {
        if (logger != null) {
            logger.log(1, LogCategory.ERROR, "The trust store could not be loaded: " + StringUtils.getMessage(e));
        }
    }
}
