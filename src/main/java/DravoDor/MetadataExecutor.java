package DravoDor;

import java.util.ArrayList;
import java.util.List;

/**
 * An INFORMATION_SCHEMA table answered from each schema's metadata source.
 */
public abstract class MetadataExecutor {
    protected final MetadataConnection connection;
    protected final ProjectedColumn[] columns;
    /** The catalog to list, or null for all. */
    protected String catalog;
    protected final Logger logger;
    protected final LogCategory logSource = LogCategory.DEFAULT;

    protected MetadataExecutor(MetadataConnection connection, ProjectedColumn[] columns) {
        this.connection = connection;
        this.columns = columns;
        this.logger = connection.getConnection().getLogger();
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    /** The schemas of the connection, each with the source of its metadata. */
    protected Metadata getMetadata() throws Exception {
        return new Metadata(this.connection.getConnection());
    }

    public abstract EngineResult listRows() throws Exception;

    /** The schemas of a connection. */
    protected static class Metadata {
        public final List<SchemaMetadata> schemas = new ArrayList<SchemaMetadata>();

        Metadata(DriverConnection connection) throws Exception {
            SchemaSource source = new SchemaSource(connection);
            for (SchemaInfo s : new ServerCatalog(connection).schemas) {
                this.schemas.add(new SchemaMetadata(source, s.getSchema()));
            }
        }
    }
}
