package DravoDor;

/**
 * The OAuth 2.0 token refresh of an Azure Data Lake source.
 */
class RefreshAction extends TokenFlow {
    @Override
    public String getName() {
        return "RefreshAction";
    }
}
