package DravoDor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a file a URI names, for the table reads: over HTTP, from the store its scheme names
 * (through ConnectionContext and the store's provider), or from the disk; a path through an
 * archive (a.zip/dir/f.json, x.tar.gz/f.json, f.json.gz) is read from inside the archive.
 */
public final class StorageReader {
    private StorageReader() {
    }

    /** Whether the URI names a file of a store (s3://, azureblob://, abfs://, gdrive://, ...) or one inside an archive. */
    public static boolean isStorageUri(Request request, String uri) {
        if (StringUtils.isEmpty(uri) || StringUtils.startsWith(uri, "http://", true) || StringUtils.startsWith(uri, "https://", true)) {
            return false;
        }
        if (LocalPaths.isLocal(SourceResolver.resolveType(uri, (RequestContext) request.getAttribute("connection")))) {
            return true;
        }
        String[] parts = StringUtils.splitOn(uri.replace('\\', '/'), true, "/", false);
        for (int i = 0; i < parts.length; i++) {
            String n = parts[i].toLowerCase();
            if ((n.endsWith(".zip") || n.endsWith(".tar")) && i < parts.length - 1 || n.endsWith(".gz") || n.endsWith(".tgz")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The text of the file the URI names, read with the connection's settings for its source
     * (DataSourcePaths.setupSource) and the request's own.
     */
    public static String readText(Request request, String uri) throws AuthException {
        RequestContext conn = (RequestContext) request.getAttribute("connection");
        PropertyBag settings = ParameterFactory.copyOf(request.getProperties());
        DataSourcePaths.setupSource(SourceResolver.resolveType(uri, conn), settings, conn, request);
        try (InputStream in = open(request, settings, uri)) {
            return new String(in.readAllBytes(), StringUtils.valueOrDefault(settings.getString("charset"), "UTF-8"));
        } catch (IOException e) {
            throw ErrorFactory.wrap(e, ErrorCategory.DATA_SOURCE);
        }
    }

    /** The bytes of a file: over HTTP, from its store, or from the disk, through the archives on its path. */
    public static InputStream open(Request request, PropertyBag settings, String uri) throws AuthException, IOException {
        String lower = uri.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return new HttpStreamAccessor().openRead(uri, null, false);
        }
        ConnectionType type = SourceResolver.resolveType(uri, (RequestContext) request.getAttribute("connection"));
        String path = LocalPaths.isLocal(type) ? uri : StringUtils.fromFileUri(uri);
        String[] parts = StringUtils.splitOn(path.replace('\\', '/'), false, "/", false);
        int archive = -1;
        // a gzip is read as the file it holds, also at the end of the path
        for (int i = 0; i < parts.length && archive < 0; i++) {
            ArchiveListerBase.ArchiveType t = archiveType(parts[i]);
            if (t != ArchiveListerBase.ArchiveType.UNKNOWN && (i < parts.length - 1 || t == ArchiveListerBase.ArchiveType.GZIP)) {
                archive = i;
            }
        }
        String filePath = archive < 0 ? path : String.join("/", java.util.Arrays.copyOf(parts, archive + 1));
        File local;
        boolean temp = LocalPaths.isLocal(type);
        if (temp) {
            local = download(request, settings, filePath);
        } else {
            local = new File(filePath);
        }
        try {
            if (archive < 0) {
                byte[] bytes = readAll(new FileInputStream(local));
                return new java.io.ByteArrayInputStream(bytes);
            }
            String[] rest = java.util.Arrays.copyOfRange(parts, archive + 1, parts.length);
            return new java.io.ByteArrayInputStream(readEntry(local, archiveType(parts[archive]), rest));
        } finally {
            if (temp) {
                StringUtils.deleteFolder(local.getParent());
            }
        }
    }

    private static ArchiveListerBase.ArchiveType archiveType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".zip")) {
            return ArchiveListerBase.ArchiveType.ZIP;
        }
        if (n.endsWith(".tar")) {
            return ArchiveListerBase.ArchiveType.TAR;
        }
        if (n.endsWith(".gz") || n.endsWith(".tgz")) {
            return ArchiveListerBase.ArchiveType.GZIP;
        }
        return ArchiveListerBase.ArchiveType.UNKNOWN;
    }

    /** Copies a file of a store to a temporary file through the store's provider. */
    private static File download(Request request, PropertyBag settings, String uri) throws AuthException, IOException {
        ConnectionContext ctx = new ConnectionContext(request, settings, uri);
        EntryProvider entries = ctx.open();
        // named as the file, so that a gzip's entry is named after it
        File folder = new File(StringUtils.getTempFolder(), StringUtils.newUniqueName());
        folder.mkdirs();
        File local = new File(folder, StringUtils.splitOn(uri, true, "/", false)[StringUtils.splitOn(uri, true, "/", false).length - 1]);
        try {
            if (!(entries instanceof StorageProvider)) {
                throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "Files of '{0}' cannot be read.", uri);
            }
            StorageProvider provider = (StorageProvider) entries;
            FileTarget target = new FileTarget(local.getPath(), false);
            try {
                provider.getOperations().setOutput(target);
                String path = ctx.getCdataInternalPath();
                provider.download(new FileEntry(ctx.getConnectionType(), path));
            } finally {
                target.close();
                provider.getOperations().reset();
            }
        } finally {
            entries.close();
        }
        return local;
    }

    /**
     * The bytes of the entry that the path parts name inside the archive; an archive on the way is
     * opened in turn. A gzip's content is its one entry, and adds no path part.
     */
    private static byte[] readEntry(File archive, ArchiveListerBase.ArchiveType type, String[] parts) throws IOException {
        File work = new File(StringUtils.getTempFolder(), StringUtils.newUniqueName());
        try {
            ArchiveListerBase.ArchiveReader reader = new ArchiveListerBase.ArchiveReader(archive.getPath(), type);
            reader.open();
            try {
                reader.setExtractFolder(work.getPath());
                String entry;
                int used;
                if (type == ArchiveListerBase.ArchiveType.GZIP) {
                    entry = reader.getEntryName(0);
                    used = 0;
                } else {
                    used = 0;
                    StringBuilder name = new StringBuilder();
                    while (used < parts.length) {
                        name.append(name.length() > 0 ? "/" : "").append(parts[used++]);
                        if (archiveType(parts[used - 1]) != ArchiveListerBase.ArchiveType.UNKNOWN && used < parts.length) {
                            break;
                        }
                    }
                    entry = name.toString();
                }
                File extracted = new File(work, entry);
                if (!extracted.getCanonicalPath().startsWith(work.getCanonicalPath() + File.separator)) {
                    throw new IOException("The entry '" + entry + "' lies outside the archive's folder.");
                }
                reader.extract(entry);
                String[] rest = java.util.Arrays.copyOfRange(parts, used, parts.length);
                ArchiveListerBase.ArchiveType inner = archiveType(entry);
                if (inner != ArchiveListerBase.ArchiveType.UNKNOWN && rest.length > 0) {
                    return readEntry(extracted, inner, rest);
                }
                return readAll(new FileInputStream(extracted));
            } finally {
                reader.close();
            }
        } finally {
            StringUtils.deleteFolder(work.getPath());
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            i.transferTo(out);
            return out.toByteArray();
        }
    }
}
