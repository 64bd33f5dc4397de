package DravoDor;

/**
 * Where a context's rows come from when they are not read from its sources.
 */
public interface RowSource {
}
