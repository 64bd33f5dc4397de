package DravoDor;

/**
 * The kind of metadata rows a row filter (ysb) is given: only COLUMNS is named by the code.
 */
public enum xmb {
    COLUMNS
}
