package DravoDor;

import java.util.Hashtable;

/**
 * The state-store entry of a paged XML read: the rows already read of each URI.
 */
public class SavedIndexes {
    public Hashtable<String, Integer> indexes;
}
