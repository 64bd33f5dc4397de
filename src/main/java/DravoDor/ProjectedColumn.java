package DravoDor;

/**
 * A column of an INFORMATION_SCHEMA table.
 */
public class ProjectedColumn extends Column {
    public ProjectedColumn(String name, int dataType, int length) {
        super(name, dataType, length);
    }
}
