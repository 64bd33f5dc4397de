/*
 * Gives BodyFormat the OData 4.0 rules: the OASIS namespaces, a type name prefixed with "#", and
 * large numbers left unquoted.
 */
package DravoDor;

/**
 * The body rules of OData 4.0: the type as "@odata.type", numbers as JSON numbers.
 */
public class BodyFormatV4 extends BodyFormat {
    @Override
    public String dataNamespace() {
        return "http://docs.oasis-open.org/odata/ns/data";
    }

    @Override
    public String metadataNamespace() {
        return "http://docs.oasis-open.org/odata/ns/metadata";
    }

    @Override
    public String typeAnnotation(String typeName) {
        return "\"@odata.type\": \"#" + JsonEscape.escape(typeName) + "\"";
    }

    @Override
    protected boolean quotesLargeNumbers() {
        // With false, jsonValue writes a numeric Int64 or Decimal bare, e.g. 12345678901 rather
        // than "12345678901".
        return false;
    }

    @Override
    public String categoryTerm(String typeName) {
        return "#" + typeName;
    }
}
