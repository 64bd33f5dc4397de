package DravoDor;

/**
 * What a ContextConverter converts within.
 */
public interface ConversionContext {
}
