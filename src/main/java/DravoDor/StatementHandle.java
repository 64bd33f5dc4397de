package DravoDor;

/**
 * The statement a cursor table is read for. No code here shows its members, so it declares none.
 */
public interface StatementHandle {
}
