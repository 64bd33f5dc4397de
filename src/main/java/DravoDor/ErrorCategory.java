package DravoDor;

/**
 * The part of the program an error comes from; its name is the error record's source.
 */
public enum ErrorCategory {
    CORE, RSB, STMT, BULK, DATA_SOURCE, OAUTH, HTTP, SQL, AWS;

    public String getSource() {
        return name().toLowerCase();
    }
}
