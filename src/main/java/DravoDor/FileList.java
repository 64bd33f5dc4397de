package DravoDor;

import java.util.ArrayList;

/**
 * The files and folders a listing gives.
 */
public class FileList extends ArrayList<FileEntry> {
    public void append(FileEntry entry) {
        add(entry);
    }

    public void appendAll(FileList entries) {
        addAll(entries);
    }
}
