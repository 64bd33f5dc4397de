package DravoDor;

import java.util.ArrayList;

/**
 * The list of metadata rows that a MetadataRowFilter is given and gives back.
 */
public class MetadataRowList<T> extends ArrayList<T> {
}
