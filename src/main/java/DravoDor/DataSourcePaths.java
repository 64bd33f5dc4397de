/*
 * Turns source specs (single URIs, separator-joined lists, folders and wildcard patterns) into
 * concrete file URIs, and copies connection properties into request settings before a store is
 * configured and signed in. expandFilesWithFallback first tries expandFileSpec's string-level
 * globbing. When that returns null, it lists the folder through an EntryProvider and filters the
 * result with filterFiles. initSourceWithType caches a normalized URI list on the connection under
 * "_URI"; applyConnectionSettings then fills settings, configures the resolved ConnectionType and,
 * for OAuth schemes without a token, runs signIn. findMatchingUri maps a table name back to a row
 * URI using buildFileMap's stem-to-extension table, and getBaseUrl splits scheme-specific roots
 * from paths.
 */
package DravoDor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
* Source path expansion, formatting, and normalization helpers.
*/
public class DataSourcePaths {

  /**
  * Expand a source spec into a set of concrete paths.
  */
  public static String[] expandFileSpec(String sourceSpec, PropertyBag settings, boolean noLimit, char wildcard) throws AuthException {
    // A null result is what expandFilesWithFallback reads as "list through the provider". It is
    // returned for an empty spec and, unless noLimit is set, for every spec isLocalPath accepts,
    // since the glob block below runs only for the others.
    String [] names = null;

    if (StringUtils.isNullOrEmpty(sourceSpec))
      return names;

    // HTTP(S) URLs are never globbed; they pass through as the only name, before any IncludeFiles
    // check.
    if (sourceSpec .startsWith("http://") || sourceSpec .startsWith("https://")) {
      names = new String[] { sourceSpec };
      return names;
    }

    // IncludeFiles is lowercased once here, but its entries stay untrimmed for the noLimit suffix
    // check; they are trimmed later in expandGlob.
    String filter = StringUtils.defaultIfEmpty(settings.getString("IncludeFiles"), "");
    String [] exts = StringUtils.split(filter.toLowerCase(), ",");

    // The separator is '/' when a '/' appears past the first character, otherwise '\\'. For
    // example, 'data/a.csv' picks '/' and 'C:\\data\\a.csv' picks '\\'.
    char sep = (sourceSpec .indexOf('/', 1) > 0) ? '/' : '\\';

    if (noLimit) {
      boolean valid = false;
      for (String ext : exts) {
        if (sourceSpec .endsWith("."+ ext.toLowerCase())) { valid = true; break; } }
      if (!valid)
        throw ErrorFactory.create("Only a single file may be specified at this time.");
      names = new String[] { sourceSpec };
      return names;
    }
    
    if (!isLocalPath(sourceSpec)) { // not a local path
      String dirSpec = sourceSpec ;
      if (sourceSpec.startsWith("file://"))
        dirSpec = StringUtils.fromFileUri(dirSpec);

      int indexOfWildcard = dirSpec.indexOf(wildcard);
      int separatorPosition = dirSpec.lastIndexOf(sep);
      int lastPeriodPos = dirSpec.lastIndexOf('.');
      // The final segment has no extension when the last '.' lies before the last separator.
      // '/data/reports' (period -1, separator 5) counts as a folder; '/data/a.csv' does not.
      boolean folderWithoutFileExtension = (lastPeriodPos < separatorPosition) ? true : false;

      boolean includeFilterSpecified = false;
      boolean wildcardInFileName = false;

      // Only a wildcard past index 0 counts, so a spec that starts with the wildcard is treated as
      // if it had none.
      if (indexOfWildcard > 0){ // we have a wildcard
        // A wildcard counts as an include filter when it sits in a folder segment; one in the
        // file name is taken by the "wildcard after /" branch below.
        if (indexOfWildcard < separatorPosition)
          includeFilterSpecified = true;
        if (!folderWithoutFileExtension) {
          int lastWildcard = dirSpec.lastIndexOf(wildcard);
          if (lastWildcard > separatorPosition)  
            wildcardInFileName= true;
        }
      }

      // Globbing is needed for a folder, a wildcard folder segment or a wildcard file name. Any
      // other non-local URI goes to the else branch and is returned unchanged, without an
      // existence check.
      if (folderWithoutFileExtension || includeFilterSpecified || wildcardInFileName) {

        String dirName = dirSpec;
        String includeFilter = "*";
        // A final segment with an extension, such as '*.csv', becomes the file filter. The file
        // name is cut off here only when folder segments also hold wildcards; otherwise the
        // wildcard-file branch below sets dirName.
        if (!folderWithoutFileExtension && lastPeriodPos > separatorPosition) {
          includeFilter = dirSpec.substring(separatorPosition+1);
          if (includeFilterSpecified)
            dirName = dirName.substring(0, separatorPosition); // strip off the filename
        }

        String [] subDirs = new String[0];
        if (includeFilterSpecified) { // we have a wildcard
          String prefix = dirName.substring(0, indexOfWildcard);
          int prefixSeparator = prefix.lastIndexOf(sep);
          dirName = prefix.substring(0, prefixSeparator);//remove any wildcards
          if (!includeFilter.equals("" + wildcard)) {
            subDirs = StringUtils.splitOn(dirSpec.substring(prefixSeparator + 1, separatorPosition), true, sep);
          }
          else {
            subDirs = StringUtils.splitOn(dirSpec.substring(prefixSeparator + 1), true, sep);
          }
        }
        else if (!folderWithoutFileExtension && includeFilter.indexOf(wildcard) >= 0) { // wildcard after "/"
          dirName = StringUtils.parentPath(dirSpec);
        }

        ArrayList<String> fileNames = new ArrayList<String>();
        // expandGlob appends into fileNames starting at level 0. A glob that matches nothing
        // yields an empty array rather than null, so callers do not fall back to provider listing.
        expandGlob(dirName, includeFilter, exts, subDirs, 0, wildcard, fileNames);
        names = fileNames.toArray(new String[0]);
      }
      else {
        names = new String[] { dirSpec };
      }
    }

    return names;
  }

  /**
   * Finds the row URI behind a table name. After an exact match on a known stem, it tries a name
   * match for rows inside the resolved folder, then, for recursive listings, a suffix match that
   * reads '_' as a folder separator. It returns the first exact or name match; otherwise the last
   * suffix match, the lowercased path built from the stem, or null.
   */
  public static String findMatchingUri(Request request, PropertyBag settings, String includeFiles, String tableName ) throws AuthException{
    String result = null;
    // The request must carry its RequestContext under 'connection'. The all-null query returns
    // every row, and any failure is rethrown wrapped.
    RequestContext conn = (RequestContext)request.getAttribute("connection");

    TableRow[] rows = null;
    try {
      rows = conn.query(null, null, null);
    }
    catch(Exception e) {
      throw ErrorFactory.wrap(e);
    }

    String uri = resolveUri(conn, settings);
    // For 'streamedtable', when the rows hold no such name, the resolved URI itself is the answer.
    if (StringUtils.matchesIgnoreCase(tableName, "streamedtable")) {
      TableSet ts = new TableSet(rows);
      if (!ts.contains("streamedtable"))
        return uri;
    }
    boolean isRecursive = conn.getBoolean("IncludeSubdirectories", false);
    boolean isLocal = isLocalPath(uri);
    String _includeFiles = StringUtils.defaultIfEmpty(conn.getString("IncludeFiles"), includeFiles);
    String [] extensions = _includeFiles.split(",");

    //match with uri, tableName here
    String path = null;

    String convertedTableName = tableName;
    String convertedTableName2 = tableName;
    // Under recursion, '_' in a table name stands for a folder separator, and the extension is cut
    // at the last '.'. For example, '2020_sales.csv' becomes '2020/sales' and '2020\\sales'.
    if (isRecursive) {
      convertedTableName = tableName.replace("_", "/");
      convertedTableName = convertedTableName.substring(0, convertedTableName.contains(".") ? convertedTableName.lastIndexOf(".") : convertedTableName.length());
      convertedTableName2 = tableName.replace("_", "\\");
      convertedTableName2 = convertedTableName2.substring(0, convertedTableName2.contains(".") ? convertedTableName2.lastIndexOf(".") : convertedTableName2.length());
    }

    Hashtable tableNames = buildFileMap(rows, extensions, uri);

    // Stem and extension are split at the last '.'. For example, 'Sales.CSV' gives stem 'sales'
    // and ext 'csv'. Without a dot, ext stays null and any configured extension may match.
    String tableStem = tableName.toLowerCase();
    String ext = null;
    if (tableStem.contains(".") ){
      int i = tableStem.lastIndexOf(".");
      tableStem = tableStem.substring(0, i);
      ext = tableName.substring(i + 1).toLowerCase();
    }
    String [] exts = null;

    // first check if the table name matches without the extension found in the folder
    if (tableNames.containsKey(tableStem) && (ext == null || ext.equals(tableNames.get(tableStem))) ) {
      if (ext != null)
        exts = new String [] { ext };
      else
        exts = extensions;
      // the built path also serves as the fallback result
      if (!isLocal) {
        // Non-local candidates are joined with combine and turn '_' into '\\'. Local ones are
        // appended straight to uri and turn '_' into '/'. Both are lowercased, matching the
        // lowercased row URIs compared below.
        path = StringUtils.combine(uri, tableStem.replace("_", "\\")).toLowerCase();
        result = StringUtils.combine(uri, tableStem ).toLowerCase();
      }
      else {
        path = (uri + tableStem.replace("_", "/")).toLowerCase();
        result = (uri + tableStem ).toLowerCase();
      }

    }

    // Rows are scanned in query order. An exact or name match returns at once, while recursive
    // suffix matches only replace result, so the last such match wins.
    for (TableRow r : rows) {
      String ruri = r.getValue("other:uri");
      if (StringUtils.isNullOrEmpty(ruri))
        continue;
      // either the extensions matched or matching the first row should give us the matching name
      if (exts != null) {
        // Row URIs are reshaped like path and result. Non-local ones lose their base URL and have
        // '_' and '/' in the file name turned into '\\'; local ones turn '_' into '/'. An
        // IOException during this is ignored.
        String curUriLC = ruri.toLowerCase();
        try {
          if (!isLocal) {
            curUriLC = removeBaseUrl(curUriLC);
            String fn = StringUtils.fileName(curUriLC);
            String folder;
            try {
              folder = StringUtils.parentPath(curUriLC);
            } catch(Exception e) {
              folder = "/";
            }
            curUriLC = StringUtils.combine(folder, fn.replace("_", "\\").replace("/", "\\")).toLowerCase();
          }
          else {
            curUriLC = curUriLC.replace("_", "/");
          }
        }  catch (IOException e) { }

        boolean match = false;
        for (String e : exts) {
          // For example, with a local uri '/data/' and table 'sales.csv', result is '/data/sales',
          // and row '/data/sales.csv' matches result + '.csv'. The row URI is returned in its
          // original case.
          if ( ( result + "."+e.toLowerCase() ).equals(curUriLC) ||  ( path + "."+e.toLowerCase() ).equals(curUriLC) ) {
            result = ruri;
            match = true;
          }
        }
        if (match)
          return result;
      }
      try {
        String uriCurTableName = StringUtils.fileName(removeBaseUrl(ruri));
        String uriFileStem = StringUtils.fileStem(ruri);
        // exact is true when uri already ends with the table name. The whole row path is then
        // compared with uri rather than with its folder.
        boolean matchesFilePath = isWithinDirectory(ruri, uri, uri.endsWith(tableName)); // checks if the file path matches the root folder exactly

        // Local, non-recursive, extension-less table names skip the folder check, so any row with
        // a matching name qualifies.
        boolean localMatch = isLocal && !isRecursive && !tableName.contains(".");
        if (matchesFilePath || localMatch) {
          // Three forms match case-insensitively: the full file name; the stem, when the table
          // name has no dot; and the file name with every '.' removed, e.g. 'salescsv' for
          // 'sales.csv'.
          if (tableName.equalsIgnoreCase(uriCurTableName) ||
              (!tableName.contains(".") && tableName.equalsIgnoreCase(uriFileStem)) ||
              tableName.equalsIgnoreCase(StringUtils.replaceAll(uriCurTableName, ".", ""))
             ) {
            return ruri;
          }
        }

        // The row URI, with its last extension cut or with all dots removed, must end with the '/'
        // form. For example, '.../2020/sales.csv' ends with '2020/sales'. The second block repeats
        // this with '\\' for backslash paths.
        if (isRecursive && convertedTableName.contains("/")) {
          String uriFixed =  ruri.substring(0, ruri.contains(".") ? ruri.lastIndexOf(".") : ruri.length()).toLowerCase();
          if (uriFixed.endsWith(convertedTableName.toLowerCase()))
            result = ruri;
          else {
            uriFixed = ruri.replace(".", "").toLowerCase();
            if (uriFixed.endsWith(convertedTableName.toLowerCase()))
              result = ruri;
          }
        }

        if (isRecursive && convertedTableName2.contains("\\")) {
          String uriFixed =  ruri.substring(0, ruri.contains(".") ? ruri.lastIndexOf(".") : ruri.length()).toLowerCase();
          if (uriFixed.endsWith(convertedTableName2.toLowerCase()))
            result = ruri;
          else {
            uriFixed =  ruri.replace(".", "").toLowerCase();
            if (uriFixed.endsWith(convertedTableName2.toLowerCase()))
              result = ruri;
          }
        }

      } catch (IOException e) {  }

    }

    return result;
  }

  /**
   * Each call handles one subDirs level: every entry of root matching subDirs[i] is descended
   * into. After the last level, root's files are listed with filter and kept when they match an
   * IncludeFiles entry. With no entries, every listed file is kept, and any exception is rethrown
   * wrapped.
   */
  protected static void expandGlob(String root, String filter, String[] exts, String[] subDirs, int subDirIndex, char wildcard, ArrayList<String> fileNames) throws AuthException {
    try {
      if (subDirIndex < subDirs.length) {
        String[] dirs = StringUtils.listMatching(root, subDirs[subDirIndex]);
        for (String dir : dirs)
          expandGlob(dir, filter, exts, subDirs, subDirIndex + 1, wildcard, fileNames);
      }
      else {
        // A bare-wildcard or wildcard-free filter is widened to '*', so the listing returns
        // everything and the entries decide. The entries are trimmed and lowercased in place,
        // which changes the caller's array. A filter such as '*.csv' goes to listFiles unchanged.
        if (filter.equals("" + wildcard) || filter.indexOf(wildcard) < 0) {
          filter = "*";
          for (int i = 0; i < exts.length; i++)
            exts[i] = exts[i].trim().toLowerCase();
        }

        String [] files = StringUtils.listFiles(root, filter);
        for (String file : files) {
          // Entries containing a wildcard are matched as patterns against the lowercased file
          // name; the others are matched as plain suffixes of it.
          if (exts != null && exts.length != 0) {
            for (String ext : exts) {
              if (((StringUtils.containsText(ext, "*", false) || StringUtils.hasWildcard(ext)) && StringUtils.matchesWildcard(ext, file.toLowerCase()))
                  || file.toLowerCase().endsWith(ext)) {
                fileNames.add(file);
              }
            }
          }
          else
            fileNames.add(file);
        }
      }
    }
    catch (Exception e) {
      throw ErrorFactory.wrap(e);
    }
  }

  public static String removeBaseUrl(String fullPath)  {
    return fullPath.substring(getBaseUrl(fullPath).length());
  }

  public static String getBaseUrl(String uri) {
    String s = null;
    String uriLC = uri.toLowerCase();
    if (uriLC.startsWith("sp://https://") || uriLC.startsWith("sp://http://")) {
      Regex regex  = new Regex("([a-zA-Z]+:\\/\\/[a-zA-Z]+:\\/\\/(?:[^\\/])+)(\\/.*){0,1}");
      if (regex.matches(uriLC) && regex.match(uriLC).group(1) != null)
        s = regex.match(uriLC).group(1) + "/";
    }
    else if (uriLC.startsWith("ftp://") || uriLC.startsWith("ftps://") || uriLC.startsWith("sftp://") || uriLC.startsWith("webhdfs://") || uriLC.startsWith("webhdfss://")  ) {
      Regex regex  = new Regex("([a-z]+:\\/\\/(?:[^\\/])+:[0-9]+)(\\/.*){0,1}");
      if (regex.matches(uriLC) && regex.match(uriLC).group(1) != null) {
        s = regex.match(uriLC).group(1) + "/";
      }
      else {
        regex  = new Regex("([a-z]+:\\/\\/(?:[^\\/])+)(\\/.*){0,1}");
        if (regex.matches(uriLC) && regex.match(uriLC).group(1) != null)
          s = regex.match(uriLC).group(1) + "/";
      }
    }
    else if (uriLC.startsWith("abfs")) {
      Regex regex  = new Regex("(abfs[s]{0,1}:\\/\\/[a-z0-9-]+@[a-z0-9]+\\.dfs\\.core\\.windows\\.net)(\\/.*){0,1}");
      Regex regex2  = new Regex("(abfs[s]{0,1}:\\/\\/[a-z0-9-]+)(\\/.*){0,1}");
      if (regex.matches(uriLC))
        s = regex.match(uriLC).group(1) + "/";
      else if (regex2.matches(uriLC))
        s = regex2.match(uriLC).group(1) + "/";
    }
    else if (uriLC.startsWith("onelake") ) {
      s = "onelake://" + getLeadingSegments(uriLC, null, 2) + "/";
    }
    else { // s3/wasabi/os
      boolean matched = false;
      // Bucket-style schemes keep their root folder; when that folder is empty, the base is the
      // scheme alone.
      for (String prefix: new String [] {"s3://", "wasabi://", "os://", "gs://", "ibmobjectstorage://"}) {
        if (uriLC.startsWith(prefix)) {
          String rf = getRootFolder(uriLC, null);
          s = prefix + (StringUtils.isNullOrEmpty(rf) ? "" : rf + "/");
          matched = true;
          break;
        }
      }
      if (!matched) {
        Regex regex  = new Regex("(^[a-z0-9]+:\\/\\/).*");
        if (regex.matches(uriLC))
          s = regex.match(uriLC).group(1);
      }
    }

    return StringUtils.defaultIfEmpty(s, "");
  }

  public static String getRootFolder(String path, ConnectionProps props) {
    return getLeadingSegments(path, props, 1);
  }
  
  /**
   * The root prefix is detected on a slash-unified copy and cut from the original path by length.
   * The rest is split on '/' and its first numSegments parts are rejoined with '/'. If there are
   * fewer parts than requested, all are returned; an empty path comes back unchanged.
   */
  public static String getLeadingSegments(String path, ConnectionProps props, int numSegments) {
    if (StringUtils.isNullOrEmpty(path))
      return path;

    String unified = StringUtils.unifySlashes(path);
    ConnectionType sourceType = SourceResolver.resolveType(unified, props);
    String rootPrefix = sourceType.getRootPrefix();
    int index = rootPrefix == null ? 0 : rootPrefix.length();
    if (!StringUtils.isNullOrEmpty(rootPrefix) && StringUtils.startsWith(unified, rootPrefix, true))
      path = path.substring(index);

    String [] parts = StringUtils.splitOn(path , true, "/", true);
    return StringUtils.joinRange("/", parts, 0, Math.min(numSegments, parts.length));
  }


  /**
   * Both sides become backslash form with a trailing '\\' and are compared case-insensitively;
   * unless exact, filePath is first cut back to its folder. For example, 'C:/d/x.csv' under 'c:/d'
   * compares 'C:\\d\\' with 'c:\\d\\' and returns true.
   */
  private static boolean isWithinDirectory(String filePath, String parentDirectory, boolean exact) {
    boolean result = false;
    String parentDirectory2 = parentDirectory.replace("/", "\\");
    if (!parentDirectory2.endsWith("\\"))
      parentDirectory2 += "\\";

    filePath = filePath.replace("/", "\\");
    if (!exact)
      filePath = filePath.substring(0,filePath.lastIndexOf("\\"));

    if (!filePath.endsWith("\\"))
      filePath += "\\";

    result = StringUtils.matchesIgnoreCase(filePath, parentDirectory2);

    return result;
  }

  /**
   * Maps each row path, made relative to uri with its extension dropped and separators turned to
   * '_', to that extension. For example, uri 'c:/data' and row 'C:/data/2020/sales.csv' with entry
   * 'csv' give key '2020_sales' mapped to 'csv'. Keys are lowercased.
   */
  private static Hashtable buildFileMap( TableRow [] rows, String[] exts, String uri) throws AuthException {
    Hashtable tableNames = new Hashtable();
    String curNorm = StringUtils.replaceAll(uri, "/", "\\").toLowerCase();
    for (TableRow r : rows) {
      String ruri = r.getValue("other:uri");
      if (StringUtils.isNullOrEmpty(ruri))
        continue;

      ruri = StringUtils.replaceAll(ruri, "/", "\\");
      ruri = ruri.toLowerCase();

      String ext = null;
      // No break here, so the last matching entry in exts order wins; rows with no match, and the
      // row equal to uri, are skipped.
      for (String e : exts) {
        if (ruri.endsWith(e.toLowerCase())) {
          ext = e;
        }
      }

      if (ext != null && !ruri.equals(curNorm)) {
        if (ruri.startsWith(curNorm))
          ruri = ruri.substring(curNorm.length()); 
        if (ruri.startsWith("/") || ruri.startsWith("\\"))
          ruri = ruri.substring(1);
        // The cut drops ext.length()+1 characters, taking the '.' before the extension along with
        // it.
        ruri = ruri.substring(0, ruri.length()- ( ext.length()+1) );
        ruri = StringUtils.replaceAll(ruri, "\\", "_");
        tableNames.put(ruri, ext.toLowerCase() );
      }

    }
    return tableNames;
  }

  /**
   * Null or empty paths are not local; otherwise the type is resolved without connection
   * properties.
   */
  public static boolean isLocalPath(String path) {
    if (StringUtils.isNullOrEmpty(path))
      return false;

    ConnectionType dt = SourceResolver.resolveType(path, null);
    return LocalPaths.isLocal(dt);
  }

  public static void initSource(Request request, PropertyBag settings, RequestContext connection) throws AuthException {
    // UNRESOLVED defers type detection until applyConnectionSettings has the final URI.
    initSourceWithType(ConnectionTypes.UNRESOLVED, request, settings, connection);
  }

  public static void initSourceWithType(ConnectionType sourceType, Request request, PropertyBag settings, RequestContext connection) throws AuthException {
    // The request's URISeparator wins over the connection's. An empty separator makes buildUriList
    // treat the URI as one path.
    String sep = StringUtils.defaultIfEmpty(settings.getString("URISeparator"), connection.getString("URISeparator"));

    // The connection's own URI list is built once and cached under '_URI', with copy=true so
    // directories get a trailing separator. Later calls reuse the cached value.
    if (StringUtils.isNullOrEmpty(connection.getString("_URI"))) {
      String pUri = buildUriList(connection, ParameterFactory.create(), resolveUri(connection, null), sep, true);
      connection.setValue("_URI", pUri);
    }

    String uri = resolveUri(connection, settings);

    // An explicit request URI is rebuilt with copy=false, so it is normalized but not probed per
    // part. Without one, resolveUri already returned the cached connection list.
    if (!StringUtils.isNullOrEmpty(settings.getString("URI"))) {
      uri = buildUriList(connection, settings, uri, sep, false);
    }

    // The normalized list replaces settings 'URI' before the connection settings are applied, so
    // the type is resolved from it.
    settings.setValue("URI", uri);
    applyConnectionSettings(uri, sourceType, settings, connection, request);
  }

  public static void setupSource(ConnectionType sourceType, PropertyBag settings, RequestContext connection, Request request) throws AuthException {
    applyConnectionSettings(null, sourceType, settings, connection, request);
  }

  /**
   * Most copies go through copySetting, which only fills empty settings, so request values win.
   * The order matters: copyOAuthSettings must set 'token' before signIn checks it, and the
   * StorageBaseURL fallback must be in place before the final validation.
   */
  private static void applyConnectionSettings(String uri, ConnectionType dataSource, PropertyBag settings, RequestContext connection, Request request) throws AuthException {
    SettingsCopier.copy(settings, connection);

    // copy common settings
    copySetting(connection, settings, "user");
    copySetting(connection, settings, "password");

    copySetting(connection, settings, "StorageBaseURL");

    // Without an explicit StorageBaseURL, the connection's 'url' is used, then its 'CustomURL'.
    if (StringUtils.isNullOrEmpty(settings.getString("StorageBaseURL"))) {
      if (!StringUtils.isNullOrEmpty(connection.getString("url"))) {
        settings.setValue("StorageBaseURL", connection.getString("url"));
      }
      else if (!StringUtils.isNullOrEmpty(connection.getString("CustomURL"))) {
        settings.setValue("StorageBaseURL", connection.getString("CustomURL"));
      }
    }

    copySetting(connection, settings, "IncludeFiles");
    copySetting(connection, settings, "ExcludeFiles");
    if (StringUtils.isNullOrEmpty(settings.getString("IncludeSubdirectories"))) {
      // A '__IncludeSubdirectories' value on the connection takes priority over the plain
      // property.
      String IncludeSubdirectories = StringUtils.defaultIfEmpty(connection.getString("__IncludeSubdirectories"), connection.getString("IncludeSubdirectories"));
      if (!StringUtils.isNullOrEmpty(IncludeSubdirectories))
        settings.setValue("IncludeSubdirectories", IncludeSubdirectories);
    }
    copySetting(connection, settings, "DirectoryRetrievalDepth");
    copySetting(connection, settings, "OverrideCharset");
    copySetting(connection, settings, "kerberostoken");
    copySetting(connection, settings, "QuoteCharacter");
    copySetting(connection, settings, "QuoteEscapeCharacter");

    if (StringUtils.isNullOrEmpty(settings.getString("authscheme"))) {
      String authScheme = connection.getString("authscheme");
      if (!StringUtils.isNullOrEmpty(authScheme)) {
        // KERBEROSDELEGATION is passed on as 'PROPRIETARY'. Other schemes are copied unchanged,
        // and only when the request has none.
        if (StringUtils.matchesIgnoreCase(authScheme, "KERBEROSDELEGATION")) {
          authScheme = "PROPRIETARY";
        }
        settings.setValue("authscheme", authScheme);
      }
    }

    copyOAuthSettings(settings, connection);

    // Callers that passed UNRESOLVED get the type from the URI and connection here, once the
    // settings are complete.
    if (dataSource == ConnectionTypes.UNRESOLVED) {
      dataSource = SourceResolver.resolveType(uri, connection);
    }
    dataSource.configure(connection, request, settings);
    signIn(dataSource, settings, connection, request);

    // Validation runs last and adds no example text, because dataSource is null.
    validateStorageBaseUrl(settings, null);
  }

  /**
   * Without an OAuthAccessToken, a store whose AuthScheme signs in (as for REST reads) gets its
   * "token" from its type's sign-in steps: a refresh when there is an OAuthRefreshToken, else a retry.
   */
  private static void signIn(ConnectionType dataSource, PropertyBag settings, RequestContext connection, Request request) throws AuthException {
    // A token already in settings, for example one copied from the connection's OAuthAccessToken
    // by copyOAuthSettings, skips sign-in entirely.
    if (!StringUtils.isNullOrEmpty(settings.getString("token")) || !OAuthRequestAuth.isOAuthScheme(connection.getString("AuthScheme"))) {
      return;
    }
    // A type without a sign-in handler leaves settings without a token and raises no error.
    AuthHandler handler = dataSource.createAuth(connection, settings);
    if (handler == null) {
      return;
    }
    final ArrayList<PropertyBag> tokens = new ArrayList<PropertyBag>();
    // The handler reports its results as row batches. All of them are gathered, but only the first
    // row is read.
    RowHandler collect = new RowHandler() {
      @Override
      public void onRows(ArrayList<PropertyBag> rows) {
        tokens.addAll(rows);
      }
    };
    // The steps run as operations on a bag of the request (a copy of the settings).
    PropertyBag bag = request.createItem();
    StringUtils.copyProperties(settings, bag, true);
    handler.configure(connection, request, bag);
    if (StringUtils.isNullOrEmpty(connection.getString("OAuthRefreshToken"))) {
      handler.retry(connection, request, bag, collect);
    } else {
      handler.refresh(connection, request, bag, collect);
    }
    // No row, or an empty access token, is an OAUTH error naming the store type.
    if (tokens.isEmpty() || StringUtils.isNullOrEmpty(tokens.get(0).getString("OAuthAccessToken"))) {
      throw ErrorFactory.create(ErrorCategory.OAUTH, "The sign-in of '{0}' gave no access token.", dataSource.getName());
    }
    settings.setValue("token", tokens.get(0).getString("OAuthAccessToken"));
  }

  /**
   * For 'version', the request's OAuthVersion wins. Otherwise the connection's OAuthVersion fills
   * an empty or 'disabled' version, unless it is 'disabled' itself. The access token overwrites
   * any request value; the other OAuth values only fill empty settings.
   */
  public static void copyOAuthSettings(PropertyBag settings, ConnectionProps connection ) throws AuthException {

    if (!StringUtils.isNullOrEmpty(settings.getString("OAuthVersion")))
      settings.setValue("version", settings.getString("OAuthVersion"));
    else if ((StringUtils.isNullOrEmpty(settings.getString("version")) || settings.getString("version").toLowerCase().equals("disabled"))
        && !StringUtils.isNullOrEmpty(connection.getString("OAuthVersion")) && !connection.getString("OAuthVersion").toLowerCase().equals("disabled") )
      settings.setValue("version", connection.getString("OAuthVersion"));

    if (!StringUtils.isNullOrEmpty(connection.getString("OAuthAccessToken"))) {
      settings.setValue("token", connection.getString("OAuthAccessToken"));
      settings.setValue("OAuthAccessToken", connection.getString("OAuthAccessToken"));
    }

    if (StringUtils.isNullOrEmpty(settings.getString("token_secret")) && !StringUtils.isNullOrEmpty(connection.getString("OAuthAccessTokenSecret")) )
      settings.setValue("token_secret", connection.getString("OAuthAccessTokenSecret"));

    if (StringUtils.isNullOrEmpty(settings.getString("client_id")) && !StringUtils.isNullOrEmpty(connection.getString("OAuthClientId")) )
      settings.setValue("client_id", connection.getString("OAuthClientId"));

    if (StringUtils.isNullOrEmpty(settings.getString("client_secret")) && !StringUtils.isNullOrEmpty(connection.getString("OAuthClientSecret")) )
      settings.setValue("client_secret", connection.getString("OAuthClientSecret"));

    if (StringUtils.isNullOrEmpty(settings.getString("launch_browser_cmd")) && !StringUtils.isNullOrEmpty(connection.getString("OAuthLaunchBrowserCmd")) )
      settings.setValue("launch_browser_cmd", connection.getString("OAuthLaunchBrowserCmd"));
  }


  /**
   * Credentials are resolved from the request first. Region comes from the connection and falls
   * back to endpoint; it is written only when one of them is given. UseVirtualHosting defaults to
   * 'true' when neither side sets it.
   */
  public static void copyRegionSettings(PropertyBag settings, ConnectionProps connection, String endpoint ) throws AuthException {
    AwsCredentialsResolver.resolveCredentialsFromRequest(settings, (RequestContext)connection);

    String region = connection.getString("Region");

    if (endpoint != null || !StringUtils.isNullOrEmpty(region)) {
      settings.setValue("Region", StringUtils.defaultIfEmpty(region, endpoint));
    }

    if (StringUtils.isNullOrEmpty(settings.getString("UseVirtualHosting")))
      settings.setValue("UseVirtualHosting", StringUtils.defaultIfEmpty(connection.getString("UseVirtualHosting"), "true"));
  }

  /**
   * 'account' falls back from settings through three connection account properties in order. The
   * access key and the shared access signature each prefer the prefixed property and only fill
   * empty settings. The environment is always taken from the connection, with 'GLOBAL' when unset.
   */
  public static void copyAzureSettings(PropertyBag settings, ConnectionProps connection) throws AuthException {
    SettingsCopier.copy(settings, connection);
    settings.setValue("account", StringUtils.defaultIfEmpty(settings.getString("account"), StringUtils.defaultIfEmpty(connection.getString("AzureStorageAccount"), StringUtils.defaultIfEmpty(connection.getString("AzureAccount"), connection.getString("Account")))));
    if (StringUtils.isNullOrEmpty(settings.getString("accesskey"))) {
      if (!StringUtils.isNullOrEmpty(connection.getString("AzureAccessKey")))
        settings.setValue("accesskey", connection.getString("AzureAccessKey"));
      else if (!StringUtils.isNullOrEmpty(connection.getString("accesskey")))
        settings.setValue("accesskey", connection.getString("accesskey"));
    }
    if (StringUtils.isNullOrEmpty(settings.getString("AzureSharedAccessSignature"))) {
      if (!StringUtils.isNullOrEmpty(connection.getString("AzureSharedAccessSignature")))
        settings.setValue("AzureSharedAccessSignature", connection.getString("AzureSharedAccessSignature"));
      else if (!StringUtils.isNullOrEmpty(connection.getString("SharedAccessSignature")))
        settings.setValue("AzureSharedAccessSignature", connection.getString("SharedAccessSignature"));
    }

    settings.setValue("AzureEnvironment", StringUtils.defaultIfEmpty(connection.getString("AzureEnvironment"), "GLOBAL") );

  }

  public static void validateStorageBaseUrl(PropertyBag settings, String dataSource) throws AuthException {
    String storageBaseUrl = settings.getString("StorageBaseURL");
    if (storageBaseUrl != null) {
      storageBaseUrl = storageBaseUrl.toLowerCase();
      if (!storageBaseUrl .startsWith("http://") && !storageBaseUrl .startsWith("https://")) {
        String message = "StorageBaseURL must start with 'http://' or 'https://'.";
        if (dataSource != null)
          message += " Examples: " +  dataSource;
        throw ErrorFactory.create(message);
      }
    }
  }

  /**
   * Only a non-empty value is copied, and only into an empty target, so an existing request
   * setting is never overwritten.
   */
  private static void copySetting(ConnectionProps source, PropertyBag target, String name) throws AuthException {
    String value = source.getString(name);
    if (StringUtils.isNullOrEmpty(target.getString(name)) && !StringUtils.isNullOrEmpty(value))
      target.setValue(name, value);
  }

  /**
  * Resolve one or more source URIs from a list spec.
  */
  public static ArrayList<String> getDataSourceFiles(Request request, PropertyBag settings, String split, char wildcard) throws AuthException {
    ArrayList<String> uris = new ArrayList<String>();
    
    // Without a list separator, the whole URI is one entry: '\\' is turned into '/' and nothing is
    // expanded.
    if (StringUtils.isNullOrEmpty(split)) {
      uris.add(StringUtils.replaceAll(settings.getString("URI"), "\\", "/"));
      return uris;
    }
    
    String[] cleanUris = StringUtils.splitOn(StringUtils .replaceAll(settings.getString("URI"), "\\", "/"), true, split, false);
    ArrayList<String> expandedFiles = new ArrayList<String>();
    
    if (cleanUris != null) {
      RequestContext conn = (RequestContext)request.getAttribute("connection");
      for (String j : cleanUris) { // go thru each uri in list
        // applySource runs for each entry before it is expanded, so that entry's source is applied
        // to the connection and settings.
        SourceResolver.applySource(conn, settings, j);
        String[] files = expandFilesWithFallback(j, request, settings, false, wildcard);
        if (files != null && files.length > 0) {
          expandedFiles.addAll(StringUtils .toList(files));
        }
        else {
          // An entry that expands to nothing is kept as given, so the error below fires only when
          // the split list itself is empty.
          expandedFiles.add(j);
        }
      }
    }

    if (expandedFiles.size() == 0)
      throw ErrorFactory.create("The specified data source is not valid, please make sure the file or folder exists.");
    
    return expandedFiles;
  }

  public static boolean isMultipleFileSource(PropertyBag settings, ArrayList<String> expandedFiles, String split, char wildcard) throws AuthException {
    boolean multipleFilesExpected = false;
    String[] cleanUris = StringUtils.split(StringUtils.replaceAll(settings.getString("URI"), "\\", "/"), split);
    int expanded = expandedFiles.size();
    if (cleanUris != null) {
      if (cleanUris.length > 1)
        multipleFilesExpected = true;
      else if (expandedFiles != null && expanded > 1)
        multipleFilesExpected = true;
      else if (expandedFiles != null && expanded == 1) {
        String curSource = cleanUris[0];
        if (!curSource.startsWith("http://") && !curSource.startsWith("https://")) {
          if (isLocalPath(curSource)) {
            int lastIndexSlash = curSource.lastIndexOf("/");
            int lastPeriod = curSource.lastIndexOf(".");
            if (lastIndexSlash == -1) {
              if (lastPeriod == -1 || curSource.indexOf(wildcard) > 0)
                multipleFilesExpected = true;
            }
            else if (lastPeriod < lastIndexSlash || curSource.substring(lastIndexSlash).indexOf(wildcard) > 0)
              multipleFilesExpected = true;
          }
          else { // not local
            if (curSource.indexOf('*') > 0)
              multipleFilesExpected = true;
            else if (curSource.lastIndexOf('.') < curSource.lastIndexOf('/'))
              multipleFilesExpected = true;
          }
        }
      }
    }
    return multipleFilesExpected;
  }

  public static String getUri(Request request, String fileName) throws AuthException {
    String uri = request.getString("URI");
    TableRow row = SettingsCopier.findRow(request, fileName, true);
    // The request's URI wins; otherwise the row that findRow gives for fileName supplies
    // 'other:uri'.
    return (uri != null) ? uri : row.getValue("other:uri");
  }

  public static String[] expandFiles(String fileName, Request request, PropertyBag settings, boolean noLimit) throws AuthException {
    return expandFilesWithFallback(fileName, request, settings, noLimit, '*');
  }

  /**
   * Only a null result from expandFileSpec with a non-empty fileName leads to a provider listing.
   * A non-folder path is kept as the one name, with NOEXT added so an extension-less file survives
   * filtering. The result is filtered by IncludeFiles and prefixed with the base URL of fileName.
   */
  public static String[] expandFilesWithFallback(String fileName, Request request, PropertyBag settings, boolean noLimit, char wildcard) throws AuthException {
    String [] names = expandFileSpec(fileName, settings, noLimit, wildcard);
    if (names == null && !StringUtils.isNullOrEmpty(fileName)) {
      // retrieve the file list and pass back
      String filter = StringUtils.defaultIfEmpty(settings.getString("IncludeFiles"), "").toLowerCase();

      ArrayList<String> uris = new ArrayList<String>();
      ConnectionContext ctx = new ConnectionContext(request, settings, fileName);
      EntryProvider provider = ctx.open();
      try {
        String internalPath = ctx.getCdataInternalPath();

        boolean isDir = (internalPath.endsWith("/") || ((LocalPaths.isLocal(ctx.getConnectionType()) && internalPath.length() == 0)) )? true : false;
        int lastSlashIndex = internalPath.lastIndexOf("/");
        // check if we have a directory followed with a wildcard : /Reports/*

        if (lastSlashIndex != -1 && lastSlashIndex+1 < internalPath.length() && internalPath.substring(lastSlashIndex+1).charAt(0)== wildcard) {
          //check for a file spec
          if (internalPath.substring(lastSlashIndex+1).endsWith(String.valueOf(wildcard))) {
            filter = filter +","+wildcard;
          }
          isDir = true;
          internalPath = internalPath.substring(0, lastSlashIndex +1);
        }

        if (isDir) {
          ctx.setProperty("IncludeFiles", filter);
          collectFiles(provider, ctx.getConnectionType(), internalPath, uris);
        }
        else {
          uris.add(fileName);
          filter += ",NOEXT";
        }
      }
      finally {
        provider.close();
      }

      // apply inclusion filter to files
      String[] exts = StringUtils.split(filter, ",");
      return filterFiles(exts, uris, getBaseUrl(fileName));
    }
    else {
      return names;
    }
  }

  /**
   * A '*' entry keeps every path, and 'NOEXT' keeps paths with no '.' anywhere. Otherwise the
   * lowercased path must end with an entry, compared as given. For example, entries 'csv' and
   * 'NOEXT' keep '/a/readme' and '/a/c.csv' but drop '/a/b.txt'. Kept paths that lack baseUrl get
   * it prepended.
   */
  public static String[] filterFiles(String[] exts, ArrayList<String> uris, String baseUrl ) {
    boolean includeNoExt = false;
    boolean addEverything = false;
    for (String e : exts) {
      if (e.equals("*"))
        addEverything = true;
      else if (StringUtils.matchesIgnoreCase(e, "NOEXT"))
        includeNoExt = true;
    }

    ArrayList<String> fullPathList = new ArrayList<String>();
    for (String filePath : uris) {
      boolean add = true;
      if (addEverything == false && (includeNoExt == false || filePath.indexOf('.') >= 0 )) {
        add = false;
        for (String e : exts) {
          if (filePath.toLowerCase().endsWith(e)) {
            add = true;
            break;
          }
        }
      }

      if (add) {
        if (filePath.startsWith(baseUrl))
          fullPathList.add(filePath);
        else
          fullPathList.add(baseUrl + filePath);
      }

    }
    return fullPathList.toArray(new String[0]);
  }

  /**
   * Lists one level of path and keeps files only; for a file name seen twice, only the first path
   * is kept. An AuthException is swallowed, leaving uris with whatever was added before it.
   */
  private static void collectFiles(EntryProvider provider, ConnectionType connectionType, String path, ArrayList<String> uris) {
    Hashtable names = new Hashtable();
    try {
      FileEntry entry = new FileEntry(connectionType, path);
      ArrayList<FileEntry> resolved = provider.list(entry); 
      for (FileEntry e : resolved) {
        if (e.isFile()) {
          if (!names.containsKey(e.getName())) {
            names.put(e.getName(), "");
            uris.add(e.getPath());
          }
        }
      }
    }
    catch(AuthException e) {
      ;
    }
  }

  /**
  * Build the separator-joined list of resolved source URIs.
  */
  public static String buildUriList(RequestContext connection, PropertyBag settings, String uri, String sep, boolean copy) throws AuthException {
    // A request bound to the connection is built so that the per-part probes and settings calls
    // below can read its 'connection' attribute.
    Request r = new RequestBuilder(connection).build();
    r.setAttribute("connection", connection);
    String[] parts;
    StringBuilder buf;
    String part;
    
    // Without a separator, the URI is one cleaned path. With one, it is split into parts; empty
    // parts are skipped and sep is written only between kept parts.
    if (StringUtils.isNullOrEmpty(sep))
      parts = new String [] { StringUtils.cleanPath(uri) };
    else
      parts = StringUtils.splitOn(uri, true, sep, true);
    buf = new StringBuilder();
    for (int i=0; i<parts.length; i++) {
      part = parts[i];
      if (StringUtils.isNullOrEmpty(part))
        continue;

      if (buf.length() > 0) {
        buf.append(sep);
      }
      SourceResolver.applySource(connection, settings, part);
      ConnectionType sourceType = SourceResolver.resolveType(part, connection);
      String pathSep = getSeparator(sourceType);
      
      // When the whole URI has no recognized type, each plain part must exist: no '*' or leading
      // '{', and not a folder, placeholder or HTTP URL. The part is listed, relative to the
      // connection's root unless absolute, and any failure becomes a data source error naming it.
      if (SourceResolver.resolveType(uri, connection) == ConnectionTypes.UNRESOLVED && part.indexOf('*') < 0 && !part.startsWith("{") && !StringUtils.isDirectoryPath(part) && !StringUtils.isPlaceholder(part) && !part.matches("(?i)https?://.*")) {
        try {
          // A relative path is read below the connection's Location.
          String local = new File(part).isAbsolute() || connection.getRoot() == null ? part : new File(connection.getRoot(), part).getPath();
          StringUtils.listFiles(local, StringUtils.fileName(local));
        }
        catch(Exception e) {
          throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "The specified data source '{0}' is not valid, please make sure the file or folder exists.", part);
        }
      }

      if (sourceType == ConnectionTypes.LOCAL)
        part = LocalPaths.normalizePath(removeBaseUrl(part));
      else {
        part = StringUtils.replaceAll(part, File.separator, "/");
        if (sourceType == ConnectionTypes.SHAREPOINT && part.endsWith("://"))
          part = "sp://Documents/";
      }
      // In copy mode, each resolved part that does not already end in its separator (or separator
      // plus '*') is probed. Settings are applied to a copy, which may sign in once per part, and
      // a DIRECTORY result gets the separator appended.
      if (copy && sourceType != ConnectionTypes.UNRESOLVED && !part.endsWith(pathSep) && !part.endsWith(pathSep + "*")) {
        PropertyBag partSettings = ParameterFactory.copyOf(settings); 
        partSettings.setValue("URI", part);
        
        applyConnectionSettings(part, sourceType, partSettings, connection, r);
        FileEntry.Kind type = getEntryType(part, r, partSettings);
        if (type == FileEntry.Kind .DIRECTORY) {
          part += pathSep;    
        }
      }
      buf.append(part);
    }

    return buf.toString();
  }

  /**
  * Resolve the effective URI for the active request.
  */
  public static String resolveUri(ConnectionProps connection, PropertyBag settings) throws AuthException {
    String uri = "";
    if (settings != null)
      uri = settings.getString("URI");
    // Precedence runs settings URI, then the connection's '_URI', 'URI', 'DataSource' and
    // 'ExcelFile', else ''; settings may be null. applySource then runs with the chosen URI.
    uri = StringUtils.defaultIfEmpty(StringUtils.defaultIfEmpty(StringUtils.defaultIfEmpty(StringUtils.defaultIfEmpty(StringUtils.defaultIfEmpty(uri, connection.getString("_URI")), connection.getString("URI")), connection.getString("DataSource")), connection.getString("ExcelFile")  ), "");
    SourceResolver.applySource(connection, settings, uri);
    return uri;
  }

  /**
   * The cheapest checks run first. File-based types are FILE, and local paths ask the file system.
   * An empty path, one ending in the type's separator, or a bare base URL is a DIRECTORY.
   * Otherwise the parent is listed and the name looked up; a thrown listing is retried as a folder
   * expansion, and UNKNOWN remains when nothing decides.
   */
  public static FileEntry.Kind getEntryType(String fileUri, Request r, PropertyBag props) throws AuthException {
    FileEntry.Kind itemtype = FileEntry.Kind.UNKNOWN; // We don't know if it is a file or a directory hence the value unknown
    String filepath = StringUtils.cleanPath(fileUri);
    RequestContext conn = (RequestContext)r.getAttribute("connection");
    
    ConnectionType dt  = SourceResolver.resolveType(filepath, conn);

    if (dt.isFileBased())
      return FileEntry.Kind.FILE;

    if (dt == ConnectionTypes.LOCAL) {
      filepath = LocalPaths.normalizePath(removeBaseUrl(filepath));
      try {
        if (StringUtils.isFilePath(filepath))
          return FileEntry.Kind .FILE;
        if (StringUtils.isDirectoryPath(filepath))
          return FileEntry.Kind .DIRECTORY;
      }  catch (Exception e){
        // Local check failures are logged at level 1, and the generic checks below still run.
        conn.getLogger().log(1, LogCategory.DATA_SOURCE , e);
      }
    }

    String separator = getSeparator(dt);

    if (StringUtils.isNullOrEmpty(filepath) || StringUtils.endsWith(filepath, separator, false)) {
      return FileEntry.Kind .DIRECTORY;
    }

    // A copy with IncludeFiles '*' and no subdirectories keeps the parent listing one level deep
    // and unfiltered, without changing props.
    PropertyBag settings = ParameterFactory.copyOf(props); 
    settings.setValue("IncludeFiles", "*");
    settings.setValue("IncludeSubdirectories", "false");

    boolean listingFailed = false;
    EntryProvider provider = null;
    try {
      String baseUrl = getBaseUrl(filepath);
      if (baseUrl.length() >= filepath.length()) { // its a root file i.e - "s3://", "s3://my.bucket/", "googledrive://"
        return FileEntry.Kind .DIRECTORY;
      }

      int lastSlash = filepath.lastIndexOf(separator);
      String parent = filepath.substring(0, lastSlash + 1);
      String curFolderName = filepath.substring(parent.length());

      // do provider calls here
      ConnectionContext ctx = new ConnectionContext(r, settings, parent);
      provider = ctx.open();

      boolean isFile = false;
      boolean isFolder = false;

      ArrayList<FileEntry> list = listEntries(provider, new FileEntry(ctx.getConnectionType(), ctx.getCdataInternalPath()));
      for (FileEntry e : list) {
        // Names match case-insensitively. If the parent holds both a file and a folder of that
        // name, FILE wins.
        if (StringUtils.matchesIgnoreCase(curFolderName, e.getName())) {
          isFile = isFile || e.isFile();
          isFolder = isFolder || e.isDirectory();
        }
      }

      if (isFile) {
        return FileEntry.Kind .FILE;
      }
      else if (isFolder) {
        return FileEntry.Kind .DIRECTORY;
      }

    }
    catch(Exception e) {
      conn.getLogger().log(1, LogCategory.DATA_SOURCE , e); 
      listingFailed = true;
      
    }
    finally {
      if (provider != null)
        provider.close();
    }

    try {
      // Only a thrown listing reaches this fallback; a listing that simply had no matching name
      // returns UNKNOWN.
      if (listingFailed) {
        String[] files = DataSourcePaths.expandFiles(filepath + separator, r, settings, false);
        if (files.length > 0)
          return FileEntry.Kind .DIRECTORY;
      }
    }
    catch(Exception e) { 
      conn.getLogger().log(1, LogCategory.DATA_SOURCE, e); 
    }

    return itemtype;
  }
  
  public static boolean isDirectoryPath(String path) {
    if (StringUtils.isNullOrEmpty(path))
      return false;
    // True for a trailing '/' or the platform separator; null or empty is false.
    return StringUtils.endsWith(path, "/", false) || StringUtils.endsWith(path, File.separator, false);
  }

  /**
  * Check whether a path starts with a separator.
  */
  public static boolean endsWithSeparator(String path) {
    if (StringUtils.isNullOrEmpty(path))
      return false;
    // Tests the start of the path, for '/' or the platform separator; joinWithSeparator uses it on
    // the child.
    return StringUtils.startsWith(path, "/", false) || StringUtils.startsWith(path, File.separator, false);
  }

  /**
  * Remove a single leading separator if present.
  */
  public static String stripLeadingSlash(String path) {
    // Only one leading '/' is removed and backslashes are kept; toAbsolutePath strips every
    // leading '/'.
    if (!StringUtils.isNullOrEmpty(path) && StringUtils.startsWith(path, "/", false))
      return path.substring(1);
    return path;
  }

  /**
  * Ensure a trailing slash or return empty string for null/empty paths.
  */
  public static String trailingSlashOrEmpty(String path) {
    return ensureTrailingSlash(path, "");
  }

  /**
  * Ensure a trailing slash or return the provided fallback for null/empty paths.
  */
  public static String ensureTrailingSlash(String path, String fallback) {
    if (StringUtils.isNullOrEmpty(path))
      return fallback;
    // A path ending in either separator is returned unchanged; others get '/' whatever the
    // platform.
    return isDirectoryPath(path) ? path : path + "/";
  }

  /**
  * Resolve the path separator to use for a source type.
  */
  public static String getSeparator(ConnectionType type) {
    // Local types use '/'; every other type uses the platform's File.separator.
    return LocalPaths.isLocal(type) ? "/" : File.separator;
  }

  /**
  * Join two path segments using a slash.
  */
  public static String joinPath(String base, String child) {
    return joinWithSeparator(base, child, "/");
  }

  /**
  * Join two path segments using the given separator.
  */
  public static String joinWithSeparator(String base, String child, String sep) {
    // Empty sides drop out, so ('', 'b') gives 'b'. The separator is added only when base does not
    // end with one and child does not start with one; joinPath('a','b') and joinPath('a/','b')
    // both give 'a/b'.
    if (StringUtils.isNullOrEmpty(base) && StringUtils.isNullOrEmpty(child))
      return "";
    if (StringUtils.isNullOrEmpty(base))
      return child;
    if (StringUtils.isNullOrEmpty(child))
      return base;
    if (isDirectoryPath(base) || endsWithSeparator(child))
      return base + child;
    return base + sep + child;
  }

  /**
  * Check whether recursive directory traversal is enabled for a context.
  */
  public static boolean isRecursive(ConnectionContext ctx) throws AuthException {
    // Subdirectories must be enabled and the depth must not be 0; an unset depth reads as -1 and
    // counts as recursive.
    return ctx.getBooleanProperty("IncludeSubdirectories", false) && ctx.getIntProperty("DirectoryRetrievalDepth", -1) != 0;
  }

  /**
  * List entries and return an empty list for a fixed set of provider error codes.
  */
  public static FileList listEntries(EntryProvider provider, FileEntry entry) throws AuthException {
    try {
      return provider.list(entry);
    } catch (ProviderException ex) {
      // Only the listed provider error codes become an empty listing; any other ProviderException
      // is rethrown.
      int code = ex.getErrorCode();
      if (code == 524290
          || code == 524294
          || code == 524289
          || code == 524291
          || code == 524292)
        return LocalPaths.emptyList();
      throw ex;
    }
  }

  /**
  * The path with one leading "/".
  */
  public static String toAbsolutePath(String path) {
    // Null or empty gives '/'. All leading slashes are stripped before one is added, so '//a/b'
    // gives '/a/b'.
    String p = StringUtils.defaultIfEmpty(path, "");
    while (p.startsWith("/"))
      p = p.substring(1);
    return "/" + p;
  }

}
