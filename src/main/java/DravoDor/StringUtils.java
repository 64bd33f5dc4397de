package DravoDor;

/**
 * The static text helpers the program shares.
 */
public final class StringUtils {
    /** The line break put around quoted text in messages. */
    public static final String NEW_LINE = System.lineSeparator();

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** "true", "yes", "on" and "1" are true, other text false, and no text the default. */
    public static boolean toBoolean(String s, boolean defaultValue) {
        if (isEmpty(s)) {
            return defaultValue;
        }
        s = s.trim();
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on") || s.equals("1");
    }

    /** The text as an integer, or the default when it is empty or not a number. */
    public static int toInt(String s, int defaultValue) {
        if (isEmpty(s)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The system property of the name, or the default when it is not set. */
    public static String getSystemProperty(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    public static String defaultIfEmpty(String s, String defaultValue) {
        return isEmpty(s) ? defaultValue : s;
    }

    public static String defaultIfNull(String s, String defaultValue) {
        return s == null ? defaultValue : s;
    }

    /** The simple name of the object's class. */
    public static String getClassName(Object o) {
        return o == null ? null : o.getClass().getSimpleName();
    }

    /** The message of the throwable, or its class name when it has none. */
    public static String getMessage(Throwable t) {
        if (t == null) {
            return null;
        }
        return t.getMessage() != null ? t.getMessage() : t.getClass().getName();
    }

    /** Replaces {0}, {1} ... in the format by the arguments' text; quotes are left as they are. */
    public static String format(String format, Object... args) {
        if (format == null || args == null || args.length == 0) {
            return format;
        }
        StringBuilder sb = new StringBuilder(format.length() + 16);
        int i = 0;
        while (i < format.length()) {
            char c = format.charAt(i);
            int close = c == '{' ? format.indexOf('}', i) : -1;
            if (close > i + 1) {
                String index = format.substring(i + 1, close);
                int n = toInt(index, -1);
                if (n >= 0 && n < args.length && index.trim().equals(index)) {
                    sb.append(args[n]);
                    i = close + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /** Whether the array holds the text, ignoring case. */
    public static boolean contains(String[] values, String s) {
        if (values != null) {
            for (String v : values) {
                if (equalsIgnoreCase(v, s)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A new random UUID as text. */
    public static String newGuid() {
        return java.util.UUID.randomUUID().toString();
    }

    /** The text in UTF-8. */
    public static byte[] toBytes(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The local path of a file:// URL. */
    public static String fileUrlToPath(String url) {
        return new java.io.File(java.net.URI.create(url.replace(" ", "%20"))).getPath();
    }

    /** The bytes as UTF-8 text. */
    public static String toText(byte[] bytes) {
        return toText(bytes, 0, bytes.length);
    }

    /** length bytes from offset as UTF-8 text. */
    public static String toText(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, java.nio.charset.StandardCharsets.UTF_8);
    }

    public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        return s != null && prefix != null && s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    public static boolean endsWith(String s, String suffix, boolean ignoreCase) {
        return s != null && suffix != null && s.length() >= suffix.length()
                && s.regionMatches(ignoreCase, s.length() - suffix.length(), suffix, 0, suffix.length());
    }

    /** The text with every occurrence of one text replaced by another; null stays null. */
    public static String replace(String s, String target, String replacement) {
        return s == null ? null : s.replace(target, replacement);
    }

    /** The parts of the text between any of the separator characters, without empty ones. */
    public static String[] split(String s, boolean trim, String separators) {
        java.util.List<String> parts = new java.util.ArrayList<String>();
        java.util.StringTokenizer st = new java.util.StringTokenizer(s == null ? "" : s, separators);
        while (st.hasMoreTokens()) {
            String part = trim ? st.nextToken().trim() : st.nextToken();
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts.toArray(new String[0]);
    }

    /** The index of the text in the array, ignoring case, or -1. */
    public static int indexOfIgnoreCase(String[] values, String s) {
        for (int i = 0; values != null && i < values.length; i++) {
            if (equalsIgnoreCase(values[i], s)) {
                return i;
            }
        }
        return -1;
    }

    /** The path of the name in the folder; the name alone without a folder. */
    public static String combinePath(String folder, String name) {
        return isEmpty(folder) ? name : new java.io.File(folder, name).getPath();
    }

    public static boolean pathExists(String path) {
        return path != null && new java.io.File(path).exists();
    }

    public static boolean fileExists(java.io.File file) {
        return file.isFile();
    }

    /** Makes the folder and the folders above it that are missing. */
    public static void createDirectory(String path) {
        new java.io.File(path).mkdirs();
    }

    /** A new instance of the class, made with its constructor without arguments. */
    public static Object newInstance(Class type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw ErrorFactory.wrap(e);
        }
    }

    /** The text in lower case; null stays null. */
    public static String toLowerSafe(String s) {
        return s == null ? null : s.toLowerCase();
    }

    /** The items of a comma-separated list, trimmed when asked; no text gives none. */
    public static String[] splitList(String s, boolean trim) {
        return isEmpty(s) ? new String[0] : split(s, trim, ",");
    }

    /** The text as an integer; text that is not one is an error. */
    public static int parseInt(String s) {
        return Integer.parseInt(s.trim());
    }

    /** Whether the text is one or more decimal digits. */
    public static boolean isNumeric(String s) {
        return !isEmpty(s) && s.chars().allMatch(Character::isDigit);
    }

    /** The Base64 form of the text's UTF-8 bytes. */
    public static String base64Encode(String s) {
        return java.util.Base64.getEncoder().encodeToString(toBytes(s));
    }

    public static java.util.ArrayList<String> toArrayList(String[] values) {
        return new java.util.ArrayList<String>(java.util.Arrays.asList(values));
    }

    /** Whether the text holds the part, ignoring case when asked. */
    public static boolean contains(String s, String part, boolean ignoreCase) {
        if (s == null || part == null) {
            return false;
        }
        return ignoreCase ? s.toLowerCase().contains(part.toLowerCase()) : s.contains(part);
    }

    /** Whether two texts are equal ignoring case; two nulls are. */
    public static boolean equalsText(String a, String b) {
        return equalsIgnoreCase(a, b);
    }
}
