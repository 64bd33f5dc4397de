package DravoDor;

/**
 * Converts a value within a conversion context.
 */
public interface ContextConverter {
    Object convert(Object value, ConversionContext context) throws Exception;
}
