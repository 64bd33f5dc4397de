package DravoDor;

import java.util.Arrays;
import java.util.List;

/**
 * The statement kinds a statement may be a child of.
 */
final class ParentRules {
    /** default is a child of call: it runs when the call gives no rows. */
    static final ParentRules DEFAULT = new ParentRules("call");

    private final List<String> types;

    private ParentRules(String... types) {
        this.types = Arrays.asList(types);
    }

    boolean allows(String type) {
        return this.types.contains(type);
    }
}
