package DravoDor;

/**
 * The base of the conditions and expressions of a statement.
 */
public abstract class Condition extends AbstractCommandBase {
}
