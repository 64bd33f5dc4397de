package DravoDor;

import java.util.List;
import java.util.Map;

/**
 * Sends the requests of the SAP logon operations on the request's HTTP settings.
 */
final class SapSession {
    private SapSession() {
    }

    /** The url with the path part added after one slash. */
    static String join(String url, String part) {
        return StringUtils.defaultIfEmpty(url, "").replaceAll("/+$", "") + "/" + part;
    }

    /** Sends to the url with the method and body; the response headers are kept as the request's "sapheaders" attribute. */
    static String send(Request request, String url, String method, String body) throws AuthException {
        Object connection = request.getAttribute("connection");
        HttpRequestSettings config = new HttpRequestSettings(HttpSettings.requestBag(request),
                connection instanceof ConnectionProps ? ((ConnectionProps) connection).getLogger() : null);
        config.setTargetUrl(url);
        HttpCall call = new HttpCall(config);
        try {
            if (body != null) {
                call.setBody(body);
            }
            String text = call.send(method);
            request.setAttribute("sapheaders", call.getResponseHeaders());
            return text;
        } finally {
            call.close();
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, List<String>> lastHeaders(Request request) {
        return (Map<String, List<String>>) request.getAttribute("sapheaders");
    }
}
