package DravoDor;

/**
 * The category a log line is written under; its name leads the line.
 */
public enum LogCategory {
    DEFAULT, DATA_SOURCE, WARNING, METADATA, ERROR, STATUS, SQL, LOG
}
