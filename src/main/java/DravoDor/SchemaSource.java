/*
 * Answers catalog and procedure-parameter lookups for one connection. Catalogs come from the
 * connection itself, and procedure columns come from the connection's metadata provider, each
 * wrapped as a ProcedureParameter.
 */
package DravoDor;

/**
 * The metadata of a schema as a metadata provider gives it.
 */
public class SchemaSource {
    private final MetadataProvider provider;
    private final DriverConnection connection;

    public SchemaSource(DriverConnection connection) {
        this.provider = connection.getProvider();
        this.connection = connection;
    }

    /**
     * The catalog and schema arguments are not used; the connection's whole catalog list is
     * returned.
     */
    public CatalogInfo[] getCatalogs(String catalog, String schema) throws Exception {
        return this.connection.getCatalogs();
    }

    public ProcedureParameter[] getProcedureColumns(String catalog, String schema, String procedure) throws Exception {
        ProcedureColumn[] columns = this.provider.getProcedureColumns(catalog, schema, procedure);
        // A null column array from the provider gives an empty parameter array.
        ProcedureParameter[] parameters = new ProcedureParameter[columns == null ? 0 : columns.length];
        for (int i = 0; i < parameters.length; i++) {
            parameters[i] = new ProcedureParameter(columns[i]);
        }
        return parameters;
    }
}
