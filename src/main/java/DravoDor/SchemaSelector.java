package DravoDor;

/**
 * A provider told which schema the connection works in.
 */
public interface SchemaSelector {
    void setSchema(String schema) throws Exception;
}
