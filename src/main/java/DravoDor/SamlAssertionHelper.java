package DravoDor;

/**
 * The SAML assertion of a federated Azure AD user (the SAML_1 grant): its identity provider's
 * WS-Trust server is the connection's ADFSServer. Without one the user signs in with the password
 * grant.
 */
public final class SamlAssertionHelper {
    private SamlAssertionHelper() {
    }

    /** False when the connection names no ADFSServer; the claims are not filled then. */
    public static boolean tryGetAssertion(PropertyBag uriParts, PropertyBag claims, ConnectionProps props) throws AuthException {
        if (StringUtils.isEmpty(props.getProperty("ADFSServer"))) {
            return false;
        }
        throw ErrorBuilder.notSupported("A WS-Trust assertion from the ADFSServer is not supported; sign in with the password grant (no ADFSServer).");
    }

    /** The assertion for the user; null when the connection names no ADFSServer. */
    public static String getAssertion(PropertyBag params, PropertyBag claims, ConnectionProps props) throws AuthException {
        return tryGetAssertion(params, claims, props) ? claims.getString("assertion") : null;
    }
}
