package DravoDor;

/**
 * The kinds of statement a command runs.
 */
public enum StatementType {
    SELECT, INSERT, UPDATE, DELETE, SYNC, OTHER
}
