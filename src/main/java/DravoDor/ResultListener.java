/*
 * Callback interface for reporting tables, columns, rows, values, groups and attributes as they
 * are read, with start and end calls for tables, rows and groups.
 */
package DravoDor;

public interface ResultListener {
  void onStartTable(String tableName);
  void onEndTable(String tableName);
  void onColumn(String tableName, String columnName, String columnType, boolean flag);
  void onStartRow(String rowName);
  void onValue(int index, String value);
  void onValues(String tableName, String[] values);
  void onEndRow(String tableName);
  void onStartGroup(String groupName);
  void onEndGroup(String groupName);
  void onAttribute(String name, String value);
  void onNamedColumn(String tableName, String name, String type, boolean preserveValue);
  void onNamedValue(String name, String value);
}
