package cdata.jdbc.api;

import DravoDor.BaseContext;
import DravoDor.ConnectionContext2;
import DravoDor.DriverConnection;
import DravoDor.ExecStatement;
import DravoDor.NodeWrapper;
import DravoDor.ParameterFactory;
import DravoDor.ParseOptions;
import DravoDor.PropertyBag;
import DravoDor.StatementEngine;
import coreapi.BaseConnection;
import coreapi.BaseStatement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * The driver's connection: hands out APIStatements and runs their SQL in the connection's engine.
 */
public class APIConnection extends BaseConnection {
    private final DriverConnection connection;
    private ConnectionContext2 procedureResult;

    APIConnection(Properties properties) {
        super(properties);
        PropertyBag settings = ParameterFactory.create();
        for (String name : properties.stringPropertyNames()) {
            settings.setValue(name, properties.getProperty(name));
        }
        this.connection = new DriverConnection(settings);
    }

    @Override
    public java.sql.DatabaseMetaData getMetaData() throws SQLException {
        checkOpen();
        return new APIDatabaseMetaData(this, this.connection);
    }

    /** A procedure's result is read through an APISPResultSet. */
    @Override
    protected ResultSet createResultSet(ConnectionContext2 result) throws SQLException {
        return result == this.procedureResult ? new APISPResultSet(result, this) : super.createResultSet(result);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        return new APIStatement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public ConnectionContext2 execute(BaseStatement statement, String sql) throws SQLException {
        checkOpen();
        try {
            StatementEngine engine = this.connection.getEngine(false);
            NodeWrapper query = NodeWrapper.parse(sql);
            BaseContext context = engine.prepare(new ParseOptions(query, 1));
            try {
                ConnectionContext2 result = engine.execute(context, null, 0);
                this.procedureResult = query.getStatement() instanceof ExecStatement ? result : null;
                return result;
            } finally {
                context.close();
            }
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new coreapi.DriverException(DravoDor.ErrorFactory.wrap(e));
        }
    }
}
