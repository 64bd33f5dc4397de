package DravoDor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads an XML response stream as rows. process() configures the reader from request parameters,
 * and onRows() pushes each row to the output.
 */
public class XmlStreamParser extends StreamReaderBase implements Authenticator, RowHandler
{
	Request context;
	Hashtable aggregates;
	Hashtable<String, String> splitAggregates;
	
	boolean pushRowsNext = false;
	boolean pushResponseHeader = false;

	int limit = 0;
	int rowCount = 0;

	@Override
	public String getName()
	{
		return "xmlParse";
	}

	@Override
	public void execute(Request context) throws AuthException
	{
		// Kept for onRows, which reads parameters and the output bag from this request.
		this.context = context;

		// this is just a pass thru mode
		if (!StringUtils.toBoolean(context.getString("parsedata"), true))
		{
			// With parsedata=false the stream is opened without configuring the reader. No limit,
			// aggregate or result-code handling applies in this mode.
			openStream(context);

			return;
		}
		
		// Only the presence of the parameter is recorded here. The header names themselves are
		// read again for each row in onRows.
		pushResponseHeader = (context.getInt("pushresponseheader") > 0);
		pushRowsNext = StringUtils.toBoolean(context.getString("pushrowsnext"), false);
		limit = StringUtils.toInt(context.getString("Limit"), 0);
		int pageSize = StringUtils.toInt(context.getString("PageSize"), 1000);

		// A limit below the page size shrinks the page. For example, Limit=50 with PageSize=1000
		// reads pages of 50.
		if (limit > 0 && limit < pageSize)
		{
			pageSize = limit;
		}

		decoding = StringUtils.defaultIfNull(context.getString("decoding"), "NONE").toUpperCase();

		// Any value other than NONE, in any case, turns decoding on. An absent parameter counts as
		// NONE.
		if (!decoding.equalsIgnoreCase("NONE"))
		{
			noDecoding = false;
		}
		else
		{
			noDecoding = true;
		}

		// construct the xml reader
		reader = new XmlPushReader(context);
		reader.setRowHandler(this);
		reader.setPageSize(pageSize);
		reader.setUseVectorItems(StringUtils.toBoolean(context.getString("usevectoritems"), false));
		reader.setPushPrefix(StringUtils.defaultIfNull(context.getString("pushprefix"), ""));
		reader.setOutputPrefix(StringUtils.toBoolean(context.getString("outputprefix"), false));
		reader.setPushRepeatElementOrder(StringUtils.toBoolean(context.getString("pushrepeatelementorder"), false));
		reader.setPushRowIfMissingSubRepeat(StringUtils.toBoolean(context.getString("pushrowifmissingsubrepeat"), true));

		Hashtable elementMap = new Hashtable();

		// load the information on which elements to map
		if (context.getInt("elementmappath") != context.getInt("elementmapname"))
		{
			// Paths and names are paired by index, so both lists must have the same length.
			throw ErrorFactory.create(new ErrorBuilder(ErrorCategory.DATA_SOURCE,
					"You must specify an elementmappath for each elementmapname, and vice versa."));
		}

		for (int i = 0; i < context.getProperties().getInt("elementmappath"); i++)
		{
			elementMap.put(context.getStringAt("elementmappath", i), context.getStringAt("elementmapname", i));
		}

		Hashtable elementArrayMappings = new Hashtable();

		// load the information on which elements to map with array access
		if (context.getInt("elementarraymappath") != context.getInt("elementarraymapname"))
		{
			throw ErrorFactory
					.create(new ErrorBuilder(ErrorCategory.DATA_SOURCE,
							"You must specify an elementarraymappath for each elementarraymapname, and vice versa."));
		}

		for (int i = 0; i < context.getInt("elementarraymappath"); i++)
		{
			elementArrayMappings.put(context.getStringAt("elementarraymappath", i), context.getStringAt(
					"elementarraymapname", i));
		}

		reader.setElementArrayMappings(elementArrayMappings);

		// pull in element aggregates
		aggregates = new Hashtable();

		// load the information on which elements to aggregate
		if (context.getInt("aggregatepath") != context.getInt("aggregatename"))
		{
			throw ErrorFactory.create(new ErrorBuilder(ErrorCategory.DATA_SOURCE,
					"You must specify an aggregatepath for each aggregatename, and vice versa."));
		}

		for (int i = 0; i < context.getInt("aggregatepath"); i++)
		{
			aggregates.put(context.getStringAt("aggregatepath", i), context.getStringAt("aggregatename", i));
		}

		reader.setAggregates(aggregates);
		reader.setAggregateFormat(StringUtils.defaultIfNull(context.getString("aggregateformat"), XmlPushReader.DEFAULT_AGGREGATE_FORMAT));

		// Load details for delimited fields
		Hashtable delimitedFields = new Hashtable();

		// load the information on which elements have delimited fields
		if (context.getInt("delimitedpath") != context.getInt("delimitedname"))
		{
			throw ErrorFactory.create(new ErrorBuilder(ErrorCategory.DATA_SOURCE,
					"You must specify a delimitedpath for each delimitedname, and vice versa."));
		}

		for (int i = 0; i < context.getInt("delimitedpath"); i++)
		{
			delimitedFields.put(context.getStringAt("delimitedpath", i), context.getStringAt("delimitedname", i));
		}

		reader.setDelimitedFields(delimitedFields);

		reader.setFieldDelimiter(StringUtils.defaultIfNull(context.getString("fielddelimiter"), ","));

		// pull in element splitAggregates to split the aggregated data
		splitAggregates = new Hashtable<String, String>();

		// load the information on which aggregates to split
		if (context.getInt("splitaggregatepath") != context.getInt("splitaggregatename"))
		{
			throw ErrorFactory
					.create(new ErrorBuilder(ErrorCategory.DATA_SOURCE,
							"You must specify a splitaggregatepath for each splitaggregatename, and vice versa."));
		}

		for (int i = 0; i < context.getInt("splitaggregatepath"); i++)
		{
			// If a path is repeated, the first name stays and later ones are ignored.
			if (!splitAggregates.containsKey(context.getStringAt("splitaggregatepath", i)))
				splitAggregates.put(context.getStringAt("splitaggregatepath", i), context.getStringAt(
						"splitaggregatename", i));
		}

		// also push paths from the result code and errors to the push
		// elements,
		// so the parser finds them
		if (!StringUtils.isEmpty(context.getString("resultcodexpath")))
		{
			// These paths are mapped to fixed names so storedData can be looked up under those
			// names after loading. They must be added before setPushElements receives elementMap.
			elementMap.put(context.getString("resultcodexpath"), "resultcodexpath");
		}

		if (!StringUtils.isEmpty(context.getString("resultsuccesscode")))
		{
			elementMap.put(context.getString("resultsuccesscode"), "resultsuccesscode");
		}

		if (!StringUtils.isEmpty(context.getString("errormsgxpath")))
		{
			elementMap.put(context.getString("errormsgxpath"), "errormsgxpath");
		}

		// handle repeat elements
		ArrayList repeatElements = new ArrayList();

		for (int i = 0; i < context.getProperties().getInt("repeatelement"); i++)
		{
			repeatElements.add(context.getStringAt("repeatelement", i));
		}

		reader.setIndexParentNodes(StringUtils.toBoolean(context.getString("indexparentnodes"), true));

		// handle subrepeat repeat elements
		ArrayList subrepeatArray = new ArrayList();

		for (int i = 0; i < context.getProperties().getInt("subrepeatelement"); i++)
		{
			subrepeatArray.add(context.getStringAt("subrepeatelement", i));
		}

		reader.setSubRepeatElements(subrepeatArray);

		// set push elements
		reader.setPushElements(elementMap, repeatElements, StringUtils.toBoolean(context.getString("getallrepeatelementtags"), true));

		// now connect to the stream
		openStream(context);

		// did we get an error the first time we loaded the stream?
		if (loadError != null)
			throw loadError;

		// This is read only after openStream has run and no load error was raised.
		Hashtable storedData = reader.getStoredData();

		// parse the response code and figure out what to do
		if (storedData.containsKey("resultcodexpath"))
		{
			// The comparison is case-insensitive because both sides are lowercased.
			if (!((String) ((Vector) storedData.get("resultcodexpath")).get(0)).toLowerCase()
					.equals(context.getString("resultsuccesscode").toLowerCase()))
			{
				throw ErrorFactory.create(new ErrorBuilder(ErrorCategory.DATA_SOURCE, 327685,
						storedData.containsKey("errormsgxpath") ? (String) ((Vector) storedData.get("errormsgxpath")).get(0) : null));
			}
		}
		else
		{
			// else if there is an error message, then throw we need to try to
			// find an error message and return it
			if (storedData.containsKey("errormsgxpath"))
			{
				// When there is no result code, any matched error message fails the request.
				throw ErrorFactory.create(new ErrorBuilder(ErrorCategory.DATA_SOURCE, 327685,
						(String) ((Vector) storedData.get("errormsgxpath")).get(0)));
			}
		}
	}

	@Override
	public void finish(Request context) throws AuthException
	{
	}

	@Override
	public void onRows(ArrayList<PropertyBag> rows) throws AuthException
	{
		for (PropertyBag row : rows)
		{
			rowCount++;
			
			// rowCount is incremented before the check. With limit 50, rows 1 to 50 are pushed;
			// row 51 stops the reader, and the rest of the batch is dropped.
			if (limit > 0 && rowCount > limit)
			{
				stop();
				return;
			}

			boolean usevectoritems = StringUtils.toBoolean(context.getString("usevectoritems"), false);
			
			if (pushRowsNext)
			{
				// This is a 1-based count that runs across all batches, not just this one.
				row.setNamed("rows@next", StringUtils.valueOf(rowCount));
			}

			// retrieve data push and clear it
			PropertyBag responseBag = context.getInputItem();

			// activate building the vector container
			responseBag.setEnabled(usevectoritems);
			// The clear runs before copyFrom, so it cannot drop values of the current row.
			responseBag.remove("*");

			// fill the properties with our row
			responseBag.copyFrom(row);

			// Anything from this parsed doc to save?
			if (response != null && pushResponseHeader)
			{
				Hashtable headers = response.getHeaders();
				String headerName = "";

				for (int i = 0; i < context.getInt("pushresponseheader"); i++)
				{
					headerName = context.getStringAt("pushresponseheader", i).toLowerCase();

					// Header names are lowercased before lookup, so they only match lowercase keys
					// in the header table.
					responseBag.setValue("header:" + headerName, (String) headers.get(headerName));
				}
			}
			
			// process the aggregates
			int aggregateSize = context.getInt("aggregatename");
			String aggregateName = "";

			for (int i = 0; i < aggregateSize; i++)
			{
				// the path we will use to retrieve the values from, as
				// configured by the
				// user
				aggregateName = context.getStringAt("aggregatename", i);
				String configuredPath = StringUtils.defaultIfNull(aggregateName, "");

				// lowercase the aggregate name that we must join the aggregated
				// results on
				configuredPath = configuredPath.toLowerCase();

				// These are -1 sentinels. Vector mode aggregates when the index is 0 or more;
				// otherwise it needs a count above 0.
				int size = -1;
				int indexToSearch = -1;

				boolean doAggregate = false;

				// if we have vector items, lookup the location to fill the
				// aggregate array
				if (usevectoritems)
				{
					indexToSearch = responseBag.getCount(configuredPath);

					if (indexToSearch >= 0)
						doAggregate = true;
				}
				else
				{
					// lookup the size of the incoming to this aggregate field
					size = responseBag.getInt(configuredPath);

					if (size > 0)
						doAggregate = true;
				}

				// does the aggregate path join on our current path?
				if (doAggregate)
				{
					// enumerate and append if an aggregate element
					aggregateName = context.getStringAt("aggregatename", i);

					// lowercase for properly looking up the values that got
					// collected
					aggregateName = aggregateName.toLowerCase();

					// create a storage for the aggregated items
					StringBuilder sb = new StringBuilder();

					String append = "";

					int elementCount = (usevectoritems ? responseBag.getCount(indexToSearch)
							: responseBag.getInt(configuredPath));

					for (int j = 0; j < elementCount; j++)
					{
						// Elements are joined with CRLF. For example, "a" and "b" give "a\r\nb".
						if (sb.length() > 0)
							append = "\r\n";

						if (usevectoritems)
						{
							append += (responseBag.getStringAt(indexToSearch, j));
							sb.append(append);
						}
						else
						{
							append += (responseBag.getStringAt(configuredPath, j));
							sb.append(append);
						}

						// This key is matched against the lowercased name, so a splitaggregatepath
						// only matches if it is lowercase. For example, the third element of
						// "Items" is looked up as "items[2]".
						String aggSplitName = aggregateName + "[" + j + "]";

						if (splitAggregates.containsKey(aggSplitName))
						{
							responseBag.setValue(splitAggregates.get(aggSplitName), usevectoritems ? responseBag
									.getStringAt(indexToSearch, j)
									: responseBag.getStringAt(configuredPath, j));
						}
					}

					// The whole joined string is stored under the split name for the bare
					// aggregate name.
					if (splitAggregates.containsKey(aggregateName))
					{
						responseBag.setValue(splitAggregates.get(aggregateName), sb.toString());
					}
				}
			}

			// push to output queues
			context.push();
		}
	}
}
