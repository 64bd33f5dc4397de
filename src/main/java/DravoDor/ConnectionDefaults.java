/*
 * Fills a request's property bag with defaults taken from the object stored on the request under
 * "connection". All connection settings are first bulk-copied by SettingsCopier. Each key is then
 * checked in turn. Most keys take the connection value only while the bag's value is empty, and a
 * few are uppercased. DataModel and JSONFormat are validated and throw an error built by
 * ErrorFactory when unknown, and FollowRedirects becomes a numeric code.
 * DataSourcePaths.initSource is called part way through with the same request, bag and connection.
 */
package DravoDor;

/**
 * Holds only the static applyDefaults, and nothing is kept between calls.
 */
public class ConnectionDefaults
{

	/**
	 * Fills properties that are still empty from the connection settings.
	 */
	public static void applyDefaults(Request owner, PropertyBag props) throws AuthException
	{
		// The connection attribute must be a ConnectionProps and is also cast to
		// RequestContext below, so any other type fails with ClassCastException.
		ConnectionProps connection = (ConnectionProps)owner.getAttribute("connection");

		// The bulk copy runs first, so any key it fills is no longer empty and the empty-only
		// fallbacks below keep that value.
		SettingsCopier.copy(props, connection);

		// Location only decides whether the fallback applies; the value stored is the connection's
		// root, read through RequestContext, not the Location text.
		if (StringUtils.isEmpty(props.getString("filelocation")) && !StringUtils.isEmpty(connection.getString("Location")))
		{
			props.setValue("filelocation", ((RequestContext)connection).getRoot());
		}

		if (StringUtils.isEmpty(props.getString("backwardscompatibilitymode")) && !StringUtils.isEmpty(connection.getString("BackwardsCompatibilityMode")))
		{
			props.setValue("backwardscompatibilitymode", connection.getString("BackwardsCompatibilityMode"));
		}

		// Unlike the other keys, this one is overwritten from URISeparator even when the bag
		// already had a value. Only a null result falls back to a comma; an empty string read back
		// is kept.
		props.setValue("uriseparator", connection.getString("URISeparator"));
		if (props.getString("uriseparator") == null)
		{
			props.setValue("uriseparator", ",");
		}

		// By this point filelocation, backwardscompatibilitymode and uriseparator already hold
		// their values for this call, so the bag handed to the source setup contains them.
		DataSourcePaths.initSource(owner, props, (RequestContext)connection);

		// jsonpath takes the first non-empty of the bag's own xpath, the connection's JSONPath,
		// then the connection's XPath; if all are empty it stays empty.
		if (StringUtils.isEmpty(props.getString("jsonpath")))
		{
			if (!StringUtils.isEmpty(props.getString("xpath")))
			{
				props.setValue("jsonpath", props.getString("xpath"));
			}
			else
			{
				if (!StringUtils.isEmpty(connection.getString("JSONPath")))
				{
					props.setValue("jsonpath", connection.getString("JSONPath"));
				}
				else
				{
					if (!StringUtils.isEmpty(connection.getString("XPath")))
					{
						props.setValue("jsonpath", connection.getString("XPath"));
					}
				}
			}
		}

		// From here most blocks share one rule: the connection value is copied only when the bag's
		// value is null or empty, so a value set on the request wins; DataModel and JSONFormat
		// below also act when the bag's value equals the connection's.
		if (StringUtils.isEmpty(props.getString("flattenarrays")) && !StringUtils.isEmpty(connection.getString("FlattenArrays")))
		{
			props.setValue("flattenarrays", connection.getString("FlattenArrays"));
		}


		if (StringUtils.isEmpty(props.getString("flattenobjects")) && !StringUtils.isEmpty(connection.getString("FlattenObjects")))
		{
			props.setValue("flattenobjects", connection.getString("FlattenObjects"));
		}
		if (StringUtils.isEmpty(props.getString("qualifycolumns")) && !StringUtils.isEmpty(connection.getString("QualifyColumns")))
		{
			props.setValue("qualifycolumns", connection.getString("QualifyColumns"));
		}

		if (StringUtils.isEmpty(props.getString("dropprefixcount")) && !StringUtils.isEmpty(connection.getString("DropPrefixCount")))
		{
			props.setValue("dropprefixcount", connection.getString("DropPrefixCount"));
		}

		// The connection's settings are already copied in above, so a value equal to the connection's is checked too.
		if (!StringUtils.isEmpty(connection.getString("DataModel")) && (StringUtils.isEmpty(props.getString("datamodel")) || props.getString("datamodel").equals(connection.getString("DataModel"))))
		{
			// The value is uppercased before the check and stored uppercased, so "relational" is
			// accepted and stored as "RELATIONAL", while "tree" becomes "TREE" and throws.
			String datamodel = connection.getString("DataModel").toUpperCase();
			if (datamodel.equals("DOCUMENT") 
				|| datamodel.equals("FLATTENEDDOCUMENTS") 
				|| datamodel.equals("RELATIONAL")) 
			{
				props.setValue("datamodel", datamodel);
			}
			else
			{
				throw ErrorFactory.create(new ErrorBuilder(ErrorCategory.DATA_SOURCE, 327683, "Invalid DataModel Specified: " + datamodel));
			}
		}

		// The connection's settings are already copied in above, so a value equal to the connection's is checked too.
		if (!StringUtils.isEmpty(connection.getString("JSONFormat")) && (StringUtils.isEmpty(props.getString("jsonformat")) || props.getString("jsonformat").equals(connection.getString("JSONFormat"))))
		{
			// Same rule as DataModel: "ldjson" is stored as "LDJSON", and anything other than
			// JSON, JSONROWS or LDJSON throws with the uppercased text in its message.
			String format = connection.getString("JSONFormat").toUpperCase();
			if (format.equals("JSON") || format.equals("JSONROWS") || format.equals("LDJSON")) 
			{
				props.setValue("jsonformat", format);
			}
			else
			{
				throw ErrorFactory.create(new ErrorBuilder(ErrorCategory.DATA_SOURCE, 327683, "Invalid JSONFormat Specified: " + format));
			}
		}

		if (StringUtils.isEmpty(props.getString("rowscandepth")) && !StringUtils.isEmpty(connection.getString("RowScanDepth")))
		{
			props.setValue("rowscandepth", connection.getString("RowScanDepth"));
		}

		if (StringUtils.isEmpty(props.getString("pagesize")) && !StringUtils.isEmpty(connection.getString("PageSize")))
		{
			props.setValue("pagesize", connection.getString("PageSize"));
		}

		if (StringUtils.isEmpty(props.getString("supportnativedatatype")) && !StringUtils.isEmpty(connection.getString("SupportNativeDataType")))
		{
			props.setValue("supportnativedatatype", connection.getString("SupportNativeDataType"));
		}

		if (StringUtils.isEmpty(props.getString("metadatadiscoveryuri")) && !StringUtils.isEmpty(connection.getString("MetadataDiscoveryURI")))
		{
			props.setValue("metadatadiscoveryuri", connection.getString("MetadataDiscoveryURI"));
		}

		if (StringUtils.isEmpty(props.getString("tableidentificationoptions")) && !StringUtils.isEmpty(connection.getString("TableIdentificationOptions")))
		{
			// Among the empty-only fallbacks, TableIdentificationOptions, PushKeyColumn and
			// PrefixColumns are the only ones stored uppercased; the rest keep the connection's
			// text as is.
			props.setValue("tableidentificationoptions", connection.getString("TableIdentificationOptions").toUpperCase());
		}
		if (StringUtils.isEmpty(props.getString("pushkeycolumn")) && !StringUtils.isEmpty(connection.getString("PushKeyColumn")))
		{
			props.setValue("pushkeycolumn", connection.getString("PushKeyColumn").toUpperCase());
		}

		if (StringUtils.isEmpty(props.getString("keycolumnname")) && !StringUtils.isEmpty(connection.getString("KeyColumnName")))
		{
			props.setValue("keycolumnname", connection.getString("KeyColumnName"));
		}


		if (StringUtils.isEmpty(props.getString("columnprefixdelimiter")) && !StringUtils.isEmpty(connection.getString("ColumnPrefixDelimiter")))
		{
			props.setValue("columnprefixdelimiter", connection.getString("ColumnPrefixDelimiter"));
		}

		if (StringUtils.isEmpty(props.getString("prefixcolumns")) && !StringUtils.isEmpty(connection.getString("PrefixColumns")))
		{
			props.setValue("prefixcolumns", connection.getString("PrefixColumns").toUpperCase());
		}

		if (StringUtils.isEmpty(props.getString("pathdelimiter")) && !StringUtils.isEmpty(connection.getString("PathDelimiter")))
		{
			props.setValue("pathdelimiter", connection.getString("PathDelimiter"));
		}

		if (StringUtils.isEmpty(props.getString("pushrepeatelementname")) && !StringUtils.isEmpty(connection.getString("PushRepeatElementName")))
		{
			props.setValue("pushrepeatelementname", connection.getString("PushRepeatElementName"));
		}

		// The names differ here: the connection's TableName feeds the bag's roottablename.
		if (StringUtils.isEmpty(props.getString("roottablename")) && !StringUtils.isEmpty(connection.getString("TableName")))
		{
			props.setValue("roottablename", connection.getString("TableName"));
		}

		if (StringUtils.isEmpty(props.getString("enablepaging")) && !StringUtils.isEmpty(connection.getString("enablepaging")))
		{
			props.setValue("enablepaging", connection.getString("enablepaging"));
		}

		if (StringUtils.isEmpty(props.getString("escapexpathcharacters")) && !StringUtils.isEmpty(connection.getString("escapexpathcharacters")))
		{
			props.setValue("escapexpathcharacters", connection.getString("escapexpathcharacters"));
		}

		if (StringUtils.isEmpty(props.getString("sortjsonobjects")) && !StringUtils.isEmpty(connection.getString("sortjsonobjects")))
		{
			props.setValue("sortjsonobjects", connection.getString("sortjsonobjects"));
		}
		if (StringUtils.isEmpty(props.getString("sorttablecolumns")) && !StringUtils.isEmpty(connection.getString("sorttablecolumns")))
		{
			props.setValue("sorttablecolumns", connection.getString("sorttablecolumns"));
		}
		if (StringUtils.isEmpty(props.getString("sorttablecolumnsordinal")) && !StringUtils.isEmpty(connection.getString("sorttablecolumnsordinal")))
		{
			props.setValue("sorttablecolumnsordinal", connection.getString("sorttablecolumnsordinal"));
		}

		if (StringUtils.isEmpty(props.getString("includeresourcecolumns")) && !StringUtils.isEmpty(connection.getString("includeresourcecolumns")))
		{
			props.setValue("includeresourcecolumns", connection.getString("includeresourcecolumns"));
		}

		if (StringUtils.isEmpty(props.getString("encodepostdata")) && !StringUtils.isEmpty(connection.getString("encodepostdata")))
		{
			props.setValue("encodepostdata", connection.getString("encodepostdata"));
		}

		if (StringUtils.isEmpty(props.getString("generateschemaoptions")) && !StringUtils.isEmpty(connection.getString("generateschemaoptions")))
		{
			props.setValue("generateschemaoptions", connection.getString("generateschemaoptions"));
		}

		if (StringUtils.isEmpty(props.getString("typedetectionscheme")) && !StringUtils.isEmpty(connection.getString("typedetectionscheme")))
		{
			props.setValue("typedetectionscheme", connection.getString("typedetectionscheme"));
		}

		if (StringUtils.isEmpty(props.getString("flattenrowlimit")) && !StringUtils.isEmpty(connection.getString("flattenrowlimit")))
		{
			props.setValue("flattenrowlimit", connection.getString("flattenrowlimit"));
		}

		if (StringUtils.isEmpty(props.getString("pushrowsfornullrepeat")) && !StringUtils.isEmpty(connection.getString("pushrowsfornullrepeat")))
		{
			props.setValue("pushrowsfornullrepeat", connection.getString("pushrowsfornullrepeat"));
		}

		// Each of the three result settings below also records the same value under a named entry
		// through setNamed. This happens only when the fallback applies; a value already in the
		// bag gets no named entry here.
		String errorCodePath = connection.getString("resultcodexpath");
		if (StringUtils.isEmpty(props.getString("resultcodexpath")) && !StringUtils.isEmpty(errorCodePath))
		{
			props.setValue("resultcodexpath", errorCodePath);
			props.setNamed("errorcodepath", errorCodePath);
		}

		String successCodePath = connection.getString("resultsuccesscode");
		if (StringUtils.isEmpty(props.getString("resultsuccesscode")) && !StringUtils.isEmpty(successCodePath))
		{
			props.setValue("resultsuccesscode", successCodePath);
			props.setNamed("successcodepath", successCodePath);
		}


		String errorMsgPath = connection.getString("errormsgxpath");
		if (StringUtils.isEmpty(props.getString("errormsgxpath")) && !StringUtils.isEmpty(errorMsgPath))
		{
			props.setValue("errormsgxpath", errorMsgPath);
			props.setNamed("errormessagepath", errorMsgPath);
		}

		if (StringUtils.isEmpty(props.getString("accept")) && !StringUtils.isEmpty(connection.getString("Accept")))
		{
			props.setValue("accept", connection.getString("Accept"));
		}

		if (StringUtils.isEmpty(props.getString("acceptcontenttype")) && !StringUtils.isEmpty(connection.getString("AcceptContentType")))
		{
			props.setValue("acceptcontenttype", connection.getString("AcceptContentType"));
		}

		if (StringUtils.isEmpty(props.getString("ignorecontenttype")) && !StringUtils.isEmpty(connection.getString("ignorecontenttype")))
		{
			props.setValue("ignorecontenttype", connection.getString("IgnoreContentType"));
		}


		if (StringUtils.isEmpty(props.getString("followredirects")) && !StringUtils.isEmpty(connection.getString("FollowRedirects")))
		{
			// 0 = never, 1 = always, 2 = same scheme only
			String followRedirects = connection.getString("FollowRedirects");
			// Matching ignores case, so "never" or "FALSE" give "0" and "Always" gives "1". Any
			// text other than the five listed words sets nothing and leaves followredirects empty.
			if (!StringUtils.equalsIgnoreCase(followRedirects, "False") && !StringUtils.equalsIgnoreCase(followRedirects, "Never"))
			{
				if (StringUtils.equalsIgnoreCase(followRedirects, "True") || StringUtils.equalsIgnoreCase(followRedirects, "Always"))
				{
					props.setValue("followredirects", "1");
				}
				else
				{
					if (StringUtils.equalsIgnoreCase(followRedirects, "SameScheme"))
					{
						props.setValue("followredirects", "2");
					}
				}
			}
			else
			{
				props.setValue("followredirects", "0");
			}
		}
	}

}
