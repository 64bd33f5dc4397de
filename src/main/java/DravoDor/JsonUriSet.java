package DravoDor;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The JSON read JsonTableBase calls: jsonRead, on each of the uris when it is given several (the
 * files a wildcard or a list resolves to), with the sources that failed and why.
 */
public class JsonUriSet extends JsonReadRequest {
    private ArrayList<String> uris;

    public JsonUriSet() {
        // JsonTableBase has pushed the WHERE into the settings before it calls the read.
        this.pushDown = false;
    }

    public void setUris(ArrayList<String> uris) {
        this.uris = uris;
    }

    @Override
    public void execute(Request request) throws AuthException {
        if (this.uris != null && !this.uris.isEmpty()) {
            PropertyBag bag = request.getProperties();
            bag.setValue("uri", String.join(StringUtils.defaultIfEmpty(bag.getString("uriseparator"), ","), this.uris));
        }
        super.execute(request);
    }

    public List<String> getErrorUris() {
        List<String> list = new ArrayList<String>();
        for (Vector row : this.errors) {
            list.add((String) row.get(0));
        }
        return list;
    }

    public List<String> getErrorDescriptions() {
        List<String> list = new ArrayList<String>();
        for (Vector row : this.errors) {
            list.add((String) row.get(1));
        }
        return list;
    }
}
