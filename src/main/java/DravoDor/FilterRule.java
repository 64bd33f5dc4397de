package DravoDor;

/**
 * Which sources of a select a collector takes.
 */
public interface FilterRule {
    boolean accept(DataSource source);
}
