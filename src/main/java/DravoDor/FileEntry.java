/*
 * Describes one file or folder of a connection type: a fixed path, name, kind and times, plus a
 * changeable map of extra text values. A null path is stored as "", and times not given are 0.
 * Cloning copies the extra map, so the copy can be changed on its own.
 */
package DravoDor;

import java.util.HashMap;

/**
 * A file or folder of a source: its path inside the source, its name and whether it is a file.
 */
public class FileEntry implements Cloneable {
    /** What a path names, when asked without listing it. */
    public enum Kind {
        UNKNOWN, FILE, DIRECTORY
    }

    private final ConnectionType type;
    private final String path;
    private final String name;
    private final boolean file;
    private final long modified;
    private final long created;
    private HashMap<String, String> extraInfo = new HashMap<String, String>();

    /** A folder given by its path; a path not ending in "/" names a file. */
    public FileEntry(ConnectionType type, String path) {
        // The name is the last path segment, ignoring a trailing "/": "a/b/" gives folder "b" and
        // "a/c.txt" gives file "c.txt". A null path gives the name "" and counts as a file.
        this(type, path, nameOf(path), path == null || !path.endsWith("/"));
    }

    public FileEntry(ConnectionType type, String path, String name, boolean isFile) {
        this(type, path, name, isFile, 0L, 0L);
    }

    public FileEntry(ConnectionType type, String path, String name, boolean isFile, long modified) {
        this(type, path, name, isFile, modified, 0L);
    }

    public FileEntry(ConnectionType type, String path, String name, boolean isFile, long modified, long created) {
        this.type = type;
        this.path = path == null ? "" : path;
        this.name = name;
        this.file = isFile;
        this.modified = modified;
        this.created = created;
    }

    private static String nameOf(String path) {
        if (path == null) {
            return "";
        }
        // Only one trailing "/" is dropped; with no "/" at all, lastIndexOf returns -1 and the
        // whole path is the name.
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }

    public ConnectionType getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    /** The path inside the source (as getPath). */
    public String getAbsolutePath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public boolean isFile() {
        return file;
    }

    public boolean isDirectory() {
        return !file;
    }

    public long getModified() {
        return modified;
    }

    public long getCreated() {
        return created;
    }

    public String getExtraInfo(String key) {
        return extraInfo.get(key);
    }

    public void setExtraInfo(String key, String value) {
        extraInfo.put(key, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public FileEntry clone() {
        try {
            FileEntry copy = (FileEntry) super.clone();
            // Without its own map the copy would share extraInfo with the original; the other
            // fields are final and are shared.
            copy.extraInfo = (HashMap<String, String>) extraInfo.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            // Not reached, since this class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // The stored path, so "" for an entry made with a null one.
        return path;
    }
}
