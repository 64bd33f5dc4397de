package DravoDor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File access by path: read, write, list and test paths of one kind of source.
 */
interface StreamResolver {
    String getPath2(String path) throws IOException;

    long getLastModified2(String path) throws IOException;

    InputStream openRead(String path, String password, boolean include) throws IOException;

    OutputStream openWrite2(String path, String password, boolean truncate) throws IOException;

    void release(String path);

    void checkAccess(String path, boolean[] granted);

    DirEntry[] listDirectory(String path, String select, String context) throws IOException, AdoException;

    boolean exists2(String path, String password) throws IOException, AdoException;

    String resolveFileOrDir(String path, String password) throws IOException, AdoException;

    String getParentDir(String path) throws IOException, AdoException;
}
