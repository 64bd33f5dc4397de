package DravoDor;

import java.io.File;

/**
 * Path helpers by source type.
 */
public final class LocalPaths {
    private LocalPaths() {
    }

    /**
     * True for the types whose files are listed through a provider with "/" paths (the remote
     * stores); false for paths on this machine, which are globbed on the disk.
     */
    public static boolean isLocal(ConnectionType type) {
        return type != null && type.isListed();
    }

    /** The path with the separators of this machine. */
    public static String normalizePath(String path) {
        if (path == null) {
            return null;
        }
        return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    public static FileList emptyList() {
        return new FileList();
    }
}
