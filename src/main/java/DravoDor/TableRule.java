package DravoDor;

/**
 * A rule for the table references of a statement: which kind of reference it applies to, and
 * what it makes of one.
 */
interface TableRule {
    DataSource rewrite(DataSource table, TableClass tableClass);

    boolean matchesSimpleTable(DataSource table, TableClass tableClass);

    boolean matchesNestedQuery(DataSource table, TableClass tableClass);
}
