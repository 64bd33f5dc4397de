/*
 * Table rule that rebuilds a reference from its catalog, schema and name alone. It matches simple
 * tables whose names pass TableNameRules, and it treats nested queries and nested joins as nested.
 */
package DravoDor;

final class SimpleTableRules implements TableRule {
	/*
	 * Transform table references (table-name).
	 */
	@Override
	public DataSource rewrite(DataSource table, TableClass tableClass) {
		String tableName = table.getTableName();
		return DataSource.builder(table.getCatalog(), table.getSchema(), tableName).build();
	}

	/**
	 * @see TableRule#matchesSimpleTable
	 */
	@Override
	public boolean matchesSimpleTable(DataSource table, TableClass tableClass) {
		// Both conditions must hold, so a nested class never matches here even when its name is
		// valid.
		return TableClass.SimpleTable == tableClass && TableNameRules.matches(table.getTableName());
	}

	@Override
	public boolean matchesNestedQuery(DataSource table, TableClass tableClass) {
		return TableClass.NestedQuery == tableClass || TableClass.NestedJoin == tableClass;
	}
}
