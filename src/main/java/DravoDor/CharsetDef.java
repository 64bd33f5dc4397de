/*
 * A fixed table of five character sets, each listed with one collation, its numeric id, the most
 * bytes one character can take, and its flags. The two lookups scan this table in order, ignoring
 * case, and return the first entry that matches or null.
 */
package DravoDor;

/**
 * The character sets and their collations the server reports (SHOW CHARACTER SET, SHOW COLLATION,
 * INFORMATION_SCHEMA.COLLATIONS): a fixed table.
 */
public final class CharsetDef {
    public static final CharsetDef[] KNOWN_CHARSETS = {
        new CharsetDef("utf8", "UTF-8 Unicode", "utf8_general_ci", 3, 33, true, true, 1),
        new CharsetDef("utf8mb4", "UTF-8 Unicode", "utf8mb4_general_ci", 4, 45, true, true, 1),
        new CharsetDef("latin1", "cp1252 West European", "latin1_swedish_ci", 1, 8, true, true, 1),
        new CharsetDef("ascii", "US ASCII", "ascii_general_ci", 1, 11, true, true, 1),
        new CharsetDef("binary", "Binary pseudo charset", "binary", 1, 63, true, true, 1),
    };

    private final String charset;
    private final String description;
    private final String collation;
    /**
     * The most bytes one character takes, for example 3 for utf8 and 4 for utf8mb4.
     */
    private final int maxLength;
    /**
     * The collation's numeric id, for example 33 for utf8_general_ci and 63 for binary.
     */
    private final int id;
    private final boolean isDefault;
    private final boolean compiled;
    private final int sortLength;

    private CharsetDef(String charset, String description, String collation, int maxLength, int id, boolean isDefault,
            boolean compiled, int sortLength) {
        this.charset = charset;
        this.description = description;
        this.collation = collation;
        this.maxLength = maxLength;
        this.id = id;
        this.isDefault = isDefault;
        this.compiled = compiled;
        this.sortLength = sortLength;
    }

    /**
     * Matches the charset name ignoring case, so "UTF8MB4" finds the utf8mb4 entry. An unknown
     * name gives null, and so does a null name, since equalsIgnoreCase(null) is false.
     */
    public static CharsetDef findByCharset(String name) {
        for (CharsetDef c : KNOWN_CHARSETS) {
            if (c.charset.equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Each entry carries a single collation, so only the five collations in the table can be
     * found; "utf8mb4_unicode_ci", for example, gives null.
     */
    public static CharsetDef findByCollation(String name) {
        for (CharsetDef c : KNOWN_CHARSETS) {
            if (c.collation.equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }

    public String getCharset() {
        return this.charset;
    }

    public String getDescription() {
        return this.description;
    }

    public String getCollation() {
        return this.collation;
    }

    public int getMaxLength() {
        return this.maxLength;
    }

    public int getId() {
        return this.id;
    }

    public boolean isDefault() {
        return this.isDefault;
    }

    public boolean isCompiled() {
        return this.compiled;
    }

    public int getSortLength() {
        return this.sortLength;
    }
}
