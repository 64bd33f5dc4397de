package DravoDor;

/**
 * Where a table's schema comes from when it is not the data source itself.
 */
public enum ScriptLocation {
    /** A script of the table, in Location or among the program's scripts, gives it. */
    FROM_SCRIPTINFO
}
