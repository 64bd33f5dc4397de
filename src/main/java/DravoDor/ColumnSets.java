/*
 * Builds the ColumnMeta arrays that describe SHOW result columns. Most constants are flat key and
 * label pairs turned into columns by of. In that form the key is also the column read, and the
 * type is VARCHAR of length 255. ROUTINES lists its entries one by one, so each reads an
 * INFORMATION_SCHEMA.ROUTINES column while keeping its key and label. The methods build a new
 * array on every call, either from their arguments or from a query's result columns.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of the SHOW results, as MySQL labels them.
 */
public final class ColumnSets {
    /**
     * No instances are made; every member is static.
     */
    private ColumnSets() {
    }

    /**
     * Reads the arguments two at a time: the even one is the row key and the next is the shown
     * label. For example ("TABLE", "Table", "CREATE_TABLE", "Create Table") gives two columns.
     */
    private static ColumnMeta[] of(String... pairs) {
        // Integer division drops a trailing unpaired argument, so five arguments give two columns.
        ColumnMeta[] columns = new ColumnMeta[pairs.length / 2];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = new ColumnMeta(pairs[2 * i], pairs[2 * i + 1]);
        }
        return columns;
    }

    /**
     * Each constant is built once when the class loads. Keys are upper case and labels are the
     * text shown to the client.
     */
    public static final ColumnMeta[] CHARSET_COLUMNS = of("CHARSET", "Charset", "DESCRIPTION", "Description",
            "DEFAULT_COLLATION", "Default collation", "MAXLEN", "Maxlen");

    public static final ColumnMeta[] COLLATION_COLUMNS = of("COLLATION", "Collation", "CHARSET", "Charset", "ID", "Id",
            "DEFAULT", "Default", "COMPILED", "Compiled", "SORTLEN", "Sortlen");

    public static final ColumnMeta[] CREATE_COLUMNS = of("TABLE", "Table", "CREATE_TABLE", "Create Table");

    public static final ColumnMeta[] INDEXES = of("TABLE", "Table", "NON_UNIQUE", "Non_unique", "KEY_NAME", "Key_name",
            "SEQ_IN_INDEX", "Seq_in_index", "COLUMN_NAME", "Column_name", "COLLATION", "Collation",
            "CARDINALITY", "Cardinality", "SUB_PART", "Sub_part", "PACKED", "Packed", "NULL", "Null",
            "INDEX_TYPE", "Index_type", "COMMENT", "Comment", "INDEX_COMMENT", "Index_comment");

    /** The columns of SHOW PROCEDURE STATUS; getColumnName is the INFORMATION_SCHEMA.ROUTINES column. */
    public static final ColumnMeta[] ROUTINES = {
        new ColumnMeta("Db", "ROUTINE_SCHEMA", "Db", java.sql.Types.VARCHAR, 255),
        new ColumnMeta("Name", "ROUTINE_NAME", "Name", java.sql.Types.VARCHAR, 255),
        new ColumnMeta("Type", "ROUTINE_TYPE", "Type", java.sql.Types.VARCHAR, 255),
        new ColumnMeta("Definer", "DEFINER", "Definer", java.sql.Types.VARCHAR, 255),
        new ColumnMeta("Modified", "LAST_ALTERED", "Modified", java.sql.Types.VARCHAR, 255),
        new ColumnMeta("Created", "CREATED", "Created", java.sql.Types.VARCHAR, 255),
        new ColumnMeta("Security_type", "SECURITY_TYPE", "Security_type", java.sql.Types.VARCHAR, 255),
        new ColumnMeta("Comment", "ROUTINE_COMMENT", "Comment", java.sql.Types.VARCHAR, 255),
        new ColumnMeta("character_set_client", "CHARACTER_SET_CLIENT", "character_set_client", java.sql.Types.VARCHAR, 255),
        new ColumnMeta("collation_connection", "COLLATION_CONNECTION", "collation_connection", java.sql.Types.VARCHAR, 255),
        new ColumnMeta("Database Collation", "DATABASE_COLLATION", "Database Collation", java.sql.Types.VARCHAR, 255),
    };

    /**
     * Here SQL_MODE is labelled in lower case as sql_mode, as are the character set and collation
     * labels, unlike the capitalised labels elsewhere.
     */
    public static final ColumnMeta[] TRIGGERS = of("TRIGGER", "Trigger", "EVENT", "Event", "TABLE", "Table",
            "STATEMENT", "Statement", "TIMING", "Timing", "CREATED", "Created", "SQL_MODE", "sql_mode",
            "DEFINER", "Definer", "CHARACTER_SET_CLIENT", "character_set_client",
            "COLLATION_CONNECTION", "collation_connection", "DATABASE_COLLATION", "Database Collation");

    public static final ColumnMeta[] EVENTS = of("DB", "Db", "NAME", "Name", "DEFINER", "Definer", "TIME_ZONE", "Time zone",
            "TYPE", "Type", "EXECUTE_AT", "Execute at", "INTERVAL_VALUE", "Interval value",
            "INTERVAL_FIELD", "Interval field", "STARTS", "Starts", "ENDS", "Ends", "STATUS", "Status",
            "ORIGINATOR", "Originator", "CHARACTER_SET_CLIENT", "character_set_client",
            "COLLATION_CONNECTION", "collation_connection", "DATABASE_COLLATION", "Database Collation");

    public static final ColumnMeta[] PLUGINS = of("NAME", "Name", "STATUS", "Status", "TYPE", "Type",
            "LICENSE", "License", "LIBRARY", "Library");

    public static final ColumnMeta[] PRIVILEGES = of("PRIVILEGE", "Privilege", "CONTEXT", "Context", "COMMENT", "Comment");

    /** The columns of SHOW TABLE STATUS. */
    public static final ColumnMeta[] TABLES = of("NAME", "Name", "ENGINE", "Engine", "VERSION", "Version",
            "ROW_FORMAT", "Row_format", "ROWS", "Rows", "AVG_ROW_LENGTH", "Avg_row_length",
            "DATA_LENGTH", "Data_length", "MAX_DATA_LENGTH", "Max_data_length", "INDEX_LENGTH", "Index_length",
            "DATA_FREE", "Data_free", "AUTO_INCREMENT", "Auto_increment", "CREATE_TIME", "Create_time",
            "UPDATE_TIME", "Update_time", "CHECK_TIME", "Check_time", "COLLATION", "Collation",
            "CHECKSUM", "Checksum", "CREATE_OPTIONS", "Create_options", "COMMENT", "Comment");

    /**
     * Same keys and labels as STATUS below, but built as a separate array, so the two results do
     * not share ColumnMeta objects.
     */
    public static final ColumnMeta[] VARIABLES = of("VARIABLE_NAME", "Variable_name", "VALUE", "Value");

    public static final ColumnMeta[] STATUS = of("VARIABLE_NAME", "Variable_name", "VALUE", "Value");

    /** The columns of SHOW [FULL] COLUMNS. */
    public static ColumnMeta[] fieldColumns(boolean full) {
        // FULL inserts Collation after Type and appends Privileges and Comment, giving nine
        // columns instead of six.
        return full ? of("FIELD", "Field", "TYPE", "Type", "COLLATION", "Collation", "NULL", "Null", "KEY", "Key",
                "DEFAULT", "Default", "EXTRA", "Extra", "PRIVILEGES", "Privileges", "COMMENT", "Comment")
                : of("FIELD", "Field", "TYPE", "Type", "NULL", "Null", "KEY", "Key", "DEFAULT", "Default",
                        "EXTRA", "Extra");
    }

    /** One text column. */
    public static ColumnMeta[] headerColumns(String name, String columnName, String alias, int maxLength) {
        // Unlike the pair form, the key, the column read and the label can all differ, and the
        // caller sets the length.
        return new ColumnMeta[] {new ColumnMeta(name, columnName, alias, java.sql.Types.VARCHAR, maxLength)};
    }

    /** The columns of a query's result, text no longer than maxLength. */
    public static ColumnMeta[] resultColumns(EngineResult rows, int maxLength) throws Exception {
        // One ColumnMeta is made per result column, in the same order.
        Column[] columns = rows.getColumns();
        ColumnMeta[] result = new ColumnMeta[columns.length];
        for (int i = 0; i < columns.length; i++) {
            // A length of zero or less counts as unknown, so maxLength is used. Otherwise the
            // smaller value wins: 4000 with maxLength 255 gives 255, and 40 gives 40.
            int length = columns[i].getLength() <= 0 ? maxLength : Math.min(columns[i].getLength(), maxLength);
            // The column's name serves as both row key and column read, its label becomes the
            // shown alias, and its data type is kept as it is.
            result[i] = new ColumnMeta(columns[i].getName(), columns[i].getName(), columns[i].getLabel(),
                    columns[i].getDataType(), length);
        }
        return result;
    }

    /** The columns of SHOW [FULL] TABLES: the table name, and with FULL its type. */
    public static ColumnMeta[] tableColumns(boolean full, String name, String columnName, String alias) {
        List<ColumnMeta> columns = new ArrayList<ColumnMeta>();
        // The name column always comes first, with key, column read and label from the caller,
        // typed VARCHAR 255.
        columns.add(new ColumnMeta(name, columnName, alias, java.sql.Types.VARCHAR, 255));
        if (full) {
            // The type column uses the two-argument form, so TABLE_TYPE is both key and column
            // read, and Table_type is the label.
            columns.add(new ColumnMeta("TABLE_TYPE", "Table_type"));
        }
        return columns.toArray(new ColumnMeta[0]);
    }
}
