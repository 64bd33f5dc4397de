package DravoDor;

/**
 * A column that identifies a row of a table; providers without such metadata give none.
 */
public class RowIdentifierInfo {
}
