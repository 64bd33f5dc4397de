package DravoDor;

/**
 * Escapes text for a JSON string.
 */
public class Escaper {
    public String escape(StringBuilder text) {
        return JsonEscape.escape(text.toString());
    }
}
