package DravoDor;

import java.util.ArrayList;

/**
 * Items in order.
 */
public class ItemList<T> extends ArrayList<T> {
}
