package DravoDor;

/**
 * Keys a cached read of a table by its query: the query's text goes to the settings as
 * cachequery (and, for an XMLTABLE read, to the table's settings too).
 */
public class MetaHelper {
    private final PropertyBag settings;
    private final NodeWrapper query;

    public MetaHelper(PropertyBag settings, NodeWrapper query) {
        this.settings = settings;
        this.query = query;
    }

    public MetaHelper(PropertyBag settings, Request request) {
        this(settings, (NodeWrapper) request.getAttribute("query"));
    }

    public void apply(PropertyBag settings, Request request) throws AuthException {
        apply(settings, request, false, null);
    }

    public void apply(PropertyBag settings, Request request, boolean isXmlTable) throws AuthException {
        apply(settings, request, isXmlTable, null);
    }

    public void apply(PropertyBag settings, Request request, boolean isXmlTable, PropertyBag tableSettings) throws AuthException {
        NodeWrapper q = this.query != null ? this.query : (NodeWrapper) request.getAttribute("query");
        String text = q == null ? null : q.getSql();
        if (text == null) {
            return;
        }
        (settings != null ? settings : this.settings).setValue("cachequery", text);
        if (isXmlTable && tableSettings != null) {
            tableSettings.setValue("cachequery", text);
        }
    }
}
