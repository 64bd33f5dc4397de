package DravoDor;

/**
 * The Google OAuth authorization of a Drive source.
 */
class GoogleAuthorizeFlow extends TokenFlow {
    @Override
    public String getName() {
        return "GoogleAuthorizeFlow";
    }
}
