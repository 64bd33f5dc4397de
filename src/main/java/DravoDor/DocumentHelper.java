package DravoDor;

/**
 * Keys a cached JSON table read by its query, as MetaHelper does for XML.
 */
public class DocumentHelper extends MetaHelper {
    public DocumentHelper(PropertyBag settings, NodeWrapper query) {
        super(settings, query);
    }

    public void prepare(PropertyBag settings, Request request) throws AuthException {
        apply(settings, request);
    }

    public void prepare(PropertyBag settings, Request request, boolean jsonRows) throws AuthException {
        apply(settings, request, jsonRows);
    }

    public void prepare(PropertyBag settings, Request request, boolean jsonRows, PropertyBag tableSettings) throws AuthException {
        apply(settings, request, jsonRows, tableSettings);
    }
}
