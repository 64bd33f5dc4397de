package DravoDor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

/**
 * Reads a saved feed from a file in a folder: XML whose root holds one element per item, with
 * the item's attributes as its XML attributes.
 */
public class SavedFeedReader {
    public static final int DEFAULT_FLAGS = 0;
    public static final String DEFAULT_FORMAT = "xml";

    public String location;
    public int flags;
    public String format;
    private final String folder;
    private final Vector<Session2> feeds = new Vector<Session2>();

    public SavedFeedReader(String folder, String file) {
        this.folder = folder;
        this.location = file;
    }

    public void read(SessionHolder holder) throws AuthException {
        File file = new File(this.location);
        if (!file.isAbsolute()) {
            file = new File(this.folder, this.location);
        }
        if (!file.isFile()) {
            return;
        }
        try {
            ScriptNode root = ScriptConfig.read(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8),
                    file.getName());
            for (int i = 0; i < root.getChildCount(); i++) {
                Session2 item = new Session2();
                for (Object o : root.getChild(i).options) {
                    item.addValue(((ScriptAttribute) o).getName(), ((ScriptAttribute) o).getValue());
                }
                this.feeds.add(item);
            }
        } catch (java.io.IOException e) {
            throw ErrorFactory.wrap(e, ErrorCategory.RSB);
        }
    }

    /** The items read, or null when the file was not found. */
    public Vector getFeeds() {
        return this.feeds.isEmpty() && !new File(this.folder, this.location).isFile() ? null : this.feeds;
    }
}
