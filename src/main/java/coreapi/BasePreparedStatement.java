/*
 * Keeps the SQL text and a map of parameter values keyed by their 1-based index, where each setter
 * stores a ColumnInfo with a java.sql.Types code through one shared check. parameters() gives the
 * base statement the current values in ascending index order. addBatch queues the current map and
 * carries its values forward into a fresh copy. executeBatch first offers every queued set to the
 * connection's bulk path and falls back to one update per set only when that path returns null.
 * Stream, LOB, Ref, Array, RowId and SQLXML setters always throw SQLFeatureNotSupportedException.
 */
package coreapi;

import DravoDor.ColumnInfo;
import DravoDor.ColumnList;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

/**
 * The JDBC prepared statement: its SQL runs with the values set on it, the ? parameters in order as
 * @p1, @p2 ...; a batch runs as the connection's bulk insert when it takes it (an INSERT of one
 * VALUES row), else the SQL once for each set of values added to it.
 */
public class BasePreparedStatement extends BaseStatement implements PreparedStatement {
    /**
     * Fixed at construction, so every execute and batch call on this object runs the same text.
     */
    private final String sql;
    /**
     * Current parameter set; a TreeMap so that iteration follows the parameter index no matter
     * which order the setters were called in.
     */
    private TreeMap<Integer, ColumnInfo> values = new TreeMap<Integer, ColumnInfo>();
    /**
     * Queued parameter sets in the order addBatch was called; each entry is a map that is no
     * longer written to once queued.
     */
    private final List<TreeMap<Integer, ColumnInfo>> batch = new ArrayList<TreeMap<Integer, ColumnInfo>>();

    public BasePreparedStatement(BaseConnection connection, String sql) throws SQLException {
        // Prepared statements are always forward-only, read-only and close their cursors at
        // commit, whatever the connection would otherwise allow.
        super(connection, 0, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
        this.sql = sql;
    }

    /**
     * Builds a new list on each call from the current map's values in ascending index, so gaps are
     * not filled: with only indexes 1 and 3 set, the list holds two entries.
     */
    @Override
    protected ColumnList parameters() {
        ColumnList list = new ColumnList();
        list.addAll(this.values.values());
        return list;
    }

    /**
     * Re-setting an index replaces its earlier value; there is no upper bound, so an index beyond
     * the SQL's markers is only stored here.
     */
    private void set(int index, int type, Object value) throws SQLException {
        if (index < 1) {
            throw new SQLException("The parameter index " + index + " is out of range.");
        }
        // The name carries the index, so setString(2, "x") is stored as @p2 with type VARCHAR.
        this.values.put(index, new ColumnInfo("@p" + index, type, value));
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        return executeQuery(this.sql);
    }

    @Override
    public int executeUpdate() throws SQLException {
        return executeUpdate(this.sql);
    }

    @Override
    public boolean execute() throws SQLException {
        return execute(this.sql);
    }

    @Override
    public void addBatch() {
        // The queued map is the very one the setters were filling, so it must not be written to
        // again.
        this.batch.add(this.values);
        // Swapping in a copy leaves the queued set untouched while keeping its values: after 1=a,
        // 2=b, addBatch, setString(2, "c"), addBatch, the batch holds {a, b} and {a, c}.
        this.values = new TreeMap<Integer, ColumnInfo>(this.values);
    }

    @Override
    public void clearBatch() {
        // Only the queued sets are dropped; the current parameter values stay as they were.
        this.batch.clear();
    }

    /**
     * With an empty batch the bulk path is still offered an empty list; if it returns null, the
     * result is an empty array.
     */
    @Override
    public int[] executeBatch() throws SQLException {
        List<ColumnList> sets = new ArrayList<ColumnList>();
        for (TreeMap<Integer, ColumnInfo> set : this.batch) {
            ColumnList list = new ColumnList();
            list.addAll(set.values());
            sets.add(list);
        }
        // A null result means the connection did not take this SQL as a bulk insert; any other
        // result is returned as the counts.
        int[] bulk = ((BaseConnection) getConnection()).executeBulk(this.sql, sets);
        if (bulk != null) {
            this.batch.clear();
            return bulk;
        }
        // The current values are saved because the loop below reuses the values field to feed each
        // queued set to executeUpdate.
        TreeMap<Integer, ColumnInfo> current = this.values;
        int[] counts = new int[this.batch.size()];
        try {
            for (int i = 0; i < counts.length; i++) {
                this.values = this.batch.get(i);
                counts[i] = executeUpdate(this.sql);
            }
        } finally {
            this.values = current;
            this.batch.clear();
        }
        return counts;
    }

    @Override
    public void clearParameters() {
        // Queued batch sets are not affected, since addBatch always leaves a separate map in the
        // values field.
        this.values.clear();
    }

    @Override
    public void setNull(int index, int sqlType) throws SQLException {
        set(index, sqlType, null);
    }

    /**
     * The type name is ignored; only the Types code is stored.
     */
    @Override
    public void setNull(int index, int sqlType, String typeName) throws SQLException {
        set(index, sqlType, null);
    }

    @Override
    public void setBoolean(int index, boolean x) throws SQLException {
        set(index, Types.BOOLEAN, x);
    }

    /**
     * Widened to int before storing while the type stays TINYINT; setShort does the same with
     * SMALLINT.
     */
    @Override
    public void setByte(int index, byte x) throws SQLException {
        set(index, Types.TINYINT, (int) x);
    }

    @Override
    public void setShort(int index, short x) throws SQLException {
        set(index, Types.SMALLINT, (int) x);
    }

    @Override
    public void setInt(int index, int x) throws SQLException {
        set(index, Types.INTEGER, x);
    }

    @Override
    public void setLong(int index, long x) throws SQLException {
        set(index, Types.BIGINT, x);
    }

    /**
     * The float is widened exactly to double, so 1.1f is stored as 1.100000023841858, typed REAL.
     */
    @Override
    public void setFloat(int index, float x) throws SQLException {
        set(index, Types.REAL, (double) x);
    }

    @Override
    public void setDouble(int index, double x) throws SQLException {
        set(index, Types.DOUBLE, x);
    }

    @Override
    public void setBigDecimal(int index, BigDecimal x) throws SQLException {
        set(index, Types.DECIMAL, x);
    }

    @Override
    public void setString(int index, String x) throws SQLException {
        set(index, Types.VARCHAR, x);
    }

    @Override
    public void setNString(int index, String x) throws SQLException {
        set(index, Types.NVARCHAR, x);
    }

    @Override
    public void setBytes(int index, byte[] x) throws SQLException {
        set(index, Types.VARBINARY, x);
    }

    @Override
    public void setDate(int index, Date x) throws SQLException {
        set(index, Types.DATE, x);
    }

    /**
     * The Calendar is ignored and the value is stored as by the plain setter; the Time and
     * Timestamp overloads below do the same.
     */
    @Override
    public void setDate(int index, Date x, Calendar cal) throws SQLException {
        setDate(index, x);
    }

    @Override
    public void setTime(int index, Time x) throws SQLException {
        set(index, Types.TIME, x);
    }

    @Override
    public void setTime(int index, Time x, Calendar cal) throws SQLException {
        setTime(index, x);
    }

    @Override
    public void setTimestamp(int index, Timestamp x) throws SQLException {
        set(index, Types.TIMESTAMP, x);
    }

    @Override
    public void setTimestamp(int index, Timestamp x, Calendar cal) throws SQLException {
        setTimestamp(index, x);
    }

    @Override
    public void setObject(int index, Object x, int targetSqlType) throws SQLException {
        set(index, targetSqlType, x);
    }

    /**
     * The scale or length is ignored.
     */
    @Override
    public void setObject(int index, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        set(index, targetSqlType, x);
    }

    /**
     * Only null and String get a specific type; any other object, an Integer 5 included, is typed
     * OTHER.
     */
    @Override
    public void setObject(int index, Object x) throws SQLException {
        set(index, x == null ? Types.NULL : x instanceof String ? Types.VARCHAR : Types.OTHER, x);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        // No result metadata is produced before execution; callers get null.
        return null;
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        throw new SQLFeatureNotSupportedException("getParameterMetaData");
    }

    /**
     * Returns rather than throws so each caller can write throw and the compiler sees the method
     * end.
     */
    private static SQLException unsupported(String name) {
        return new SQLFeatureNotSupportedException(name);
    }

    @Override
    public void setAsciiStream(int index, InputStream x, int length) throws SQLException {
        throw unsupported("setAsciiStream");
    }

    @Override
    public void setUnicodeStream(int index, InputStream x, int length) throws SQLException {
        throw unsupported("setUnicodeStream");
    }

    @Override
    public void setBinaryStream(int index, InputStream x, int length) throws SQLException {
        throw unsupported("setBinaryStream");
    }

    @Override
    public void setCharacterStream(int index, Reader reader, int length) throws SQLException {
        throw unsupported("setCharacterStream");
    }

    @Override
    public void setRef(int index, Ref x) throws SQLException {
        throw unsupported("setRef");
    }

    @Override
    public void setBlob(int index, Blob x) throws SQLException {
        throw unsupported("setBlob");
    }

    @Override
    public void setClob(int index, Clob x) throws SQLException {
        throw unsupported("setClob");
    }

    @Override
    public void setArray(int index, Array x) throws SQLException {
        throw unsupported("setArray");
    }

    /**
     * The URL is stored as its string form, typed VARCHAR; a null URL stores a null value.
     */
    @Override
    public void setURL(int index, URL x) throws SQLException {
        set(index, Types.VARCHAR, x == null ? null : x.toString());
    }

    @Override
    public void setRowId(int index, RowId x) throws SQLException {
        throw unsupported("setRowId");
    }

    @Override
    public void setNCharacterStream(int index, Reader value, long length) throws SQLException {
        throw unsupported("setNCharacterStream");
    }

    @Override
    public void setNClob(int index, NClob value) throws SQLException {
        throw unsupported("setNClob");
    }

    @Override
    public void setClob(int index, Reader reader, long length) throws SQLException {
        throw unsupported("setClob");
    }

    @Override
    public void setBlob(int index, InputStream inputStream, long length) throws SQLException {
        throw unsupported("setBlob");
    }

    @Override
    public void setNClob(int index, Reader reader, long length) throws SQLException {
        throw unsupported("setNClob");
    }

    @Override
    public void setSQLXML(int index, SQLXML xmlObject) throws SQLException {
        throw unsupported("setSQLXML");
    }

    @Override
    public void setAsciiStream(int index, InputStream x, long length) throws SQLException {
        throw unsupported("setAsciiStream");
    }

    @Override
    public void setBinaryStream(int index, InputStream x, long length) throws SQLException {
        throw unsupported("setBinaryStream");
    }

    @Override
    public void setCharacterStream(int index, Reader reader, long length) throws SQLException {
        throw unsupported("setCharacterStream");
    }

    @Override
    public void setAsciiStream(int index, InputStream x) throws SQLException {
        throw unsupported("setAsciiStream");
    }

    @Override
    public void setBinaryStream(int index, InputStream x) throws SQLException {
        throw unsupported("setBinaryStream");
    }

    @Override
    public void setCharacterStream(int index, Reader reader) throws SQLException {
        throw unsupported("setCharacterStream");
    }

    @Override
    public void setNCharacterStream(int index, Reader value) throws SQLException {
        throw unsupported("setNCharacterStream");
    }

    @Override
    public void setClob(int index, Reader reader) throws SQLException {
        throw unsupported("setClob");
    }

    @Override
    public void setBlob(int index, InputStream inputStream) throws SQLException {
        throw unsupported("setBlob");
    }

    @Override
    public void setNClob(int index, Reader reader) throws SQLException {
        throw unsupported("setNClob");
    }
}
