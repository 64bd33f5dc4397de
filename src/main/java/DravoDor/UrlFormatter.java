/*
 * Cleans a path by turning backslashes into "/", dropping "./" parts and collapsing repeated "/"
 * outside a "://" scheme marker.
 */
package DravoDor;

/**
 * Normal form of a relative path: "/" separators, no "./" parts and no doubled "/".
 */
public final class UrlFormatter {
    private UrlFormatter() {
    }

    public static String normalize(String url) {
        if (url == null) {
            return null;
        }
        String s = url.replace('\\', '/');
        while (s.startsWith("./")) {
            s = s.substring(2);
        }
        s = s.replace("/./", "/");
        int scheme = s.indexOf("://");
        String head = scheme >= 0 ? s.substring(0, scheme + 3) : "";
        String tail = scheme >= 0 ? s.substring(scheme + 3) : s;
        // The loop repeats because one pass turns "///" into "//".
        while (tail.contains("//")) {
            tail = tail.replace("//", "/");
        }
        return head + tail;
    }
}
