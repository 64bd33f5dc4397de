package DravoDor;

/**
 * The sign-in steps of a source type: prepare the settings, then authorize, refresh or retry
 * (each an operation run on the request; the handler is told of the rows they give).
 */
public interface AuthHandler {
    void configure(ConnectionProps config, Request request, PropertyBag connectionProperties) throws AdoException;

    void authorize(ConnectionProps config, Request request, PropertyBag connectionProperties, RowHandler handler) throws AdoException;

    void refresh(ConnectionProps config, Request request, PropertyBag connectionProperties, RowHandler handler) throws AdoException;

    void retry(ConnectionProps config, Request request, PropertyBag connectionProperties, RowHandler handler) throws AdoException;
}
