package DravoDor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list of metadata items kept sorted by compare as they are added, with the text of an item's
 * named value (getMetadataValue) and its name (columnNameOf).
 */
public abstract class ColumnListBase<T> {
    protected final List<T> items;

    protected ColumnListBase(T[] items) {
        this.items = new ArrayList<T>(Arrays.asList(items));
    }

    /** Negative, 0 or positive as the first item sorts before, with or after the second. */
    public abstract int compare(Object item1, Object item2);

    /** Adds the item after every item that does not sort after it. */
    @SuppressWarnings("unchecked")
    public void add(Object item) {
        int i = this.items.size();
        while (i > 0 && compare(this.items.get(i - 1), item) > 0) {
            i--;
        }
        this.items.add(i, (T) item);
    }

    public int size() {
        return this.items.size();
    }

    /** Text order with null first, ignoring case. */
    protected int compareText(String text1, String text2) {
        if (text1 == null || text2 == null) {
            return text1 == null ? (text2 == null ? 0 : -1) : 1;
        }
        return text1.compareToIgnoreCase(text2);
    }

    protected abstract String getMetadataValue(Object item, String name);

    protected abstract String columnNameOf(Object item);
}
