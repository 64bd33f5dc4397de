package DravoDor;

/**
 * How rows are inserted: rows a batch (0 all in one), whether the bulk copy table takes them
 * (bulkCopyMode 1) and its options, and whether the insert runs in a transaction (transactionMode 1).
 */
public class InsertOptions {
    public int batchSize;
    public int bulkCopyMode;
    public String bulkCopyOptions;
    public int transactionMode;

    public InsertOptions copy() {
        InsertOptions copy = new InsertOptions();
        copy.batchSize = this.batchSize;
        copy.bulkCopyMode = this.bulkCopyMode;
        copy.bulkCopyOptions = this.bulkCopyOptions;
        copy.transactionMode = this.transactionMode;
        return copy;
    }
}
