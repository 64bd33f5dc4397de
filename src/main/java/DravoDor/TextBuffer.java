/*
 * Holds a string that is never null: setText stores "" for null, and clear and setText always
 * return 0.
 */
package DravoDor;

public class TextBuffer {
    private String text = "";

    public int length() {
        return text.length();
    }

    public int clear() {
        text = "";
        return 0;
    }

    public String getText() {
        return text;
    }

    public int setText(String text) {
        this.text = text != null ? text : "";
        return 0;
    }
}
