package DravoDor;

/**
 * Makes property bags.
 */
public final class ParameterFactory {
    private ParameterFactory() {
    }

    /** A new, empty bag. */
    public static PropertyBag create() {
        return new ResultRow();
    }

    /** A new bag holding the keys and values of the one given. */
    public static PropertyBag copyOf(PropertyBag bag) {
        PropertyBag copy = create();
        copy.copyFrom(bag);
        return copy;
    }
}
