package cdata.jdbc.api;

import DravoDor.BaseContext;
import DravoDor.DriverConnection;
import DravoDor.EngineResult;
import DravoDor.ExecStatement;
import DravoDor.MetadataProvider;
import DravoDor.NodeWrapper;
import DravoDor.ParameterFactory;
import DravoDor.ParseOptions;
import DravoDor.PropertyBag;
import DravoDor.StatementEngine;
import coreapi.BaseConnection;
import coreapi.BaseStatement;
import coreapi.DriverException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * The driver's connection: hands out APIStatements and runs their SQL in the connection's engine.
 */
public class APIConnection extends BaseConnection {
    private final DriverConnection connection;
    private DravoDor.InsertConnection inserts;
    private EngineResult procedureResult;

    APIConnection(Properties properties) throws SQLException {
        super(properties);
        PropertyBag settings = ParameterFactory.create();
        for (String name : properties.stringPropertyNames()) {
            settings.setValue(name, properties.getProperty(name));
        }
        this.connection = new DriverConnection(settings);
        try {
            this.connection.getProvider().onConnect();
        } catch (Exception e) {
            throw new DriverException(DravoDor.ErrorFactory.wrap(e));
        }
    }

    /** Runs one call of the metadata provider, its errors as DriverExceptions. */
    private interface ProviderCall {
        void run(MetadataProvider provider) throws Exception;
    }

    private void call(ProviderCall call) throws SQLException {
        checkOpen();
        try {
            call.run(this.connection.getProvider());
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new DriverException(DravoDor.ErrorFactory.wrap(e));
        }
    }

    /** Turning auto-commit off begins a transaction. */
    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        call(p -> {
            p.setAutoCommit(autoCommit);
            if (!autoCommit) {
                p.beginTransaction();
            }
        });
        super.setAutoCommit(autoCommit);
    }

    @Override
    public boolean getAutoCommit() {
        try {
            return this.connection.getProvider().getAutoCommit();
        } catch (Exception e) {
            return super.getAutoCommit();
        }
    }

    @Override
    public void commit() throws SQLException {
        call(MetadataProvider::commit);
    }

    @Override
    public void rollback() throws SQLException {
        call(MetadataProvider::rollback);
    }

    /** The JDBC level as the provider's code: 256, 4096, 65536 or 1048576. */
    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        int code = level == TRANSACTION_READ_UNCOMMITTED ? 256 : level == TRANSACTION_READ_COMMITTED ? 4096
                : level == TRANSACTION_REPEATABLE_READ ? 65536 : level == TRANSACTION_SERIALIZABLE ? 1048576 : level;
        call(p -> p.setIsolationLevel(code));
    }

    /** Tests the connection; a provider that cannot test it (code 600) leaves it valid. */
    @Override
    public boolean isValid(int timeout) {
        try {
            call(MetadataProvider::testConnection);
            return true;
        } catch (SQLException e) {
            return "600".equals(((DriverException) e).findErrorProperty("exception.code"));
        }
    }

    @Override
    public void close() throws SQLException {
        if (!isClosed()) {
            call(MetadataProvider::onDisconnect);
        }
        super.close();
    }

    @Override
    public java.sql.DatabaseMetaData getMetaData() throws SQLException {
        checkOpen();
        return new APIDatabaseMetaData(this, this.connection);
    }

    /** A procedure's result is read through an APISPResultSet. */
    @Override
    protected ResultSet createResultSet(EngineResult result) throws SQLException {
        return result == this.procedureResult ? new APISPResultSet(result, this) : super.createResultSet(result);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        return new APIStatement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public int[] executeBulk(String sql, java.util.List<DravoDor.ColumnList> batch) throws SQLException {
        checkOpen();
        try {
            if (this.inserts == null) {
                this.inserts = new DravoDor.InsertConnection(this, this.connection);
            }
            return DravoDor.BaseInsertStatement.executeBatch(this.inserts, sql, batch);
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new DriverException(DravoDor.ErrorFactory.wrap(e));
        }
    }

    @Override
    public EngineResult execute(BaseStatement statement, String sql) throws SQLException {
        return execute(statement, sql, null);
    }

    @Override
    public EngineResult execute(BaseStatement statement, String sql, DravoDor.ColumnList parameters) throws SQLException {
        checkOpen();
        try {
            StatementEngine engine = this.connection.getEngine(false);
            NodeWrapper query = NodeWrapper.parse(sql);
            BaseContext context = engine.prepare(new ParseOptions(query, 1));
            try {
                EngineResult result = engine.execute(context, parameters, 0);
                this.procedureResult = query.getStatement() instanceof ExecStatement ? result : null;
                return result;
            } finally {
                context.close();
            }
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new DriverException(DravoDor.ErrorFactory.wrap(e));
        }
    }
}
