package DravoDor;

/**
 * The features a connection supports.
 */
public interface FeatureSet {
}
