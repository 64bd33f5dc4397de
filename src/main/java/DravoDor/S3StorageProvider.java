package DravoDor;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.util.Map;

/**
 * The objects of an S3 bucket (s3://bucket/path) through S3FileSystem; a download GETs the
 * object, signed like the listing. Requests go to StorageBaseURL when it is set.
 */
public class S3StorageProvider implements StorageProvider {
    private final ConnectionContext context;
    private final CommandOperations operations;

    public S3StorageProvider(ConnectionContext context, CommandOperations operations) {
        this.context = context;
        this.operations = operations;
    }

    private String endpoint() throws AuthException {
        return StringUtils.valueOrDefault(context.getProperty("StorageBaseURL"), context.getConnectionProperty("StorageBaseURL"));
    }

    @Override
    public FileList list(FileEntry folder) throws AuthException {
        S3Util.setEndpoint(endpoint());
        S3FileSystem fs = new S3FileSystem(context, operations);
        try {
            return fs.listFiles(folder);
        } finally {
            fs.close();
            S3Util.setEndpoint(null);
        }
    }

    /** Whether the object exists: an error naming the bucket or the path when it does not. */
    public void checkExists(FileEntry key) throws AuthException {
        S3Util.setEndpoint(endpoint());
        S3FileSystem fs = new S3FileSystem(context, operations);
        try {
            fs.checkExists(key);
        } finally {
            fs.close();
            S3Util.setEndpoint(null);
        }
    }

    /** Checks that the object exists (a missing bucket or path is named in the error), then GETs it. */
    @Override
    public void download(FileEntry file) throws AuthException {
        checkExists(file);
        String region = context.getConnectionProperty("Region");
        S3Util.setEndpoint(endpoint());
        try {
            String url = S3Util.buildUrl(region, context.getParam("BucketName"), file.getPath(), "");
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).GET();
            String accessKey = context.getConnectionProperty("AccessKey");
            if (StringUtils.equalsIgnoreCase(context.getConnectionProperty("authscheme"), "OAUTH")) {
                request.header("Authorization", "Bearer " + context.getProperty("token"));
            } else {
                for (Map.Entry<String, String> h : S3Util.sign("GET", url, accessKey, context.getConnectionProperty("SecretKey"), region,
                        java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC))).entrySet()) {
                    request.header(h.getKey(), h.getValue());
                }
            }
            try (InputStream in = StorageUtils.send(request.build(), java.util.function.UnaryOperator.identity()).body()) {
                in.transferTo(operations.getOutputStream());
            }
        } catch (AuthException e) {
            throw e;
        } catch (Exception e) {
            throw ErrorFactory.wrap(e);
        } finally {
            S3Util.setEndpoint(null);
        }
    }

    @Override
    public CommandOperations getOperations() {
        return operations;
    }

    @Override
    public void close() {
        operations.reset();
    }
}
