package DravoDor;

/**
 * The names one statement may be written with.
 */
final class NameSet {
    private final String[] names;

    NameSet(String... names) {
        this.names = names;
    }

    /** The node's name when it is one of the set, or null. */
    String resolve(ScriptNode node) {
        for (String n : this.names) {
            if (n.equalsIgnoreCase(node.getName())) {
                return node.getName();
            }
        }
        return null;
    }
}
