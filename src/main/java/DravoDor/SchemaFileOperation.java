package DravoDor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * schemaFile: writes the schema file of a table to the file named: a script whose header describes
 * the table (title, description, catalog, schema, table type) and its columns as the connection's
 * metadata gives them. It declares no methods, so the table's statements still go to the provider
 * that serves its data. Inputs table, file, catalog and schema; pushes one row with FileName and
 * Columns.
 */
public class SchemaFileOperation implements Authenticator {
    @Override
    public String getName() {
        return "schemaFile";
    }

    @Override
    public void execute(Request request) throws AuthException {
        DriverConnection connection = (DriverConnection) request.getAttribute("connection");
        String table = request.getString("table");
        String file = request.getString("file");
        String catalog = StringUtils.isEmpty(request.getString("catalog")) ? null : request.getString("catalog");
        String schema = StringUtils.isEmpty(request.getString("schema")) ? null : request.getString("schema");
        if (StringUtils.isEmpty(table) || StringUtils.isEmpty(file)) {
            throw new InvalidArgumentException("table and file must be specified.");
        }
        MetadataProvider provider = connection.getProvider();
        StringBuilder sb = new StringBuilder("<script>\n");
        try {
            String description = null;
            String type = null;
            for (TableInfo t : connection.findTables(catalog, schema, table)) {
                description = t.getDescription();
                type = t.getType();
            }
            sb.append("  <info").append(attributes("title", table, "description", description, "other:catalog", catalog,
                    "other:schema", schema, "other:tabletype", type)).append(">\n");
            Column[] columns = provider.getColumns(catalog, schema, table, null);
            for (Column c : columns) {
                sb.append("    <output").append(attributes("name", c.getName(), "datatype", c.getTypeName().toLowerCase(),
                        "columnsize", String.valueOf(c.getLength()), "precision", String.valueOf(c.getPrecision()),
                        "scale", String.valueOf(c.getScale()), "iskey", String.valueOf(c.isKey()),
                        "isreadonly", String.valueOf(c.isReadOnly()), "isnullable", String.valueOf(c.isNullable()),
                        "description", c.getDescription(), "references", c.getReferences())).append("/>\n");
            }
            sb.append("  </info>\n</script>\n");
            Files.write(Paths.get(file), sb.toString().getBytes(StandardCharsets.UTF_8));
            if (provider instanceof BaseMetadataProvider) {
                ((BaseMetadataProvider) provider).getGenerator().wrote(file);
            }
            request.setValue("FileName", file);
            request.setValue("Columns", String.valueOf(columns.length));
        } catch (Exception e) {
            throw ErrorFactory.wrap(e, ErrorCategory.RSB);
        }
        request.push();
    }

    /** The names and values as XML attributes; a null value is left out. */
    private static String attributes(String... pairs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                sb.append(' ').append(pairs[i]).append("=\"").append(pairs[i + 1].replace("&", "&amp;").replace("<", "&lt;")
                        .replace("\"", "&quot;")).append('"');
            }
        }
        return sb.toString();
    }
}
