package DravoDor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of metadata items kept sorted by compare as they are added, with the text of an item's
 * named value (getMetadataValue) and its name (columnNameOf).
 */
public abstract class ColumnListBase<T> {
    protected final List<T> items;

    /** The position of each item by its lowercased name, as refresh last built it. */
    private final Map<String, Integer> positions = new HashMap<String, Integer>();

    protected ColumnListBase(T[] items) {
        this.items = new ArrayList<T>(Arrays.asList(items));
        refresh();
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

    public int getCount() {
        return this.items.size();
    }

    /** Rebuilds the name lookup after items were added; the first of two equal names wins. */
    public void refresh() {
        this.positions.clear();
        for (int i = this.items.size() - 1; i >= 0; i--) {
            String name = columnNameOf(this.items.get(i));
            if (name != null) {
                this.positions.put(name.toLowerCase(), i);
            }
        }
    }

    /** The item at the position, numbered from 0; throwIndexError tells of any other. */
    public Object getItem(int ordinal) throws AdoException {
        if (ordinal < 0 || ordinal >= this.items.size()) {
            throwIndexError(ordinal);
        }
        return this.items.get(ordinal);
    }

    /** The item of the name, ignoring case; throwNameError tells of a name not there. */
    public Object getItemByName(String name) throws AdoException {
        Integer i = name == null ? null : this.positions.get(name.toLowerCase());
        if (i == null) {
            throwNameError(name);
        }
        return this.items.get(i.intValue());
    }

    /** Whether the item is in the catalog and schema given; a null one matches any. */
    protected boolean matchesFilter(Object item, int type, String catalogName, String schemaName) {
        return (catalogName == null || catalogName.equalsIgnoreCase(getMetadataValue(item, "CatalogName")))
                && (schemaName == null || schemaName.equalsIgnoreCase(getMetadataValue(item, "SchemaName")));
    }

    /** The named value of the item at the position. */
    public String getMetadataValueAt(int ordinal, String attribute) throws AdoException {
        return getMetadataValue(getItem(ordinal), attribute);
    }

    /** The named value of the item of the name. */
    public String getMetadataValueByName(String name, String attribute) throws AdoException {
        return getMetadataValue(getItemByName(name), attribute);
    }

    protected void throwIndexError(int ordinal) throws AdoException {
        throw ErrorFactory.create(ErrorCategory.CORE, "Invalid index [{0}].", Integer.valueOf(ordinal));
    }

    protected void throwNameError(String name) throws AdoException {
        throw ErrorFactory.create(ErrorCategory.CORE, "Invalid name '{0}'.", name);
    }
}
