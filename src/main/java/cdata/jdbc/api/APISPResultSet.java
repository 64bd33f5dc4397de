package cdata.jdbc.api;

import coreapi.BaseConnection;
import coreapi.BaseResultSet;
import DravoDor.ConnectionContext2;

import java.sql.ResultSet;
import java.sql.SQLException;

public class APISPResultSet extends BaseResultSet
  implements ResultSet
{
  /**
   * Package-private, so only classes in cdata.jdbc.api can create these result sets.
   */
  APISPResultSet(ConnectionContext2 paramConnectionContext2, BaseConnection paramBaseConnection)
    throws SQLException
  {
    super(paramConnectionContext2, paramBaseConnection);
  }
}
