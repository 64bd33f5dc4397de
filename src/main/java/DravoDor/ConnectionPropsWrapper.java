package DravoDor;

/**
 * The settings of a connection: reads and writes go to the connection's properties, so values set
 * here (the cached credentials) are seen by later requests on the same connection.
 */
public class ConnectionPropsWrapper extends ConnectionSettings {
    private final RequestContext context;

    public ConnectionPropsWrapper(RequestContext context) {
        this.context = context;
    }

    @Override
    public String getString(String name) {
        return this.context.getProperty(name);
    }

    @Override
    public void setValue(String name, String value) {
        this.context.setProperty(name, value);
    }

    @Override
    public boolean getBoolean(String name, boolean defaultValue) {
        return StringUtils.toBoolean(this.context.getProperty(name), defaultValue);
    }

    @Override
    public RequestContext getRequestContext() {
        return this.context;
    }
}
