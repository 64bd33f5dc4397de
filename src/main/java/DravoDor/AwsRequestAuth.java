package DravoDor;

/**
 * AWS sign-in of the HTTP requests of a connection whose AuthScheme is an AWS one (Aws...,
 * TemporaryCredentials): the credentials AwsCredentialsResolver resolves (a role or session
 * assumed first when the connection asks for one and the cached one is missing or about to
 * expire), and the Signature V4 signer of the request with them, for the service AWSService
 * (execute-api when not set).
 */
public final class AwsRequestAuth {
    private AwsRequestAuth() {
    }

    public static boolean isAwsScheme(String scheme) {
        return scheme != null && (scheme.toLowerCase().startsWith("aws") || scheme.equalsIgnoreCase("TemporaryCredentials"));
    }

    /** Puts the resolved AccessKey, SecretKey, SecurityToken and Region into the request's properties. */
    public static void apply(Request request, PropertyBag bag, RequestContext context) throws AuthException {
        if (!isAwsScheme(context.getProperty("AuthScheme"))) {
            return;
        }
        ConnectionSettings settings = new ConnectionPropsWrapper(context);
        if (AwsCredentialsResolver.requiresRoleCredentials(settings) && AwsCredentialsResolver.needsRefresh(settings)) {
            PropertyBag original = ParameterFactory.create();
            original.setValue("UseOriginalCredentials", "true");
            AwsCredentialsResolver.resolveCredentialsFromRequest(original, context);
            AwsCredentialsResolver.assumeRole(request, context, original, false);
        }
        // Resolved apart from the request's properties, whose url is not the credential endpoints'.
        PropertyBag resolved = ParameterFactory.create();
        AwsCredentialsResolver.resolveCredentialsFromRequest(resolved, context);
        for (String key : new String[] { "AccessKey", "SecretKey", "SecurityToken", "Region" }) {
            bag.setValue(key, resolved.getString(key));
        }
        bag.setValue("awsservice", StringUtils.defaultIfEmpty(context.getProperty("AWSService"), "execute-api"));
    }

    /** The signer of a request whose properties apply gave credentials, else null. */
    public static AwsSigner signer(PropertyBag bag) throws AuthException {
        if (StringUtils.isEmpty(bag.getString("awsservice")) || StringUtils.isEmpty(bag.getString("AccessKey"))) {
            return null;
        }
        return new AwsSigner(bag.getString("AccessKey"), bag.getString("SecretKey"), bag.getString("SecurityToken"),
                AwsRegions.normalize(bag.getString("Region")), bag.getString("awsservice"));
    }
}
