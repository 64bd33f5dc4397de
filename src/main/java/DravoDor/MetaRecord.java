package DravoDor;

/**
 * A record of server metadata.
 */
public interface MetaRecord {
}
