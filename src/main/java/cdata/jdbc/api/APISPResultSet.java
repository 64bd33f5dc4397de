/*
 * Wraps an engine result as a JDBC result set, handing the result and its connection straight to
 * the base class.
 */
package cdata.jdbc.api;

import coreapi.BaseConnection;
import coreapi.BaseResultSet;
import DravoDor.EngineResult;

import java.sql.ResultSet;
import java.sql.SQLException;

public class APISPResultSet extends BaseResultSet
  implements ResultSet
{
  APISPResultSet(EngineResult result, BaseConnection connection)
    throws SQLException
  {
    super(result, connection);
  }
}
