/*
 * Lists every schema of the catalog as one row. Catalog name, character set and collation are
 * fixed values, and only the schema name varies per row.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.List;

/**
 MySQL. Enumerates the Schemas on the server.

*/
final class SchemaListQuery extends MetadataQuery
{
	public SchemaListQuery(MetadataNode parentNode, Column[] restrictions) throws Exception
	{
		super(parentNode, restrictions);
	}

	@Override
	public EngineResult execute() throws Exception
	{
		List schemaData = new ArrayList();
		
		for (SchemaInfo schema : getCatalog().schemas)
		{
		    PropertyBag row = ParameterFactory.create();
		    row.setValue("CATALOG_NAME", "def");
		    row.setValue("SCHEMA_NAME", schema.getSchema());
		    row.setValue("DEFAULT_CHARACTER_SET_NAME", "utf8");
		    row.setValue("DEFAULT_COLLATION_NAME", "utf8_general_ci");
		    row.setValue("SQL_PATH", null);		    
		    schemaData.add(row);
		}
		
		// Rows are built for all schemas without looking at the restrictions. The restrictions go
		// to ListResult along with owner.
		return new ListResult(owner, schemaData, restrictions);
	}
}
