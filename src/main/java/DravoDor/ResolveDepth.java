package DravoDor;

/**
 * The depth of a statement: 0 for one the user ran, more for one run inside another.
 */
final class ResolveDepth {
    private ResolveDepth() {
    }

    static boolean isNested(int depth) {
        return depth > 0;
    }
}
