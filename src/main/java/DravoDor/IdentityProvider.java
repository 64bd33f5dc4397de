package DravoDor;

/**
 * The identity providers an AWS sign-in can go through.
 */
public enum IdentityProvider {
    NONE, OKTA, ADFS, AZURE_AD, PING_FEDERATE, KEYCLOAK
}
