package DravoDor;

/**
 * Gives the metadata of the table or procedure a statement works on.
 */
public interface TableInfoProvider {
    TableMetadata getTableInfo(ParseOptions options) throws Exception;

    TableMetadata getProcedureInfo(BaseContext context) throws Exception;

    TableMetadata getTableInfoOrDefault(ParseOptions options) throws Exception;
}
