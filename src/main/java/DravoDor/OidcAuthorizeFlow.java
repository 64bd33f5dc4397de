package DravoDor;

/**
 * The OpenID Connect authorization of a store (UseOidcFlow).
 */
class OidcAuthorizeFlow extends TokenFlow {
    @Override
    public String getName() {
        return "OidcAuthorizeFlow";
    }
}
