package DravoDor;

/**
 * The OAuth 2.0 authorization of a store.
 */
class OAuthAuthorizeFlow extends TokenFlow {
    @Override
    public String getName() {
        return "OAuthAuthorizeFlow";
    }
}
