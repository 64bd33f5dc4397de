package DravoDor;

import java.util.regex.Matcher;

/**
 * The groups of one match of a Regex.
 */
public class RegexMatch {
    private final Matcher matcher;

    RegexMatch(Matcher matcher) {
        this.matcher = matcher;
    }

    public String group(int i) {
        return matcher == null ? null : matcher.group(i);
    }
}
