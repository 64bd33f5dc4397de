package DravoDor;

/**
 * The form the response of a request is given in: RAW, the body as it came.
 */
public enum OutputFormat {
    RAW
}
