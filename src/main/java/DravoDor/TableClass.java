package DravoDor;

/**
 * The kind of a table reference: a table named alone, a derived table (a select), or a join in
 * parentheses.
 */
enum TableClass {
    SimpleTable, NestedQuery, NestedJoin
}
