package DravoDor;

/**
 * A script the library found: its file name, its text, and its type (1 a file in Location, 2 a
 * built-in script).
 */
public class ScriptEntry {
    public final String name;
    public final String text;
    public final int type;
    /** The path of a file script, or null for a built-in one. */
    public final String location;

    ScriptEntry(String name, String text, int type) {
        this.name = name;
        this.text = text;
        this.type = type;
        this.location = type == 1 ? name : null;
    }
}
