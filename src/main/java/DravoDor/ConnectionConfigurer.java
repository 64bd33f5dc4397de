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
		// The cast must succeed here, and the casts to DataConnectionProps further down also
		// require the object to be of that type, or a ClassCastException escapes.
		ConnectionProps connection = (ConnectionProps)request.get("connection");

		// The bulk copy runs first. Each later step fills a setting only while it is still empty,
		// so a value already in settings always wins over the connection property.
		SettingsCopier.copySettings(settings, connection);

		// Translate non-standard names
		if (!StringUtils.isEmpty(connection.getString("_userconnection")))
		{
			// Unlike the steps below, this overwrites connectionid whenever _userconnection is
			// non-empty.
			settings.setValue("connectionid", connection.getString("_userconnection"));
		}

		// Pattern for the remaining steps: copy only when the setting is empty and the connection
		// property is non-empty. Connection keys differ in case from setting keys, and some are
		// already lower-case.
		if (StringUtils.isEmpty(settings.getString("filelocation")) && !StringUtils.isEmpty(connection.getString("Location")))
		{
			// Location only gates this step. The stored value is the default location, not the
			// Location text itself.
			settings.setValue("filelocation", ((DataConnectionProps)connection).getDefaultLocation());
		}

		if (StringUtils.isEmpty(settings.getString("backwardscompatibilitymode")) && !StringUtils.isEmpty(connection.getString("BackwardsCompatibilityMode")))
		{
			settings.setValue("backwardscompatibilitymode", connection.getString("BackwardsCompatibilityMode"));
		}

		// Always overwritten, even if already set. Only a null result falls back to a comma; an
		// empty string is kept as it is.
		settings.setValue("uriseparator", connection.getString("URISeparator"));
		if (settings.getString("uriseparator") == null)
		{
			settings.setValue("uriseparator", ",");
		}

		// Runs after connectionid, filelocation, backwardscompatibilitymode and uriseparator are
		// in place, and before the settings below are filled.
		DataSourcePaths.initSource(request, settings, (DataConnectionProps)connection);

		if (StringUtils.isEmpty(settings.getString("xpath")) && !StringUtils.isEmpty(connection.getString("XPath")))
		{
			settings.setValue("xpath", connection.getString("XPath"));
		}

		if (StringUtils.isEmpty(settings.getString("flattenarrays")) && !StringUtils.isEmpty(connection.getString("FlattenArrays")))
		{
			settings.setValue("flattenarrays", connection.getString("FlattenArrays"));
		}

		if (StringUtils.isEmpty(settings.getString("flattenobjects")) && !StringUtils.isEmpty(connection.getString("FlattenObjects")))
		{
			settings.setValue("flattenobjects", connection.getString("FlattenObjects"));
		}

		if (StringUtils.isEmpty(settings.getString("qualifycolumns")) && !StringUtils.isEmpty(connection.getString("QualifyColumns")))
		{
			settings.setValue("qualifycolumns", connection.getString("QualifyColumns"));
		}

		if (StringUtils.isEmpty(settings.getString("dropprefixcount")) && !StringUtils.isEmpty(connection.getString("DropPrefixCount")))
		{
			settings.setValue("dropprefixcount", connection.getString("DropPrefixCount"));
		}

		if (StringUtils.isEmpty(settings.getString("datamodel")) && !StringUtils.isEmpty(connection.getString("DataModel")))
		{
			// Upper-cased before the comparison and stored that way. It can therefore match only
			// XmlQueryHandler constants that are spelled in upper case.
			String dataModel = connection.getString("DataModel").toUpperCase();

			if (dataModel.toUpperCase().equals(XmlQueryHandler.documentModel) ||
				dataModel.toUpperCase().equals(XmlQueryHandler.flattenedDocuments) ||
				dataModel.toUpperCase().equals(XmlQueryHandler.relational))
			{
				settings.setValue("datamodel", dataModel);
			}
			else
			{
				// Any other model fails the whole call with code 0x50003, and the message shows
				// the upper-cased input.
				throw ErrorFactory.create(new ErrorBuilder(ErrorCategory.DATA_SOURCE, 0x50003, ("Invalid DataModel Specified: " + dataModel)));
			}
		}

		if (StringUtils.isEmpty(settings.getString("pushattributes")) && !StringUtils.isEmpty(connection.getString("PushAttributes")))
		{
			settings.setValue("pushattributes", connection.getString("PushAttributes"));
		}

		if (StringUtils.isEmpty(settings.getString("xmlformat")) && !StringUtils.isEmpty(connection.getString("XMLFormat")))
		{
			String xmlFormat = connection.getString("XMLFormat").toUpperCase();

			// Accepts xml or xmltable in any case and stores it upper-cased. Anything else throws
			// with the same code as DataModel.
			if (xmlFormat.equals("XML") || xmlFormat.equals("XMLTABLE"))
			{
				settings.setValue("xmlformat", xmlFormat);
			}
			else
			{
				throw ErrorFactory.create(new ErrorBuilder(ErrorCategory.DATA_SOURCE, 0x50003, ("Invalid XMLFormat Specified: " + xmlFormat)));
			}
		}

		if (StringUtils.isEmpty(settings.getString("rowscandepth")) && !StringUtils.isEmpty(connection.getString("RowScanDepth")))
		{
			settings.setValue("rowscandepth", connection.getString("RowScanDepth"));
		}

		if (StringUtils.isEmpty(settings.getString("pagesize")) && !StringUtils.isEmpty(connection.getString("PageSize")))
		{
			settings.setValue("pagesize", connection.getString("PageSize"));
		}

		if (StringUtils.isEmpty(settings.getString("typedetectionscheme")) && !StringUtils.isEmpty(connection.getString("typedetectionscheme")))
		{
			settings.setValue("typedetectionscheme", connection.getString("typedetectionscheme"));
		}

		if (StringUtils.isEmpty(settings.getString("supportnativedatatype")) && !StringUtils.isEmpty(connection.getString("supportnativedatatype")))
		{
			settings.setValue("supportnativedatatype", connection.getString("supportnativedatatype"));
		}

		if (StringUtils.isEmpty(settings.getString("metadatadiscoveryuri")) && !StringUtils.isEmpty(connection.getString("MetadataDiscoveryURI")))
		{
			settings.setValue("metadatadiscoveryuri", connection.getString("MetadataDiscoveryURI"));
		}

		if (StringUtils.isEmpty(settings.getString("tableidentificationoptions")) && !StringUtils.isEmpty(connection.getString("TableIdentificationOptions")))
		{
			// This setting, pushkeycolumn and prefixcolumns are stored upper-cased. The others
			// keep the connection's spelling.
			settings.setValue("tableidentificationoptions", connection.getString("TableIdentificationOptions").toUpperCase());
		}

		if (StringUtils.isEmpty(settings.getString("pushkeycolumn")) && !StringUtils.isEmpty(connection.getString("PushKeyColumn")))
		{
			settings.setValue("pushkeycolumn", connection.getString("PushKeyColumn").toUpperCase());
		}

		if (StringUtils.isEmpty(settings.getString("keycolumnname")) && !StringUtils.isEmpty(connection.getString("KeyColumnName")))
		{
			settings.setValue("keycolumnname", connection.getString("KeyColumnName"));
		}

		if (StringUtils.isEmpty(settings.getString("columnprefixdelimiter")) && !StringUtils.isEmpty(connection.getString("ColumnPrefixDelimiter")))
		{
			settings.setValue("columnprefixdelimiter", connection.getString("ColumnPrefixDelimiter"));
		}

		if (StringUtils.isEmpty(settings.getString("prefixcolumns")) && !StringUtils.isEmpty(connection.getString("PrefixColumns")))
		{
			settings.setValue("prefixcolumns", connection.getString("PrefixColumns").toUpperCase());
		}

		if (StringUtils.isEmpty(settings.getString("pathdelimiter")) && !StringUtils.isEmpty(connection.getString("PathDelimiter")))
		{
			settings.setValue("pathdelimiter", connection.getString("PathDelimiter"));
		}

		if (StringUtils.isEmpty(settings.getString("identifyaggregates")) && !StringUtils.isEmpty(connection.getString("IdentifyAggregates")))
		{
			settings.setValue("identifyaggregates", connection.getString("IdentifyAggregates"));
		}

		// The setting name differs from its source: roottablename is fed from TableName.
		if (StringUtils.isEmpty(settings.getString("roottablename")) && !StringUtils.isEmpty(connection.getString("TableName")))
		{
			settings.setValue("roottablename", connection.getString("TableName"));
		}

		if (StringUtils.isEmpty(settings.getString("enablepaging")) && !StringUtils.isEmpty(connection.getString("enablepaging")))
		{
			settings.setValue("enablepaging", connection.getString("enablepaging"));
		}

		if (StringUtils.isEmpty(settings.getString("sorttablecolumns")) && !StringUtils.isEmpty(connection.getString("sorttablecolumns")))
		{
			settings.setValue("sorttablecolumns", connection.getString("sorttablecolumns"));
		}

		if (StringUtils.isEmpty(settings.getString("sorttablecolumnsordinal")) && !StringUtils.isEmpty(connection.getString("sorttablecolumnsordinal")))
		{
			settings.setValue("sorttablecolumnsordinal", connection.getString("sorttablecolumnsordinal"));
		}

		if (StringUtils.isEmpty(settings.getString("includeresourcecolumns")) && !StringUtils.isEmpty(connection.getString("includeresourcecolumns")))
		{
			settings.setValue("includeresourcecolumns", connection.getString("includeresourcecolumns"));
		}

		if (StringUtils.isEmpty(settings.getString("generateschemaoptions")) && !StringUtils.isEmpty(connection.getString("generateschemaoptions")))
		{
			settings.setValue("generateschemaoptions", connection.getString("generateschemaoptions"));
		}

		if (StringUtils.isEmpty(settings.getString("ignorecontenttype")) && !StringUtils.isEmpty(connection.getString("IgnoreContentType")))
		{
			settings.setValue("ignorecontenttype", connection.getString("IgnoreContentType"));
		}

		if (StringUtils.isEmpty(settings.getString("flattenrowlimit")) && !StringUtils.isEmpty(connection.getString("flattenrowlimit")))
		{
			settings.setValue("flattenrowlimit", connection.getString("flattenrowlimit"));
		}

		if (StringUtils.isEmpty(settings.getString("selfclosingtagsasempty")) && !StringUtils.isEmpty(connection.getString("selfclosingtagsasempty")))
		{
			settings.setValue("selfclosingtagsasempty", connection.getString("selfclosingtagsasempty"));
		}

		if (StringUtils.isEmpty(settings.getString("accept")) && !StringUtils.isEmpty(connection.getString("Accept")))
		{
			settings.setValue("accept", connection.getString("Accept"));
		}

		if (StringUtils.isEmpty(settings.getString("acceptcontenttype")) && !StringUtils.isEmpty(connection.getString("AcceptContentType")))
		{
			settings.setValue("acceptcontenttype", connection.getString("AcceptContentType"));
		}

		if (StringUtils.isEmpty(settings.getString("encodepostdata")) && !StringUtils.isEmpty(connection.getString("encodepostdata")))
		{
			settings.setValue("encodepostdata", connection.getString("encodepostdata"));
		}

		// Map the redirect policy name to its numeric code
		if (StringUtils.isEmpty(settings.getString("followredirects")) && !StringUtils.isEmpty(connection.getString("FollowRedirects")))
		{
			String value = connection.getString("FollowRedirects");
			// Case-insensitive mapping: False or Never gives 0, True or Always gives 1, SameScheme
			// gives 2. Any other value leaves followredirects empty and raises no error, unlike
			// DataModel.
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
