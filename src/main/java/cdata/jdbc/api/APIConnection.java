package cdata.jdbc.api;

import DravoDor.BaseContext;
import DravoDor.ConnectionContext2;
import DravoDor.DriverConnection;
import DravoDor.NodeWrapper;
import DravoDor.ParameterFactory;
import DravoDor.ParseOptions;
import DravoDor.PropertyBag;
import DravoDor.StatementEngine;
import coreapi.BaseConnection;
import coreapi.BaseStatement;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * The driver's connection: hands out APIStatements and runs their SQL in the connection's engine.
 */
public class APIConnection extends BaseConnection {
    private final DriverConnection connection;

    APIConnection(Properties properties) {
        super(properties);
        PropertyBag settings = ParameterFactory.create();
        for (String name : properties.stringPropertyNames()) {
            settings.setValue(name, properties.getProperty(name));
        }
        this.connection = new DriverConnection(settings);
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
            BaseContext context = engine.prepare(new ParseOptions(NodeWrapper.parse(sql), 1));
            try {
                return engine.execute(context, null, 0);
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
