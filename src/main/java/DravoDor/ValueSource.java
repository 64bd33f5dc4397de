package DravoDor;

import java.io.InputStream;

/**
 * The value a statement gives a column: its text, or the stream of a binary value.
 */
public class ValueSource {
    private final String value;
    private final InputStream stream;

    public ValueSource(String value, InputStream stream) {
        this.value = value;
        this.stream = stream;
    }

    public InputStream getStream() {
        return this.stream;
    }

    /** The value as text; the names are those of a value that names a column (unused for literals). */
    public String getValue(String name, String defaultName) {
        return this.value;
    }
}
