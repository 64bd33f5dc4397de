/*
 * Builds one OData request into a $batch body, POSTs it, and turns each HTTP answer in the
 * multipart reply into a row. The inner request reuses the helpers of ODataEntityRequest: relative
 * for the URL, body for the entity, setHeaders for the outer headers, then first, reason and
 * ODataResponse.readJson to read the answers. parts splits the reply at its boundary and follows
 * nested changesets, so execute only sees bare HTTP responses.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Sends the request an ODataRequestBuilder prepared inside an OData $batch: a POST of
 * multipart/mixed to $batch under the service url, the request as an application/http part, in a
 * changeset when EnableAtomicBatchOperations (the default). Each answer part is a row: the
 * entity's values, id (its Location), http:statuscode, and error_message for an error status (the
 * message of its error document, else its body).
 */
public class ODataBatchRequest implements Authenticator {
    @Override
    public String getName() {
        return "odataBatchRequest";
    }

    @Override
    public void execute(Request request) throws AuthException {
        PropertyBag bag = HttpSettings.requestBag(request);
        double version = StringUtils.parseDouble(bag.getString("odataversion"), 3.0);
        // Any format without "json", including an empty one, means Atom.
        boolean atom = !StringUtils.defaultIfEmpty(bag.getString("format"), "").toLowerCase().contains("json");
        String method = StringUtils.defaultIfEmpty(bag.getString("odata:method"), "GET").toUpperCase();
        String relative = ODataEntityRequest.relative(bag);
        // GET and DELETE carry no entity, and the empty body also leaves out the inner
        // Content-Type header.
        String body = method.equals("GET") || method.equals("DELETE") ? "" : ODataEntityRequest.body(bag, version, atom, request);

        // The inner request line uses the relative URL, for example "GET Orders(5) HTTP/1.1".
        StringBuilder part = new StringBuilder(method).append(' ').append(relative).append(" HTTP/1.1\r\n");
        part.append("Accept: ").append(atom ? "application/atom+xml" : "application/json").append("\r\n");
        if (!body.isEmpty()) {
            part.append("Content-Type: ").append(atom ? "application/atom+xml" : "application/json").append("\r\n");
        }
        // Same rule as setHeaders: If-Match goes only on writes other than POST, such as PUT,
        // PATCH or DELETE.
        if (!StringUtils.isEmpty(bag.getString("etag")) && !method.equals("GET") && !method.equals("POST")) {
            part.append("If-Match: ").append(bag.getString("etag")).append("\r\n");
        }
        part.append("\r\n").append(body);
        String boundary = "batch_" + UUID.randomUUID();
        String http = "Content-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n";
        StringBuilder batch = new StringBuilder("--").append(boundary).append("\r\n");
        // An empty setting counts as true; the single request is then wrapped in its own changeset
        // with Content-ID 1.
        if (StringUtils.toBoolean(bag.getString("EnableAtomicBatchOperations"), true)) {
            String changeset = "changeset_" + UUID.randomUUID();
            batch.append("Content-Type: multipart/mixed; boundary=").append(changeset).append("\r\n\r\n--").append(changeset).append("\r\n")
                    .append(http).append("Content-ID: 1\r\n\r\n").append(part).append("\r\n--").append(changeset).append("--\r\n");
        } else {
            batch.append(http).append("\r\n").append(part).append("\r\n");
        }
        batch.append("--").append(boundary).append("--\r\n");

        // Passing "POST" keeps If-Match off the outer request, so the etag reaches only the inner
        // part.
        ODataEntityRequest.setHeaders(request, bag, version, atom, "POST");
        bag.setValue("contenttype", "multipart/mixed; boundary=" + boundary);
        bag.remove("postdata");
        Object connection = request.getAttribute("connection");
        HttpRequestSettings config = new HttpRequestSettings(bag, connection instanceof ConnectionProps ? ((ConnectionProps) connection).getLogger() : null);
        String base = StringUtils.defaultIfEmpty(bag.getString("url"), "");
        // "svc" becomes "svc/$batch", "svc/" gets no second slash, and an empty url gives
        // "$batch".
        config.setTargetUrl(base + (base.isEmpty() || base.endsWith("/") ? "" : "/") + "$batch");
        HttpCall call = new HttpCall(config);
        String content;
        try {
            call.setBody(batch.toString());
            content = call.send("POST");
        } finally {
            call.close();
        }
        // The reply's boundary comes from this header; without a boundary, parts adds nothing and
        // no row is pushed.
        String type = StringUtils.defaultIfEmpty(ODataEntityRequest.first(call.getResponseHeaders(), "Content-Type"), "");
        List<String> answers = new ArrayList<String>();
        parts(content, type, answers);
        for (String answer : answers) {
            // The head is the status line plus headers, and the text is the body after the first
            // blank line.
            int blank = answer.indexOf("\r\n\r\n");
            String head = blank < 0 ? answer : answer.substring(0, blank);
            String text = blank < 0 ? "" : answer.substring(blank + 4).trim();
            // "HTTP/1.1 201 Created" gives status[1] = "201", so code is 201; a missing or
            // unparseable code becomes 0.
            String[] status = head.split("\r\n")[0].split(" ");
            int code = status.length > 1 ? StringUtils.toInt(status[1], 0) : 0;
            request.setValue("http:statuscode", String.valueOf(code));
            for (String line : head.split("\r\n")) {
                if (line.toLowerCase().startsWith("location:")) {
                    // substring(9) skips the nine characters of "location:".
                    request.setValue("id", line.substring(9).trim());
                }
            }
            if (code >= 400) {
                // A 404 whose JSON error message is "No entity" gives "404 Not Found: No entity";
                // without that message, the whole body text is used.
                String message = ErrorRetryRule.valueAt(text, "/json/error/message");
                request.setValue("error_message", code + " " + ODataEntityRequest.reason(code) + ": " + StringUtils.defaultIfEmpty(message, text));
            } else if (text.startsWith("{")) {
                for (Map<String, String> entity : ODataEntityRequest.ODataResponse.readJson(text)) {
                    for (Map.Entry<String, String> e : entity.entrySet()) {
                        request.setValue(e.getKey(), e.getValue());
                    }
                }
            }
            request.push();
        }
    }

    /** The application/http answers of a multipart body (changesets opened), each from its status line. */
    private static void parts(String content, String contentType, List<String> answers) {
        int b = contentType.toLowerCase().indexOf("boundary=");
        if (b < 0) {
            return;
        }
        // A header such as multipart/mixed; boundary="b1"; x=y yields b1.
        String boundary = contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        // split takes a regex, so the boundary is quoted to match literally.
        for (String part : content.split("--" + java.util.regex.Pattern.quote(boundary))) {
            String p = part.startsWith("\r\n") ? part.substring(2) : part;
            // The segment after the closing delimiter starts with "--", and the preamble is blank,
            // so both are skipped.
            if (p.startsWith("--") || p.trim().isEmpty()) {
                continue;
            }
            int blank = p.indexOf("\r\n\r\n");
            String headers = blank < 0 ? p : p.substring(0, blank);
            String rest = blank < 0 ? "" : p.substring(blank + 4);
            String partType = "";
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) {
                    partType = line.substring(13).trim();
                }
            }
            // A changeset part is searched again with its own boundary, taken from its own
            // Content-Type.
            if (partType.toLowerCase().startsWith("multipart/mixed")) {
                parts(rest, partType, answers);
            } else {
                // What follows the MIME headers of an application/http part is the HTTP response,
                // starting with its status line.
                answers.add(rest.trim());
            }
        }
    }
}
