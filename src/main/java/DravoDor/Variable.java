package DravoDor;

/**
 * A value a query condition ranges over: a column of a source.
 */
public class Variable {
}
