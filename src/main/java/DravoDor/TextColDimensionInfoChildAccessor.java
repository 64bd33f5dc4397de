/*
 * Adds no members, so all its behavior comes from ChildAccessorBase.
 */
package DravoDor;

public class TextColDimensionInfoChildAccessor extends ChildAccessorBase implements ChildAccessor
{
}
