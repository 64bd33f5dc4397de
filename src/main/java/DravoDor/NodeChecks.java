package DravoDor;

/**
 * Checks on the place of a statement in a script.
 */
final class NodeChecks {
    private NodeChecks() {
    }

    /** A statement that must sit inside another has a parent. */
    static void validate(ScriptNode parent) throws NodeException {
        if (parent == null) {
            throw new NodeException("rsb:script", "The statement must be inside another statement.", null);
        }
    }
}
