package DravoDor;

import java.util.List;

/**
 * The cookie handler that keeps no cookies.
 */
public class NoCookieHandler implements CookieHandler {
    public static final NoCookieHandler DEFAULT = new NoCookieHandler();

    @Override
    public void onCookies(String url, List<String> cookies) {
    }
}
