package DravoDor;

/**
 * The kinds of SQL command.
 */
public enum CommandType {
    SELECT, INSERT, UPDATE, UPSERT, DELETE
}
