package DravoDor;

/**
 * The store a storage scope reads.
 */
public class DataStore {
}
