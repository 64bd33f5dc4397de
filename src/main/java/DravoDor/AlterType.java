package DravoDor;

/**
 * What an ALTER TABLE does to the table's columns.
 */
public enum AlterType {
    ADD_COLUMN, ALTER_COLUMN, DROP_COLUMN
}
