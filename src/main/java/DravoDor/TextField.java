package DravoDor;

/**
 * A TextBuffer read and written as a message field's content.
 */
public class TextField extends TextBuffer {

    public String getContent() {
        return getText();
    }

    public void setContent(String value) {
        setText(value);
    }

    public boolean contentEquals(String value) {
        return getText().equals(value);
    }
}
