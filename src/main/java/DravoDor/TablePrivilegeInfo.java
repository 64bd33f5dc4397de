package DravoDor;

/**
 * A privilege on a table; providers without such metadata give none.
 */
public class TablePrivilegeInfo {
}
