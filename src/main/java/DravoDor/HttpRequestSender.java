package DravoDor;

import java.util.List;
import java.util.Map;

/**
 * Sends the request of an HTTP operation and pushes the response as the operation's row:
 * http:statuscode, http:content (the body), and the response headers as header:name /
 * header:value. The post data of the settings is the body.
 */
public class HttpRequestSender {
    private final Request request;
    private RequestConfig config;
    private String httpMethod;

    public HttpRequestSender(Request request) {
        this.request = request;
    }

    public RequestConfig getConfig() {
        return this.config;
    }

    public void setConfig(RequestConfig config) {
        this.config = config;
    }

    /** The method sent when send is given none. */
    public void setHttpMethod(String method) {
        this.httpMethod = method;
    }

    /**
     * Sends to the url (joined to the base url when urltype is "relative"; the settings' url when
     * none) with the method: the one given, else the one set, else POST when there is post data and
     * GET when not.
     */
    public void send(String url, String urlType, String method) throws AuthException {
        if (!StringUtils.isEmpty(url)) {
            this.config.setTargetUrl(HttpSettings.resolveUrl(url, urlType, this.config.getBaseUrl()));
        }
        String verb = StringUtils.defaultIfEmpty(method, StringUtils.defaultIfEmpty(this.httpMethod,
                StringUtils.isEmpty(this.config.getPostData()) ? "GET" : "POST"));
        HttpCall call = new HttpCall(this.config);
        try {
            if (!StringUtils.isEmpty(this.config.getPostData())) {
                call.setBody(this.config.getPostData());
            }
            String body = call.send(verb);
            this.request.setValue("http:statuscode", String.valueOf(call.getStatusCode()));
            this.request.setValue("http:content", body);
            int i = 0;
            for (Map.Entry<String, List<String>> h : call.getResponseHeaders().entrySet()) {
                this.request.setValueAt("header:name", h.getKey(), i);
                this.request.setValueAt("header:value", String.join(", ", h.getValue()), i++);
            }
            this.request.push();
        } finally {
            call.close();
        }
    }
}
