package DravoDor;

/**
 * Adds no members, so it behaves exactly as gs.
 */
public class DefaultGsHelper extends GssContextHelper
{
}
