package cdata.jdbc.api;

import DravoDor.CatalogInfo;
import DravoDor.Column;
import DravoDor.ConnectionOption;
import DravoDor.DriverConnection;
import DravoDor.ErrorFactory;
import DravoDor.MetadataProvider;
import DravoDor.ProcedureColumn;
import DravoDor.ProcedureInfo;
import DravoDor.ResultFactory;
import DravoDor.SchemaInfo;
import DravoDor.TableInfo;
import coreapi.BaseDatabaseMetaData;
import coreapi.DriverException;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Vector;

/**
 * The driver's catalog of tables, columns and procedures, from the connection's metadata provider
 * (the scripts of its Location). Name patterns take % and _ as JDBC says.
 */
public class APIDatabaseMetaData extends BaseDatabaseMetaData {
    private final DriverConnection driver;

    APIDatabaseMetaData(APIConnection connection, DriverConnection driver) {
        super(connection);
        this.driver = driver;
    }

    private MetadataProvider provider() {
        return this.driver.getProvider();
    }

    /** A result of the named columns (a name ending in # is an INTEGER column) and the rows. */
    private ResultSet result(String[] names, Vector<Vector<Object>> rows) throws SQLException {
        Column[] columns = new Column[names.length];
        for (int i = 0; i < names.length; i++) {
            boolean number = names[i].endsWith("#");
            columns[i] = new Column(number ? names[i].substring(0, names[i].length() - 1) : names[i],
                    number ? Types.INTEGER : Types.VARCHAR, 2000);
        }
        return new coreapi.BaseResultSet(new ResultFactory(this.driver, null).setData(columns, rows).build(), this.connection);
    }

    private static Vector<Object> row(Object... values) {
        return new Vector<Object>(Arrays.asList(values));
    }

    /** Whether the name matches the JDBC pattern, ignoring case; a null pattern matches all. */
    private static boolean like(String name, String pattern) {
        if (pattern == null) {
            return true;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return name != null && java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.CASE_INSENSITIVE)
                .matcher(name).matches();
    }

    /** The exact name of a pattern without wildcards, else null (all, filtered after). */
    private static String exact(String pattern) {
        return pattern == null || pattern.indexOf('%') >= 0 || pattern.indexOf('_') >= 0 ? null : pattern;
    }

    private static SQLException error(Exception e) {
        return e instanceof SQLException ? (SQLException) e : new DriverException(ErrorFactory.wrap(e));
    }

    @Override
    public ResultSet getCatalogs() throws SQLException {
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        try {
            if (this.driver.isEnabled(ConnectionOption.SupportsMultipleCatalogs)) {
                for (CatalogInfo c : provider().getCatalogs()) {
                    rows.add(row(c.getName()));
                }
            } else {
                rows.add(row(this.driver.getDefaultCatalog()));
            }
        } catch (Exception e) {
            throw error(e);
        }
        return result(new String[] {"TABLE_CAT"}, rows);
    }

    @Override
    public ResultSet getSchemas() throws SQLException {
        return getSchemas(null, null);
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        try {
            if (this.driver.isEnabled(ConnectionOption.SupportsMultipleSchemas)) {
                for (SchemaInfo s : provider().getSchemas(catalog)) {
                    if (like(s.getSchema(), schemaPattern)) {
                        rows.add(row(s.getSchema(), s.getCatalog()));
                    }
                }
            } else if (like(this.driver.getDefaultSchema(), schemaPattern)) {
                rows.add(row(this.driver.getDefaultSchema(), this.driver.getDefaultCatalog()));
            }
        } catch (Exception e) {
            throw error(e);
        }
        return result(new String[] {"TABLE_SCHEM", "TABLE_CATALOG"}, rows);
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        rows.add(row("TABLE"));
        rows.add(row("VIEW"));
        return result(new String[] {"TABLE_TYPE"}, rows);
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
            throws SQLException {
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        try {
            TableInfo[] tables = provider().getTables(catalog, exact(schemaPattern), exact(tableNamePattern), types);
            for (TableInfo t : tables == null ? new TableInfo[0] : tables) {
                if (like(t.getName(), tableNamePattern) && like(t.getSchema(), schemaPattern)) {
                    rows.add(row(t.getCatalog(), t.getSchema(), t.getName(), t.getType(), t.getDescription(), null, null,
                            null, null, null));
                }
            }
        } catch (Exception e) {
            throw error(e);
        }
        return result(new String[] {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT",
            "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION"}, rows);
    }

    /** The JDBC columns, then IS_KEY, IS_READONLY and IS_ARRAY. */
    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
            throws SQLException {
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        try {
            Column[] columns = null;
            if (exact(tableNamePattern) != null) {
                columns = provider().getColumns(catalog, exact(schemaPattern), tableNamePattern, exact(columnNamePattern));
            } else {
                // A pattern: the columns of each table it matches.
                java.util.List<Column> all = new java.util.ArrayList<Column>();
                for (TableInfo t : provider().getTables(catalog, exact(schemaPattern), null, null)) {
                    if (like(t.getName(), tableNamePattern)) {
                        all.addAll(java.util.Arrays.asList(provider().getColumns(t.getCatalog(), t.getSchema(), t.getName(), exact(columnNamePattern))));
                    }
                }
                columns = all.toArray(new Column[0]);
            }
            int position = 0;
            String table = null;
            for (Column c : columns == null ? new Column[0] : columns) {
                if (!like(c.getTable(), tableNamePattern) || !like(c.getName(), columnNamePattern)) {
                    continue;
                }
                position = c.getTable() != null && c.getTable().equals(table) ? position + 1 : 1;
                table = c.getTable();
                rows.add(row(c.getCatalog(), c.getSchema(), c.getTable(), c.getName(), c.getDataType(), c.getTypeName(),
                        c.getPrecision(), null, c.getScale(), 10, c.isNullable() ? DatabaseMetaData.columnNullable
                        : DatabaseMetaData.columnNoNulls, c.getDescription(), c.getProperty("info:default"), null, null,
                        c.getLength(), position, c.isNullable() ? "YES" : "NO", null, null, null, null,
                        c.isAutoIncrement() ? "YES" : "NO", "NO", c.isKey() ? "YES" : "NO", c.isReadOnly() ? "YES" : "NO",
                        "true".equalsIgnoreCase(c.getProperty("IsArray")) ? "YES" : "NO"));
            }
        } catch (Exception e) {
            throw error(e);
        }
        return result(new String[] {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE#", "TYPE_NAME",
            "COLUMN_SIZE#", "BUFFER_LENGTH#", "DECIMAL_DIGITS#", "NUM_PREC_RADIX#", "NULLABLE#", "REMARKS", "COLUMN_DEF",
            "SQL_DATA_TYPE#", "SQL_DATETIME_SUB#", "CHAR_OCTET_LENGTH#", "ORDINAL_POSITION#", "IS_NULLABLE",
            "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE#", "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN",
            "IS_KEY", "IS_READONLY", "IS_ARRAY"}, rows);
    }

    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        try {
            ProcedureInfo[] procedures = provider().getProcedures(catalog, exact(schemaPattern), exact(procedureNamePattern));
            for (ProcedureInfo p : procedures == null ? new ProcedureInfo[0] : procedures) {
                if (like(p.getName(), procedureNamePattern) && like(p.getSchema(), schemaPattern)) {
                    rows.add(row(p.getCatalog(), p.getSchema(), p.getName(), null, null, null, p.getDescription(),
                            DatabaseMetaData.procedureResultUnknown, p.getName()));
                }
            }
        } catch (Exception e) {
            throw error(e);
        }
        return result(new String[] {"PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "RESERVED1", "RESERVED2",
            "RESERVED3", "REMARKS", "PROCEDURE_TYPE#", "SPECIFIC_NAME"}, rows);
    }

    /** The JDBC columns, then VALUES: the values an input allows. */
    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern,
            String columnNamePattern) throws SQLException {
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        try {
            ProcedureColumn[] columns = provider().getProcedureColumns(catalog, exact(schemaPattern), exact(procedureNamePattern));
            for (ProcedureColumn c : columns == null ? new ProcedureColumn[0] : columns) {
                if (!like(c.getProcedureName(), procedureNamePattern) || !like(c.getName(), columnNamePattern)
                        || "true".equalsIgnoreCase(c.getProperty("IsHidden"))) {
                    continue;
                }
                rows.add(row(c.getCatalog(), c.getSchema(), c.getProcedureName(), c.getName(), c.getColumnType(),
                        c.getSqlType(), c.getTypeName(), c.getPrecision(), c.getLength(), c.getScale(), 10,
                        c.isNullable() ? DatabaseMetaData.procedureNullable : DatabaseMetaData.procedureNoNulls,
                        c.getDescription(), c.getProperty("default"), null, null, c.getLength(), c.getPosition() + 1,
                        c.isNullable() ? "YES" : "NO", c.getProcedureName(), c.getProperty("values")));
            }
        } catch (Exception e) {
            throw error(e);
        }
        return result(new String[] {"PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE#",
            "DATA_TYPE#", "TYPE_NAME", "PRECISION#", "LENGTH#", "SCALE#", "RADIX#", "NULLABLE#", "REMARKS", "COLUMN_DEF",
            "SQL_DATA_TYPE#", "SQL_DATETIME_SUB#", "CHAR_OCTET_LENGTH#", "ORDINAL_POSITION#", "IS_NULLABLE",
            "SPECIFIC_NAME", "VALUES"}, rows);
    }
}
