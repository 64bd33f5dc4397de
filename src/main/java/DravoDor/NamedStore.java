package DravoDor;

import java.util.Vector;

/**
 * An item under a name (such as "_profile") whose values live elsewhere.
 */
public abstract class NamedStore extends Session2 {
    protected String name;

    /** A view of the store limited to keys that match the prefix. */
    public abstract Session2 withFilter(String prefix, boolean create);

    /** The keys that match the prefix. */
    public abstract Vector listKeys(String prefix, boolean create);
}
