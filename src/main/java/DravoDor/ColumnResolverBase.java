package DravoDor;

/**
 * Finds the result column a select item stands for, or null when it knows none.
 */
abstract class ColumnResolverBase {
    public abstract Column resolve(DataSource context, SelectItem field) throws Exception;
}
