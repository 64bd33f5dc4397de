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

    /** A new item for values, as createItem. */
    default PropertyBag createBag() {
        return createItem();
    }

    /** The options of the call: its inputs. */
    default PropertyBag getOptions() {
        return getProperties();
    }

    /** The item given out as the operation's row. */
    default PropertyBag getResponse() {
        return getInputItem();
    }

    /** Sets a value of the row. */
    default void addValue(String name, String value) throws AuthException {
        setValue(name, value);
    }

    /** The values set with addValue are in the row at once: nothing is held back to write. */
    default void flush() throws AuthException {
    }

    /** Runs the operation on the values, for what it does (its rows are dropped). */
    default void send(Authenticator operation, PropertyBag values) throws AuthException {
        executeOperation(operation, values);
    }

    /** Runs the operation on the values and gives its rows to the receiver, when there is one. */
    default void sendRequest(Authenticator operation, PropertyBag values, ResultCollector receiver) throws AuthException {
        for (PropertyBag row : executeOperation(operation, values)) {
            if (receiver != null) {
                receiver.add(row);
            }
        }
    }

    /** Runs the operation on the values and gives its rows. */
    default PropertyBag[] fetch(Authenticator operation, PropertyBag values) throws AuthException {
        return executeOperation(operation, values);
    }

    /** Reads the values into the collector as a row. */
    default void readInto(ResultCollector collector, PropertyBag values) throws AuthException {
        collector.add(values);
    }

    /** An input of the call, as getString. */
    default String getValue(String name) throws AuthException {
        return getString(name);
    }

    /** An input of the call, as getString. */
    default String getInput(String name) throws AuthException {
        return getString(name);
    }

    /** A parameter the call is given, as getString. */
    default String getParam(String name) throws AuthException {
        return getString(name);
    }

    /** Sets a value of the row, as setValue. */
    default void setParam(String name, String value) throws AuthException {
        setValue(name, value);
    }

    /** Sets an output of the row, as setValue. */
    default void setOutput(String name, String value) throws AuthException {
        setValue(name, value);
    }

    /** Gives the row out, as push. */
    default void complete() throws AuthException {
        push();
    }

    /**
     * A service of the run: "language.service" finds parameter sets by name; its "_connection" set
     * holds the connection's properties (none without a connection).
     */
    default Object getService(String name) {
        return (ServiceLocator) set -> {
            Object conn = getAttribute("connection");
            if (!"_connection".equals(set) || !(conn instanceof RequestContext)) {
                return null;
            }
            PropertyBag bag = ParameterFactory.create();
            SettingsCopier.copy(bag, (RequestContext) conn);
            return bag;
        };
    }
}
