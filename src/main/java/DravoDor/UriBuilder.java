package DravoDor;

import java.net.URI;

/**
 * URL helpers.
 */
public final class UriBuilder {
    private UriBuilder() {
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
