package DravoDor;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A SOAP or plain HTTP exchange of a SAML / WS-Trust sign-in: the body (a SOAP envelope around
 * the SOAP body set, or the request body set), its encoding, the Authorization header; setting
 * the endpoint sends the request (type 0 POST, 1 GET). The answer: its status line, headers and
 * body, and as responses the cookies it sets (name=value).
 */
public class BaseSamlRequest {
    /** The body sent when no other is set: an empty SOAP envelope. */
    protected byte[] defaultBody = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body/></s:Envelope>".getBytes(java.nio.charset.StandardCharsets.UTF_8);
    protected byte[] requestBody;
    /** The request as sent: its request line and headers. */
    protected RawRequest sentRequest = new RawRequest();
    private final Object context;
    private int type;
    private String encoding = "utf-8";
    private String authorization;
    private String soapBody;
    private String statusLine = "";
    private String headers = "";
    private byte[] body = new byte[0];
    private final List<String> responses = new ArrayList<String>();

    /** The raw text of the request sent. */
    protected static class RawRequest {
        private byte[] data = new byte[0];

        public byte[] getData() {
            return this.data;
        }
    }

    public BaseSamlRequest(Object context, Object metaData) {
        this.context = context;
    }

    /** Sets the settings back to their defaults (the body, type 0, utf-8, no authorization). */
    public void setDefaults(boolean reset) {
        if (reset) {
            this.requestBody = null;
            this.type = 0;
            this.encoding = "utf-8";
            this.authorization = null;
            this.soapBody = null;
        }
    }

    /** A property the subclass does not know: Endpoint-free settings Type, Encoding and Authorization. */
    protected String getProperty(PropertyRequest request) throws Asn1Exception {
        if (request.isNamed("Encoding")) {
            if (request.isRead()) {
                return this.encoding;
            }
            setEncoding(request.readString());
        } else if (request.isNamed("Authorization")) {
            if (request.isRead()) {
                return StringUtils.defaultIfNull(this.authorization, "");
            }
            setAuthorization(request.readString());
        } else {
            throw new Asn1Exception(601, "Unknown property: " + request.getName());
        }
        return "";
    }

    public void setRequestBody(byte[] body) {
        this.requestBody = body;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    /** The SOAP body: sent in an envelope; empty sends the request body as it is. */
    public void setSoapBody(String soapBody) {
        this.soapBody = soapBody;
    }

    /** Sends the request to the endpoint and reads the answer. */
    public void setEndpoint(String url) {
        ResultRow bag = new ResultRow();
        bag.setValue("authscheme", "NONE");
        String text = !StringUtils.isEmpty(this.soapBody)
                ? "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body>" + this.soapBody + "</s:Body></s:Envelope>"
                : new String(this.requestBody != null ? this.requestBody : this.defaultBody, Charset.forName(this.encoding));
        String method = this.type == 1 ? "GET" : "POST";
        if (method.equals("POST")) {
            bag.setValue("contenttype", "application/soap+xml; charset=" + this.encoding);
        }
        HttpRequestSettings config = new HttpRequestSettings(bag, this.context instanceof ApplicationContext ? ((ApplicationContext) this.context).getLogger() : null);
        config.setTargetUrl(url);
        if (!StringUtils.isEmpty(this.authorization)) {
            config.setHeader("Authorization", this.authorization);
        }
        this.sentRequest.data = (method + " " + url + "\r\n" + (this.authorization == null ? "" : "Authorization: " + this.authorization + "\r\n"))
                .getBytes(Charset.forName(this.encoding));
        HttpCall call = new HttpCall(config);
        this.responses.clear();
        try {
            if (method.equals("POST")) {
                call.setBody(text);
            }
            this.body = call.send(method).getBytes(Charset.forName(this.encoding));
        } finally {
            call.close();
            this.statusLine = "HTTP/1.1 " + call.getStatusCode();
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, List<String>> h : call.getResponseHeaders().entrySet()) {
                for (String v : h.getValue()) {
                    sb.append(h.getKey()).append(": ").append(v).append("\r\n");
                    if (h.getKey().equalsIgnoreCase("Set-Cookie")) {
                        this.responses.add(v.split(";")[0].trim());
                    }
                }
            }
            this.headers = sb.toString();
        }
    }

    /** The number of cookies the answer set. */
    public int getResponseCount() {
        return this.responses.size();
    }

    /** The cookie at the index, as name=value. */
    public Object getResponse(int index) {
        return this.responses.get(index);
    }

    public String getStatusLine() {
        return this.statusLine;
    }

    public String getHeaders() {
        return this.headers;
    }

    public byte[] getBody() {
        return this.body;
    }
}
