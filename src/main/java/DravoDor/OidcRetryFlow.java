package DravoDor;

/**
 * The OpenID Connect retry after a refused token.
 */
class OidcRetryFlow extends TokenFlow {
    @Override
    public String getName() {
        return "OidcRetryFlow";
    }
}
