package DravoDor;

/**
 * An expression of a statement that gives a value.
 */
public abstract class SimpleExpression extends Condition {
}
