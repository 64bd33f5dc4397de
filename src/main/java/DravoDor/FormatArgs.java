package DravoDor;

/**
 * Values messages are formatted with.
 */
final class FormatArgs {
    /** The product name messages use, as DatabaseMetaData reports it. */
    static final String PRODUCT_NAME = "API";

    private FormatArgs() {
    }
}
