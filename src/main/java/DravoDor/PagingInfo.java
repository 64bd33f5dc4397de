/*
 * Manages paging for an HTTP request. The constructor picks one paging style from request
 * properties and works out where each paging value is read or sent. applyPagingMappings maps the
 * response's next-page value to "rows@next" and its has-more flag to "hasmorepages". Between
 * pages, updateFromResponse loads rows@next into currentOffset or nextToken, and setRequestParams
 * writes that state into the next request's query, JSON body or uri. setOutputOffset derives
 * rows@next itself for offset, page-number and header-url paging, and hasMorePages reports whether
 * paging continues.
 */
package DravoDor;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PagingInfo
{
	// locations: 0 = query parameter, 1 = body path ("/" or "$."), 2 = braced expression ("{"), 3 = response header ("header:")
	private int nextPathLocation;
	private int pageSizeLocation;
	private int hasMoreLocation;
	// paging types: 0 = none, 1 = offset, 2 = token, 3 = page number, 4 = next page url
	private int pagingType;
	private int currentOffset;			// last offset issued
	private int pageCounter;			// calls to setOutputOffset since the last response
	private String nextPath;			// path to the paging token or next page url
	/**
	 * 0 means no cap, and non-positive defaults become 0.
	 */
	private int maxPageSize;
	private int pageSize;
	private String pageSizeParam;
	/**
	 * Name of the offset, page or token parameter. For url paging it stays null until
	 * setRequestParams stores the base url in it.
	 */
	private String paramName;
	private String hasMorePath;
	/**
	 * Fallback offset when rows@next is not a number; setOutputOffset also subtracts it in its
	 * max-page-size check.
	 */
	private int defaultStep;
	private int startValue;
	private String nextToken;

	public int getPagingType()
	{
		return pagingType;
	}

	/**
	 * A missing or non-boolean has-more value counts as true, so only an explicit false stops
	 * paging and clears rows@next. A header path is read under its own name; other paths use the
	 * mapped hasmorepages value. Read errors are ignored, and the type checks below decide.
	 */
	public boolean hasMorePages(PropertyBag bag)
	{
		if (!StringUtils.isNullOrEmpty(hasMorePath))
		{
			// look for the value in the response properties
			try
			{
				if (hasMoreLocation == 3)
				{
					if (!StringUtils.toBoolean(bag.getString(hasMorePath), true))
					{
						bag.setValue("rows@next", (String)null);
						return false;
					}
				}
				else if (!StringUtils.toBoolean(bag.getString("hasmorepages"), true))
				{
					bag.setValue("rows@next", (String)null);
					return false;
				}
			}
			catch (AuthException ae)
			{
			}
		}

		if (pagingType == 4)
		{
			// url paging only continues when the next url comes from a response header
			return nextPathLocation == 3;
		}
		// Offset and page-number paging go on unless the check above stopped them. Token paging
		// and no paging return false here.
		if (pagingType == 1 || pagingType == 3)
		{
			return true;
		}

		return false;
	}

	/**
	 * configure must run first, because resolveLocations reads the names it sets.
	 */
	public PagingInfo(PropertyBag properties, int defMaxPageSize, int defaultStepSize) throws AuthException
	{
		pagingType = 0;
		pageSize = 0;
		configure(properties, defMaxPageSize, defaultStepSize);
		resolveLocations();
	}

	/**
	 * The first setting present wins, in this order: pageurlpath, pageoffsetparam,
	 * pagenumberparam, pagetokenpath. With none of them, pagingType stays 0, and a pagetokenparam
	 * without pagetokenpath throws.
	 */
	private void configure(PropertyBag properties, int defMaxPageSize, int defaultStepSize) throws AuthException
	{
		if(defMaxPageSize > 0)
			this.maxPageSize = defMaxPageSize;
		else
			this.maxPageSize = 0;
		if(defaultStepSize > 0)
			this.defaultStep = defaultStepSize;
		else
			this.defaultStep = 0;

		if (!StringUtils.isNullOrEmpty(properties.getString("hasmorepath")))
		{
			hasMorePath = properties.getString("hasmorepath");
			hasMoreLocation = resolveLocation(hasMorePath);
		}

		if (!StringUtils.isNullOrEmpty(properties.getString("pageurlpath")))
		{
			// url paging
			pagingType = 4;
			nextPath = properties.getString("pageurlpath");
			// A page size is kept only when pagesize and pagesizeparam are both given.
			if (!StringUtils.isNullOrEmpty(properties.getString("pagesize")) && !StringUtils.isNullOrEmpty(properties.getString("pagesizeparam")))
			{
				pageSize = StringUtils.toInt(properties.getString("pagesize"), 0);
				pageSizeParam = properties.getString("pagesizeparam");
			}
		}
		else if(!StringUtils.isNullOrEmpty(properties.getString("pageoffsetparam")))
		{
			// offset paging
			pagingType = 1;
			// The value has the form "name;start". "skip;20" gives startValue 20, "skip;x" falls
			// back to 1, and a bare "skip" gives 0.
			String[] parts = StringUtils.split(properties.getString("pageoffsetparam"), ";");
			paramName = parts[0];
			if (parts.length > 1)
				startValue = StringUtils.toInt(parts[1], 1);
			else
				startValue = 0;

			pageSizeParam = properties.getString("pagesizeparam");
			pageSize = StringUtils.toInt(properties.getString("pagesize"), 0);
			
			// Example: a pagesize of 500 with a max of 100 becomes 100, but only when a page-size
			// parameter is set.
			if(maxPageSize > 0 && pageSize > maxPageSize && !StringUtils.isNullOrEmpty(pageSizeParam))	// respect the max page size
				pageSize = maxPageSize;
   
			if(pageSize == 0)
				throw new AuthException("PagingInfo", "pagesize must be set to an integer greater than 0 representing the page size if pageoffsetparam is set.");
			if(paramName.length() < 1)
				throw new AuthException("PagingInfo", "pageoffsetparam must be the name of the api query parameter for specifying the offset.");
		}
		else if (!StringUtils.isNullOrEmpty(properties.getString("pagenumberparam")))
		{
			// page paging
			pagingType = 3;
			String[] parts = StringUtils.split(properties.getString("pagenumberparam"), ";");
			// Same "name;start" form as offset paging, but a bare name starts at page 1.
			paramName = parts[0];
			if (parts.length > 1)
				startValue = StringUtils.toInt(parts[1], 1);
			else
				startValue = 1;

			pageSizeParam = properties.getString("pagesizeparam");
			pageSize = StringUtils.toInt(properties.getString("pagesize"), 0);
			// pagesize is optional here unless a page-size parameter is set.
			if(StringUtils.isNullOrEmpty(pageSizeParam) == false && pageSize == 0)
				throw new AuthException("PagingInfo", "pagesize must be set to the desired page size if pagesizeparam is set.");
		}
		else if (!StringUtils.isNullOrEmpty(properties.getString("pagetokenpath")))
		{
			// token paging
			if (StringUtils.isNullOrEmpty(properties.getString("pagetokenparam")))
				throw new AuthException("PagingInfo", "pagetokenpath must be accompanied by pagetokenparam which specifies the query parameter name of the paging token input.");
			pagingType = 2;
			paramName = properties.getString("pagetokenparam");
			nextPath = properties.getString("pagetokenpath"); 
			if(paramName.length() < 1)
				throw new AuthException("PagingInfo", "pagetokenparam must contain the query parameter name of the page token input.");
			if(nextPath.length() < 1)
				throw new AuthException("PagingInfo", "pagetokenpath must contain the xpath of the paging token output.");
		}
		else if(!StringUtils.isNullOrEmpty(properties.getString("pagetokenparam")) && StringUtils.isNullOrEmpty(properties.getString("pagetokenpath")))
		{
			throw new AuthException("PagingInfo", "pagetokenparam must be accompanied by pagetokenpath which specifies the xpath of the paging token output.");
		}
	}

	private int resolveLocation(String path)
	{
		// Checked by prefix: "$.data.next" gives 1, "header:Link" gives 3, "{x}" gives 2, and a
		// bare "page" gives 0.
		if(path.startsWith("/") || path.startsWith("$."))
			return 1;
		if(path.startsWith("header:"))
			return 3;
		if(path.startsWith("{"))
			return 2;
		return 0;
	}

	private void resolveLocations()
	{
		if(pagingType == 0)
			return;
		if(StringUtils.isNullOrEmpty(paramName) == false)
			nextPathLocation = resolveLocation(paramName);
		else if(StringUtils.isNullOrEmpty(nextPath) == false)
			nextPathLocation = resolveLocation(nextPath);
		if(StringUtils.isNullOrEmpty(pageSizeParam) == false)
			pageSizeLocation = resolveLocation(pageSizeParam);
	}

	/**
	 * For row output, a "/" path maps an element to rows@next and any other path maps a row column
	 * alias. For other output the path is always an element mapping. The has-more flag gets the
	 * same mapping addHasMoreMapping would add.
	 */
	private void addRowsNextMapping(PropertyBag properties, boolean isRow) throws AuthException
	{
		if (isRow)
		{
			if (nextPath.startsWith("/"))
			{
				properties.setValue("elementmappath#", nextPath);
				properties.setValue("elementmapname#", "rows@next");
			}
			else
			{
				properties.setValue("rowcolumnmapname#", "rows@next");
				properties.setValue("rowcolumnmapalias#", nextPath);
			}
			if(StringUtils.isNullOrEmpty(hasMorePath) == false)
			{
				switch(hasMoreLocation)
				{
				case 1:
					properties.setValue("elementmappath#", hasMorePath);
					properties.setValue("elementmapname#", "hasmorepages");
					break;
				case 3:
					// substring(7) drops the "header:" prefix and leaves the header name.
					properties.setValue("pushresponseheader#", hasMorePath.substring(7));
					break;
				default:
					properties.setValue("rowcolumnmapname#", "hasmorepages");
					properties.setValue("rowcolumnmapalias#", hasMorePath);
				}
			}
		}
		else
		{
			properties.setValue("elementmappath#", nextPath);
			properties.setValue("elementmapname#", "rows@next");
			if(StringUtils.isNullOrEmpty(hasMorePath) == false)
			{
				switch(hasMoreLocation)
				{
				case 3:
					properties.setValue("pushresponseheader#", hasMorePath.substring(7));
					break;
				default:
					properties.setValue("elementmappath#", hasMorePath);
					properties.setValue("elementmapname#", "hasmorepages");
				}
			}
		}
	}

	private void addHasMoreMapping(PropertyBag properties, boolean isRow) throws AuthException
	{
		if(StringUtils.isNullOrEmpty(hasMorePath) == false)
		{
			switch(hasMoreLocation)
			{
			case 1:
				properties.setValue("elementmappath#", hasMorePath);
				properties.setValue("elementmapname#", "hasmorepages");
				break;
			case 3:
				properties.setValue("pushresponseheader#", hasMorePath.substring(7));
				break;
			default:
				if (isRow)
				{
					properties.setValue("rowcolumnmapname#", "hasmorepages");
					properties.setValue("rowcolumnmapalias#", hasMorePath);
				}
				else
				{
					properties.setValue("elementmappath#", hasMorePath);
					properties.setValue("elementmapname#", "hasmorepages");
				}
			}
		}
	}

	/**
	 * No paging adds nothing. Offset and page-number paging map only the has-more flag, because
	 * setOutputOffset computes their rows@next.
	 */
	public void applyPagingMappings(PropertyBag properties, boolean isRow) throws AuthException
	{
		switch (pagingType)
		{
		case 2:
			if(StringUtils.isNullOrEmpty(nextPath))
				throw new AuthException("PagingInfo", "The path to the paging token has not been set. This is set via pagetokenout for the rows@next attribute.");
			addRowsNextMapping(properties, isRow);
			break;
		case 1:
			addHasMoreMapping(properties, isRow);
			break;
		case 3:
			addHasMoreMapping(properties, isRow);
			break;
		case 4:
			{
				if(StringUtils.isNullOrEmpty(nextPath))
					throw new AuthException("PagingInfo", "The path to the next page url has not been set. This is set via pageurlpath for the rows@next attribute.");

				// A body path maps rows@next from the response. Any other location is treated as a
				// "header:" path, whose header value setOutputOffset later parses.
				if(nextPathLocation == 1)
					addRowsNextMapping(properties, isRow);
				else
				{
					properties.setValue("pushresponseheader#", nextPath.substring(7));
					addHasMoreMapping(properties, isRow);
				}
			}
			break;
		}
	}

	// parses the value of the Link response header. value should be of the form "<url1>; rel=...", "<url2>; rel=...
	private String extractNextUrl(String nextLinkString)
	{
		if(StringUtils.isNullOrEmpty(nextLinkString))
			return "";

		final char LINK_DELIMITER = ',';

		// find the link marked rel=next, otherwise take the last one
		String nextLink = "";
		// The loop takes the first link marked rel="next" in double or single quotes, cut before
		// the marker. With no marked link, nextLink ends as the last link.
		String[] links = StringUtils.splitTokens(nextLinkString, true, LINK_DELIMITER);
		for (String link: links) 
		{
			if (StringUtils.contains(link, "; rel=\"next\"", false)) 
			{
				nextLink = link.substring(0, link.indexOf("; rel=\"next\""));
				break;
			}
			if (StringUtils.contains(link, "; rel='next'", false)) 
			{
				nextLink = link.substring(0, link.indexOf("; rel='next'"));
				break;
			}
			nextLink = link;
		}

		if(StringUtils.isNullOrEmpty(nextLink))
			return "";

		// the link may be wrapped in <>; the regex finds the actual URL.
		final String nextUrlRegex = "((https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])";
		// same as above without the scheme and host, which matches a relative URL.
		final String nextUrlRegexRelative = "(/[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])";  
		String nextUrl = "";
		String[] patterns = { nextUrlRegex, nextUrlRegexRelative};    // try the absolute URL pattern first, then the relative one.
		// Each match overwrites nextUrl, so the last match wins, and the relative pattern runs
		// only if the absolute one finds nothing. Example: "</items?page=2>" fails the absolute
		// pattern and yields "/items?page=2", since '<' and '>' lie outside both sets.
		for(String pattern : patterns){
			Pattern p = Pattern.compile(pattern);
			Matcher m = p.matcher(nextLink);
			while (m.find()) {
				nextUrl = m.group(1);
			}
			if(StringUtils.isNullOrEmpty(nextUrl) == false)
				return nextUrl;
		}
		return nextUrl;
	}

	public void setOutputOffset(PropertyBag properties) throws AuthException
	{
		switch(pagingType)
		{
		case 1:
			pageCounter++;
			// Example: at currentOffset 0 with pageSize 100, the 100th call sets rows@next to 100.
			// With maxPageSize 200 and defaultStep 0, at currentOffset 100 the value 200 - 100 - 0
			// equals pageSize, so rows@next is not set.
			if(pageCounter >= pageSize && (maxPageSize == 0 || (maxPageSize > 0 && pageSize != ((maxPageSize - currentOffset) - defaultStep))))	// there's potentially more rows
				properties.setValue("rows@next", StringUtils.valueOf(currentOffset + pageSize)); 
			break;
		case 2:
			throw new AuthException("HttpadoPager", "SetOutputOffset is not used  with TOKEN type ");

		case 3:
			// With a page size, the next page is set once pageSize calls are counted. Without one,
			// currentOffset + 1 is set only if rows@next is empty.
			if(pageSize > 0)
			{
				pageCounter++;
				if(pageCounter >= pageSize)
					properties.setValue("rows@next", StringUtils.valueOf(currentOffset + 1));	// default to just increment by one
			}
			else if(StringUtils.isNullOrEmpty(properties.getString("rows@next")))
			{
				properties.setValue("rows@next", StringUtils.valueOf(currentOffset + 1));	// default to just increment by one
			}
			break;
		case 4:
			if(nextPathLocation != 3)
				throw new AuthException("HttpadoPager", "SetOutputOffset is not used  with URL type passed via body");
			// The header value is read under the full "header:" path, and rows@next is left
			// unchanged when no url is found.
			String nextHref = extractNextUrl(properties.getString(nextPath));

			if(StringUtils.isNullOrEmpty(nextHref) == false)
				properties.setValue("rows@next", nextHref);
			break;
		}
	}

	public void updateFromResponse(Request r) throws AuthException
	{
		switch (pagingType)
		{
		case 1:
			// Example: no rows@next with defaultStep 0 and startValue 20 gives offset 20.
			// Resetting pageCounter starts a new page count.
			currentOffset = StringUtils.toInt(r.getString("rows@next"), defaultStep);
			if(currentOffset == 0 && startValue > 0)
				currentOffset = startValue;
			pageCounter = 0;
			break;
		case 2:
			nextToken = r.getString("rows@next");
			break;

		case 3:
			// Falls back to startValue instead, so a missing rows@next asks for the first page.
			currentOffset = StringUtils.toInt(r.getString("rows@next"), startValue);
			pageCounter = 0;
			break;

		case 4:
			nextToken = r.getString("rows@next");
			break;
		}
	}

	/**
	 * A body path as the JSON body takes it: "$.a.b" is "/json/a/b"; a "/" path stays as it is.
	 */
	private static String bodyPath(String path)
	{
		return path.startsWith("$.") ? "/json/" + path.substring(2).replace('.', '/') : path;
	}

	/**
	 * Only query (0) and JSON body (1) locations can be written; other locations throw. A query
	 * parameter with an empty name is skipped.
	 */
	private void addParam(PropertyBag properties, String name, String value, int location, int valueType) throws AuthException
	{
		switch(location)
		{
		case 0:
			if(StringUtils.isNullOrEmpty(name) == false)
			{
				properties.setValue("paramname#", name);
				properties.setValue("paramvalue#", value);
			}
			break;

		case 1:
			HttpAdoUtils.modifyJsonBody(properties, bodyPath(name), value, valueType);
			break;

		default:
			throw new AuthException("httpadopager", "Paging location of " + location + " not supported.");
		}
	}

	private void addParams(PropertyBag properties, Vector<String> names, Vector<String> vals, Vector<Integer> locations, Vector<Integer> valueTypes) throws AuthException
	{
		// Walks the four lists in step. Query values are set at once, while body values are
		// gathered for one modifyJsonBodyValues call, so a bad location throws after earlier query
		// values are set.
		int i = -1;
		boolean bVector = false;
		Vector<String> pNames = new Vector<String>();
		Vector<String> pValues = new Vector<String>();
		Vector<Integer> pValueTypes = new Vector<Integer>();
		for(int location : locations)
		{
			i++;
			switch(location)
			{
			case 0:
				if(StringUtils.isNullOrEmpty(names.get(i)) == false)
				{
					properties.setValue("paramname#", names.get(i));
					properties.setValue("paramvalue#", vals.get(i));
				}
				break;

			case 1:
				bVector = true;
				pNames.add(bodyPath(names.get(i)));
				pValues.add(vals.get(i));
				pValueTypes.add(valueTypes.get(i));
				break;

			default:
				throw new AuthException("httpadopager", "Paging location of " + location + " not supported.");
			}
		}

		if(bVector)
			HttpAdoUtils.modifyJsonBodyValues(properties, pNames, pValues, pValueTypes );
	}

	public void setRequestParams(PropertyBag properties) throws AuthException
	{
		switch (pagingType)
		{
		case 1:
			// The value and the page size go together when a page-size parameter exists; otherwise
			// only the value is sent.
			if(StringUtils.isNullOrEmpty(pageSizeParam) == false)
			{
				Vector<String> names = new Vector<String>();
				names.add(paramName);
				Vector<String> vals = new Vector<String>();
				vals.add(StringUtils.valueOf(currentOffset));
				Vector<Integer> locations = new Vector<Integer>();
				locations.add(nextPathLocation);
				Vector<Integer> valueTypes = new Vector<Integer>();
				valueTypes.add(PagingValueType.NUMBER);
				names.add(pageSizeParam);
				vals.add(StringUtils.valueOf(pageSize));
				locations.add(pageSizeLocation);
				valueTypes.add(PagingValueType.NUMBER);
				addParams(properties, names, vals, locations, valueTypes);
			}
			else
				addParam(properties, paramName, StringUtils.valueOf(currentOffset), nextPathLocation, PagingValueType.NUMBER);
			break;

		case 2:
			// Nothing is sent until a response has supplied a token.
			if(StringUtils.isNullOrEmpty(nextToken) == false)
				addParam(properties, paramName, nextToken, nextPathLocation, PagingValueType.STRING);
			break;

		case 3:
			if(StringUtils.isNullOrEmpty(pageSizeParam) == false)
			{
				Vector<String> names = new Vector<String>();
				names.add(paramName);
				Vector<String> vals = new Vector<String>();
				vals.add(StringUtils.valueOf(currentOffset));
				Vector<Integer> locations = new Vector<Integer>();
				locations.add(nextPathLocation);
				Vector<Integer> valueTypes = new Vector<Integer>();
				valueTypes.add(PagingValueType.NUMBER);
				names.add(pageSizeParam);
				vals.add(StringUtils.valueOf(pageSize));
				locations.add(pageSizeLocation);
				valueTypes.add(PagingValueType.NUMBER);
				addParams(properties, names, vals, locations, valueTypes);
			}
			else
				addParam(properties, paramName, StringUtils.valueOf(currentOffset), nextPathLocation, PagingValueType.NUMBER);
			break;

		case 4:
			if(nextToken != null)
			{
				// The base url is resolved once and kept in paramName for later pages: baseuri if
				// set, otherwise the base of uri.
				if(paramName == null) {
					if(!StringUtils.isNullOrEmpty(properties.getString("baseuri")))
						paramName = properties.getString("baseuri");
					else
						paramName = StringUtils.getBaseUrl(properties.getString("uri"), true);
				}

				if( !nextToken.startsWith(paramName) && 
						!StringUtils.startsWith(nextToken, "http://",true) && 
						!StringUtils.startsWith(nextToken, "https://", true)){
					try {
						nextToken = StringUtils.combineUrl(paramName,nextToken);  // try concatenating the base url to the next page token
					}
					catch (Exception e) {
						throw new AuthException("httpadopager", "failed to combine the base URL of " + paramName + " with the next page URL " + nextToken);
					}
				}

				properties.setValue("uri", nextToken);
				// The page size is re-added only at a body location; a query or braced location is
				// left as the next url gives it.
				if(!StringUtils.isNullOrEmpty(pageSizeParam) && pageSizeLocation != 0 && pageSizeLocation != 2)
					addParam(properties, pageSizeParam, StringUtils.valueOf(pageSize), pageSizeLocation, PagingValueType.NUMBER);
			}
			else if(pageSize > 0 && !StringUtils.isNullOrEmpty(pageSizeParam))
				addParam(properties, pageSizeParam, StringUtils.valueOf(pageSize), pageSizeLocation, PagingValueType.NUMBER);
			break;
		}
	}
}
