package DravoDor;

import java.util.HashMap;
import java.util.Map;

/**
 * The columns of one source of lookups by name, with its table prefix and alias.
 */
public class LookupSource {
    public Map<String, LookupEntry> map = new HashMap<String, LookupEntry>();
    public String prefix;
    public String alias;

    public LookupSource(String prefix, String alias) {
        this.prefix = prefix;
        this.alias = alias;
    }
}
