package cdata.jdbc.api;

import DravoDor.ConnectionContext2;
import DravoDor.ErrorCategory;
import DravoDor.ErrorFactory;
import coreapi.BaseConnection;
import coreapi.BaseStatement;
import coreapi.DriverException;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * The driver's connection: hands out APIStatements and runs their SQL.
 */
public class APIConnection extends BaseConnection {
    APIConnection(Properties properties) {
        super(properties);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        return new APIStatement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public ConnectionContext2 execute(BaseStatement statement, String sql) throws SQLException {
        checkOpen();
        throw new DriverException(ErrorFactory.create(ErrorCategory.STMT, "The statement cannot be run yet: {0}", sql));
    }
}
