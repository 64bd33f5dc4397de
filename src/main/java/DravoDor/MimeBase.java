package DravoDor;

/**
 * Base of the MIME message classes.
 */
public class MimeBase {
  protected static final byte[] EMPTY_BYTES = new byte[0];
}
