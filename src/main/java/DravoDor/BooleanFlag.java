/*
 * Holds one boolean, fixed at construction, that isSet returns.
 */
package DravoDor;

/**
 * A yes-or-no state value.
 */
public class BooleanFlag {
    private final boolean set;

    public BooleanFlag(boolean set) {
        this.set = set;
    }

    public boolean isSet() {
        return this.set;
    }
}
