/*
 * Scope of named entries bound to a store and a location path, with an optional parent that forms
 * a chain. findEntry compares names with equalsText. resolveEntry searches only when the field's
 * data source path is empty or equals this scope's path. matches climbs the parent chain on
 * request. clone is shallow and shares the store, entries and parent.
 */
package DravoDor;

public final class StorageScope implements CopyableItem {
    private final DataStore store;

    private final String locationPath;

    private final ItemList<ScopeEntry> entries;

    private final StorageScope parent;

    public StorageScope(DataStore store, String locationPath, ItemList<ScopeEntry> entries, StorageScope parent) {
        this.store = store;
        this.locationPath = locationPath;
        this.entries = entries;
        this.parent = parent;
    }

    public DataStore getStore() {
        return this.store;
    }

    public String getLocationPath() {
        return this.locationPath;
    }

    public StorageScope getParent() {
        return this.parent;
    }

    public ItemList<ScopeEntry> getEntries() {
        return this.entries;
    }

    public ScopeEntry findEntry(String name) {
        for (ScopeEntry entry : this.entries) {
            if (StringUtils.equalsText(name, entry.name))
                return entry;
        }
        return null;
    }

    public ScopeEntry resolveEntry(SelectItem field) {
        DataSource location = field.getDataSource();
        String tableLocationPath = "";
        if (location != null) {
            tableLocationPath = location.getPath();
        }

        ScopeEntry entry = null;
        // Example: a field whose path is "a", checked in a scope at "b", gives null without any
        // name search.
        if (!StringUtils.isEmpty(tableLocationPath)) {
            if (StringUtils.equalsText(tableLocationPath, this.locationPath))
                entry = findEntry(field.getName());
        } else {
            entry = findEntry(field.getName());
        }
        return entry;
    }

    public boolean matches(SelectItem field, boolean includeParents) {
        ScopeEntry entry = resolveEntry(field);
        // Recursion stops at the first scope that holds the entry, or at a scope with no parent.
        if (entry == null && includeParents &&
                this.parent != null)
            return this.parent.matches(field, includeParents);
        return (entry != null);
    }

    @Override
    public Object clone() {
        return new StorageScope(this.store, this.locationPath, this.entries, this.parent);
    }

    public DataSource toPath() {
        return DataSource.fromPath(this.locationPath);
    }
}
