package DravoDor;

/**
 * The OpenID Connect token refresh of a store.
 */
class OidcRefreshFlow extends TokenFlow {
    @Override
    public String getName() {
        return "OidcRefreshFlow";
    }
}
