/*
 * Lists and downloads drive items over HTTP. All URLs are built from a base URL chosen by the
 * AzureEnvironment connection property, which falls back to GLOBAL. Paths under SharedWithMe/ are
 * resolved by listing the shared-with-me collection, matching the first remaining path segment by
 * name, and taking that entry's DriveId so the rest of the path is addressed inside that drive.
 * Listings page through JSON responses by following the next link until none remains.
 * ItemCollector turns each entry into a FileEntry carrying DriveId and ResourceId extra info,
 * which buildItemUrl later uses to address the item directly.
 */
package DravoDor;

import java.util.ArrayList;

public class OneDriveStorage implements StorageSource {

	private final ConnectionContext context;
	private final DownloadListener listener;
	
	private final String baseUrl;
	
	/**
	 * Only download sets this field; the paged requests made by fetchPage use their own HttpCall,
	 * which is not stored here, so cancel and close reach only the latest download.
	 */
	private HttpCall currentRequest;
  
	public OneDriveStorage(ConnectionContext context, DownloadListener listener) throws AuthException {
		this.context = context; 
		this.listener = listener;
		 
		String environment = null;
		if (context != null) {
			environment = context.getConnectionProperty("AzureEnvironment");			
			String json_error_msg_path = "/json/error/message";
			String json_error_code_path = "/json/error/code";
			// Registers the JSON locations of error message and code with the connection
			// properties before any request is made.
			StringUtils.setErrorPaths(context.getProperties(), new String[] {json_error_msg_path}, new String[] {json_error_code_path});
		}
		// A null context or an empty AzureEnvironment property both fall back to GLOBAL.
		if (StringUtils.isNullOrEmpty(environment)) {
			environment = "GLOBAL";
		}		
		baseUrl = AudienceBuilder.baseUrlFor(environment); 
	}
	
	@Override
	public void download(FileEntry item) throws AuthException {
		//if the item is under the SharedWithMe folder and has no extra information,
		//treat it as a shared resource.
		item = resolveSharedItem(item);
		
		HttpRequestSettings requestConfig = new HttpRequestSettings(context.getProperties(), context.getLogger());
		currentRequest = new HttpCall(requestConfig);
		
		// The token is read through context.getProperty here, while fetchPage reads it from
		// context.getProperties().
		requestConfig.setAuthorization("Bearer " + context.getProperty("token"));
		requestConfig.setTransferDataLimit(10000000);
		// For an item with DriveId d1 and ResourceId r1 this gives baseUrl +
		// "v1.0/drives/d1/items/r1/content".
		String url = this.buildItemUrl(item) + "/content";
		requestConfig.setTargetUrl(url);
		// The listener is notified of the GET before execute runs.
		if (listener != null) {
			listener.onRequest(requestConfig.createErrorBuilder("GET"));
		}
		currentRequest.setListener(listener);
		try {			
			currentRequest.execute();
		}
		catch (HttpException ex) {
			// A 404 becomes a path-specific error for the item; other HTTP errors are rethrown
			// unchanged.
			throw wrapNotFound(item, ex);
		}		
	}

	@Override
	public FileList list(FileEntry item) throws AuthException {
		FileList result = StorageUtils.createResults(context);
		// Exactly SharedWithMe or SharedWithMe/ lists the shared collection; an empty path also
		// lists it rather than the drive root.
		if (StringUtils.isEqual(item.getAbsolutePath(), "SharedWithMe") || StringUtils.isEqual(item.getAbsolutePath(), "SharedWithMe/")) {
			result.addAll(listSharedWithMe());
		}
		else {
			if (StringUtils.isNullOrEmpty(item.getAbsolutePath())) {				
				result.addAll(listSharedWithMe());
			}
			else if (item.getAbsolutePath().startsWith("SharedWithMe/") && StringUtils.isNullOrEmpty(item.getExtraInfo("DriveId"))) {
				// A deeper shared path without a DriveId loses its SharedWithMe prefix and any
				// earlier extra info. For example, SharedWithMe/Docs/sub becomes Docs/sub in the
				// drive of the shared entry named Docs.
				item = new FileEntry(context.getConnectionType(), stripSharedPrefix(item.getAbsolutePath()));
				String drvId = findSharedDriveId(item);
				item.setExtraInfo("DriveId", drvId);
				item.setExtraInfo("IsSharedResource", "true");
				if (StringUtils.isNullOrEmpty(drvId)) {
					throw ErrorFactory.forResource("shared resource", item.getAbsolutePath(), null);
				}
				//set the driveId extra info
				item.setExtraInfo("DriveId", drvId);
				item.setExtraInfo("IsSharedResource", "true");
			}
			// With IsSharedResource set, ItemCollector prefixes child file paths with
			// SharedWithMe/ but leaves folder paths unprefixed.
			result.addAll(listChildren(item));			
		}		 
		return result;
	}

	@Override
	public void cancel() {
		if (this.listener != null) {
			listener.cancel();
		}
		if (this.currentRequest != null) {
			currentRequest.cancel();
		}
	}
	
	@Override
	public void close() { 
		if (this.listener != null) {
			this.listener.close();
		}	
		if (currentRequest != null) {
			currentRequest.close();
		}
	}
	
	/**
	 * If the absolutePath is under the SharedWithMe directory
	 * e.g.: 
	 * <li>SharedWithMe/test.docx --> treat the "test.docx" as a shared file</li>
	 * <li>SharedWithMe/MySharedFolder/test.docx --> treat the "MySharedFolder" as a shared folder</li>
	 * then the resolved item will have the shared resource extra information
	 * @param item the original storage item
	 * @return the resolved storage item
	 * @throws AuthException if no shared resource matches the specified item
	 */
	private FileEntry resolveSharedItem(FileEntry item) throws AuthException {
		// Unlike list, this marks only DriveId and does not set IsSharedResource on the resolved
		// item.
		if (item.getAbsolutePath().startsWith("SharedWithMe/") && StringUtils.isNullOrEmpty(item.getExtraInfo("DriveId"))) {
			item = new FileEntry(context.getConnectionType(), stripSharedPrefix(item.getAbsolutePath()));
			String drvId = findSharedDriveId(item);
			if (StringUtils.isNullOrEmpty(drvId)) {
				//The shared resource is not found.
				throw ErrorFactory.forResource("shared resource", item.getAbsolutePath(), null);
			}			
			//set the driveId extra info
			item.setExtraInfo("DriveId", drvId);
		}
		return item;			
	}
	
	private ArrayList<FileEntry> listChildren(FileEntry item) throws AuthException {
		// Each loop pass fetches one page and replaces nextUrl with that page's next link, so the
		// loop ends when a page has none.
		String nextUrl =  buildItemUrl(item) + "/children";
		boolean isShared = StringUtils.toBoolean(item.getExtraInfo("IsSharedResource"), false);
		ItemCollector handler = new ItemCollector(context.getConnectionType(), baseUrl, isShared, item.getAbsolutePath());
		while (!StringUtils.isNullOrEmpty(nextUrl)) {
			try {
				nextUrl = fetchPage(context, nextUrl, "/json/value", handler);
			}
			catch(HttpException ex) {
				throw wrapNotFound(item, ex);
			}
		}
		return handler.getItems();		
	}
	
	private ArrayList<FileEntry> listSharedWithMe() throws AuthException {
		// The handler gets a null path, so its folderPath is "/" and entries keep their bare
		// names.
		String url = baseUrl + "v1.0/me/drive/" +"sharedWithMe";
		ItemCollector handler = new ItemCollector(context.getConnectionType(), baseUrl, true, null);
		String nextUrl = url;
		while (!StringUtils.isNullOrEmpty(nextUrl)) {
			// HTTP errors here are not passed through wrapNotFound, unlike in listChildren.
			nextUrl = fetchPage(context, nextUrl, "/json/value", handler);	
		}
		return handler.getItems();
	}
	
	private String findSharedDriveId(FileEntry item) throws AuthException {
		// The first path segment names the shared resource, for example Docs from Docs/a.txt. The
		// first shared entry with that name wins, and null is returned when none matches.
		String[] tokens = StringUtils.split(item.getAbsolutePath(), "/");
		String sharedResName = tokens[0];
		ArrayList<FileEntry> sharedItems = listSharedWithMe();
		String drvId = null;
		for(FileEntry sharedItem: sharedItems) {
			if (StringUtils.isEqual(sharedItem.getName(), sharedResName)) {
				drvId = sharedItem.getExtraInfo("DriveId");
				break;
			}
		}
		return drvId;
	}
	
	/**
	 * Builds a fresh request for each page, feeds the entries at resultPath to the handler, and
	 * returns the page's next link.
	 */
	private static String fetchPage(ConnectionContext context, String url, String resultPath, ProcessorHandler handler) throws AuthException {
		HttpRequestSettings requestConfig = new HttpRequestSettings(context.getProperties(), context.getLogger());
		requestConfig.setTargetUrl(url);
		requestConfig.setAuthorization("Bearer " + context.getProperties().getString("token"));
		requestConfig.setAccept("application/json");
		requestConfig.setContentType("application/json");
		
		HttpInvoker proxy = new HttpInvoker();
		HttpCall br = new HttpCall(requestConfig);
		String response = proxy.invoke(br, "GET");
		
		JsonPageReader reader = new JsonPageReader(context.getContext());
		// The next link is read from the @odata.nextLink field of the JSON response, and
		// non-strict parsing is used.
		reader.setNextLinkPath("/json/[@odata.nextLink]");
		reader.setStrict(false);
		reader.setResultPath(resultPath);
		reader.setHandler(handler);
		reader.parse(response);		
		return  reader.getNextLink();
	}	

	/**
	 * Lowercases the path, drops empty segments and URL-encodes each segment, so Folder//Sub/
	 * becomes root:/folder/sub.
	 */
	private static String encodePath(String path) {
		StringBuilder sb = new StringBuilder("root:");		
		String[] tokens = StringUtils.split(path.toLowerCase(), "/");
		for(String token: tokens) {
			if (!StringUtils.isNullOrEmpty(token)) {
				sb.append("/").append(StringUtils.urlEncode(token));
			}
		}
		return sb.toString();
	}
	
	private String buildItemUrl(FileEntry item) {
		String url = null;
		String absPath = item.getAbsolutePath();		
		// There are three address forms. With both ids the item is addressed by id. With only
		// DriveId it is addressed by path within that drive, for example DriveId d1 and path A/b
		// give baseUrl + "v1.0/drives/d1/root:/a/b:". Otherwise it is addressed in the signed-in
		// user's own drive. The trailing colon closes the path so /children or /content can
		// follow.
		if (!StringUtils.isNullOrEmpty(item.getExtraInfo("DriveId")) 
				&& !StringUtils.isNullOrEmpty(item.getExtraInfo("ResourceId"))) {
			url = baseUrl
					+ "v1.0/drives/"
					+ item.getExtraInfo("DriveId")
					+ "/items/"
					+ item.getExtraInfo("ResourceId");
		}
		else if(!StringUtils.isNullOrEmpty(item.getExtraInfo("DriveId"))) {
			url = baseUrl 
					+ "v1.0/drives/" 
					+ item.getExtraInfo("DriveId")
					+ "/"
					+ (StringUtils.isNullOrEmpty(absPath) ?  "root" : (encodePath(absPath) + ":"));
		}
		else {
			ConnectionContext.debug("OneDriveStorageSource.DRIVE_ID_EXTRA_INFO or/and OneDriveStorageSource.RESOURCE_ID_EXTRA_INFO is missing. " +
					"Ensure that you are using FileEntry(Storage storageSourceType, String absolutePath, Hashtable extraInfo) as the FileEntry's constructor");
			url = baseUrl 
					+ "v1.0/me/drive/"
					+ (StringUtils.isNullOrEmpty(absPath) ? "root" : (encodePath(absPath) + ":"));
		}
		return url;
	}	
	
	private String stripSharedPrefix(String path) {
		// Removes everything up to and including the first slash, so SharedWithMe/x/y becomes x/y;
		// a path without a slash is returned unchanged.
		return path.substring(path.indexOf("/") + 1);
	}
	
	private static HttpException wrapNotFound(FileEntry item, HttpException ex) {
		if ("404".equals(ErrorFactory.getStatusCode(ex))) {
			return new HttpException(ErrorFactory.forPath(item.getAbsolutePath(), ex));
		}
		return ex;
	}
	
	/**
	 * Receives each JSON entry of a listing page through addItem and accumulates one FileEntry per
	 * entry across all pages.
	 */
	class ItemCollector implements ProcessorHandler {
    private final ArrayList<FileEntry> items = new ArrayList<FileEntry>();
    private final ConnectionType storage;
    private final boolean shared;
    
		private final String baseUrl;
	  private String folderPath;
	  
    public ItemCollector(ConnectionType storage, String baseUrl, boolean shared, String path) {
    	this.storage = storage;
    	this.shared = shared;
    	this.baseUrl = baseUrl;
    	// A null path becomes "/", and any other path is made to end with a slash so names can be
    	// appended directly.
    	this.folderPath = StringUtils.coalesce(path, "");
    	if (!this.folderPath.endsWith("/")) {
    		this.folderPath += "/";
    	}
    }

    @Override
    public void addItem(Request context) throws AuthException {
    	PropertyBag item = context.getInputItem();
    	String name = item.getString("name");
    	// Shared entries may carry their drive id only under remoteItem, so that location is used
    	// when parentReference has none.
    	String drvId = StringUtils.coalesce(item.getString("parentReference.driveId"),
    			item.getString("remoteItem.parentReference.driveId"));
   
    	// At the root folderPath "/" the bare name is used; otherwise Docs/ plus a.txt gives
    	// Docs/a.txt.
    	String fullPath = !StringUtils.isEqual(folderPath, "/") ? folderPath + name : name;
    	// an entry without a folder child count is not a folder
    	boolean isFile = StringUtils.isNullOrEmpty(item.getString("folder.childCount"));
    	
    	// In a shared listing of folder Docs/sub, file x becomes SharedWithMe/Docs/sub/x while
    	// folder y stays Docs/sub/y.
    	if (shared && isFile) {
    		fullPath = "SharedWithMe/" + fullPath;
    	}    	
    	
    	// -1 marks a missing timestamp; the same applies to createDate below.
    	long modDate = -1;
    	if (!StringUtils.isNullOrEmpty(item.getString("lastModifiedDateTime"))) {
    		modDate = Clock.parse(item.getString("lastModifiedDateTime")).toMillis();
    	}
    	long createDate = -1;
  		if (!StringUtils.isNullOrEmpty(item.getString("createdDateTime"))) {
  			createDate = Clock.parse(item.getString("createdDateTime")).toMillis();
    	}

    	FileEntry resource = new FileEntry(storage, fullPath, name, isFile, modDate, createDate);
    	resource.setExtraInfo("DriveId", drvId);
    	resource.setExtraInfo("ResourceId", item.getString("Id"));
    	if (shared) {
    		resource.setExtraInfo("IsSharedResource", "true");
    	}
    	items.add(resource);    	
    }
    
    public ArrayList<FileEntry> getItems() {
    	return this.items;
    }
	}	
}
