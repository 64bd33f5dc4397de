/*
 * Loads a saved feed, a Vector of session items, from an in-memory cache or from a file, and
 * replays it into the holder. The first item is copied into the holder's current item, and each
 * later item is emitted through the output item.
 */
package DravoDor;

import java.util.Vector;

public class SavedFeedLoader implements FeedLoader {
    private String path = "";
    private String baseUrl = "";
    private String fullUrl;

    public SavedFeedLoader(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public void load(SessionHolder sh, boolean debug) throws AuthException {
        fullUrl = baseUrl + path;

        Vector v = null;
        String key = "";
        int flags = 0;

        // The URL picks the source: the memory marker reads the holder's feed cache keyed by the
        // full URL, the disk marker reads a file, and anything else is rejected.
        if (fullUrl.indexOf("rsbcache://local/mem/") != -1) {
            v = (Vector) sh.feedCache.get(fullUrl);
        } else if (fullUrl.indexOf("rsbcache://local/disk/") != -1) {
            // The file name is the text after the disk prefix's length, unescaped and read
            // relative to the top script path.
            String filename = fullUrl.substring("rsbcache://local/disk/".length());
            flags = SavedFeedReader.DEFAULT_FLAGS;
            SavedFeedReader sfr = new SavedFeedReader(sh.scriptPaths.peek(), ColumnNameUtil.unescapeName(filename));
            sfr.location = ColumnNameUtil.unescapeName(filename);
            sfr.flags = flags;
            sfr.format = SavedFeedReader.DEFAULT_FORMAT;
            sfr.read(sh);
            v = sfr.getFeeds();
        } else {
            throw new AuthException("rsb:saved_feed", "The URL specified '" + fullUrl + "', is not a valid Acme saved feed URL.");
        }

        // A null feed, such as a key absent from the cache, is an error; an empty feed loads
        // nothing.
        if (v == null) {
            throw new AuthException("rsb:saved_feed", "The feed '" + fullUrl + "' is not one of the saved feeds.");
        }

        if (v.size() > 0) {
            AbstractSession parent = sh.getCurrentItem();
            AbstractSession child = sh.getOutputItem();

            parent.copyFrom((AbstractSession) v.get(0), true);

            for (int i = 1; i < v.size(); i++) {
                AbstractSession session = (AbstractSession) v.get(i);
                // The output item is cleared before each copy so no fields carry over. With three
                // items, item 0 fills the current item and items 1 and 2 are emitted in turn.
                child.removeAll("*");
                child.copyFrom(session, true);

                sh.emit(child);
            }
        }
    }
}
