/*
 * Gathers the schemas of every catalog the connection lists into one array, in catalog order. From
 * them it keeps the distinct schema names, in the order first seen, as the database list.
 * Variables are a new store over the connection.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.List;

/**
 * The databases a connection shows: its schemas (as DatabaseMetaData gives them), and the connection
 * properties as variables.
 */
public class ServerCatalog {
    public final SchemaInfo[] schemas;
    public final NameList databases;
    private final DriverConnection connection;

    public ServerCatalog(DriverConnection connection) throws Exception {
        this.connection = connection;
        List<SchemaInfo> all = new ArrayList<SchemaInfo>();
        for (CatalogInfo c : connection.getCatalogs()) {
            for (SchemaInfo s : connection.getSchemas(c.getName())) {
                all.add(s);
            }
        }
        this.schemas = all.toArray(new SchemaInfo[0]);
        List<String> names = new ArrayList<String>();
        for (SchemaInfo s : this.schemas) {
            // Keeps only the first occurrence, so a schema name found under two catalogs appears
            // once.
            if (!names.contains(s.getSchema())) {
                names.add(s.getSchema());
            }
        }
        this.databases = new NameList(names.toArray(new String[0]));
    }

    /** The variables: the connection's properties. */
    public VariableStore getVariables(String scope) {
        // The scope is not used; each call makes a new store.
        return new VariableStore(this.connection);
    }

    /** A list of names. */
    public static class NameList {
        private final String[] names;

        NameList(String[] names) {
            this.names = names;
        }

        public String[] getNames() {
            return this.names;
        }
    }
}
