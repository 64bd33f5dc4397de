package DravoDor;

/**
 * A table whose script declares a partition size (other:partitionsize): date ranges on it are read
 * in chunks of that many times 10,000,000 milliseconds.
 */
public class PartitionedTable extends TableInfo {
   private final long partitionSize;

   public PartitionedTable(TableInfo table, long partitionSize) {
      super(table.getCatalog(), table.getSchema(), table.getName(), table.getType(), null, table.getDescription(), table.isHidden(), null);
      this.partitionSize = partitionSize;
   }

   public long getPartitionSize() {
      return this.partitionSize;
   }
}
