package DravoDor;

/**
 * Matches names against patterns in which * stands for any text and ? for one character,
 * ignoring case.
 */
public final class Wildcards {
    private Wildcards() {
    }

    public static boolean matches(String value, String pattern) {
        if (value == null || pattern == null) {
            return false;
        }
        return matches(value.toLowerCase(), 0, pattern.toLowerCase(), 0);
    }

    private static boolean matches(String v, int i, String p, int j) {
        while (j < p.length()) {
            char c = p.charAt(j);
            if (c == '*') {
                for (int k = i; k <= v.length(); k++) {
                    if (matches(v, k, p, j + 1)) {
                        return true;
                    }
                }
                return false;
            }
            if (i >= v.length() || (c != '?' && c != v.charAt(i))) {
                return false;
            }
            i++;
            j++;
        }
        return i == v.length();
    }
}
