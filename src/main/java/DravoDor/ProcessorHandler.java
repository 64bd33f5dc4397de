package DravoDor;

/**
 * Told of each row a parser has written into the request's item, before it is pushed.
 */
public interface ProcessorHandler {
    void onRow(Request request) throws AuthException;
}
