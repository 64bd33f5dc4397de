package DravoDor;

/**
 * Writes the rows a script gives somewhere other than its result.
 */
public interface ResultFormatter {
    void configure(SessionHolder holder) throws AuthException;

    void render(SessionHolder holder, Session2 session) throws AuthException;
}
