package DravoDor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * storageFiles: the files a URI names (DataSourcePaths: globs, lists, stores named by the URI's
 * scheme, archives), one row each: file:uri, file:multiple (whether the URI names several files).
 * With readcontent=true each row also has file:content, the file's text (offset and length read
 * a range of it); a file inside an archive is read from the archive.
 * Inputs: URI (else the connection's), URISeparator (else the connection's, else ";"),
 * IncludeFiles, readcontent, offset, length.
 */
public class StorageFilesOperation implements Authenticator {
    @Override
    public String getName() {
        return "storageFiles";
    }

    @Override
    public void execute(Request request) throws AuthException {
        RequestContext conn = (RequestContext) request.getAttribute("connection");
        PropertyBag settings = ParameterFactory.copyOf(request.getProperties());
        settings.setValue("URI", DataSourcePaths.resolveUri(conn, settings));
        String sep = StringUtils.defaultIfEmpty(settings.getString("URISeparator"),
                StringUtils.defaultIfEmpty(conn.getString("URISeparator"), ";"));
        String first = java.util.Arrays.stream(StringUtils.splitOn(settings.getString("URI"), true, sep, true)).findFirst().orElse("");
        DataSourcePaths.setupSource(SourceResolver.resolveType(first, conn), settings, conn, request);

        ArrayList<String> files = DataSourcePaths.getDataSourceFiles(request, settings, sep, '*');
        boolean multiple = DataSourcePaths.isMultipleFileSource(settings, files, sep, '*');
        boolean content = StringUtils.toBoolean(request.getString("readcontent"), false);
        long offset = StringUtils.toInt(request.getString("offset"), 0);
        long length = StringUtils.toInt(request.getString("length"), -1);
        for (String file : files) {
            request.setValue("file:uri", file);
            request.setValue("file:multiple", String.valueOf(multiple));
            if (content) {
                try (InputStream in = new RangeInputStream(StorageReader.open(request, settings, file), offset, length, true)) {
                    request.setValue("file:content", new String(in.readAllBytes(), StringUtils.valueOrDefault(settings.getString("charset"), "UTF-8")));
                } catch (IOException e) {
                    throw ErrorFactory.wrap(e);
                }
            }
            request.push();
        }
    }
}
