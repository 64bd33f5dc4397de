package DravoDor;

/**
 * Gives the tokens that TokenReader reads in records.
 */
public interface TokenSource {
    String[] getTokens();
}
