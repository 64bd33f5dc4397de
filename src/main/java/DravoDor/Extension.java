package DravoDor;

/**
 * Marker for extensions of a query; QueryExtension narrows it.
 */
public interface Extension {
}
