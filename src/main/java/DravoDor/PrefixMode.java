package DravoDor;

/**
 * Whether a literal of a type outside Edm (an enumeration) carries its type name before the
 * quoted value.
 */
public enum PrefixMode {
    USE_PREFIX, NO_PREFIX
}
