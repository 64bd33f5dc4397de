package DravoDor;

/**
 * The Google OAuth token refresh of a Drive source.
 */
class GoogleRefreshFlow extends TokenFlow {
    @Override
    public String getName() {
        return "GoogleRefreshFlow";
    }
}
