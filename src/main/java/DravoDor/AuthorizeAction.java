package DravoDor;

/**
 * The OAuth 2.0 authorization of an Azure Data Lake source.
 */
class AuthorizeAction extends TokenFlow {
    @Override
    public String getName() {
        return "AuthorizeAction";
    }
}
