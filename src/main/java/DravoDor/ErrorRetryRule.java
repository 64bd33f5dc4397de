package DravoDor;

import java.io.StringReader;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;
import org.xml.sax.InputSource;

/**
 * A retry rule for error responses: the request is sent again when the value at the path of the
 * error body (/json/a/b in a JSON body, an XPath in an XML body) matches the value: equal ignoring
 * case, or, by the retry match, "contains" or "regex".
 */
public class ErrorRetryRule {
    private String path;
    private String value;
    private int maxRequestRetries = -1;
    private int retryWaitTime = -1;
    private String retryMatch;

    public void setPath(String path) {
        this.path = path;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** How often the request is sent again; -1 when not given. */
    public int getMaxRequestRetries() {
        return this.maxRequestRetries;
    }

    public void setMaxRequestRetries(int maxRequestRetries) {
        this.maxRequestRetries = maxRequestRetries;
    }

    /** The milliseconds to wait before sending again; -1 when not given. */
    public int getRetryWaitTime() {
        return this.retryWaitTime;
    }

    public void setRetryWaitTime(int retryWaitTime) {
        this.retryWaitTime = retryWaitTime;
    }

    public void setRetryMatch(String retryMatch) {
        this.retryMatch = retryMatch;
    }

    /** Whether the error body has a matching value at the path. */
    public boolean matches(String body) {
        String found = valueAt(body, this.path);
        if (found == null || this.value == null) {
            return false;
        }
        if (StringUtils.equalsIgnoreCase(this.retryMatch, "contains")) {
            return StringUtils.contains(found, this.value, true);
        }
        if (StringUtils.equalsIgnoreCase(this.retryMatch, "regex")) {
            return Pattern.compile(this.value).matcher(found).find();
        }
        return found.trim().equalsIgnoreCase(this.value);
    }

    /** The value at the path of the body, or null. */
    static String valueAt(String body, String path) {
        if (body == null || StringUtils.isEmpty(path)) {
            return null;
        }
        String text = body.trim();
        if (text.startsWith("<")) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                return XPathFactory.newInstance().newXPath().evaluate(path,
                        factory.newDocumentBuilder().parse(new InputSource(new StringReader(text))));
            } catch (Exception e) {
                return null;
            }
        }
        try {
            JsonDocument json = new JsonDocument();
            json.setInput(text);
            json.parse();
            return json.tryXPath(path) ? json.getValue() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
