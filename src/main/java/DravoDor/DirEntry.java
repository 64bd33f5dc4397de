/*
 * Pairs a listed name with a flag telling whether it is a folder. Both values are fixed at
 * construction and only read afterwards.
 */
package DravoDor;

/**
 * One name of a folder listing.
 */
public class DirEntry {
    private final String name;
    private final boolean directory;

    public DirEntry(String name, boolean directory) {
        this.name = name;
        this.directory = directory;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }
}
