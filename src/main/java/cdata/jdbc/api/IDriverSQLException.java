/*
 * Declares what callers can ask a driver SQL exception about its error records: matching sources
 * and codes, looking up properties, formatting and unwrapping.
 */
package cdata.jdbc.api;

import coreapi.DriverException;

public abstract interface IDriverSQLException
{
  public abstract boolean containsErrorSource(String source);

  public abstract int getErrorCodeFromSource(String source);

  public abstract boolean containsErrorCode(int code);

  public abstract String findErrorProperty(String name);

  public abstract String formatErrorRecords();

  /**
   * Declared to throw any Exception, so callers must handle failures raised during a visit.
   */
  public abstract void visit(Object visitor)
    throws Exception;

  public abstract DriverException unwrap();
}
