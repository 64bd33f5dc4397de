package DravoDor;

import java.util.List;

/**
 * Told of the cookies (Set-Cookie values) a response sets for its URL.
 */
public interface CookieHandler {
    void onCookies(String url, List<String> cookies);
}
