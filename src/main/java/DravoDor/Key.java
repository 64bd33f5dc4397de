package DravoDor;

/**
 * The key of a connection setting.
 */
public interface Key {
}
