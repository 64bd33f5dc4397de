/*
 * Builds result tables for the commands carried by ShowCommand nodes: execute reads the node set
 * through setRequest, switches on its numeric type and calls one private builder. Builders either
 * assemble ResultRow objects in memory from the metadata source, the catalog or the charset
 * definitions, or build a SelectStatement over INFORMATION_SCHEMA.ROUTINES and run it through the
 * metadata source, wrapping the EngineResult. Name filters from the command's WHERE go through
 * NameFilters, and the shared maxLength is handed to ColumnSets when columns come from a header or
 * a query result. Several builders return column metadata with no rows.
 */
package DravoDor;

import java.util.Vector;

final class ShowExecutor extends ShowCommandBase
{
  /**
   * Supplies the list of database names and the per-schema variable stores.
   */
  private final ServerCatalog catalog;
  /**
   * Source of column, table and view metadata, and runner for the INFORMATION_SCHEMA queries built
   * here.
   */
  private final TableProvider metadataSource;
  /**
   * Handed to ColumnSets wherever column metadata is built from a header name or an EngineResult.
   */
  private final int maxLength;
  /**
   * Command to run; execute dereferences it without a null check, so setRequest must come first.
   */
  private NodeWrapper request;

  public ShowExecutor(ServerCatalog catalog, TableProvider metadataSource, int maxLength)
  {
    this.catalog = catalog;
    this.metadataSource = metadataSource;
    this.maxLength = maxLength;
  }

  /**
   * Lists the known charsets whose names pass the filter: names are gathered from KNOWN_CHARSETS,
   * NameFilters.collectNames copies the accepted ones into vector, and each is looked up again by
   * name, so a name without a matching definition yields no row.
   */
  private ResultTable characterSets(SimpleExpression where) throws AuthException
  {
    ColumnMeta[] charsetColumns = ColumnSets.CHARSET_COLUMNS;

    String[] names = new String[CharsetDef.KNOWN_CHARSETS.length];
    for (int i = 0; i < CharsetDef.KNOWN_CHARSETS.length; i++)
    {
      names[i] = CharsetDef.KNOWN_CHARSETS[i].getCharset();
    }

    Vector<String> vector = new Vector<String>();
    NameFilters.collectNames(names, where, vector);

    Vector<ResultRow> rows = new Vector<ResultRow>();
    for (int i = 0; i < vector.size(); i++)
    {
      String value = vector.get(i);
      CharsetDef charset = CharsetDef.findByCharset(value);
      if (charset != null)
      {
        PropertyBag row = new ResultRow();

        row.setValue("CHARSET", charset.getCharset());
        row.setValue("DESCRIPTION", charset.getDescription());
        // Concatenation with the empty string turns each value into its text form before it is
        // stored.
        row.setValue("DEFAULT_COLLATION", "" + charset.getCollation()); // NumericString
        row.setValue("MAXLEN", "" + charset.getMaxLength()); // NumericString

        rows.add((ResultRow)row);
      }
    }

    return new ResultTable("INFORMATION_SCHEMA", charsetColumns, rows);
  }

  /**
   * Same flow as characterSets but keyed by collation name: the filter runs over collation names
   * and each survivor is resolved with findByCollation, giving one row per matching definition.
   */
  private ResultTable collations(SimpleExpression where) throws AuthException
  {
    ColumnMeta[] collationColumns = ColumnSets.COLLATION_COLUMNS;

    String[] names = new String[CharsetDef.KNOWN_CHARSETS.length];
    for (int i = 0; i < CharsetDef.KNOWN_CHARSETS.length; i++)
    {
      names[i] = CharsetDef.KNOWN_CHARSETS[i].getCollation();
    }

    Vector<String> vector = new Vector<String>();
    NameFilters.collectNames(names, where, vector);

    Vector<ResultRow> rows = new Vector<ResultRow>();
    for (int i = 0; i < vector.size(); i++)
    {
      String value = vector.get(i);
      CharsetDef charset = CharsetDef.findByCollation(value);
      if (charset != null)
      {
        PropertyBag row = new ResultRow();

        row.setValue("COLLATION", charset.getCollation());
        row.setValue("CHARSET", charset.getCharset());
        row.setValue("ID", "" + charset.getId()); // NumericString
        row.setValue("DEFAULT", charset.isDefault() ? "Yes" : "No"); // Yes/No
        row.setValue("COMPILED", charset.isCompiled() ? "Yes" : "No"); // Yes/No
        row.setValue("SORTLEN", "" + charset.getSortLength()); // NumericString

        rows.add((ResultRow)row);
      }
    }

    return new ResultTable("INFORMATION_SCHEMA", collationColumns, rows);
  }

  /**
   * Describes the columns of table; a FULL modifier, compared ignoring case, selects the extended
   * column set, while a null or other modifier selects the plain one.
   */
  private ResultTable columns(String database, String modifier,
                              String table, SimpleExpression where) throws Exception
  {
    boolean extended = modifier == null ? false : modifier.equalsIgnoreCase("FULL");
    ColumnMeta[] columnColumns = ColumnSets.fieldColumns(extended);
    Column[] columns = metadataSource.getColumns(null, null, table);

    Vector<PropertyBag> rows = new Vector<PropertyBag>();
    String namePattern = null;
    // Only a binary comparison supplies a name filter: its right operand is evaluated against an
    // empty row and converted to a string, defaulting to the empty string, and its left operand is
    // not consulted. Any other WHERE shape lists every column.
    if (where != null && where instanceof BinaryExpression)
    {
      namePattern = new TypedValue(null, ((BinaryExpression)where).getRight().evaluate(new Row(new EvalContext(null, null)), null)).asString("");
    }

    for (Column column : columns)
    {
      // With no pattern every column is listed; otherwise NameFilters.matchesPattern decides for
      // each column name.
      if (namePattern == null || NameFilters.matchesPattern(namePattern, column.getName()))
      {
        ResultRow row = new ResultRow();

        row.setValue("FIELD", column.getName());
        int[] out_length = new int[2];
        row.setValue("TYPE", TypeFormatter.formatType(column.getType(), out_length));

        row.setValue("NULL", column.isNullable() ? "YES" : "NO"); // YesNo
        // Only primary-key membership is reported as a key; other columns get an empty KEY value.
        row.setValue("KEY", column.isPrimaryKey() ? "PRI" : "");
        // No default value is reported for any column.
        row.setValue("DEFAULT", null);

        String extra = "";
        if (column.isAutoIncrement())
        {
          extra = extra + "auto_increment";
        }
        row.setValue("EXTRA", extra);
        // Privileges are a fixed string, the same for every column.
        row.setValue("PRIVILEGES", "select,insert,update,references");
        row.setValue("COMMENT", "");

        rows.add(row);
      }
    }

    return new ResultTable(database, columnColumns, rows);
  }

  /**
   * Rebuilds a CREATE TABLE statement from column metadata: one indented line per column, then a
   * PRIMARY KEY clause listing the key columns in column order, all wrapped with the quoted table
   * name and a utf8 default charset.
   */
  private ResultTable showCreateTable(DataSource source) throws Exception
  {
    ColumnMeta[] createColumns = ColumnSets.CREATE_COLUMNS;
    
    Column[] columns = metadataSource.getColumns(database, null, source.getTableName());

    StringBuilder builder = new StringBuilder();
    StringBuilder keyBuilder = new StringBuilder();
    String newline = "\n";
    String indent = "  ";

    for (Column column : columns)
    {
      String name = column.getName();
      int sqlType = column.getType();
      int length = column.getLength();
      boolean primary = column.isPrimaryKey();
      // Key columns longer than 255 are shortened before the type is formatted, so a key column of
      // length 1000 is written with length 255; non-key columns keep their length.
      if (primary && length > 255)
      {
        length = 255;
      }
      String type = TypeFormatter.columnType(sqlType, length, column.getDecimals(),
                                             column.getScale(), Boolean.valueOf(true));
      String constraint = column.isNullable() ? "" : "NOT NULL";
      String extra = "";

      // The comma goes before every column except the first, so none is left dangling before the
      // key clause or the closing parenthesis.
      if (builder.length() > 0)
      {
        builder.append(",");
      }
      builder.append(newline).append(indent);
      builder.append("`").append(name).append("`");
      builder.append(" ").append(type);

      if (constraint != null && !constraint.equals(""))
      {
        builder.append(" ").append(constraint);
      }
      if (extra != null && !extra.equals(""))
      {
        builder.append(" ").append(extra);
      }
      // Key column names are collected separately, joined by a comma and space, for the trailing
      // PRIMARY KEY clause.
      if (primary)
      {
        if (keyBuilder.length() > 0)
        {
          keyBuilder.append(", ");
        }
        keyBuilder.append("`").append(name).append("`");
      }
    }

    // For a non-nullable key column id followed by a column name, the body is newline, two spaces,
    // `id` with its type and NOT NULL, a comma, newline, two spaces, `name` with its type, then a
    // comma, space, newline, two spaces and PRIMARY KEY(`id`); with no key columns the clause is
    // omitted.
    if (keyBuilder.length() > 0)
    {
      builder.append(", ").append(newline).append(indent).append("PRIMARY KEY(")
        .append(keyBuilder.toString()).append(")");
    }

    PropertyBag row = new ResultRow();
    // The single row fills the first two CREATE_COLUMNS by position: the table name, then the
    // statement text.
    row.setValue(createColumns[0].getName(), source.getTableName());
    row.setValue(createColumns[1].getName(), "CREATE TABLE " + source.quoteName('`') + " (" + builder
      + ")  DEFAULT CHARSET=utf8");

    Vector<PropertyBag> vector = new Vector<PropertyBag>();
    vector.add(row);

    return new ResultTable(database, createColumns, vector);
  }

  /**
   * One row per database name in the catalog, under a single Database column.
   */
  private ResultTable databases() throws Exception
  {
    ColumnMeta[] columns = ColumnSets.headerColumns("Database", "Database", "Database", maxLength);

    Vector<PropertyBag> vector = new Vector<PropertyBag>();
    for (String name : catalog.databases.getNames())
    {
      PropertyBag row = new ResultRow();
      row.setValue("Database", name);

      vector.add(row);
    }
    return new ResultTable("INFORMATION_SCHEMA", columns, vector);
  }

  /**
   * Runs a query over INFORMATION_SCHEMA.DB_DEFINITIONS; on success the ResultTable takes over the
   * open EngineResult, and the catch below closes it only when building the columns or the table
   * fails.
   */
  private ResultTable schemata() throws Exception
  {
    EngineResult rows = this.metadataSource.query(
      NodeWrapper.parse("SELECT * FROM INFORMATION_SCHEMA.DB_DEFINITIONS"), null, 0);
    try
    {
      ColumnMeta[] columns = ColumnSets.resultColumns(rows, maxLength);
      return new ResultTable("INFORMATION_SCHEMA", columns, rows);
    }
    catch (Exception ex)
    {
      // release the query result before rethrowing
      if (rows != null)
      {
        try
        {
          rows.close();
        }
        catch (Exception ignored)
        {
        }
      }
      throw ex;
    }
  }

  /**
   * Queries INFORMATION_SCHEMA.ROUTINES for six routine columns, each renamed to the alias given
   * as the second ColumnExpr argument, filtered by schema and optionally by routine name.
   */
  private ResultTable procedureStatus(String schema, String name) throws Exception
  {
    SelectStatement statement = new SelectStatement(null);

    ExpressionList items = new ExpressionList();
    items.add(new ColumnExpr("SPECIFIC_NAME", "Procedure"));
    items.add(new ColumnExpr("SQL_MODE", "sql_mode"));
    items.add(new ColumnExpr("ROUTINE_DEFINITION", "Create Procedure"));
    items.add(new ColumnExpr("CHARACTER_SET_CLIENT", "character_set_client"));
    items.add(new ColumnExpr("COLLATION_CONNECTION", "collation_connection"));
    items.add(new ColumnExpr("DATABASE_COLLATION", "Database Collation"));
    statement.setSelectList(items);

    DataSource source = DataSource.builder(null, "INFORMATION_SCHEMA", "ROUTINES").build();

    statement.setFrom(source);

    // A null schema falls back to database, so ROUTINE_SCHEMA is always compared with the
    // command's schema or the current one.
    SimpleExpression where = new BinaryExpression(new ColumnExpr("ROUTINE_SCHEMA"),
                                                  Operator.EQUAL,
                                                  new ColumnDef(
    															  ValueType.STRING, (schema != null) ? schema
                                                                                                 : database));
    // A routine name adds an AND condition on ROUTINE_NAME; without one every routine of the
    // schema is returned.
    if (name != null)
    {
      where = new ConditionExpression(where, LogicalOperator.And,
                                      new BinaryExpression(new ColumnExpr("ROUTINE_NAME"), Operator.EQUAL,
                                                           new ColumnDef(ValueType.STRING, name)));
    }
    statement.setWhere(where);

    // The EngineResult stays open and is handed to the ResultTable along with columns derived from
    // it.
    EngineResult rows = metadataSource.query(new NodeWrapper(statement), null, 0);
    ColumnMeta[] columns = ColumnSets.resultColumns(rows, maxLength);
    return new ResultTable(database, columns, rows);
  }

  /**
   * Reports one PRIMARY index row per primary-key column of the location table; non-key columns
   * give no rows, and the table argument only names the result table.
   */
  private ResultTable indexes(String table, String location) throws Exception
  {
    ColumnMeta[] indexColumns = ColumnSets.INDEXES;

    Column[] columns = metadataSource.getColumns(null, null, location);

    int sequence = 0;
    Vector<PropertyBag> vector = new Vector<PropertyBag>();
    for (int i = 0; i < columns.length; i++)
    {
      Column column = columns[i];
      if (!column.isPrimaryKey())
      {
        continue;
      }
      PropertyBag row = new ResultRow();
      row.setValue("TABLE", column.getTable());
      row.setValue("NON_UNIQUE", "0");
      row.setValue("KEY_NAME", "PRIMARY");
      // SEQ_IN_INDEX counts key columns only, starting at 1: with columns a (key), b, c (key), a
      // gets 1 and c gets 2.
      row.setValue("SEQ_IN_INDEX", (++sequence) + "");
      row.setValue("COLUMN_NAME", column.getName());
      row.setValue("NULL", "");
      row.setValue("INDEX_TYPE", "BTREE");
      row.setValue("COMMENT", "");
      row.setValue("INDEX_COMMENT", "");

      vector.add(row);
    }
    return new ResultTable(table, indexColumns, vector);
  }

  /**
   * Selects every column listed in ColumnSets.ROUTINES under its alias from
   * INFORMATION_SCHEMA.ROUTINES.
   */
  private ResultTable routines(String schema, SimpleExpression where) throws AuthException
  {
    ColumnMeta[] routineColumns = ColumnSets.ROUTINES;

    SelectStatement statement = new SelectStatement(null);
    ExpressionList select = new ExpressionList();
    for (int i = 0; i < ColumnSets.ROUTINES.length; i++)
    {
      select.add(new ColumnExpr(ColumnSets.ROUTINES[i].getColumnName(), ColumnSets.ROUTINES[i]
        .getAlias()));
    }

    statement.setSelectList(select);

    DataSource source = DataSource.builder(null, "INFORMATION_SCHEMA", "ROUTINES").build();

    statement.setFrom(source);

    // A WHERE from the command is kept but rewritten so that comparisons on a column named Db test
    // ROUTINE_SCHEMA; only without a WHERE is the listing restricted to schema, so a WHERE that
    // omits Db is not limited to it.
    if (where != null)
    {
      statement.setWhere((SimpleExpression)Rewriter.rewrite(where, null,
                                                                new ColumnRewriter()));
    }
    else
    {
      statement.setWhere(new BinaryExpression(new ColumnExpr("ROUTINE_SCHEMA"), Operator.EQUAL,
                                                  new ColumnDef(
    		  												  new TypedValue(ValueType.STRING, schema))));
    }
    try
    {
      EngineResult rows = metadataSource.query(new NodeWrapper(null, statement, CommandType.SELECT), null, 0);
      return new ResultTable(schema, routineColumns, rows);
    }
    catch (Exception ex)
    {
      // Query failures pass through ErrorFactory.wrap, since only what the throws clause allows
      // may leave this method.
      throw ErrorFactory.wrap(ex);
    }
  }

  /**
   * Returns the event column headers with no rows.
   */
  private ResultTable events(SimpleExpression where) throws AuthException
  {
    ColumnMeta[] eventColumns = ColumnSets.EVENTS;

    Vector<PropertyBag> vector = new Vector();
    return new ResultTable("INFORMATION_SCHEMA", eventColumns, vector);
  }

  /**
   * A single fixed row describing one authentication plugin, filled by position into the four
   * PLUGINS columns.
   */
  private ResultTable pluginInfo() throws AuthException
  {
    Vector<PropertyBag> vector = new Vector();
    PropertyBag row = ParameterFactory.create();
    row.setValue(ColumnSets.PLUGINS[0].getName(), "mysql_native_password");
    row.setValue(ColumnSets.PLUGINS[1].getName(), "ACTIVE");
    row.setValue(ColumnSets.PLUGINS[2].getName(), "AUTHENTICATION");
    row.setValue(ColumnSets.PLUGINS[3].getName(), "GPL");
    vector.add(row);

    return new ResultTable("INFORMATION_SCHEMA", ColumnSets.PLUGINS, vector);
  }

  /**
   * Builds the same fixed single row as pluginInfo.
   */
  private ResultTable plugins() throws AuthException
  {
    Vector<PropertyBag> vector = new Vector();
    PropertyBag row = ParameterFactory.create();
    row.setValue(ColumnSets.PLUGINS[0].getName(), "mysql_native_password");
    row.setValue(ColumnSets.PLUGINS[1].getName(), "ACTIVE");
    row.setValue(ColumnSets.PLUGINS[2].getName(), "AUTHENTICATION");
    row.setValue(ColumnSets.PLUGINS[3].getName(), "GPL");
    vector.add(row);

    return new ResultTable("INFORMATION_SCHEMA", ColumnSets.PLUGINS, vector);
  }

  /**
   * Returns the privilege column headers with no rows, named after database.
   */
  private ResultTable privileges(SimpleExpression where) throws AuthException
  {
    ColumnMeta[] privilegeColumns = ColumnSets.PRIVILEGES;

    Vector<PropertyBag> vector = new Vector();
    return new ResultTable(database, privilegeColumns, vector);
  }

  /**
   * Lists tables then views as rows with a fixed engine and an empty comment; each row is kept
   * only if NameFilters.matchesRow accepts its NAME value under where, and a null array from the
   * metadata source adds nothing.
   */
  private ResultTable tableStatus(String table, String name, SimpleExpression where) throws Exception
  {
    ColumnMeta[] tableColumns = ColumnSets.TABLES;

    Vector<PropertyBag> vector = new Vector<PropertyBag>();

    TableInfo[] tables = metadataSource.getTables(null, null, null);
    TableInfo[] views = metadataSource.getViews(null, null, null);

    if (tables != null)
    {
      for (TableInfo tableEntry : tables)
      {
        PropertyBag row = new ResultRow();
        row.setValue("NAME", tableEntry.getName());
        row.setValue("ENGINE", "InnoDB");
        row.setValue("COMMENT", "");

        if (NameFilters.matchesRow(where, row, "NAME"))
        {
          vector.add(row);
        }
      }
    }
    
    if (views != null)
    {
      for (TableInfo view : views)
      {
        PropertyBag row = new ResultRow();
        row.setValue("NAME", view.getName());
        row.setValue("ENGINE", "InnoDB");
        row.setValue("COMMENT", "");

        if (NameFilters.matchesRow(where, row, "NAME"))
        {
          vector.add(row);
        }
      }
    }

    return new ResultTable("INFORMATION_SCHEMA", tableColumns, vector);
  }

  /**
   * The name column is labelled after the schema, so schema shop gives Tables_in_shop; a FULL
   * modifier, ignoring case, picks the extended column set.
   */
  private ResultTable showTables(String schema, String modifier, SimpleExpression where) throws Exception
  {
    String tableName = "Tables_in_" + schema;
    boolean extended = modifier == null ? false : modifier.equalsIgnoreCase("FULL");
    ColumnMeta[] tableColumns = ColumnSets.tableColumns(extended, "TableName", tableName,
                                                        tableName);

    // Rows carry the TableName key that the filter below tests.
    Vector<PropertyBag> vector = listTables(schema, metadataSource);

    Vector<PropertyBag> filtered = new Vector<PropertyBag>();

    for (PropertyBag row : vector)
    {
      if (NameFilters.matchesRow(where, row, "TableName"))
      {
        filtered.add(row);
      }
    }
    return new ResultTable("INFORMATION_SCHEMA", tableColumns, filtered);
  }

  /**
   * Returns the trigger column headers with no rows.
   */
  private ResultTable triggers(String schema, SimpleExpression where) throws AuthException
  {
    ColumnMeta[] triggerColumns = ColumnSets.TRIGGERS;

    Vector<PropertyBag> vector = new Vector();
    return new ResultTable(database, triggerColumns, vector);
  }

  /**
   * Reads the variable store for schema, which execute takes from the command's modifier, filters
   * its names and emits a name and value row for each; names whose value is null are dropped.
   */
  private ResultTable variables(String schema, SimpleExpression where) throws AuthException
  {
    ColumnMeta[] variableColumns = ColumnSets.VARIABLES;

    VariableStore store = catalog.getVariables(schema);
    String[] names = store.getNames();
    Vector<String> vector = new Vector<String>();
    NameFilters.collectNames(names, where, vector);

    Vector<ResultRow> rows = new Vector<ResultRow>();
    for (int i = 0; i < vector.size(); i++)
    {
      String value = vector.get(i);
      String variableValue = store.getValue(value);
      if (variableValue != null)
      {
        PropertyBag row = new ResultRow();

        row.setValue("VARIABLE_NAME", value);
        row.setValue("VALUE", variableValue);
        rows.add((ResultRow)row);
      }
    }

    return new ResultTable("INFORMATION_SCHEMA", variableColumns, rows);
  }

  /**
   * Returns the status column headers with no rows and an empty table name.
   */
  private ResultTable status() throws AuthException
  {
    ColumnMeta[] statusColumns = ColumnSets.STATUS;
    Vector<PropertyBag> vector = new Vector();
    return new ResultTable("", statusColumns, vector);
  }

  /**
   * Collects every table as BASE TABLE and every view as VIEW, tables first, each with its schema
   * and name; a null array adds nothing.
   */
  private Vector<PropertyBag> listTables(String database, TableProvider source) throws Exception
  {
    Vector<PropertyBag> vector = new Vector<PropertyBag>();
    TableInfo[] tables = null;
    TableInfo[] views = null;

    tables = source.getTables(null, null, null);
    views = source.getViews(null, null, null);

    if (tables != null)
    {
      for (TableInfo table : tables)
      {
        PropertyBag row = new ResultRow();
        row.setValue("SchemaName", table.getSchema());
        row.setValue("TableName", table.getName());
        row.setValue("TABLE_TYPE", "BASE TABLE");
        vector.add(row);
      }
    }
    if (views != null)
    {
      for (TableInfo view : views)
      {
        PropertyBag row = new ResultRow();
        row.setValue("SchemaName", view.getSchema());
        row.setValue("TableName", view.getName());
        row.setValue("TABLE_TYPE", "VIEW");
        vector.add(row);
      }
    }
    return vector;
  }

  /**
   * Must be called before execute, which throws NullPointerException when no request was set.
   */
  public void setRequest(NodeWrapper request)
  {
    this.request = request;
  }

  /**
   * Casts the request node to ShowCommand and picks one builder by its type code, passing the
   * parts of the command that builder uses; an unknown code raises a syntax error.
   */
  public CommandResult execute() throws Exception
  {
    ShowCommand statement = (ShowCommand)request.getNode();
    CommandResult result = null;

    switch (statement.getType())
    {
      case 33:
        result = showTables(database, statement.getModifier(), statement.getWhere());
        break;
      case 31:
        result = events(statement.getWhere());
        break;
      case 34:
        result = triggers(statement.getPattern(), statement.getWhere());
        break;
      case 4:
        result = columns(database, statement.getModifier(), statement.getPattern(),
                         statement.getWhere());
        break;
      case 15:
        result = privileges(statement.getWhere());
        break;
      case 39:
        result = schemata();
        break;
      case 10:
        result = databases();
        break;
      case 25:
        result = routines(database, statement.getWhere());
        break;
      case 7:
        // Schema and routine name come from the command; procedureStatus falls back to database
        // when the schema is null.
        result = procedureStatus(statement.getDatabase(), statement.getRoutineName());
        break;
      case 17:
        result = indexes(database, statement.getPattern());
        break;
      case 38:
        result = pluginInfo();
        break;
      case 12:
        result = plugins();
        break;
      case 32:
        result = tableStatus(database, statement.getModifier(), statement.getWhere());
        break;
      case 35:
        // The modifier is passed as the schema whose variables are read.
        result = variables(statement.getModifier(), statement.getWhere());
        break;
      case 36:
        result = status();
        break;
      case 2:
        result = characterSets(statement.getWhere());
        break;
      case 8:
        // The command's filter carries the DataSource naming the table.
        result = showCreateTable(statement.getFilter());
        break;
      case 3:
        result = collations(statement.getWhere());
        break;
      default:
        throw ErrorFactory.create(ErrorBuilder.message("Syntax error.").code(393220).build());
    }
    return result;
  }

  /**
   * Rewrite rule for the routines WHERE: it matches comparisons with a column on either side and
   * renames a column called Db, ignoring case, to ROUTINE_SCHEMA.
   */
  class ColumnRewriter implements RewriteRule 
  {
    @Override
    public boolean matches(AbstractCommandBase node, AbstractCommandBase ancestor)
    {
      if (node instanceof BinaryExpression)
      {
        if ((((BinaryExpression)node).getLeft() instanceof ColumnExpr)
            || (((BinaryExpression)node).getRight() instanceof ColumnExpr))
        {
          return true;
        }
      }
      return false;
    }

    @Override
    public AbstractCommandBase rewrite(AbstractCommandBase node, AbstractCommandBase ancestor)
    {
      BinaryExpression exp = (BinaryExpression)node;

      AbstractCommandBase left = exp.getLeft();
      AbstractCommandBase right = exp.getRight();

      if (left instanceof ColumnExpr)
      {
        if (StringUtils.equalsIgnoreCase("Db", ((ColumnExpr)left).getName()))
        {
          left = new ColumnExpr("ROUTINE_SCHEMA");
        }
      }

      if (right instanceof ColumnExpr)
      {
        if (StringUtils.equalsIgnoreCase("Db", ((ColumnExpr)right).getName()))
        {
          right = new ColumnExpr("ROUTINE_SCHEMA");
        }
      }

      // The original node is returned when neither side was renamed; otherwise a new comparison is
      // built with the same operator.
      return (left == exp.getLeft()) && (right == exp.getRight()) ? node
                                                                 : new BinaryExpression(left,
                                                                                               exp.getOperator(),
                                                                                               right);
    }
  }
}
