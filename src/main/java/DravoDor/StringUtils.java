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

    /** Throws an error with the message when the condition does not hold. */
    public static void check(boolean condition, String message) {
        if (!condition) {
            throw ErrorFactory.create(message);
        }
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    /** Whether two texts are equal ignoring case; two nulls are. */
    public static boolean isEqual(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    /** The first text unless it is empty, else the second. */
    public static String valueOrDefault(String value, String defaultValue) {
        return isEmpty(value) ? defaultValue : value;
    }

    /** A name or value as it goes in a URL: percent-encoded (UTF-8), a space as %20. */
    public static String percentEncode(String s) {
        return s == null ? null : java.net.URLEncoder.encode(s, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** A sorted copy. */
    public static String[] sortedCopy(String[] values) {
        String[] copy = values.clone();
        java.util.Arrays.sort(copy);
        return copy;
    }

    public static double parseDouble(String s, double defaultValue) {
        try {
            return isEmpty(s) ? defaultValue : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The bytes as UTF-8 text. */
    public static String bytesToString(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Whether the text is a whole number (digits only). */
    public static boolean isNumber(String s) {
        return !isEmpty(s) && s.chars().allMatch(Character::isDigit);
    }

    /** The message of the error, "" for none. */
    public static String messageOf(Throwable t) {
        return t == null || t.getMessage() == null ? "" : t.getMessage();
    }

    /** The status text of a result row: "Success" or "Error". */
    public static String statusFlag(boolean success) {
        return success ? "Success" : "Error";
    }

    /** The parts between any of the separators, as split. */
    public static String[] tokenize(String s, boolean trim, String separators) {
        return split(s, trim, separators);
    }

    /** The parts between the separator, trimmed; null for an empty text. */
    public static String[] splitTrim(String s, boolean dropEmpty, char separator) {
        if (isEmpty(s)) {
            return null;
        }
        java.util.List<String> parts = new java.util.ArrayList<String>();
        for (String p : s.split(java.util.regex.Pattern.quote(String.valueOf(separator)), -1)) {
            if (!dropEmpty || !p.trim().isEmpty()) {
                parts.add(p.trim());
            }
        }
        return parts.toArray(new String[0]);
    }

    /** The parts of the text between the separators, as they are. */
    public static String[] split(String s, String separator) {
        return s == null ? new String[0] : s.split(java.util.regex.Pattern.quote(separator), -1);
    }

    /** Sets the key to the value unless the bag has one. */
    public static void setDefault(PropertyBag bag, String key, String value) throws AuthException {
        if (isEmpty(bag.getString(key))) {
            bag.setValue(key, value);
        }
    }

    /** Copies the options into the bag: all of them when overwrite, else those it lacks. */
    public static void copyOptions(PropertyBag options, PropertyBag bag, boolean overwrite) throws AuthException {
        if (options == null) {
            return;
        }
        for (String key : options.getKeys()) {
            if (overwrite || bag.getCount(key) == 0) {
                String[] values = options.getValues(key);
                for (int i = 0; i < values.length; i++) {
                    bag.setValueAt(key, values[i], i);
                }
            }
        }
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

    /** The OAuthJWTCertType of a Java key store file; any other type is read as a PKCS#12 file (PFXFILE). */
    public static final int CERT_JKSFILE = 2;

    /** The number of an OAuthJWTCertType name: PFXFILE (also when unset) 0, JKSFILE 2. */
    public static int parseCertType(String type) {
        return "JKSFILE".equalsIgnoreCase(type) ? CERT_JKSFILE : 0;
    }

    /** The Base64url form (no padding) of the bytes that the hex text names. */
    public static byte[] hexToBase64Url(byte[] hex) {
        byte[] raw = new byte[hex.length / 2];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = (byte) Integer.parseInt(new String(hex, 2 * i, 2, java.nio.charset.StandardCharsets.US_ASCII), 16);
        }
        return java.util.Base64.getUrlEncoder().withoutPadding().encode(raw);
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
    /** Whether one of the values equals s (ignoring case when asked). */
    public static boolean containsAny(String[] values, String s, boolean ignoreCase) {
        for (String v : values) {
            if (ignoreCase ? equalsIgnoreCase(v, s) : equals(v, s)) {
                return true;
            }
        }
        return false;
    }

    /** Copies the keys of src into dst; a key dst has already is replaced only when overwrite is true. */
    public static void copyProperties(PropertyBag src, PropertyBag dst, boolean overwrite) throws AuthException {
        if (src == null || dst == null) {
            return;
        }
        for (String key : src.getKeys()) {
            if (overwrite || isEmpty(dst.getString(key))) {
                int n = Math.max(src.getCount(key), 1);
                for (int i = 0; i < n; i++) {
                    dst.setValueAt(key, src.getStringAt(key, i), i);
                }
            }
        }
    }

    /** Sets the paths where an error response's message and code are read (errormessagepath, errorcodepath). */
    public static void setErrorPaths(PropertyBag bag, String[] messagePaths, String[] codePaths) throws AuthException {
        for (int i = 0; i < messagePaths.length; i++) {
            bag.setValueAt("errormessagepath", messagePaths[i], bag.getCount("errormessagepath"));
        }
        for (int i = 0; i < codePaths.length; i++) {
            bag.setValueAt("errorcodepath", codePaths[i], bag.getCount("errorcodepath"));
        }
    }

    /**
     * Adds error retry rules: an error response whose value at each path matches (by the match mode,
     * such as CONTAINS) the value given is sent again.
     */
    public static void addRetryRules(PropertyBag bag, String[] fieldNames, String[] altFieldNames, String[] paths, String[] values, String match)
            throws AuthException {
        for (int i = 0; i < paths.length; i++) {
            int n = bag.getCount("errorretrypath");
            bag.setValueAt("errorretrypath", paths[i], n);
            bag.setValueAt("errorretryvalue", i < values.length ? values[i] : "", n);
        }
        if (paths.length > 0 && isEmpty(bag.getString("retrymatch"))) {
            bag.setValue("retrymatch", match);
        }
    }

    /** The text, trimmed when trim is true; null stays null. */
    public static String clean(String s, boolean trim) {
        if (s == null) {
            return null;
        }
        return trim ? s.trim() : s;
    }

    /** A base64 SAML response as its XML text; text that already is XML stays as it is. */
    public static String decodeSaml(String s) {
        if (s == null || s.trim().startsWith("<")) {
            return s;
        }
        return new String(java.util.Base64.getMimeDecoder().decode(s.trim()), java.nio.charset.StandardCharsets.UTF_8);
    }

    public static String valueOf(int i) {
        return String.valueOf(i);
    }

    /**
     * The amount as a plain number: currency symbols and letters dropped, and the group separators;
     * the last '.' or ',' is the decimal mark when one or two digits follow it ("$1,234.50" and
     * "1.234,50 EUR" give "1234.50").
     */
    public static String normalizeCurrency(String s) {
        String digits = s.replaceAll("[^0-9.,\\-]", "");
        int mark = Math.max(digits.lastIndexOf('.'), digits.lastIndexOf(','));
        if (mark >= 0 && digits.length() - mark - 1 <= 2) {
            return digits.substring(0, mark).replaceAll("[.,]", "") + "." + digits.substring(mark + 1);
        }
        return digits.replaceAll("[.,]", "");
    }

    /**
     * Gives the target the table configuration's other:* values under their names without the
     * prefix: each one the target lacks, or every one with overwrite.
     */
    public static void mergeProperties(PropertyBag source, PropertyBag target, boolean overwrite) {
        if (source == null) {
            return;
        }
        for (String key : source.getKeys("other:*")) {
            String name = key.substring(6);
            if (overwrite || isEmpty(target.getString(name))) {
                target.setValue(name, source.getString(key));
            }
        }
    }

    /** Whether the text is null, empty or only white space. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** A column name without the quotes or brackets around it. */
    public static String normalizeName(String name) {
        if (name != null && name.length() > 1 && "[\"`".indexOf(name.charAt(0)) >= 0
                && name.charAt(name.length() - 1) == (name.charAt(0) == '[' ? ']' : name.charAt(0))) {
            return name.substring(1, name.length() - 1);
        }
        return name;
    }

    /** The text percent-encoded for a URL (UTF-8), a space as %20. */
    public static String urlEncode(String s) {
        return java.net.URLEncoder.encode(s, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * The parts between the separator outside double quotes and angle brackets, trimmed when asked;
     * empty parts are dropped.
     */
    public static String[] splitTokens(String s, boolean trim, char separator) {
        java.util.List<String> parts = new java.util.ArrayList<String>();
        if (s == null) {
            return new String[0];
        }
        boolean quoted = false;
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : separator;
            if (c == '"') {
                quoted = !quoted;
            } else if (c == '<') {
                depth++;
            } else if (c == '>') {
                depth--;
            } else if (c == separator && (i == s.length() || !quoted && depth <= 0)) {
                String part = trim ? s.substring(start, i).trim() : s.substring(start, i);
                if (!part.isEmpty()) {
                    parts.add(part);
                }
                start = i + 1;
            }
        }
        return parts.toArray(new String[0]);
    }

    /** The scheme and authority of the URL ("http://host:port"), with a trailing "/" when asked. */
    public static String getBaseUrl(String url, boolean trailingSlash) {
        java.net.URI uri = java.net.URI.create(url);
        String base = uri.getScheme() + "://" + uri.getRawAuthority();
        return trailingSlash ? base + "/" : base;
    }

    /** The relative URL joined to the base URL, as a link in a page at the base resolves. */
    public static String combineUrl(String baseUrl, String relativeUrl) {
        return java.net.URI.create(baseUrl).resolve(relativeUrl).toString();
    }

    /** The first of the texts that is not null or empty, else the second. */
    public static String firstNonEmpty(String a, String b) {
        return isEmpty(a) ? b : a;
    }

    public static boolean matchesIgnoreCase(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    /** Every occurrence of the text replaced (no pattern); null stays null. */
    public static String replaceAll(String s, String target, String replacement) {
        return replace(s, target, replacement);
    }

    /** The parts between the separator texts, trimmed when asked, without empty ones when asked. */
    public static String[] splitOn(String s, boolean removeEmpty, String separator, boolean trim) {
        java.util.List<String> parts = new java.util.ArrayList<String>();
        for (String part : (s == null ? "" : s).split(java.util.regex.Pattern.quote(separator), -1)) {
            String p = trim ? part.trim() : part;
            if (!removeEmpty || !p.isEmpty()) {
                parts.add(p);
            }
        }
        return parts.toArray(new String[0]);
    }

    public static String[] splitOn(String s, boolean removeEmpty, char separator) {
        return splitOn(s, removeEmpty, String.valueOf(separator), false);
    }

    /** The parts from start to end (exclusive) joined with the separator. */
    public static String joinRange(String separator, String[] parts, int start, int end) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < end; i++) {
            if (i > start) {
                sb.append(separator);
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    public static java.util.ArrayList<String> toList(String[] values) {
        return toArrayList(values);
    }

    public static String unifySlashes(String path) {
        return path == null ? null : path.replace('\\', '/');
    }

    /** The path of a file:// URL; other text unchanged. */
    public static String fromFileUri(String uri) {
        return uri != null && uri.toLowerCase().startsWith("file://") ? fileUrlToPath(uri) : uri;
    }

    /** The text without the blanks around it. */
    public static String cleanPath(String path) {
        return path == null ? null : path.trim();
    }

    public static boolean containsText(String s, String part, boolean ignoreCase) {
        return contains(s, part, ignoreCase);
    }

    public static boolean hasWildcard(String s) {
        return s != null && (s.indexOf('*') >= 0 || s.indexOf('?') >= 0);
    }

    /** Whether the text matches the pattern, where * is any run of characters and ? one character. */
    public static boolean matchesWildcard(String pattern, String text) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '*') {
                re.append(".*");
            } else if (c == '?') {
                re.append('.');
            } else {
                re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return java.util.regex.Pattern.compile(re.toString(), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL).matcher(text).matches();
    }

    /** A script value still to be filled in, such as [_connection.Folder]. */
    public static boolean isPlaceholder(String s) {
        return s != null && s.indexOf('[') >= 0 && s.indexOf(']') > s.indexOf('[');
    }

    /** The last part of a path (after the last / or \). */
    public static String fileName(String path) throws java.io.IOException {
        if (path == null) {
            throw new java.io.IOException("The path is empty.");
        }
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    /** The file name without its extension. */
    public static String fileStem(String path) throws java.io.IOException {
        String name = fileName(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The folder of a path, without the separator after it. */
    public static String parentPath(String path) {
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        if (i < 0) {
            throw new IllegalArgumentException("The path '" + path + "' has no folder.");
        }
        return path.substring(0, i);
    }

    /** The two parts of a path joined with one separator. */
    public static String combine(String folder, String name) {
        if (isEmpty(folder)) {
            return name;
        }
        return folder.endsWith("/") || folder.endsWith("\\") ? folder + name : folder + "/" + name;
    }

    /** The two parts of a local path joined with this machine's separator. */
    public static String joinPath(String folder, String name) {
        return new java.io.File(folder, name).getPath();
    }

    /** Whether the path is an existing file on this machine. */
    public static boolean isFilePath(String path) {
        return path != null && new java.io.File(path).isFile();
    }

    /** Whether the path is an existing folder on this machine. */
    public static boolean isDirectoryPath(String path) {
        return path != null && new java.io.File(path).isDirectory();
    }

    /** The folders in the folder whose names match the pattern. */
    public static String[] listMatching(String root, String pattern) throws java.io.IOException {
        return list(root, pattern, true);
    }

    /**
     * The files in the folder whose names match the pattern; a root that is itself a file gives
     * itself when its name matches. A missing root is an error.
     */
    public static String[] listFiles(String root, String pattern) throws java.io.IOException {
        java.io.File f = new java.io.File(root);
        if (f.isFile()) {
            return matchesWildcard(pattern, f.getName()) ? new String[] { root } : new String[0];
        }
        return list(root, pattern, false);
    }

    private static String[] list(String root, String pattern, boolean folders) throws java.io.IOException {
        java.io.File dir = new java.io.File(root);
        java.io.File[] files = dir.listFiles();
        if (files == null) {
            throw new java.io.FileNotFoundException("The folder '" + root + "' does not exist.");
        }
        java.util.Arrays.sort(files);
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (java.io.File f : files) {
            if (f.isDirectory() == folders && matchesWildcard(pattern, f.getName())) {
                names.add(f.getPath());
            }
        }
        return names.toArray(new String[0]);
    }

    public static String getTempFolder() {
        return System.getProperty("java.io.tmpdir");
    }

    public static String newUniqueName() {
        return newGuid();
    }

    public static void deleteFile(String path) {
        if (path != null) {
            new java.io.File(path).delete();
        }
    }

    /** Deletes the folder with everything in it. */
    public static void deleteFolder(String path) {
        java.io.File f = path == null ? null : new java.io.File(path);
        if (f == null || !f.exists()) {
            return;
        }
        java.io.File[] children = f.listFiles();
        if (children != null) {
            for (java.io.File c : children) {
                deleteFolder(c.getPath());
            }
        }
        f.delete();
    }

    public static java.util.Enumeration keys(java.util.HashMap map) {
        return java.util.Collections.enumeration(new java.util.ArrayList(map.keySet()));
    }

    public static String[] keyArray(java.util.HashMap<String, String> map) {
        return map.keySet().toArray(new String[0]);
    }

    /** The first text that is not null, else the second. */
    public static String coalesce(String a, String b) {
        return a != null ? a : b;
    }

    /** Whether the text is one of the values (ignoring case when asked). */
    public static boolean isOneOf(String[] values, String s, boolean ignoreCase) {
        for (String v : values) {
            if (ignoreCase ? equalsIgnoreCase(v, s) : equals(v, s)) {
                return true;
            }
        }
        return false;
    }

    public static String fromInt(int i) {
        return String.valueOf(i);
    }

    /** The values of the keys that match the pattern ("OAuthParam:*"), by the key less the pattern's prefix; null when none matches. */
    public static java.util.Hashtable getParamsWithPrefix(PropertyBag bag, String pattern) throws AuthException {
        String prefix = pattern.endsWith("*") ? pattern.substring(0, pattern.length() - 1) : pattern;
        java.util.Hashtable result = null;
        for (String key : bag.getKeys(pattern)) {
            if (result == null) {
                result = new java.util.Hashtable();
            }
            String value = bag.getString(key);
            result.put(key.length() >= prefix.length() ? key.substring(prefix.length()) : key, value == null ? "" : value);
        }
        return result;
    }

    /** The name with only its letters and digits, as a key. */
    public static String toKey(String name) {
        return name == null ? null : name.replaceAll("[^A-Za-z0-9]", "");
    }

    /** The text trimmed; with dropTrailingSlash, without the slashes it ends in. */
    public static String normalize(String s, boolean dropTrailingSlash) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        while (dropTrailingSlash && t.endsWith("/")) {
            t = t.substring(0, t.length() - 1);
        }
        return t;
    }

    /** The host of the URL, or null when it has none. */
    public static String getHost(String url) {
        try {
            return java.net.URI.create(url.trim()).getHost();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
