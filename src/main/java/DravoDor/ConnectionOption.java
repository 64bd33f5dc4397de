package DravoDor;

/**
 * Connection options the metadata providers read, each as the connection property of its name.
 */
public enum ConnectionOption {
    CaseSensitive, QueryFullMetadata, ReplicationSkipGetDeleted, RequiresInputArgs, SupportsMultipleCatalogs,
    SupportsMultipleSchemas, TestConnectionOp, UseConnectionPooling, UseInputCatAndScheInProcedures,
    ValidateInsertColumns, NormalizationOptions, BatchOperationMode, SupportInsertSelect, SourceResolvesFunctions
}
