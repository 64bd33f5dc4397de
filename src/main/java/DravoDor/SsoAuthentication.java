package DravoDor;

/**
 * The sign-in of a source through an identity provider other than Azure AD and Keycloak: its
 * SSO properties are in the settings already; the token is the connection's.
 */
final class SsoAuthentication {
    private SsoAuthentication() {
    }

    static class Handler implements AuthHandler {
        @Override
        public void configure(ConnectionProps config, Request request, PropertyBag connectionProperties) {
        }

        @Override
        public void authorize(ConnectionProps config, Request request, PropertyBag connectionProperties, RowHandler handler) throws AdoException {
            handler.onRows(new java.util.ArrayList<PropertyBag>(java.util.Arrays.asList(request.executeOperation(new OAuthAuthorizeFlow(), connectionProperties))));
        }

        @Override
        public void refresh(ConnectionProps config, Request request, PropertyBag connectionProperties, RowHandler handler) throws AdoException {
            handler.onRows(new java.util.ArrayList<PropertyBag>(java.util.Arrays.asList(request.executeOperation(new OAuthRefreshFlow(true), connectionProperties))));
        }

        @Override
        public void retry(ConnectionProps config, Request request, PropertyBag connectionProperties, RowHandler handler) throws AdoException {
            refresh(config, request, connectionProperties, handler);
        }
    }
}
