package DravoDor;

/**
 * How a source's rows are partitioned.
 */
public class PartitionSpec {
}
