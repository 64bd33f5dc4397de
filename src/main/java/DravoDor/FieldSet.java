/*
 * Plain holder of text fields, a length, a count and status flags for one item. Text values live
 * in TextField objects and are read and written through getContent and setContent. reset clears
 * every text, zeroes both numbers and sets every flag false, and the constructor calls it so a new
 * set starts blank. Several flags and texts have setters only.
 */
package DravoDor;

public class FieldSet implements Cloneable {

    private TextField prefix = new TextField();
    private TextField suffix = new TextField();
    private TextField label = new TextField();
    private TextField description = new TextField();
    private TextField summary = new TextField();
    private TextField comment = new TextField();
    private TextField notes = new TextField();
    private TextField tag = new TextField();
    private TextField source = new TextField();
    private TextField target = new TextField();
    private TextField reference = new TextField();

    /**
     * length is a long while count is an int, so only length takes values past the int range.
     */
    private long length = 0;
    private int count;

    private boolean enabled;
    private boolean visible;
    private boolean locked;
    private boolean hidden;
    private boolean readOnly;
    private boolean required;
    private boolean dirty;
    private boolean deleted;
    private boolean archived;

    public FieldSet() {
        reset();
    }


    /**
     * Clears the existing TextField objects in place rather than replacing them, so the same
     * instance can be reused.
     */
    public void reset() {
        length = 0;
        count = 0;
        prefix.clear();
        suffix.clear();
        label.clear();
        description.clear();
        summary.clear();
        comment.clear();
        notes.clear();
        tag.clear();
        source.clear();
        target.clear();
        reference.clear();
        enabled = false;
        visible = false;
        locked = false;
        hidden = false;
        readOnly = false;
        required = false;
        dirty = false;
        deleted = false;
        archived = false;
    }

    public String getLabel() {
        return label.getContent();
    }
    public void setLabel(String value) {
        label.setContent(value);
    }


    public String getDescription() { return description.getContent(); }

    public void setDescription(String value) { description.setContent(value); }

    public void setSummary(String value) { summary.setContent(value); }
    public void setComment(String value) { comment.setContent(value); }
    public void setNotes(String value) { notes.setContent(value); }
    public void setTag(String value) { tag.setContent(value); }
    public String getSource() { return source.getContent(); }
    public void setSource(String value) { source.setContent(value); }
    public String getTarget() { return target.getContent(); }
    public void setTarget(String value) { target.setContent(value); }
    public String getReference() { return reference.getContent(); }
    public void setReference(String value) { reference.setContent(value); }


    public long getLength() { return length; }
    public void setLength(long value) { length = value; }
    public int getCount() { return count; }
    public void setCount(int value) { count = value; }

    public void setEnabled(boolean value) { enabled = value; }
    public void setVisible(boolean value) { visible = value; }
    public void setLocked(boolean value) { locked = value; }
    public void setHidden(boolean value) { hidden = value; }
    public void setReadOnly(boolean value) { readOnly = value; }
    public void setRequired(boolean value) { required = value; }
    public void setDirty(boolean value) { dirty = value; }
    public void setDeleted(boolean value) { deleted = value; }
    public void setArchived(boolean value) { archived = value; }

    /**
     * Object.clone gives a shallow copy: the clone shares the TextField objects with the original,
     * so setting text on one also changes the other.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
