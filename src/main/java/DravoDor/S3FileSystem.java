/*
 * Lists and checks objects in one S3 bucket over HTTP, authenticating either with an OAuth bearer
 * token or with a signed access key and secret key. The constructor reads the region, keys and
 * bucket name, then resolves the auth scheme, failing early on missing settings. listObjects pages
 * through the bucket listing with continuation tokens, and ListResultHandler turns each listing
 * row into a FileEntry. checkExists sends a GET through sendRequest, which stores the last
 * HttpSession so that close and reset can close or release it. Not-found errors are mapped to
 * bucket or path errors.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class S3FileSystem implements FileSystem {

    private final ConnectionContext config;
    private final CommandOperations operations;
    /**
     * Holds the session from the most recent sendRequest call; null until the first request.
     */
    private HttpSession session;

    private final String region;
    private final String accessKey;
    private final String secretKey;
    private final Request client;
    private final String bucketName;

    /**
     * Fixed at construction; it selects signing or a bearer header per request and decides which
     * credentials go into list arguments.
     */
    private final AuthScheme authScheme;

    enum AuthScheme {OAUTH, IAMSecretKey}

    public S3FileSystem(ConnectionContext config, CommandOperations operations) throws AuthException {
        this.operations = operations;
        this.config = config;
        this.client = config.getContext();

        accessKey = this.config.getConnectionProperty("AccessKey");
        secretKey = this.config.getConnectionProperty("SecretKey");

        region = this.config.getConnectionProperty("Region");

        bucketName = this.config.getParam("BucketName");

        // Must come after the field reads above, since it validates region, accessKey and
        // secretKey.
        authScheme = resolveAuthScheme();
    }

    @Override
    public void checkExists(FileEntry key) throws AuthException {
        // Object URL for the entry's path with no query string; a failing GET is translated below.
        String objectUrl = S3Util.buildUrl(region, bucketName, key.getPath(), "");
        try {
            sendRequest("GET", authScheme, objectUrl, operations);
        } catch (ServiceException e) {
            throw translateError(key, e);
        }
    }

    @Override
    public FileList listFiles(FileEntry key) throws AuthException {
        // Recursion needs IncludeSubdirectories and a DirectoryRetrievalDepth other than 0; the
        // default -1 allows it, while 0 forces a single level even with subdirectories on.
        boolean listObjectsRecursively = config.getBooleanProperty("IncludeSubdirectories", false)
                && config.getIntProperty("DirectoryRetrievalDepth", -1) != 0;

        // pageSize -1 sends no max-keys and never stops by count, so every page is fetched.
        return listObjects(key, listObjectsRecursively, -1, true);
    }

    public FileList listObjects(FileEntry key, boolean recursive, int pageSize, boolean populateMetadata) throws AuthException {
        PropertyBag args = client.createItem();
        // Arguments start as a copy of the connection properties, and the keys set below override
        // them on each page.
        StringUtils.copyProperties(config.getProperties(), args, false);

        // Without metadata, an empty result container is used.
        FileList fileList = populateMetadata ? StorageUtils.createResults(config) : StorageUtils.createEmptyResults();
        ListResultHandler handler = new ListResultHandler(config.getConnectionType(), fileList);
        String prefix = key.getPath();
        boolean hasPrefix = !StringUtils.isNullOrEmpty(prefix);
        // The prefix is made to end in a slash so only that folder's contents match, so logs
        // becomes logs/; an empty path lists from the bucket root with no prefix.
        if (hasPrefix && !prefix.endsWith("/")) {
            prefix = prefix + "/";
        }

        String continuationToken = null;
        do {
            List<ParamPair> queryParams = new ArrayList<ParamPair>();
            // list-type 2 selects the continuation-token listing, and the previous page's token is
            // passed back to get the next page.
            queryParams.add(new ParamPair("list-type", "2"));
            if (hasPrefix) {
                queryParams.add(new ParamPair("prefix", prefix));
            }
            if (!StringUtils.isNullOrEmpty(continuationToken)) {
                queryParams.add(new ParamPair("continuation-token", continuationToken));
            }
            if (!recursive) {
                // With a slash delimiter the listing stops at the next slash, so deeper keys come
                // back grouped as prefixes instead of one by one.
                queryParams.add(new ParamPair("delimiter", "/"));
            }
            if (pageSize > 0) {
                // pageSize also caps the keys returned per request.
                queryParams.add(new ParamPair("max-keys", StringUtils.fromInt(pageSize)));
            }

            args.setValue("url", S3Util.buildUrl(region, bucketName, "", SettingsCopier.toQueryString(queryParams, true)));
            args.setValue("disablePageProvider", "true");

            // Under OAUTH the access key is blanked over any copied value, and the secret key and
            // region are left as copied.
            args.setValue("AccessKey", authScheme == AuthScheme.IAMSecretKey ? accessKey : "");
            if (authScheme == AuthScheme.IAMSecretKey) {
                args.setValue("SecretKey", secretKey);
                args.setValue("Region", region);
            }

            try {
                handler.onRows(new ArrayList<PropertyBag>(java.util.Arrays.asList(client.executeOperation(new S3ListOperation(), args))));
            } catch (ServiceException e) {
                throw translateError(key, e);
            }
            // An empty token from the handler ends the loop.
            continuationToken = handler.getNextToken();
        } while (!StringUtils.isNullOrEmpty(continuationToken) && (pageSize < 0 || handler.getFiles().size() < pageSize));
        return handler.getFiles();
    }

    /**
     * Collects listing rows into the shared FileList and remembers the latest continuation token.
     */
    class ListResultHandler implements RowHandler {
        private final ConnectionType connector;
        private final FileList files;
        private String nextToken;

        public ListResultHandler(ConnectionType connector, FileList files) {
            this.connector = connector;
            this.files = files;
        }

        @Override
        public void handleRow(PropertyBag row) throws AuthException {
            // Overwritten by every row, so the last row's value decides whether another page is
            // requested.
            nextToken = row.getString("rows@next");

            // Stays -1 when the timestamp is absent or cannot be parsed; parse failures are
            // swallowed.
            long lastModified = -1;
            try {
                String lastModifiedStr = row.getString("lastmodified");
                if (!StringUtils.isNullOrEmpty(lastModifiedStr)) {
                    lastModified = Clock.parse(lastModifiedStr).getTime();
                }
            } catch (Exception ignore) {
            }

            // Object rows carry key, and folder rows from a delimited listing carry Prefix; key is
            // preferred, with Prefix as the fallback.
            String path = StringUtils.coalesce(
                    row.getString("key"),
                    row.getString("Prefix"));

            if (StringUtils.isNullOrEmpty(path)) { // avoid empty string
                return;
            }

            // A trailing slash marks a folder. For a/b/c.txt the entry is a file named c.txt; for
            // a/b/ the slash is stripped and the folder is named b.
            boolean isFile = (path.charAt(path.length() - 1) != '/');
            String name = isFile ? path : path.substring(0, (path.length() - 1));
            int lastIndexOfSlash = name.lastIndexOf("/");
            if (lastIndexOfSlash != -1) {
                name = name.substring(lastIndexOfSlash + 1);
            }

            FileEntry fileEntry = new FileEntry(
                    connector,
                    path,
                    name,
                    isFile,
                    lastModified
            );
            files.add(fileEntry);
        }

        public FileList getFiles() {
            return files;
        }

        public String getNextToken() {
            return nextToken;
        }
    }

    @Override
    public void close() {
        // Closes the operations and the session from the last request; either may be null.
        if (operations != null) {
            operations.close();
        }
        if (session != null) {
            session.close();
        }
    }

    @Override
    public void reset() {
        // Unlike close, this resets the operations and only releases the session.
        if (operations != null) {
            operations.reset();
        }
        if (session != null) {
            session.release();
        }
    }

    private void sendRequest(String method, AuthScheme scheme, String targetUrl, CommandOperations operations) throws AuthException {
        HttpRequestSettings hrc = new HttpRequestSettings(config.getProperties(), config.getLogger());
        // Asks for JSON and reads the error message and code from either the JSON or the XML error
        // body paths.
        hrc.setAccept("application/json");

        Hashtable ht = new Hashtable();
        ht.put("errormessagepath", new String[]{"/json/message", "/Error/Message"});
        ht.put("errorcodepath", new String[]{"/json/code", "/Error/Code"});
        hrc.applyOverrides(ht);
        hrc.setTargetUrl(targetUrl);

        // IAM keys sign the request with the method, URL, keys and region; OAUTH sends the token
        // as a Bearer header.
        if (scheme == AuthScheme.IAMSecretKey) {
            S3Util.sign(hrc, method, targetUrl, accessKey, secretKey, region);
        } else if (scheme == AuthScheme.OAUTH) {
            hrc.setAuthorization("Bearer " + config.getProperty("token"));
        }

        // Each call creates a new session and stores it, so close and reset act on the most recent
        // one.
        session = new HttpSession(hrc);
        try {
            if (operations != null) {
                operations.setRequest(hrc.createErrorBuilder(method));
                session.attach(operations);
            }
            session.send(method);
        } finally {
            // The session is released whether send succeeds or throws.
            session.release();
        }
    }

    private AuthScheme resolveAuthScheme() throws AuthException {
        // Region is checked before the scheme, so a missing region fails even for OAUTH.
        if (StringUtils.isNullOrEmpty(region)) {
            throw ErrorFactory.create("A region could not be resolved for this bucket.");
        }

        // The authscheme property selects OAUTH case-insensitively, which also needs a token.
        // IAMSecretKey and HMAC both select key signing and need both keys, and any other value
        // fails.
        if (StringUtils.equalsIgnoreCase(config.getConnectionProperty("authscheme"), "OAUTH")) {
            if (StringUtils.isNullOrEmpty(config.getProperty("token"))) {
                throw ErrorFactory.create("Access Token is null.");
            }
            return AuthScheme.OAUTH;
        } else if (StringUtils.isOneOf(
                new String[]{"IAMSecretKey", "HMAC"},
                config.getConnectionProperty("authscheme"),
                true)) {
            if (StringUtils.isNullOrEmpty(accessKey)) {
                throw ErrorFactory.create("An Access Key must be specified.");
            }
            if (StringUtils.isNullOrEmpty(secretKey)) {
                throw ErrorFactory.create("A Secret Key must be specified.");
            }
            return AuthScheme.IAMSecretKey;
        } else {
            throw ErrorFactory.create("Please select an auth scheme in order to authenticate. Check documentation for more info.");
        }
    }

    private ServiceException translateError(FileEntry key, ServiceException e) {
        // Only a 404 status changes the error, and the first error entry decides it: NoSuchBucket
        // maps to a bucket error, and anything else, including NoSuchKey, maps to a path error. An
        // empty error list returns e unchanged.
        for (ErrorBuilder error : e.getErrors()) {
            if ("404".equals(ErrorFactory.getStatusCode(e))) {
                if (StringUtils.contains(error.getMessage(), "NoSuchBucket", false)) {
                    return ErrorFactory.forResource("bucket", bucketName, e);
                }

                if (StringUtils.contains(error.getMessage(), "NoSuchKey", false)) {
                    return ErrorFactory.forPath(key.getPath(), e);
                }

                return ErrorFactory.forPath(key.getPath(), e);
            }
        }

        // otherwise the original error is returned
        return e;
    }

}
