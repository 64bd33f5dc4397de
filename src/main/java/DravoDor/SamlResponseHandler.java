package DravoDor;

/**
 * Told what a SAML or WS-Trust exchange reads from the answer: realm, policy, headers, cookies,
 * values and settings of the next request.
 */
public interface SamlResponseHandler {
    void setRealm(String url);

    void setPolicy(String url);

    void setHeader(String name, String value, String separator, boolean missingOnly);

    void setCookie(String cookie);

    void setValues(String name, String[] values);

    void setContentType(String value);

    void setUserAgent(String value);

    void setAccept(String value);

    void setHeaderValue(String name, String value);

    void setProperty(String name, String value, String separator, boolean missingOnly);

    void setParameter(String name, String value);
}
