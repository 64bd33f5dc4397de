/*
 * Adapts the shared base statement to JDBC and always reports forward-only scrolling.
 */
package cdata.jdbc.api;

import coreapi.BaseConnection;
import coreapi.BaseStatement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class APIStatement extends BaseStatement
  implements Statement
{
  public APIStatement(BaseConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
    throws SQLException
  {
    super(connection, 2, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  /**
   * Returns forward-only whatever type the constructor received, even though that requested type
   * is still passed on to the base class.
   */
  @Override
  public int getResultSetType() throws SQLException {
    return ResultSet.TYPE_FORWARD_ONLY;
  }
}
