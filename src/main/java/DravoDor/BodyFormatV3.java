package DravoDor;

/**
 * The body rules of OData 2.0 and 3.0: the type in "__metadata", Int64 and Decimal as strings.
 */
public class BodyFormatV3 extends BodyFormat {
    @Override
    public String dataNamespace() {
        return "http://schemas.microsoft.com/ado/2007/08/dataservices";
    }

    @Override
    public String metadataNamespace() {
        return "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";
    }

    @Override
    public String typeAnnotation(String typeName) {
        return "\"__metadata\": {\"type\": \"" + JsonEscape.escape(typeName) + "\"}";
    }

    @Override
    protected boolean quotesLargeNumbers() {
        return true;
    }

    @Override
    public String categoryTerm(String typeName) {
        return typeName;
    }
}
