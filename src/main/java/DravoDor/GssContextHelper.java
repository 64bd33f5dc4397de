/*
 * Accepts GSS-API security tokens on the server side, running each acceptance as the subject of
 * the login set beforehand, so that subject's credentials are used. One context is kept across
 * calls, so the tokens of a multi-step handshake must be passed in order until isEstablished
 * reports true.
 */
package DravoDor;

import java.security.PrivilegedAction;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;

class GssContextHelper {
    private GSSContext context = null;
    private LoginContext loginContext = null;
    private String targetName = "";
    private String delegationName = "";
    private String serviceName = "";
    private String credentialName = "";

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setCredentialName(String credentialName) {
        this.credentialName = credentialName;
    }

    /** The login (of the service principal, with its keys) the tokens are accepted as. */
    public void setLoginContext(LoginContext loginContext) {
        this.loginContext = loginContext;
    }

    public byte[] acceptToken(byte[] token) {
        final byte[] inputToken = token;

        try {
            final Asn1Exception[] errorContainer = new Asn1Exception[1];

            // PrivilegedAction.run cannot throw checked exceptions, so failures are stored in
            // errorContainer and rethrown after doAs returns. The outer catch then wraps any
            // exception as an Asn1Exception.
            byte[] result = Subject.doAs(loginContext.getSubject(), new PrivilegedAction<byte[]>() {
                public byte[] doAccept() {
                    try {
                        if (context == null) {
                            // Create context if not already created
                            GSSManager manager = GSSManager.getInstance();
                            // A null credential makes the context accept with the default
                            // credentials available from the subject.
                            context = manager.createContext((GSSCredential)null);
                        }

                        // Returns the token to send back to the peer, which is null when none is
                        // needed.
                        return context.acceptSecContext(inputToken, 0, inputToken.length);
                    } catch (Exception e) {
                        errorContainer[0] = new Asn1Exception(e);
                    }

                    return null;
                }

                @Override
                public byte[] run() {
                    return doAccept();
                }
            });

            if (errorContainer[0] != null) {
                throw errorContainer[0];
            }

            return result;
        } catch (Exception exp) {
            throw new Asn1Exception(exp);
        }
    }

    /**
     * Before the first token there is no context, and this reports false.
     */
    public boolean isEstablished() {
        if (context == null) {
            return false;
        } else {
            return context.isEstablished();
        }
    }
}
