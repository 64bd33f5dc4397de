package DravoDor;

/**
 * A name of a storage scope.
 */
public class ScopeEntry {
    public String name;

    public ScopeEntry(String name) {
        this.name = name;
    }
}
