package DravoDor;

/**
 * Marker for accessors of a node's children (TextColDimensionInfoChildAccessor).
 */
public interface ChildAccessor {
}
