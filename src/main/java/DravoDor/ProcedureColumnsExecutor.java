/*
 * Builds one row per procedure parameter for each schema in the metadata and returns them as a
 * list-backed result with the executor's columns. A schema is searched under the requested catalog
 * or, when none is set, under every catalog its source reports. Failures while listing catalogs or
 * parameters are logged when a logger exists and are not rethrown. The affected schema or catalog
 * then adds no rows, so a partial result comes back.
 */
package DravoDor;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Produces tabular metadata results for ProcedureColumns process.
 */
final class ProcedureColumnsExecutor extends MetadataExecutor {

	/**
	 * Constructs an executor with the given context and projected columns.
	 *
	 * @param conn the connection context to use to lookup metadata.
	 * @param projectedColumns the columns to return.
	 */
	public ProcedureColumnsExecutor(MetadataConnection conn, ProjectedColumn[] projectedColumns) {
		super(conn, projectedColumns);
	}

	@Override
	public EngineResult listRows() throws Exception {

		List rows = new ArrayList();

		for (SchemaMetadata schema : getMetadata().schemas) {

			ArrayList catalogNames = new ArrayList();

			// A non-null catalog limits the lookup to that one name for every schema.
			if (catalog != null) {

				catalogNames.add(catalog);

			} else {

				// Starting empty means that a failed getCatalogs leaves this schema with no
				// catalogs, and therefore with no rows.
				CatalogInfo[] catalogs = new CatalogInfo[0];

				try {

					catalogs = schema.source.getCatalogs(null, null);

				} catch (Exception ex) {

					if (logger != null)
						logger.log(0, logSource, StringUtils.getMessage(ex));

				}

				for (CatalogInfo c : catalogs) {

					catalogNames.add(c.getName());
				}

			}

			for (String catalogName : (ArrayList<String>) catalogNames) {

				ProcedureParameter[] procedureParameterColumnDefs;

				// This empty default lets a failed lookup skip just this catalog instead of ending
				// the whole listing.
				procedureParameterColumnDefs = new ProcedureParameter[0];

				try {

					procedureParameterColumnDefs = schema.source.getProcedureColumns(catalogName, null, null);

				} catch (Exception ex) {

					if (logger != null)
						logger.log(0, logSource, StringUtils.getMessage(ex));

				}

				for (ProcedureParameter c : procedureParameterColumnDefs)
					rows.add(toParameterRow(schema, c));

			}

		}

		return new ListResultSet(connection, rows, columns);
	}

	private PropertyBag toParameterRow(SchemaMetadata schema, ProcedureParameter col) throws AuthException {

		PropertyBag result;

		result = ParameterFactory.create();
		result.setValue("SPECIFIC_CATALOG", "def");
		result.setValue("SPECIFIC_SCHEMA", schema.schemaName);
		result.setValue("SPECIFIC_NAME", col.getProcedureName());
		result.setValue("ORDINAL_POSITION", col.getPosition() + "");

		// Mode codes 1, 4 and 2 map to IN, OUT and INOUT. Any other mode leaves PARAMETER_MODE
		// unset in the row.
		if (1 == col.getMode()) {

			result.setValue("PARAMETER_MODE", "IN");

		} else if (4 == col.getMode()) {

			result.setValue("PARAMETER_MODE", "OUT");

		} else if (2 == col.getMode()) {

			result.setValue("PARAMETER_MODE", "INOUT");
		}

		result.setValue("PARAMETER_NAME", col.getName());
		result.setValue("DATA_TYPE", col.getTypeName());

		// Only VARCHAR parameters get the character length and charset fields. Every other type,
		// including other character types, gets numeric precision and scale instead.
		if (col.getSqlType() == Types.VARCHAR) {

			result.setValue("CHARACTER_MAXIMUM_LENGTH", col.getLength() + "");
			// Counts three bytes per character, so a length of 50 gives an octet length of 150.
			result.setValue("CHARACTER_OCTET_LENGTH", (col.getLength() * 3) + ""); // utf8 encoding
			result.setValue("CHARACTER_SET_NAME", "utf8");
			result.setValue("COLLATION_NAME", "utf8");

		} else {

			result.setValue("NUMERIC_PRECISION", col.getPrecision() + "");
			result.setValue("NUMERIC_SCALE", col.getScale() + "");
		}

		result.setValue("DTD_IDENTIFIER",
				TypeFormatter.format(col.getSqlType(), col.getLength(), col.getPrecision(), col.getScale(), true));

		result.setValue("ROUTINE_TYPE", "PROCEDURE");

		return result;
	}

}
