package DravoDor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Locale;

/**
 * The connection a bulk insert runs on: the JDBC connection its prepared statements come from,
 * and the driver connection (rawConnection) whose provider takes the rows. Between beginInsert and
 * endInsert the provider is in a batch and the connection is inserting.
 */
public class InsertConnection {
    public final DriverConnection rawConnection;
    private final Connection jdbc;
    private boolean inserting;

    public InsertConnection(Connection jdbc, DriverConnection rawConnection) {
        this.jdbc = jdbc;
        this.rawConnection = rawConnection;
    }

    /** What the steps of an insert hold while they run. */
    public Object getLock() {
        return this.rawConnection;
    }

    public Locale getLocale() {
        return Locale.getDefault();
    }

    public boolean getAutoCommit() throws Exception {
        return this.jdbc.getAutoCommit();
    }

    public void setAutoCommit(boolean autoCommit) throws Exception {
        this.jdbc.setAutoCommit(autoCommit);
    }

    public void commit() throws Exception {
        this.jdbc.commit();
    }

    public void rollback() throws Exception {
        this.jdbc.rollback();
    }

    public PropertyBag getSettings() {
        return this.rawConnection.getSettings();
    }

    public PreparedStatement prepareStatement(String sql) throws Exception {
        return this.jdbc.prepareStatement(sql);
    }

    /** A bulk copy table in bulk copy mode 1, else null. */
    public BulkCopyTable createBulkCopyTable(int mode, String options) {
        return mode == 1 ? new BulkCopyTable(this.rawConnection) : null;
    }

    public void beginInsert(DataSource table, InsertOptions options) throws Exception {
        this.inserting = true;
        this.rawConnection.getProvider().beginBatch();
    }

    public void endInsert(DataSource table, InsertOptions options) throws Exception {
        try {
            this.rawConnection.getProvider().endBatch();
        } finally {
            this.inserting = false;
        }
    }

    /** Whether an insert is running on it. */
    public boolean isInserting() {
        return this.inserting;
    }

    /** The INSERT statement's SQL. */
    public String toSql(SqlBuilder insert) {
        return insert.toSql();
    }
}
