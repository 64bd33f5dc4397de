/*
 * Fills a table's settings collection from the connection attached to a request. Most properties
 * are copied only when the settings hold no non-empty value for them, so values already present
 * take precedence. A few are converted to upper case or mapped to codes, and DataModel and
 * XMLFormat are checked against allowed values, with data-source error 0x50003 for anything else.
 * The order is fixed: a bulk copy runs first, then name translations, then
 * DataSourcePaths.initSource, then the per-property defaults.
 */
package DravoDor;

public class ConnectionConfigurer
{
	/**
	 * Copy connection settings to table settings collection
	 *
	 *
	 * @param  settings   Table settings collection
	 * @param request   Connection request
	 *
	 *
	 */
	public static void applyConnectionProperties(Request request, PropertyBag settings) throws AuthException
	{
		// The cast must succeed here, and the casts to RequestContext further down also
		// require the object to be of that type, or a ClassCastException escapes.
		ConnectionProps connection = (ConnectionProps)request.getAttribute("connection");

		// The bulk copy comes first; the checks below only fill keys it leaves empty.
		SettingsCopier.copy(settings, connection);

		// Translate non-standard names
		if (!StringUtils.isEmpty(connection.getProperty("_userconnection")))
		{
			// Unlike the later steps, this overwrites any existing connectionid whenever
			// _userconnection is non-empty.
			settings.setValue("connectionid", connection.getProperty("_userconnection"));
		}

		if (StringUtils.isEmpty(settings.getString("filelocation")) && !StringUtils.isEmpty(connection.getProperty("Location")))
		{
			// The value stored is the connection's root, not the Location text; Location only has
			// to be non-empty.
			settings.setValue("filelocation", ((RequestContext)connection).getRoot());
		}

		if (StringUtils.isEmpty(settings.getString("backwardscompatibilitymode")) && !StringUtils.isEmpty(connection.getProperty("BackwardsCompatibilityMode")))
		{
			settings.setValue("backwardscompatibilitymode", connection.getProperty("BackwardsCompatibilityMode"));
		}

		// Always overwritten from the connection; only a null lookup afterwards falls back to a
		// comma.
		settings.setValue("uriseparator", connection.getProperty("URISeparator"));
		if (settings.getString("uriseparator") == null)
		{
			settings.setValue("uriseparator", ",");
		}

		// Runs before the remaining properties, and the DataModel check below allows for values it
		// may already have placed in settings.
		DataSourcePaths.initSource(request, settings, (RequestContext)connection);

		// The same pattern repeats for each property below: copy only when the setting is empty
		// and the connection's value is non-empty.
		if (StringUtils.isEmpty(settings.getString("xpath")) && !StringUtils.isEmpty(connection.getProperty("XPath")))
		{
			settings.setValue("xpath", connection.getProperty("XPath"));
		}

		if (StringUtils.isEmpty(settings.getString("flattenarrays")) && !StringUtils.isEmpty(connection.getProperty("FlattenArrays")))
		{
			settings.setValue("flattenarrays", connection.getProperty("FlattenArrays"));
		}

		if (StringUtils.isEmpty(settings.getString("flattenobjects")) && !StringUtils.isEmpty(connection.getProperty("FlattenObjects")))
		{
			settings.setValue("flattenobjects", connection.getProperty("FlattenObjects"));
		}

		if (StringUtils.isEmpty(settings.getString("qualifycolumns")) && !StringUtils.isEmpty(connection.getProperty("QualifyColumns")))
		{
			settings.setValue("qualifycolumns", connection.getProperty("QualifyColumns"));
		}

		if (StringUtils.isEmpty(settings.getString("dropprefixcount")) && !StringUtils.isEmpty(connection.getProperty("DropPrefixCount")))
		{
			settings.setValue("dropprefixcount", connection.getProperty("DropPrefixCount"));
		}

		// The connection's settings are already copied in by DataSourcePaths.initSource, so a value equal to the connection's is checked too.
		if (!StringUtils.isEmpty(connection.getProperty("DataModel")) && (StringUtils.isEmpty(settings.getString("datamodel")) || settings.getString("datamodel").equals(connection.getProperty("DataModel"))))
		{
			// Upper-cased before the check, so the value stored in settings is always upper case.
			String dataModel = connection.getProperty("DataModel").toUpperCase();

			if (dataModel.toUpperCase().equals(XmlQueryHandler.documentModel) ||
				dataModel.toUpperCase().equals(XmlQueryHandler.flattenedDocuments) ||
				dataModel.toUpperCase().equals(XmlQueryHandler.relational))
			{
				settings.setValue("datamodel", dataModel);
			}
			else
			{
				// Any other value stops configuration with error 0x50003. Settings written before
				// this point stay in place.
				throw ErrorFactory.create(new ErrorBuilder(ErrorCategory.DATA_SOURCE, 0x50003, ("Invalid DataModel Specified: " + dataModel)));
			}
		}

		if (StringUtils.isEmpty(settings.getString("pushattributes")) && !StringUtils.isEmpty(connection.getProperty("PushAttributes")))
		{
			settings.setValue("pushattributes", connection.getProperty("PushAttributes"));
		}

		if (StringUtils.isEmpty(settings.getString("xmlformat")) && !StringUtils.isEmpty(connection.getProperty("XMLFormat")))
		{
			String xmlFormat = connection.getProperty("XMLFormat").toUpperCase();

			// Only XML and XMLTABLE are accepted, in any letter case; for example, "xmltable" is
			// stored as XMLTABLE.
			if (xmlFormat.equals("XML") || xmlFormat.equals("XMLTABLE"))
			{
				settings.setValue("xmlformat", xmlFormat);
			}
			else
			{
				throw ErrorFactory.create(new ErrorBuilder(ErrorCategory.DATA_SOURCE, 0x50003, ("Invalid XMLFormat Specified: " + xmlFormat)));
			}
		}

		if (StringUtils.isEmpty(settings.getString("rowscandepth")) && !StringUtils.isEmpty(connection.getProperty("RowScanDepth")))
		{
			settings.setValue("rowscandepth", connection.getProperty("RowScanDepth"));
		}

		if (StringUtils.isEmpty(settings.getString("pagesize")) && !StringUtils.isEmpty(connection.getProperty("PageSize")))
		{
			settings.setValue("pagesize", connection.getProperty("PageSize"));
		}

		if (StringUtils.isEmpty(settings.getString("typedetectionscheme")) && !StringUtils.isEmpty(connection.getProperty("typedetectionscheme")))
		{
			settings.setValue("typedetectionscheme", connection.getProperty("typedetectionscheme"));
		}

		if (StringUtils.isEmpty(settings.getString("supportnativedatatype")) && !StringUtils.isEmpty(connection.getProperty("supportnativedatatype")))
		{
			settings.setValue("supportnativedatatype", connection.getProperty("supportnativedatatype"));
		}

		if (StringUtils.isEmpty(settings.getString("metadatadiscoveryuri")) && !StringUtils.isEmpty(connection.getProperty("MetadataDiscoveryURI")))
		{
			settings.setValue("metadatadiscoveryuri", connection.getProperty("MetadataDiscoveryURI"));
		}

		if (StringUtils.isEmpty(settings.getString("tableidentificationoptions")) && !StringUtils.isEmpty(connection.getProperty("TableIdentificationOptions")))
		{
			// Stored in upper case, as are PushKeyColumn and PrefixColumns below.
			settings.setValue("tableidentificationoptions", connection.getProperty("TableIdentificationOptions").toUpperCase());
		}

		if (StringUtils.isEmpty(settings.getString("pushkeycolumn")) && !StringUtils.isEmpty(connection.getProperty("PushKeyColumn")))
		{
			settings.setValue("pushkeycolumn", connection.getProperty("PushKeyColumn").toUpperCase());
		}

		if (StringUtils.isEmpty(settings.getString("keycolumnname")) && !StringUtils.isEmpty(connection.getProperty("KeyColumnName")))
		{
			settings.setValue("keycolumnname", connection.getProperty("KeyColumnName"));
		}

		if (StringUtils.isEmpty(settings.getString("columnprefixdelimiter")) && !StringUtils.isEmpty(connection.getProperty("ColumnPrefixDelimiter")))
		{
			settings.setValue("columnprefixdelimiter", connection.getProperty("ColumnPrefixDelimiter"));
		}

		if (StringUtils.isEmpty(settings.getString("prefixcolumns")) && !StringUtils.isEmpty(connection.getProperty("PrefixColumns")))
		{
			settings.setValue("prefixcolumns", connection.getProperty("PrefixColumns").toUpperCase());
		}

		if (StringUtils.isEmpty(settings.getString("pathdelimiter")) && !StringUtils.isEmpty(connection.getProperty("PathDelimiter")))
		{
			settings.setValue("pathdelimiter", connection.getProperty("PathDelimiter"));
		}

		if (StringUtils.isEmpty(settings.getString("identifyaggregates")) && !StringUtils.isEmpty(connection.getProperty("IdentifyAggregates")))
		{
			settings.setValue("identifyaggregates", connection.getProperty("IdentifyAggregates"));
		}

		// The connection's TableName property fills the roottablename setting.
		if (StringUtils.isEmpty(settings.getString("roottablename")) && !StringUtils.isEmpty(connection.getProperty("TableName")))
		{
			settings.setValue("roottablename", connection.getProperty("TableName"));
		}

		if (StringUtils.isEmpty(settings.getString("enablepaging")) && !StringUtils.isEmpty(connection.getProperty("enablepaging")))
		{
			settings.setValue("enablepaging", connection.getProperty("enablepaging"));
		}

		if (StringUtils.isEmpty(settings.getString("sorttablecolumns")) && !StringUtils.isEmpty(connection.getProperty("sorttablecolumns")))
		{
			settings.setValue("sorttablecolumns", connection.getProperty("sorttablecolumns"));
		}

		if (StringUtils.isEmpty(settings.getString("sorttablecolumnsordinal")) && !StringUtils.isEmpty(connection.getProperty("sorttablecolumnsordinal")))
		{
			settings.setValue("sorttablecolumnsordinal", connection.getProperty("sorttablecolumnsordinal"));
		}

		if (StringUtils.isEmpty(settings.getString("includeresourcecolumns")) && !StringUtils.isEmpty(connection.getProperty("includeresourcecolumns")))
		{
			settings.setValue("includeresourcecolumns", connection.getProperty("includeresourcecolumns"));
		}

		if (StringUtils.isEmpty(settings.getString("generateschemaoptions")) && !StringUtils.isEmpty(connection.getProperty("generateschemaoptions")))
		{
			settings.setValue("generateschemaoptions", connection.getProperty("generateschemaoptions"));
		}

		if (StringUtils.isEmpty(settings.getString("ignorecontenttype")) && !StringUtils.isEmpty(connection.getProperty("IgnoreContentType")))
		{
			settings.setValue("ignorecontenttype", connection.getProperty("IgnoreContentType"));
		}

		if (StringUtils.isEmpty(settings.getString("flattenrowlimit")) && !StringUtils.isEmpty(connection.getProperty("flattenrowlimit")))
		{
			settings.setValue("flattenrowlimit", connection.getProperty("flattenrowlimit"));
		}

		if (StringUtils.isEmpty(settings.getString("selfclosingtagsasempty")) && !StringUtils.isEmpty(connection.getProperty("selfclosingtagsasempty")))
		{
			settings.setValue("selfclosingtagsasempty", connection.getProperty("selfclosingtagsasempty"));
		}

		if (StringUtils.isEmpty(settings.getString("accept")) && !StringUtils.isEmpty(connection.getProperty("Accept")))
		{
			settings.setValue("accept", connection.getProperty("Accept"));
		}

		if (StringUtils.isEmpty(settings.getString("acceptcontenttype")) && !StringUtils.isEmpty(connection.getProperty("AcceptContentType")))
		{
			settings.setValue("acceptcontenttype", connection.getProperty("AcceptContentType"));
		}

		if (StringUtils.isEmpty(settings.getString("encodepostdata")) && !StringUtils.isEmpty(connection.getProperty("encodepostdata")))
		{
			settings.setValue("encodepostdata", connection.getProperty("encodepostdata"));
		}

		// Map the redirect policy name to its numeric code
		if (StringUtils.isEmpty(settings.getString("followredirects")) && !StringUtils.isEmpty(connection.getProperty("FollowRedirects")))
		{
			String value = connection.getProperty("FollowRedirects");
			// Matching ignores case. False or Never map to 0, True or Always to 1, and SameScheme
			// to 2; for example, "always" stores "1". Any other value leaves followredirects unset
			// and raises no error.
			if (StringUtils.equalsIgnoreCase(value, "False") || StringUtils.equalsIgnoreCase(value, "Never"))
			{
				settings.setValue("followredirects", "0");
			}
			else if (StringUtils.equalsIgnoreCase(value, "True") || StringUtils.equalsIgnoreCase(value, "Always"))
			{
				settings.setValue("followredirects", "1");
			}
			else if (StringUtils.equalsIgnoreCase(value, "SameScheme"))
			{
				settings.setValue("followredirects", "2");
			}
		}
	}
}
