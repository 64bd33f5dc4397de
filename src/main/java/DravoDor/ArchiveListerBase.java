/*
 * Shared base of listers that look inside archive files. It maps a file name to an ArchiveType,
 * builds entry paths below the archive's path, and reads an archive through ArchiveReader.
 * ArchiveReader must be opened before it lists names. A zip reader then stays open until close, so
 * that its entries can be extracted.
 */
package DravoDor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * Base of a listing that reads the entries of the archives it finds (zip, tar, gzip).
 */
abstract class ArchiveListerBase {
    enum ArchiveType {
        UNKNOWN, ZIP, TAR, GZIP
    }

    protected final StorageProvider provider;
    protected final ConnectionContext context;
    protected final CommandOperations transfer;
    /** Whether the files are on a remote store, so that an archive is downloaded before it is read. */
    protected final boolean remote;

    protected ArchiveListerBase(StorageProvider provider, ConnectionContext context, CommandOperations transfer) {
        this.provider = provider;
        this.context = context;
        this.transfer = transfer;
        this.remote = LocalPaths.isLocal(context.getConnectionType());
    }

    protected abstract void scanFolder(FileEntry folder) throws AdoException;

    protected abstract void collectArchiveEntries(FileEntry folder, ArchiveType archiveType, String localPath, String[] path,
            int nextLevel, String fullPath) throws AdoException;

    /**
     * Matching ignores case and looks only at the last suffix, so "data.tar.gz" is GZIP rather
     * than TAR; a null name is UNKNOWN, and so is a name ending in "/", which is a folder.
     */
    protected ArchiveType detectArchiveType(String name) {
        String n = name == null ? "" : name.toLowerCase();
        if (n.endsWith("/")) {
            return ArchiveType.UNKNOWN;
        }
        if (n.endsWith(".zip")) {
            return ArchiveType.ZIP;
        }
        if (n.endsWith(".tar")) {
            return ArchiveType.TAR;
        }
        if (n.endsWith(".gz") || n.endsWith(".tgz")) {
            return ArchiveType.GZIP;
        }
        return ArchiveType.UNKNOWN;
    }

    /** The path of an archive entry below the archive's path, with "/" between the parts. */
    protected String buildEntryPath(String folderPath, String entryName) {
        // Backslashes in both parts become "/" and one leading "/" of the entry is dropped: folder
        // "C:\in\a.zip" and entry "/x\f.txt" give "C:/in/a.zip/x/f.txt".
        String folder = folderPath.replace('\\', '/');
        String name = entryName.replace('\\', '/');
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        return folder.endsWith("/") ? folder + name : folder + "/" + name;
    }

    protected ArchiveReader openArchive(String localPath, ArchiveType type) throws AdoException {
        if (type == ArchiveType.UNKNOWN) {
            throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "'{0}' is not an archive.", localPath);
        }
        // The reader comes back unopened; it lists no names until open() runs.
        return new ArchiveReader(localPath, type);
    }

    /**
     * The entries of one archive file. A gzip has one entry: the file name without ".gz" (a
     * ".tgz" holds a ".tar").
     */
    static class ArchiveReader {
        private final String path;
        private final ArchiveType type;
        private final List<String> names = new ArrayList<String>();
        private ZipFile zip;
        private String extractFolder;

        public ArchiveReader(String path, ArchiveType type) {
            this.path = path;
            this.type = type;
        }

        public void open() throws IOException {
            // Cleared so that opening again lists each entry once, not twice.
            names.clear();
            if (type == ArchiveType.ZIP) {
                // The ZipFile is kept open here because openEntry reads zip entries through it.
                zip = new ZipFile(path);
                zip.stream().forEach(e -> names.add(e.getName()));
            } else if (type == ArchiveType.TAR) {
                try (TarArchiveInputStream in = new TarArchiveInputStream(new FileInputStream(path))) {
                    TarArchiveEntry e;
                    while ((e = in.getNextEntry()) != null) {
                        // A tar folder gets a trailing "/" when it lacks one, so it looks like a
                        // zip folder entry.
                        names.add(e.isDirectory() && !e.getName().endsWith("/") ? e.getName() + "/" : e.getName());
                    }
                }
            } else {
                String name = new File(path).getName();
                String lower = name.toLowerCase();
                // The single name keeps the file's own case: "Logs.TGZ" gives "Logs.tar" and
                // "a.csv.gz" gives "a.csv".
                names.add(lower.endsWith(".tgz") ? name.substring(0, name.length() - 4) + ".tar" : name.substring(0, name.length() - 3));
            }
        }

        public int getEntryCount() {
            return names.size();
        }

        public String getEntryName(int i) {
            return names.get(i);
        }

        public void setExtractFolder(String folder) {
            this.extractFolder = folder;
        }

        /** Writes the entry's bytes under the extract folder, at its name. */
        public void extract(String entryName) throws IOException {
            // setExtractFolder must have been called first; the entry name, which may hold
            // folders, is resolved below it, and missing parent folders are created.
            File target = new File(extractFolder, entryName);
            target.getParentFile().mkdirs();
            try (InputStream in = openEntry(entryName); OutputStream out = new FileOutputStream(target)) {
                // openEntry returns null when the name is not found; try-with-resources skips
                // closing a null resource.
                if (in == null) {
                    throw new IOException("The archive '" + path + "' has no entry '" + entryName + "'.");
                }
                in.transferTo(out);
            }
        }

        private InputStream openEntry(String entryName) throws IOException {
            if (type == ArchiveType.ZIP) {
                ZipEntry e = zip.getEntry(entryName);
                return e == null ? null : zip.getInputStream(e);
            }
            // A gzip holds one stream, so the entry name is not checked and the whole file is
            // decompressed.
            if (type == ArchiveType.GZIP) {
                return new GZIPInputStream(new FileInputStream(path));
            }
            // Tar has no index: the stream is read from the start until the name matches. It is
            // returned at that entry, so reads yield only that entry's bytes.
            TarArchiveInputStream in = new TarArchiveInputStream(new FileInputStream(path));
            TarArchiveEntry e;
            while ((e = in.getNextEntry()) != null) {
                if (e.getName().equals(entryName)) {
                    return in;
                }
            }
            // Closed here because no caller receives this stream when the name is missing.
            in.close();
            return null;
        }

        public void close() {
            // Only a zip keeps a file open between calls, since tar and gzip streams are opened
            // per entry; a failure to close is ignored.
            try {
                if (zip != null) {
                    zip.close();
                }
            } catch (IOException e) {
                // the archive was only read
            }
            zip = null;
        }
    }
}
