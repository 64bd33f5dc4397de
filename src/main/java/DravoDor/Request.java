package DravoDor;

/**
 * What an operation is handed: its inputs, the item it pushes as a row, the objects of the run,
 * and calls of other operations.
 */
public interface Request {
    void call(String operation) throws AuthException;

    void call(Authenticator operation) throws AuthException;

    void call(Authenticator operation, PropertyBag inputItem) throws AuthException;

    void call(Authenticator operation, PropertyBag inputItem, StreamHandler target) throws AuthException;

    void call(String operation, PropertyBag inputItem, StreamHandler streamHandler, PropertyBag outputItem,
            PropertyBag extraInfoItem) throws AuthException;

    PropertyBag createItem();

    PropertyBag[] executeOperation(String operation, PropertyBag inputItem) throws AuthException;

    PropertyBag[] executeOperation(String operation, PropertyBag inputItem, PropertyBag outputItem) throws AuthException;

    PropertyBag[] executeOperation(Authenticator operation, PropertyBag inputItem) throws AuthException;

    /** An input of the operation. */
    String getString(String name) throws AuthException;

    String getStringAt(String name, int index) throws AuthException;

    /** The number of values of an input. */
    int getInt(String name) throws AuthException;

    /** The operation's inputs. */
    PropertyBag getProperties();

    /** The configuration of the table the operation reads: the header of the script that runs it. */
    PropertyBag getSource() throws AuthException;

    PropertyBag getOutputItem();

    /** The item the operation fills and pushes as a row. */
    PropertyBag getInputItem();

    String resolveName(String name) throws AuthException;

    /** Gives the item out as a row and starts a new one. */
    void push() throws AuthException;

    void publish(String title, String description) throws AuthException;

    void setValue(String name, String value) throws AuthException;

    void setValueAt(String name, String value, int index) throws AuthException;

    /** An object of the run, such as "connection" or "query". */
    Object getAttribute(String name);

    Object getParameter(String name) throws AuthException;

    void setAttribute(String name, Object value) throws AuthException;

    ContextCommand createCommand(Authenticator operation, PropertyBag auth);

    /** Goes on with the step: it runs on this request. */
    void setStep(Authenticator step) throws AuthException;

    /**
     * The parameters of the request's own sign-in steps, apart from its inputs (its "params"
     * attribute, made on first use).
     */
    default PropertyBag getParams() throws AuthException {
        Object params = getAttribute("params");
        if (params instanceof PropertyBag) {
            return (PropertyBag) params;
        }
        PropertyBag bag = createItem();
        setAttribute("params", bag);
        return bag;
    }

    /** The headers the request gives back with its results (its "headers" attribute, made on first use). */
    default PropertyBag getHeaders() throws AuthException {
        Object headers = getAttribute("headers");
        if (headers instanceof PropertyBag) {
            return (PropertyBag) headers;
        }
        PropertyBag bag = createItem();
        setAttribute("headers", bag);
        return bag;
    }

    /** Marks the request as sent again with refreshed credentials (its "refreshed" attribute). */
    default void markRefreshed() throws AuthException {
        setAttribute("refreshed", Boolean.TRUE);
    }
}
