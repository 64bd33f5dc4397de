package DravoDor;

import java.util.ArrayList;
import java.util.List;

/**
 * The audiences a SAML assertion is restricted to.
 */
public class AudienceRestrictions {
    private final List<String> audiences = new ArrayList<String>();

    public void add(String audience) {
        this.audiences.add(audience);
    }

    public int size() {
        return this.audiences.size();
    }

    /** The audience at the index the text gives, or "" when there is none. */
    public String get(String index) {
        int i = StringUtils.toInt(index, -1);
        return i >= 0 && i < this.audiences.size() ? this.audiences.get(i) : "";
    }
}
