package DravoDor;

/**
 * Told of each item a reader gives (the item is the request's input item), before it is pushed.
 */
public interface ProcessorHandler {
    void addItem(Request request) throws AuthException;

    default void onRow(Request request) throws AuthException {
        addItem(request);
    }
}
