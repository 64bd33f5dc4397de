package DravoDor;

/**
 * The steps of a bulk insert around its rows: which table column each column of the rows goes to,
 * and the transaction it runs in when the transaction mode asks for one (mode 1).
 */
public final class BulkCopyHelper {
    private BulkCopyHelper() {
    }

    /** The columns the rows give, in order: columns[columnIndexes[i]] for each mapped i. */
    public static Column[] mapColumns(Column[] columns, Integer[] columnIndexes) {
        java.util.List<Column> mapped = new java.util.ArrayList<Column>();
        for (int i = 0; i < columns.length; i++) {
            if (columnIndexes[i] != -1) {
                mapped.add(columns[columnIndexes[i]]);
            }
        }
        return mapped.toArray(new Column[0]);
    }

    public static void beginTransaction(InsertConnection connection, boolean quiet, int mode, Logger logger) throws Exception {
        if (mode == 1) {
            log(logger, "Begin the insert transaction.");
            connection.setAutoCommit(false);
        }
    }

    public static void commitTransaction(InsertConnection connection, boolean quiet, int mode, Logger logger) throws Exception {
        if (mode == 1) {
            log(logger, "Commit the insert transaction.");
            connection.commit();
        }
    }

    /** Rolls back; with quiet a failure of the rollback is logged, not thrown, so the cause stays the error. */
    public static void rollbackTransaction(InsertConnection connection, boolean quiet, int mode, Logger logger, Exception cause) throws Exception {
        if (mode != 1) {
            return;
        }
        log(logger, "Roll back the insert transaction: " + StringUtils.getMessage(cause));
        try {
            connection.rollback();
        } catch (Exception e) {
            if (!quiet) {
                throw e;
            }
            log(logger, "The rollback failed: " + StringUtils.getMessage(e));
        }
    }

    public static void restoreAutoCommit(InsertConnection connection, boolean autoCommit) throws Exception {
        if (connection.getAutoCommit() != autoCommit) {
            connection.setAutoCommit(autoCommit);
        }
    }

    private static void log(Logger logger, String message) {
        if (logger != null) {
            logger.log(3, LogCategory.SQL, message);
        }
    }
}
