/*
 * Callback contract: handle receives a component handle and a data source and may throw any
 * exception.
 */
package DravoDor;

public interface ResultHandler
{
  public void handle( ComponentHandle capi , DataSource file )
    throws Exception;
}
