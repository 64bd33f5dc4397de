package DravoDor;

/**
 * The metadata a resolver looks names up in; the engine resolves derived-table columns without one.
 */
public interface ResolveContext {
}
