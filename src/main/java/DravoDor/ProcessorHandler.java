package DravoDor;

/**
 * Told of each row a reader has written into the request's item (its input item), before it is
 * pushed. An implementer gives one of the two; each defaults to the other.
 */
public interface ProcessorHandler {
    default void onRow(Request request) throws AuthException {
        addItem(request);
    }

    default void addItem(Request request) throws AuthException {
        onRow(request);
    }
}
