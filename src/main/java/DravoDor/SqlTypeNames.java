package DravoDor;

import java.sql.JDBCType;

/**
 * The SQL names of the java.sql.Types codes.
 */
public final class SqlTypeNames {
    private SqlTypeNames() {
    }

    /** The name of the type, in lower case; varchar for a code with none. */
    public static String getName(int jdbcType) {
        try {
            return JDBCType.valueOf(jdbcType).getName().toLowerCase();
        } catch (IllegalArgumentException e) {
            return "varchar";
        }
    }
}
