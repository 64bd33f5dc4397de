package DravoDor;

/**
 * The result a query node gives.
 */
public abstract class ResultSetBase {
}
