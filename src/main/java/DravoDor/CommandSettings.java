package DravoDor;

/**
 * The settings a command reads from its connection: its options and the SQL dialect it writes.
 */
public class CommandSettings {
    private final DriverConnection connection;

    public CommandSettings(DriverConnection connection) {
        this.connection = connection;
    }

    /** The option's values. */
    public Object getValue(ConnectionOption option) {
        return this.connection.getCapabilityValue(option);
    }

    /** The dialect the connection's statements are written in (the SqlDialect property), SQL by default. */
    public String getDialectName() {
        return StringUtils.defaultIfEmpty(this.connection.getProperty("SqlDialect"), "SQL");
    }
}
