package DravoDor;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;

/**
 * Opens an input URL (a local path, file:// or http(s)://) as a DataStream.
 */
public final class StreamOpener {
    private StreamOpener() {
    }

    /** The stream, or null when the URL does not open (an error only when required). */
    public static DataStream open(String url, boolean required, int bufferSize) throws AuthException {
        try {
            InputStream in;
            String lower = url.toLowerCase();
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                in = new HttpStreamAccessor().openRead(url, null, false);
            } else if (lower.startsWith("file://")) {
                in = URI.create(url).toURL().openStream();
            } else {
                in = new FileInputStream(url);
            }
            return new DataStream(url, in, bufferSize);
        } catch (Exception e) {
            if (required) {
                throw ErrorFactory.wrap(e);
            }
            return null;
        }
    }
}
