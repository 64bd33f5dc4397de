package DravoDor;

/**
 * The writing of schema files (GenerateSchemaFiles): the folder they go to, and the runs that
 * write them, counted so that runs inside runs are one.
 */
public class SchemaGenerator {
    private final ConnectionImpl connection;
    private int depth;
    private int written;

    public SchemaGenerator(ConnectionImpl connection) {
        this.connection = connection;
    }

    /** The folder schema files are written to, or null without a Location. */
    public String getFolder() {
        return this.connection.getLocation();
    }

    public void begin() {
        if (this.depth++ == 0) {
            this.written = 0;
        }
    }

    /** Counts a schema file written in the run. */
    public void wrote(String file) {
        this.written++;
        this.connection.getLogger().log(3, LogCategory.METADATA, "Wrote the schema file " + file);
    }

    public void end() {
        if (--this.depth == 0) {
            this.connection.getLogger().log(2, LogCategory.METADATA, this.written + " schema files written.");
        }
    }
}
