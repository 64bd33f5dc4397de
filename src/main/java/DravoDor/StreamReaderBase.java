package DravoDor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The base of the XML reads: opens a URI (an http(s) URL through the HTTP layer, with the
 * request's inputs over the connection's HTTP settings; else a file, relative to the connection's
 * Location), decodes its content (decoding BASE64; NONE leaves it as it is) and hands it to the
 * parser set: the XML push reader or the XMLTABLE parser, or with neither, pushes the content as
 * the row's http:content. The response of the last URI (headers and cookies) stays in response.
 * With several sources a failed read is kept in loadError and the next source is read; with one
 * it is thrown.
 */
public abstract class StreamReaderBase {
    protected String decoding = "NONE";
    protected boolean noDecoding = true;
    protected XmlPushReader reader;
    protected XmlTableParser tableParser;
    protected AuthException loadError;
    protected Response response;
    protected boolean singleSource = true;

    /** The headers (by lower-case name) and cookies of an HTTP response. */
    public static class Response {
        private final Hashtable<String, String> headers = new Hashtable<String, String>();
        private final Hashtable<String, String> cookies = new Hashtable<String, String>();

        public Hashtable getHeaders() {
            return this.headers;
        }

        public Hashtable getCookies() {
            return this.cookies;
        }
    }

    /** Reads the request's uri. */
    public void openStream(Request request) throws AuthException {
        processUri(request, request.getString("uri"));
    }

    /** Reads the URI and parses it. */
    public void processUri(Request request, String uri) throws AuthException {
        String text;
        try {
            text = decode(load(request, uri));
            if (this.reader != null) {
                this.reader.parse(text, uri);
            } else if (this.tableParser != null) {
                this.tableParser.parse(text);
            } else {
                request.setValue("http:content", text);
                request.push();
            }
        } catch (LoadException e) {
            if (this.singleSource) {
                throw e.error;
            }
            this.loadError = e.error;
        }
    }

    /** Stops the reader: no more rows are read from the source. */
    public void stop() {
        if (this.reader != null) {
            this.reader.stop();
        }
    }

    /** Called when every source is read. */
    public void finish() throws AuthException {
        this.response = null;
    }

    public void finish(Request request) throws AuthException {
        finish();
    }

    /** An error of reading the source, as opposed to one the rows' handler throws. */
    static class LoadException extends RuntimeException {
        final AuthException error;

        LoadException(AuthException error) {
            super(error.getMessage(), error);
            this.error = error;
        }
    }

    private String load(Request request, String uri) {
        if (StringUtils.isEmpty(uri)) {
            throw new LoadException(ErrorFactory.create(ErrorCategory.DATA_SOURCE, "The uri is required."));
        }
        try {
            if (StringUtils.startsWith(uri, "http://", true) || StringUtils.startsWith(uri, "https://", true)) {
                PropertyBag bag = HttpSettings.requestBag(request);
                bag.setValue("url", uri);
                Object connection = request.getAttribute("connection");
                HttpCall call = new HttpCall(new HttpRequestSettings(bag,
                        connection instanceof ConnectionProps ? ((ConnectionProps) connection).getLogger() : null));
                try {
                    String body = call.send("GET");
                    this.response = new Response();
                    for (Map.Entry<String, List<String>> h : call.getResponseHeaders().entrySet()) {
                        this.response.headers.put(h.getKey().toLowerCase(), String.join(", ", h.getValue()));
                        if (h.getKey().equalsIgnoreCase("Set-Cookie")) {
                            for (String c : h.getValue()) {
                                int eq = c.indexOf('=');
                                int end = c.indexOf(';') < 0 ? c.length() : c.indexOf(';');
                                if (eq > 0 && eq < end) {
                                    this.response.cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1, end).trim());
                                }
                            }
                        }
                    }
                    return body;
                } finally {
                    call.close();
                }
            }
            if (RemoteFileReader.isRemote(uri)) {
                Object connection = request.getAttribute("connection");
                this.response = null;
                return new String(RemoteFileReader.read(uri, connection instanceof ConnectionProps ? (ConnectionProps) connection : null), StandardCharsets.UTF_8);
            }
            if (StorageReader.isStorageUri(request, uri)) {
                this.response = null;
                return StorageReader.readText(request, uri);
            }
            File file = new File(StringUtils.startsWith(uri, "file:", true) ? StringUtils.fileUrlToPath(uri) : uri);
            Object connection = request.getAttribute("connection");
            if (!file.isAbsolute() && connection instanceof RequestContext && ((RequestContext) connection).getRoot() != null) {
                file = new File(((RequestContext) connection).getRoot(), file.getPath());
            }
            if (!file.isFile()) {
                throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "Could not find the file: {0}", uri);
            }
            this.response = null;
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (AuthException e) {
            throw new LoadException(e);
        } catch (Exception e) {
            throw new LoadException(ErrorFactory.wrap(e, ErrorCategory.DATA_SOURCE));
        }
    }

    private String decode(String text) {
        if (this.noDecoding || text == null) {
            return text;
        }
        if (this.decoding.equals("BASE64")) {
            return new String(Base64.getMimeDecoder().decode(text.trim()), StandardCharsets.UTF_8);
        }
        throw new LoadException(ErrorFactory.create(ErrorCategory.DATA_SOURCE, "Unsupported decoding: {0}", this.decoding));
    }
}
