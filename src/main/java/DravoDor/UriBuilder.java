package DravoDor;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * URL helpers.
 */
public final class UriBuilder {
    private final URI uri;

    /** A URL to read; text that is no URI is an error. */
    public UriBuilder(String url) throws URISyntaxException {
        this.uri = new URI(url);
    }

    /** The scheme of the URL, or null when it has none. */
    public String getScheme() {
        return this.uri.getScheme();
    }

    /** The URL as text. */
    public String build() {
        return this.uri.toString();
    }

    /** The URL with its path normalized and without its query, as errors name it; other text as given. */
    public static String normalize(String url) {
        if (url == null) {
            return null;
        }
        try {
            URI uri = new URI(url).normalize();
            return new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, null).toString();
        } catch (Exception e) {
            return url;
        }
    }
}
