package DravoDor;

/**
 * Converter that returns its input unchanged and ignores the context.
 */
class IdentityConverter implements ContextConverter {
	@Override
	public Object convert(Object obj, ConversionContext ctx) throws Exception {
		return obj;
	}
}
