/*
 * Declares path-based operations for one kind of source; reading, writing and timestamp calls fail
 * with IOException, while listing, existence, resolving and parent lookups may also throw
 * AdoException.
 */
package DravoDor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File access by path: read, write, list and test paths of one kind of source.
 */
interface StreamResolver {
    String getPath(String path) throws IOException;

    long getLastModified(String path) throws IOException;

    InputStream openRead(String path, String password, boolean include) throws IOException;

    OutputStream openWrite(String path, String password, boolean truncate) throws IOException;

    void release(String path);

    /**
     * Declares no return value and no checked exception, so a caller reads any result from the
     * granted array it passes in.
     */
    void checkAccess(String path, boolean[] granted);

    DirEntry[] listDirectory(String path, String select, String context) throws IOException, AdoException;

    boolean exists(String path, String password) throws IOException, AdoException;

    String resolveFileOrDir(String path, String password) throws IOException, AdoException;

    String getParentDir(String path) throws IOException, AdoException;
}
