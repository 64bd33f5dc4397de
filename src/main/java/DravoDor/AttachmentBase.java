package DravoDor;

/**
 * Base of the attachments a business message carries.
 */
public abstract class AttachmentBase {
    protected static final byte[] EMPTY_DATA = new byte[0];

    /** The charset of the attachment's text, or null when its content type names none. */
    public abstract String getCharset();
}
