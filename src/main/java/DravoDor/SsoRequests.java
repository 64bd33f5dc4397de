package DravoDor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The HTTP requests of the SAML sign-ins, on the HTTP settings of the connection, and the
 * SAMLResponse of the sign-in form a provider answers with.
 */
final class SsoRequests {
    private static final Pattern SAML_INPUT = Pattern.compile("<input[^>]*name=\"SAMLResponse\"[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern VALUE = Pattern.compile("value=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    private SsoRequests() {
    }

    /** Sends to the url: a body (with its content type) or name, value, ... form parameters. */
    static String send(ConnectionSettings settings, String method, String url, String body, String contentType, String... form)
            throws AuthException {
        PropertyBag bag = ParameterFactory.create();
        SettingsCopier.copy(bag, settings.getRequestContext());
        bag.remove("authscheme");
        bag.remove("user");
        bag.remove("password");
        HttpRequestSettings config = new HttpRequestSettings(bag, settings.getRequestContext().getHttpLogger());
        config.setTargetUrl(url);
        if (contentType != null) {
            config.setContentType(contentType);
            config.setAccept("application/json");
        }
        HttpCall call = new HttpCall(config);
        try {
            if (body != null) {
                call.setBody(body);
            }
            for (int i = 0; i + 1 < form.length; i += 2) {
                call.addParameter(form[i], form[i + 1]);
            }
            return call.send(method);
        } finally {
            call.close();
        }
    }

    /** The SAMLResponse field of the sign-in form in the page; a page without it is an error of the provider. */
    static String samlResponse(String page, String provider) throws AuthException {
        Matcher input = SAML_INPUT.matcher(page == null ? "" : page);
        if (input.find()) {
            Matcher value = VALUE.matcher(input.group());
            if (value.find()) {
                return value.group(1).replace("&#x2b;", "+").replace("&#43;", "+").replace("&#x3d;", "=").replace("&#61;", "=")
                        .replace("&#x2f;", "/").replace("&amp;", "&");
            }
        }
        throw ErrorFactory.create(ErrorCategory.AWS, "Unable to retrieve the SAML response from the {0} identity provider.", provider);
    }

    /** The scheme and authority of the url. */
    static String origin(String url) {
        java.net.URI u = java.net.URI.create(url);
        return u.getScheme() + "://" + u.getRawAuthority();
    }
}
