package DravoDor;

import java.util.List;

/**
 * The tables of a connection as the planner finds them.
 */
public class TableCatalog {
   private final DriverConnection connection;

   public TableCatalog(DriverConnection connection) {
      this.connection = connection;
   }

   /** The table of a source, a PartitionedTable when its script declares a partition size; null if none. */
   public TableInfo findTable(DataSource source) throws Exception {
      List<TableInfo> found = this.connection.findTables(source.getCatalog(), source.getSchema(), source.getTableName());
      if (found.isEmpty()) {
         return null;
      }
      ScriptEntry entry = this.connection.getLibrary().findScript(source.getTableName() + ".rsd");
      ScriptDefinition definition = entry == null ? null : this.connection.getLibrary().loadConfig(entry).header.getDefinition();
      String size = definition == null ? null : definition.otherProperties.get("partitionsize");
      return StringUtils.isNullOrEmpty(size) ? found.get(0) : new PartitionedTable(found.get(0), Long.parseLong(size.trim()));
   }
}
