package DravoDor;

import java.util.List;

public interface EntryProvider {
   /** The files and folders in the folder the entry names. */
   FileList list(FileEntry folder) throws AuthException;

   void close() throws AuthException;

   default List<FileEntry> getEntries() {
      return list(new FileEntry(null, ""));
   }

   default void refresh() {
   }
}
