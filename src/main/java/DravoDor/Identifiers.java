package DravoDor;

/**
 * Helpers for names in statements.
 */
final class Identifiers {
    private Identifiers() {
    }

    /** The name without a leading @. */
    static String stripPrefix(String name) {
        return name != null && name.startsWith("@") ? name.substring(1) : name;
    }

    /** Whether the name is quoted with [], "" or ``. */
    static boolean isQuoted(String name) {
        return name != null && name.length() > 1 && ((name.startsWith("[") && name.endsWith("]"))
                || (name.startsWith("\"") && name.endsWith("\"")) || (name.startsWith("`") && name.endsWith("`")));
    }
}
