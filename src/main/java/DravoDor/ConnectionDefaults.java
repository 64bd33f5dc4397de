package DravoDor;

public class ConnectionDefaults
{

	/**
	 * Fills properties that are still empty from the connection settings.
	 */
	public static void applyDefaults(Request owner, PropertyBag props) throws AuthException
	{
		// The connection attribute must be a ConnectionProps and is also cast to
		// FileConnectionProps below, so any other type fails with ClassCastException.
		ConnectionProps connection = (ConnectionProps)owner.getAttribute("connection");

		// The copy runs first; each check below looks at props as it stands after this copy.
		SettingsCopier.copy(props, connection);

		// Each block below fills a key only when props has no value for it and the connection
		// value is non-empty, so an explicit property always wins.
		if (TextUtil.isEmpty(props.getString("filelocation")) && !TextUtil.isEmpty(connection.getString("Location")))
		{
			props.setValue("filelocation", ((FileConnectionProps)connection).getFileLocation());
		}

		if (TextUtil.isEmpty(props.getString("backwardscompatibilitymode")) && !TextUtil.isEmpty(connection.getString("BackwardsCompatibilityMode")))
		{
			props.setValue("backwardscompatibilitymode", connection.getString("BackwardsCompatibilityMode"));
		}

		// Unlike the other keys, this one is always overwritten from the connection. Only a null
		// result falls back to ",", and an empty string is kept.
		props.setValue("uriseparator", connection.getString("URISeparator"));
		if (props.getString("uriseparator") == null)
		{
			props.setValue("uriseparator", ",");
		}

		// This runs after filelocation and uriseparator are set, so it sees their final values.
		DataSourcePaths.initSource(owner, props, (FileConnectionProps)connection);

		// Precedence is props jsonpath, then props xpath, then connection JSONPath, then
		// connection XPath. The key stays empty if all of them are empty.
		if (TextUtil.isEmpty(props.getString("jsonpath")))
		{
			if (!TextUtil.isEmpty(props.getString("xpath")))
			{
				props.setValue("jsonpath", props.getString("xpath"));
			}
			else
			{
				if (!TextUtil.isEmpty(connection.getString("JSONPath")))
				{
					props.setValue("jsonpath", connection.getString("JSONPath"));
				}
				else
				{
					if (!TextUtil.isEmpty(connection.getString("XPath")))
					{
						props.setValue("jsonpath", connection.getString("XPath"));
					}
				}
			}
		}

		if (TextUtil.isEmpty(props.getString("flattenarrays")) && !TextUtil.isEmpty(connection.getString("FlattenArrays")))
		{
			props.setValue("flattenarrays", connection.getString("FlattenArrays"));
		}


		if (TextUtil.isEmpty(props.getString("flattenobjects")) && !TextUtil.isEmpty(connection.getString("FlattenObjects")))
		{
			props.setValue("flattenobjects", connection.getString("FlattenObjects"));
		}
		if (TextUtil.isEmpty(props.getString("qualifycolumns")) && !TextUtil.isEmpty(connection.getString("QualifyColumns")))
		{
			props.setValue("qualifycolumns", connection.getString("QualifyColumns"));
		}

		if (TextUtil.isEmpty(props.getString("dropprefixcount")) && !TextUtil.isEmpty(connection.getString("DropPrefixCount")))
		{
			props.setValue("dropprefixcount", connection.getString("DropPrefixCount"));
		}

		if (TextUtil.isEmpty(props.getString("datamodel")) && !TextUtil.isEmpty(connection.getString("DataModel")))
		{
			// Upper-cased before the check, so "relational" is accepted and stored as
			// "RELATIONAL". Validation only happens when props had no datamodel of its own.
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

		if (TextUtil.isEmpty(props.getString("jsonformat")) && !TextUtil.isEmpty(connection.getString("JSONFormat")))
		{
			// Same rule as DataModel: the value is matched case-insensitively, stored upper-cased,
			// and any other value throws.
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

		if (TextUtil.isEmpty(props.getString("rowscandepth")) && !TextUtil.isEmpty(connection.getString("RowScanDepth")))
		{
			props.setValue("rowscandepth", connection.getString("RowScanDepth"));
		}

		if (TextUtil.isEmpty(props.getString("pagesize")) && !TextUtil.isEmpty(connection.getString("PageSize")))
		{
			props.setValue("pagesize", connection.getString("PageSize"));
		}

		if (TextUtil.isEmpty(props.getString("supportnativedatatype")) && !TextUtil.isEmpty(connection.getString("SupportNativeDataType")))
		{
			props.setValue("supportnativedatatype", connection.getString("SupportNativeDataType"));
		}

		if (TextUtil.isEmpty(props.getString("metadatadiscoveryuri")) && !TextUtil.isEmpty(connection.getString("MetadataDiscoveryURI")))
		{
			props.setValue("metadatadiscoveryuri", connection.getString("MetadataDiscoveryURI"));
		}

		if (TextUtil.isEmpty(props.getString("tableidentificationoptions")) && !TextUtil.isEmpty(connection.getString("TableIdentificationOptions")))
		{
			// Stored upper-cased without checking it against a set of allowed values.
			String tid = connection.getString("TableIdentificationOptions").toUpperCase();
			props.setValue("tableidentificationoptions", tid);
		}
		if (TextUtil.isEmpty(props.getString("pushkeycolumn")) && !TextUtil.isEmpty(connection.getString("PushKeyColumn")))
		{
			props.setValue("pushkeycolumn", connection.getString("PushKeyColumn").toUpperCase());
		}

		if (TextUtil.isEmpty(props.getString("keycolumnname")) && !TextUtil.isEmpty(connection.getString("KeyColumnName")))
		{
			props.setValue("keycolumnname", connection.getString("KeyColumnName"));
		}


		if (TextUtil.isEmpty(props.getString("columnprefixdelimiter")) && !TextUtil.isEmpty(connection.getString("ColumnPrefixDelimiter")))
		{
			props.setValue("columnprefixdelimiter", connection.getString("ColumnPrefixDelimiter"));
		}

		if (TextUtil.isEmpty(props.getString("prefixcolumns")) && !TextUtil.isEmpty(connection.getString("PrefixColumns")))
		{
			String pc = connection.getString("PrefixColumns").toUpperCase(); 
			props.setValue("prefixcolumns", pc);
		}

		if (TextUtil.isEmpty(props.getString("pathdelimiter")) && !TextUtil.isEmpty(connection.getString("PathDelimiter")))
		{
			props.setValue("pathdelimiter", connection.getString("PathDelimiter"));
		}

		if (TextUtil.isEmpty(props.getString("pushrepeatelementname")) && !TextUtil.isEmpty(connection.getString("PushRepeatElementName")))
		{
			props.setValue("pushrepeatelementname", connection.getString("PushRepeatElementName"));
		}

		if (TextUtil.isEmpty(props.getString("roottablename")) && !TextUtil.isEmpty(connection.getString("TableName")))
		{
			props.setValue("roottablename", connection.getString("TableName"));
		}

		if (TextUtil.isEmpty(props.getString("enablepaging")) && !TextUtil.isEmpty(connection.getString("enablepaging")))
		{
			props.setValue("enablepaging", connection.getString("enablepaging"));
		}

		if (TextUtil.isEmpty(props.getString("escapexpathcharacters")) && !TextUtil.isEmpty(connection.getString("escapexpathcharacters")))
		{
			props.setValue("escapexpathcharacters", connection.getString("escapexpathcharacters"));
		}

		if (TextUtil.isEmpty(props.getString("sortjsonobjects")) && !TextUtil.isEmpty(connection.getString("sortjsonobjects")))
		{
			props.setValue("sortjsonobjects", connection.getString("sortjsonobjects"));
		}
		if (TextUtil.isEmpty(props.getString("sorttablecolumns")) && !TextUtil.isEmpty(connection.getString("sorttablecolumns")))
		{
			props.setValue("sorttablecolumns", connection.getString("sorttablecolumns"));
		}
		if (TextUtil.isEmpty(props.getString("sorttablecolumnsordinal")) && !TextUtil.isEmpty(connection.getString("sorttablecolumnsordinal")))
		{
			props.setValue("sorttablecolumnsordinal", connection.getString("sorttablecolumnsordinal"));
		}

		if (TextUtil.isEmpty(props.getString("includeresourcecolumns")) && !TextUtil.isEmpty(connection.getString("includeresourcecolumns")))
		{
			props.setValue("includeresourcecolumns", connection.getString("includeresourcecolumns"));
		}

		if (TextUtil.isEmpty(props.getString("encodepostdata")) && !TextUtil.isEmpty(connection.getString("encodepostdata")))
		{
			props.setValue("encodepostdata", connection.getString("encodepostdata"));
		}

		if (TextUtil.isEmpty(props.getString("generateschemaoptions")) && !TextUtil.isEmpty(connection.getString("generateschemaoptions")))
		{
			props.setValue("generateschemaoptions", connection.getString("generateschemaoptions"));
		}

		if (TextUtil.isEmpty(props.getString("typedetectionscheme")) && !TextUtil.isEmpty(connection.getString("typedetectionscheme")))
		{
			props.setValue("typedetectionscheme", connection.getString("typedetectionscheme"));
		}

		if (TextUtil.isEmpty(props.getString("flattenrowlimit")) && !TextUtil.isEmpty(connection.getString("flattenrowlimit")))
		{
			props.setValue("flattenrowlimit", connection.getString("flattenrowlimit"));
		}

		if (TextUtil.isEmpty(props.getString("pushrowsfornullrepeat")) && !TextUtil.isEmpty(connection.getString("pushrowsfornullrepeat")))
		{
			props.setValue("pushrowsfornullrepeat", connection.getString("pushrowsfornullrepeat"));
		}

		// Each of these three paths is also stored under a second name through setNamed, but only
		// when props had no value of its own.
		String errorCodePath = connection.getString("resultcodexpath");
		if (TextUtil.isEmpty(props.getString("resultcodexpath")) && !TextUtil.isEmpty(errorCodePath))
		{
			props.setValue("resultcodexpath", errorCodePath);
			props.setNamed("errorcodepath", errorCodePath);
		}

		String successCodePath = connection.getString("resultsuccesscode");
		if (TextUtil.isEmpty(props.getString("resultsuccesscode")) && !TextUtil.isEmpty(successCodePath))
		{
			props.setValue("resultsuccesscode", successCodePath);
			props.setNamed("successcodepath", successCodePath);
		}


		String errorMsgPath = connection.getString("errormsgxpath");
		if (TextUtil.isEmpty(props.getString("errormsgxpath")) && !TextUtil.isEmpty(errorMsgPath))
		{
			props.setValue("errormsgxpath", errorMsgPath);
			props.setNamed("errormessagepath", errorMsgPath);
		}

		if (TextUtil.isEmpty(props.getString("accept")) && !TextUtil.isEmpty(connection.getString("Accept")))
		{
			props.setValue("accept", connection.getString("Accept"));
		}

		if (TextUtil.isEmpty(props.getString("acceptcontenttype")) && !TextUtil.isEmpty(connection.getString("AcceptContentType")))
		{
			props.setValue("acceptcontenttype", connection.getString("AcceptContentType"));
		}

		if (TextUtil.isEmpty(props.getString("ignorecontenttype")) && !TextUtil.isEmpty(connection.getString("ignorecontenttype")))
		{
			props.setValue("ignorecontenttype", connection.getString("IgnoreContentType"));
		}


		if (TextUtil.isEmpty(props.getString("followredirects")) && !TextUtil.isEmpty(connection.getString("FollowRedirects")))
		{
			// 0 = never, 1 = always, 2 = same scheme only
			String fr = connection.getString("FollowRedirects");
			// The match is case-insensitive. Any value other than the six names below leaves
			// followredirects unset.
			if (!TextUtil.equalsIgnoreCase(fr, "False") && !TextUtil.equalsIgnoreCase(fr, "Never"))
			{
				if (TextUtil.equalsIgnoreCase(fr, "True") || TextUtil.equalsIgnoreCase(fr, "Always"))
				{
					props.setValue("followredirects", "1");
				}
				else
				{
					if (TextUtil.equalsIgnoreCase(fr, "SameScheme"))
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
