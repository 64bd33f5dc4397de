package DravoDor;

import java.util.List;

public interface EntryProvider {
   List<Entry> getEntries();

   void refresh();
}
