package DravoDor;

/**
 * Base class of the child accessors (TextColDimensionInfoChildAccessor).
 */
public class ChildAccessorBase {
}
