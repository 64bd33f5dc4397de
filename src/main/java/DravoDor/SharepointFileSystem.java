/*
 * Reads a SharePoint site's document folders and files over its REST API and hands them to the
 * storage layer as FileEntry lists or as a downloaded byte stream. Every request goes through get,
 * which joins the site URL from site with an API path whose folder or file argument comes from
 * literal, and sends it with the bearer token from the context. list and download differ only in
 * the API call and in what they do with the reply body. The two inner Authenticator classes build
 * the Azure AD sign-in URL and fetch the access token that get later sends.
 */
package DravoDor;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * The files of a SharePoint site (sprest://folder/path) through its REST API: a folder is listed
 * with GetFolderByServerRelativeUrl('...')/Files and /Folders, a file read with
 * GetFileByServerRelativeUrl('...')/$value. The site is StorageBaseURL (or SharepointUrl); a path is
 * taken below the site's own path. Requests carry the OAuth token as a bearer token.
 */
public class SharepointFileSystem implements StorageProvider {
    /**
     * Holds StorageBaseURL and the token, both read again on each request, so a changed property
     * takes effect on the next call.
     */
    private final ConnectionContext context;
    private final CommandOperations operations;

    public SharepointFileSystem(ConnectionContext context, CommandOperations operations) {
        this.context = context;
        this.operations = operations;
    }

    @Override
    public FileList list(FileEntry folder) throws AuthException {
        // Leading and trailing slashes are dropped so the path joins cleanly into both the
        // server-relative URL and the child paths: "/Shared Documents/reports/" becomes "Shared
        // Documents/reports", and "/" becomes the empty site root.
        String path = folder.getPath().replaceAll("^/+", "").replaceAll("/+$", "");
        FileList list = StorageUtils.createResults(context);
        // Files are fetched and added first, then subfolders, with one request for each kind.
        for (String kind : new String[] { "Files", "Folders" }) {
            String json;
            // The try closes the response stream after the whole body has been read as UTF-8 text;
            // a read failure is wrapped as the storage error.
            try (InputStream in = get("_api/web/GetFolderByServerRelativeUrl('" + literal(path) + "')/" + kind).body()) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (java.io.IOException e) {
                throw ErrorFactory.wrap(e);
            }
            boolean dir = kind.equals("Folders");
            // The reply's value array holds one object per item; get asks for odata=nometadata,
            // whose replies carry this array at the top level.
            for (Object o : (List<Object>) ((Map<String, Object>) JsonDocument.parseTree(json)).get("value")) {
                Map<String, Object> f = (Map<String, Object>) o;
                String name = String.valueOf(f.get("Name"));
                // Child paths are relative to the site, and folders end in a slash: under "Shared
                // Documents/reports", file a.csv gives "Shared Documents/reports/a.csv" and folder
                // old gives "Shared Documents/reports/old/". At the root the name stands alone.
                String p = (path.isEmpty() ? "" : path + "/") + name + (dir ? "/" : "");
                Object modified = f.get("TimeLastModified");
                // The flag is true for files and false for folders; an item without
                // TimeLastModified gets -1 as its time.
                list.add(new FileEntry(context.getConnectionType(), p, name, !dir, modified == null ? -1 : Clock.parse(modified.toString()).getTime()));
            }
        }
        return list;
    }

    @Override
    public void download(FileEntry file) throws AuthException {
        // Only leading slashes are stripped; the rest of the path goes to literal as given.
        String path = file.getPath().replaceAll("^/+", "");
        // $value returns the raw file content, which is copied straight into the operations'
        // output stream; only the response stream is closed here.
        try (InputStream in = get("_api/web/GetFileByServerRelativeUrl('" + literal(path) + "')/$value").body()) {
            in.transferTo(operations.getOutputStream());
        } catch (java.io.IOException e) {
            throw ErrorFactory.wrap(e);
        }
    }

    /**
     * Looked up on the current properties first, then the connection's; an empty value stops the
     * request with a message.
     */
    private String site() throws AuthException {
        String base = StringUtils.valueOrDefault(context.getProperty("StorageBaseURL"), context.getConnectionProperty("StorageBaseURL"));
        if (StringUtils.isEmpty(base)) {
            throw ErrorFactory.create("StorageBaseURL must be set to the SharePoint site URL.");
        }
        return base.endsWith("/") ? base : base + "/";
    }

    /** The server-relative URL of the path below the site, quoted for an OData string and URL-encoded. */
    private String literal(String path) throws AuthException {
        String serverRelative = URI.create(site()).getPath().replaceAll("/+$", "") + "/" + path;
        StringBuilder sb = new StringBuilder();
        // Single quotes are doubled before encoding so they stay escaped inside the OData string
        // literal. Splitting with -1 keeps empty segments, so the leading slash survives as an
        // empty first segment.
        String[] segments = serverRelative.replace("'", "''").split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            // Each segment is encoded on its own so the slashes stay literal, and URLEncoder's "+"
            // for a space is turned into %20: "/sites/team/My Docs/o'k.csv" ends as
            // "/sites/team/My%20Docs/o%27%27k.csv".
            sb.append(i == 0 ? "" : "/").append(URLEncoder.encode(segments[i], StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return sb.toString();
    }

    private HttpResponse<InputStream> get(String relative) throws AuthException {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(site() + relative))
                    .header("Accept", "application/json;odata=nometadata")
                    .header("Authorization", "Bearer " + context.getProperty("token")).GET().build();
            return StorageUtils.send(request, SharepointFileSystem::message);
        } catch (AuthException e) {
            throw e;
        } catch (Exception e) {
            throw ErrorFactory.wrap(e);
        }
    }

    /** The message of a SharePoint error reply (odata.error's message, or error_description); else the reply. */
    private static String message(String reply) {
        try {
            // A reply that is not a JSON object makes the parse or a cast throw, which falls back
            // to the raw reply.
            Map<String, Object> error = (Map<String, Object>) JsonDocument.parseTree(reply);
            if (error.get("odata.error") instanceof Map) {
                Object m = ((Map<String, Object>) error.get("odata.error")).get("message");
                // The message of odata.error may be a plain string or an object holding the text
                // under value: {"odata.error":{"message":{"value":"File Not Found."}}} yields
                // "File Not Found.".
                return String.valueOf(m instanceof Map ? ((Map<String, Object>) m).get("value") : m);
            }
            // An OAuth-style error carries its text in error_description; when neither field is
            // present, the whole reply is returned.
            return error.get("error_description") != null ? error.get("error_description").toString() : reply;
        } catch (RuntimeException notJson) {
            return reply;
        }
    }

    @Override
    public CommandOperations getOperations() {
        return operations;
    }

    @Override
    public void close() {
        // Closing resets the shared operations object that download writes into.
        operations.reset();
    }

    /** The Azure AD authorization URL for the site (its output URL), with the site's scope. */
    class AuthorizationCall implements Authenticator {
        @Override
        public String getName() {
            return "SharepointAuthorizationCall";
        }

        @Override
        public void execute(Request request) throws AuthException {
            RequestContext conn = (RequestContext) request.getAttribute("connection");
            URI site = URI.create(StringUtils.valueOrDefault(request.getString("StorageBaseURL"), conn.getProperty("StorageBaseURL")));
            String scope = site.getScheme() + "://" + site.getAuthority() + "/.default offline_access";
            request.setValue("URL", AudienceBuilder.authorizeUrl(conn.getProperty("AzureEnvironment"), StringUtils.defaultIfEmpty(conn.getProperty("AzureTenant"), "common"), 2)
                    + "?response_type=code&client_id=" + URLEncoder.encode(StringUtils.defaultIfEmpty(conn.getProperty("OAuthClientId"), ""), StandardCharsets.UTF_8)
                    + "&redirect_uri=" + URLEncoder.encode(StringUtils.defaultIfEmpty(conn.getProperty("CallbackURL"), "http://localhost"), StandardCharsets.UTF_8)
                    + "&scope=" + URLEncoder.encode(scope, StandardCharsets.UTF_8));
            request.push();
        }
    }

    /**
     * A new access token from Azure AD (OAuthAuthenticator with AzureAuthenticator's settings), as
     * OAuthAccessToken; its resource is AzureResource, else the site's root.
     */
    class TokenCall implements Authenticator {
        @Override
        public String getName() {
            return "SharepointTokenCall";
        }

        @Override
        public void execute(Request request) throws AuthException {
            RequestContext conn = (RequestContext) request.getAttribute("connection");
            // A StorageBaseURL given on the request wins over the connection's property, as in
            // AuthorizationCall.
            URI site = URI.create(StringUtils.valueOrDefault(request.getString("StorageBaseURL"), conn.getProperty("StorageBaseURL")));
            ConnectionSettings settings = new ConnectionPropsWrapper(conn);
            AzureAuthenticator authenticator = new AzureAuthenticator();
            PropertyBag params = authenticator.configureAuthentication(request, request.createItem(), settings);
            request.setValue("OAuthAccessToken", new OAuthAuthenticator().runOAuthFlow(request, authenticator, params, settings,
                    StringUtils.defaultIfEmpty(conn.getProperty("AzureResource"), site.getScheme() + "://" + site.getAuthority()), false));
            request.push();
        }
    }
}
