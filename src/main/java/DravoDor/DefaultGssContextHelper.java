package DravoDor;

/**
 * Adds no members, so it behaves exactly as GssContextHelper.
 */
public class DefaultGssContextHelper extends GssContextHelper
{
}
