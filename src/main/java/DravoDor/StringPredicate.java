/*
 * Single-method test on a String, giving true or false for each argument.
 */
package DravoDor;

public interface StringPredicate
{
  public boolean test( String arg );
}
