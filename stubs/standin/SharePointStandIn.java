// Stand-in for the SharePoint REST API's file calls (tests and README runs only): an HTTP server on
// 127.0.0.1 serving a folder as a site's files (the site at its root URL); it checks the bearer token.
package standin;

import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The SharePoint stand-in. {@code GET /_api/web/GetFolderByServerRelativeUrl('/path')/Files} and
 * {@code /Folders} give {@code {"value":[{Name,ServerRelativeUrl,TimeLastModified[,Length]}]}} (the
 * odata=nometadata shape); {@code GET /_api/web/GetFileByServerRelativeUrl('/path')/$value} the
 * bytes. A missing path: 404 with odata.error; without {@code Authorization: Bearer token}: 401.
 */
public class SharePointStandIn extends StorageStandIn {
    private static final Pattern CALL = Pattern.compile("/_api/web/(GetFolderByServerRelativeUrl|GetFileByServerRelativeUrl)\\('((?:[^']|'')*)'\\)/(Files|Folders|\\$value)");
    private final Predicate<String> token;

    public SharePointStandIn(int port, File folder, String token) throws IOException {
        this(port, folder, token::equals);
    }

    /** A stand-in that takes the bearer tokens the check accepts (those an OAuth stand-in issued). */
    public SharePointStandIn(int port, File folder, Predicate<String> token) throws IOException {
        super(port, folder);
        this.token = token;
    }

    @Override
    protected void handle(HttpExchange ex) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !this.token.test(auth.substring(7))) {
            answer(ex, 401, "application/json", "{\"error_description\":\"Invalid issuer or signature.\"}");
            return;
        }
        Matcher m = CALL.matcher(ex.getRequestURI().getPath());
        if (!m.matches()) {
            answer(ex, 400, "application/json", "{\"odata.error\":{\"code\":\"-1\",\"message\":{\"lang\":\"en-US\",\"value\":\"Unknown call.\"}}}");
            return;
        }
        String serverRelative = m.group(2).replace("''", "'");
        File f = new File(this.folder, serverRelative);
        boolean folderCall = m.group(1).startsWith("GetFolder");
        if (folderCall ? !f.isDirectory() : !f.isFile()) {
            answer(ex, 404, "application/json", "{\"odata.error\":{\"code\":\"-2147024894, System.IO.FileNotFoundException\",\"message\":{\"lang\":\"en-US\",\"value\":\"File Not Found.\"}}}");
            return;
        }
        if (!folderCall) {
            sendFile(ex, f, null);
            return;
        }
        boolean files = m.group(3).equals("Files");
        StringBuilder json = new StringBuilder("{\"value\":[");
        File[] children = f.listFiles();
        java.util.Arrays.sort(children);
        for (File c : children) {
            if (c.isFile() != files) {
                continue;
            }
            String url = serverRelative.replaceAll("/+$", "") + "/" + c.getName();
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"Name\":\"").append(c.getName())
                    .append("\",\"ServerRelativeUrl\":\"").append(url).append("\",\"TimeLastModified\":\"")
                    .append(Instant.ofEpochMilli(c.lastModified()).toString().replaceAll("\\.\\d+Z$", "Z")).append("\"")
                    .append(files ? ",\"Length\":\"" + c.length() + "\"" : "").append("}");
        }
        answer(ex, 200, "application/json;odata=nometadata", json.append("]}").toString());
    }

    /** java standin.SharePointStandIn port folder token */
    public static void main(String[] args) throws IOException {
        SharePointStandIn s = new SharePointStandIn(Integer.parseInt(args[0]), new File(args[1]), args[2]).start();
        System.out.println("SharePoint stand-in serving " + new File(args[1]).getAbsolutePath() + " at " + s.getUrl());
    }
}
