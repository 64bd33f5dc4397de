package DravoDor;

/**
 * How clauses of a condition are combined: with the bounds' values carried to the variable.
 */
public enum PropagationMode {
   ValuePropagation
}
