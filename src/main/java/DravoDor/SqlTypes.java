package DravoDor;

/**
 * The java.sql.Types codes of type names.
 */
public final class SqlTypes {
    private SqlTypes() {
    }

    /** The code of the type name (a script or SQL type name); VARCHAR when it has none. */
    public static int toJdbcType(String typeName) {
        return StringUtils.isEmpty(typeName) ? java.sql.Types.VARCHAR : MetaUtils.getTypeId(typeName);
    }
}
