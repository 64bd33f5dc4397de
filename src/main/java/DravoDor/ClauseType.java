package DravoDor;

/**
 * The clause of a select an expression is in.
 */
public enum ClauseType {
    NONE, HAVING, GROUPBY, ORDERBY
}
