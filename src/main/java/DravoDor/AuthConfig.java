package DravoDor;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * How an auth request carries its values.
 */
public final class AuthConfig {
    private AuthConfig() {
    }

    /** Makes the data an auth request sends from the auth values. */
    public interface AuthFactory {
        String createRequestData(Map<String, String> values);
    }

    /** The values as URL query pairs, name=value joined by &amp;. */
    public static final AuthFactory QUERY = values -> {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (e.getValue() != null) {
                sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    };
}
