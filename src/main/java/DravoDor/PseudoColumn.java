package DravoDor;

/**
 * A pseudo column of a table; providers without such metadata give none.
 */
public class PseudoColumn {
}
