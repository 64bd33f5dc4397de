package DravoDor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The OData version a service URL or a test file name names: a path segment or name part such as
 * "V4", "odata4", "v2" or "OData.svc/v3". Empty when it names none.
 */
public final class VersionDetector {
    private static final Pattern VERSION = Pattern.compile("(?i)(?:^|[/_.\\-])(?:odata)?v?([234])(?:\\.0)?(?=$|[/_.\\-])");

    private VersionDetector() {
    }

    public static String detectVersion(String urlOrFileName) {
        if (StringUtils.isEmpty(urlOrFileName)) {
            return "";
        }
        String s = urlOrFileName.replaceAll("[?#].*$", "");
        Matcher m = VERSION.matcher(s);
        String found = "";
        while (m.find()) {
            String text = m.group().toLowerCase();
            if (text.contains("v") || text.contains("odata")) {
                found = m.group(1) + ".0";
            }
        }
        return found;
    }
}
