package DravoDor;

/**
 * AND and OR.
 */
public enum LogicalOperator {
    And, Or
}
