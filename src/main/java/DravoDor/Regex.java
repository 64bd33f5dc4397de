package DravoDor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A regular expression matched against a whole text.
 */
public class Regex {
    private final Pattern pattern;

    public Regex(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    public boolean matches(String text) {
        return text != null && pattern.matcher(text).matches();
    }

    /** The match of the whole text; its groups are null when it does not match. */
    public RegexMatch match(String text) {
        Matcher m = pattern.matcher(text == null ? "" : text);
        return new RegexMatch(m.matches() ? m : null);
    }
}
