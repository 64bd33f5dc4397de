package DravoDor;

/**
 * Shared constant values.
 */
final class Constants {
    static final byte[] EMPTY_BYTES = new byte[0];
    /** The OData metadata level a request asks for (odata.metadata in the JSON Accept header). */
    static final String METADATA_KEY = "odata.metadata";
    static final String METADATA_VALUE = "minimal";

    private Constants() {
    }
}
