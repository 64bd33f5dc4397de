package DravoDor;

/**
 * A SELECT as the OData planning reads it: its WHERE condition and its columns.
 */
public interface Query {
    Object getWhere();

    Iterable<SelectItem> getColumns();
}
