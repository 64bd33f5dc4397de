/*
 * Exposes a connection's properties as named variables, reading them from the connection at each
 * call without caching.
 */
package DravoDor;

/**
 * The variables SHOW VARIABLES lists: the connection's properties.
 */
public class VariableStore {
    private final DriverConnection connection;

    public VariableStore(DriverConnection connection) {
        this.connection = connection;
    }

    public String[] getNames() {
        return this.connection.getPropertyNames().toArray(new String[0]);
    }

    public String getValue(String name) {
        return this.connection.getProperty(name);
    }
}
