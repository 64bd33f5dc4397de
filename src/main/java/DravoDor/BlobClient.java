/*
 * Builds and sends blob requests and keeps the state of the last call. That state is the content
 * length from getBlobProperties, and from listBlobs one page of blobs, the folder prefixes and the
 * next marker. Container, prefix, delimiter, range and target are set first and read by the later
 * calls. Each call goes through send, which builds the query, adds the x-ms- headers, signs with
 * the account key when there is one, and throws HttpException for any status of 400 or more.
 */
package DravoDor;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Azure Blob service REST calls of BlobFileSystem: List Blobs (paged by marker), Get Blob
 * Properties and ranged Get Blob. Requests go to StorageBaseURL when it is set, else to
 * https://{account}.blob.core.windows.net, signed with the account key (SharedKey) or carrying
 * the shared access signature.
 */
public class BlobClient {
    static final String VERSION = "2021-08-06";

    /**
     * Kept without a trailing slash, so appending a path that starts with "/" gives exactly one
     * separator.
     */
    private final String baseUrl;
    private final String account;
    private final String accessKey;
    private final String sas;
    private String container;
    private TransferProgress target;
    private String range;
    private String prefix;
    private String delimiter;
    private boolean storePrefixList;
    private long contentLength;
    private String marker;
    /**
     * One entry per blob of the last page: name, last-modified and creation time, the times as ISO
     * text or null.
     */
    private final List<String[]> blobs = new ArrayList<String[]>();
    private final List<String> prefixes = new ArrayList<String>();

    public BlobClient(ConnectionContext context) throws AuthException {
        this.account = StringUtils.valueOrDefault(context.getProperty("account"), context.getConnectionProperty("AzureStorageAccount"));
        this.accessKey = StringUtils.valueOrDefault(context.getProperty("accesskey"), context.getConnectionProperty("AzureAccessKey"));
        String signature = StringUtils.valueOrDefault(context.getProperty("AzureSharedAccessSignature"), context.getConnectionProperty("AzureSharedAccessSignature"));
        // A leading "?" is dropped because send joins the signature to its own query with "&".
        this.sas = signature == null ? null : (signature.startsWith("?") ? signature.substring(1) : signature);
        String base = StringUtils.valueOrDefault(context.getProperty("StorageBaseURL"), context.getConnectionProperty("StorageBaseURL"));
        if (StringUtils.isEmpty(base)) {
            // The account is needed here only to build the default host; with StorageBaseURL set,
            // a missing account is accepted.
            if (StringUtils.isEmpty(account)) {
                throw ErrorFactory.create("The AzureStorageAccount connection property is required for connecting to Azure Blob storage.");
            }
            base = "https://" + account + ".blob.core.windows.net";
        }
        this.baseUrl = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        // At least one credential must be present; when both are, send signs with the key and
        // leaves the signature out of the URL.
        if (StringUtils.isEmpty(accessKey) && StringUtils.isEmpty(sas)) {
            throw ErrorFactory.create("Either AzureAccessKey or AzureSharedAccessSignature is required for connecting to Azure Blob storage.");
        }
    }

    public void setContainer(String container) {
        this.container = container;
    }

    public void setTarget(TransferProgress target) {
        this.target = target;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
        // A new prefix starts a new listing, so the old continuation marker is dropped.
        this.marker = null;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    /** "StorePrefixList=true|false" sets whether the prefixes of a listing are kept; "Prefix[i]" reads one. */
    public String config(String setting) {
        if (setting.startsWith("StorePrefixList=")) {
            // 16 is the length of "StorePrefixList="; any text but "true", in any case, turns
            // storing off.
            storePrefixList = Boolean.parseBoolean(setting.substring(16));
            return "";
        }
        if (setting.startsWith("Prefix[") && setting.endsWith("]")) {
            if (!storePrefixList) {
                throw ErrorFactory.create("Prefix[i] is only kept while StorePrefixList is on.");
            }
            // For "Prefix[2]" the text between index 7 and the closing bracket is "2", giving the
            // third prefix of the last page. Every listBlobs gathers prefixes; only this read
            // checks the setting.
            return prefixes.get(Integer.parseInt(setting.substring(7, setting.length() - 1)));
        }
        throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "Unknown setting '{0}'.", setting);
    }

    public void getBlobProperties(String blob) throws Exception {
        HttpResponse<InputStream> r = send("HEAD", "/" + container + "/" + encodePath(blob), new TreeMap<String, String>(), null);
        r.body().close();
        // The empty HEAD body is closed to release the response; a missing Content-Length header
        // counts as 0.
        this.contentLength = Long.parseLong(r.headers().firstValue("Content-Length").orElse("0"));
    }

    public long getContentLength(int index) {
        return contentLength;
    }

    /** Gets the set range of the blob into the target; the bytes written are counted as they arrive. */
    public void download(String blob) throws Exception {
        target.beginRange();
        // A null range sends no x-ms-range header and fetches the whole blob; "0-1023" goes out as
        // "bytes=0-1023".
        HttpResponse<InputStream> r = send("GET", "/" + container + "/" + encodePath(blob), new TreeMap<String, String>(), range);
        try (InputStream in = r.body()) {
            byte[] buffer = new byte[8192];
            int n;
            // With a non-empty buffer read never returns 0, so the loop ends only at the -1 of the
            // stream's end.
            while ((n = in.read(buffer)) > 0) {
                target.write(buffer, 0, n);
            }
        }
    }

    public void finishTransfer() {
        target = null;
    }

    public void abortTransfer() {
        target = null;
    }

    /** One page of the container's blobs under the prefix, from the marker of the last page. */
    public void listBlobs() throws Exception {
        TreeMap<String, String> query = new TreeMap<String, String>();
        query.put("restype", "container");
        query.put("comp", "list");
        if (!StringUtils.isEmpty(prefix)) {
            query.put("prefix", prefix);
        }
        if (!StringUtils.isEmpty(delimiter)) {
            query.put("delimiter", delimiter);
        }
        if (!StringUtils.isEmpty(marker)) {
            query.put("marker", marker);
        }
        // The query map is sorted, so the URL and the signed text list the parameters in the same
        // order: comp, delimiter, marker, prefix, restype.
        HttpResponse<InputStream> r = send("GET", "/" + container, query, null);
        Document doc;
        try (InputStream in = r.body()) {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        // Results are cleared only after the response parsed, so a failed call leaves the previous
        // page readable.
        blobs.clear();
        prefixes.clear();
        NodeList list = doc.getElementsByTagName("Blob");
        for (int i = 0; i < list.getLength(); i++) {
            Element b = (Element) list.item(i);
            blobs.add(new String[] { text(b, "Name"), isoDate(text(b, "Last-Modified")), isoDate(text(b, "Creation-Time")) });
        }
        NodeList pre = doc.getElementsByTagName("BlobPrefix");
        for (int i = 0; i < pre.getLength(); i++) {
            prefixes.add(text((Element) pre.item(i), "Name"));
        }
        // A missing NextMarker gives null and an empty one gives "", and either makes the next
        // call start without a marker.
        marker = text(doc.getDocumentElement(), "NextMarker");
    }

    public int getBlobCount() {
        return blobs.size();
    }

    public int getPrefixCount() {
        return prefixes.size();
    }

    public String getBlobName(int i) {
        return blobs.get(i)[0];
    }

    public String getBlobModified(int i) {
        return blobs.get(i)[1];
    }

    public String getBlobCreated(int i) {
        return blobs.get(i)[2];
    }

    public String getNextMarker() {
        return marker;
    }

    /** The error of a call on the blob or prefix, with "not found" for a 404. */
    public void handleError(String name, Exception e) throws AuthException {
        // Only an HttpException whose status is "404" becomes the not-found error; every path ends
        // in a throw.
        if (e instanceof HttpException && "404".equals(((HttpException) e).getProperty("status"))) {
            throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "The blob or folder '{0}' was not found in container '{1}'.", name, container);
        }
        throw e instanceof AuthException ? (AuthException) e : ErrorFactory.wrap(e);
    }

    private HttpResponse<InputStream> send(String method, String path, TreeMap<String, String> query, String byteRange) throws Exception {
        StringBuilder url = new StringBuilder(baseUrl).append(path);
        StringBuilder qs = new StringBuilder();
        // Keys go in as they are; values are percent-encoded as UTF-8 form data.
        for (Map.Entry<String, String> q : query.entrySet()) {
            qs.append(qs.length() == 0 ? "" : "&").append(q.getKey()).append('=').append(URLEncoder.encode(q.getValue(), StandardCharsets.UTF_8));
        }
        // The signature follows the named parameters and is added only when there is no key, so
        // stringToSign never sees it.
        if (StringUtils.isEmpty(accessKey) && !StringUtils.isEmpty(sas)) {
            qs.append(qs.length() == 0 ? "" : "&").append(sas);
        }
        if (qs.length() > 0) {
            url.append('?').append(qs);
        }
        TreeMap<String, String> headers = new TreeMap<String, String>();
        // The same headers map goes on the request and into the signed text, so both carry one
        // timestamp.
        headers.put("x-ms-date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        headers.put("x-ms-version", VERSION);
        if (byteRange != null) {
            headers.put("x-ms-range", "bytes=" + byteRange);
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.toString()))
                .method(method, HttpRequest.BodyPublishers.noBody());
        for (Map.Entry<String, String> h : headers.entrySet()) {
            request.header(h.getKey(), h.getValue());
        }
        if (!StringUtils.isEmpty(accessKey)) {
            String toSign = stringToSign(method, account, path, headers, query);
            request.header("Authorization", "SharedKey " + account + ":" + sign(accessKey, toSign));
        }
        HttpResponse<InputStream> r = java.net.http.HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
        if (r.statusCode() >= 400) {
            // The error body becomes part of the message, and the status is stored as text for
            // handleError to match.
            String detail;
            try (InputStream in = r.body()) {
                detail = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            HttpException e = new HttpException(new java.io.IOException("HTTP protocol error. " + r.statusCode() + ": " + detail));
            e.setProperty("status", String.valueOf(r.statusCode()));
            throw e;
        }
        return r;
    }

    /** The SharedKey string to sign: verb, the empty standard headers, the x-ms- headers, the resource and its query. */
    static String stringToSign(String method, String account, String path, Map<String, String> msHeaders, Map<String, String> query) {
        // For a GET of container c with comp=list and restype=container, this gives "GET" and 11
        // empty lines. Then come the x-ms-date and x-ms-version lines, then "/account/c", then
        // "comp:list" and "restype:container" on separate lines.
        StringBuilder sb = new StringBuilder(method).append('\n');
        for (int i = 0; i < 11; i++) {
            sb.append('\n');
        }
        // Header names are lowercased and sorted and values trimmed; query values below go in
        // unencoded.
        for (Map.Entry<String, String> h : new TreeMap<String, String>(msHeaders).entrySet()) {
            sb.append(h.getKey().toLowerCase()).append(':').append(h.getValue().trim()).append('\n');
        }
        sb.append('/').append(account).append(path);
        for (Map.Entry<String, String> q : new TreeMap<String, String>(query).entrySet()) {
            sb.append('\n').append(q.getKey().toLowerCase()).append(':').append(q.getValue());
        }
        return sb.toString();
    }

    static String sign(String base64Key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        // The key text is Base64; its decoded bytes key HMAC-SHA256, and the digest is returned as
        // Base64.
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(base64Key), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String encodePath(String path) {
        StringBuilder sb = new StringBuilder();
        // Each segment is encoded on its own, with "+" turned into "%20", and then rejoined with
        // "/". Leading empty segments add nothing, so "/a b" gives "a%20b".
        for (String part : path.split("/", -1)) {
            sb.append(sb.length() == 0 && part.isEmpty() ? "" : (sb.length() == 0 ? "" : "/")).append(URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return sb.toString();
    }

    private static String text(Element parent, String tag) {
        NodeList l = parent.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : l.item(0).getTextContent();
    }

    /** An RFC 1123 date of the service as ISO text. */
    private static String isoDate(String rfc1123) {
        if (StringUtils.isEmpty(rfc1123)) {
            return null;
        }
        // Empty input gives null; otherwise the instant moves to UTC, so the text ends in "Z" and
        // leaves out seconds that are zero.
        return ZonedDateTime.parse(rfc1123, DateTimeFormatter.RFC_1123_DATE_TIME).withZoneSameInstant(ZoneOffset.UTC).toOffsetDateTime().toString();
    }
}
