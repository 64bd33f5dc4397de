package DravoDor;

/**
 * The base of the SHOW commands: the current database.
 */
abstract class ShowCommandBase {
    protected String database;

    void setDatabase(String database) {
        this.database = database;
    }
}
