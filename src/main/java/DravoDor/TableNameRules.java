package DravoDor;

import java.util.regex.Pattern;

/**
 * Which table names are simple: a regular SQL identifier, one that needs no brackets or quotes.
 */
final class TableNameRules {
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_@$#]*");

    private TableNameRules() {
    }

    static boolean matches(String tableName) {
        return tableName != null && IDENTIFIER.matcher(tableName).matches();
    }
}
