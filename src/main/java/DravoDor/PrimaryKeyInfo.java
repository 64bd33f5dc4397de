package DravoDor;

/**
 * A column of a table's primary key; providers without such metadata give none.
 */
public class PrimaryKeyInfo {
}
