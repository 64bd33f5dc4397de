package DravoDor;

/**
 * Loads a feed of items into a script run.
 */
public interface FeedLoader {
    void load(SessionHolder holder, boolean debug) throws AuthException;
}
