package DravoDor;

/**
 * The role credentials of an EC2 instance from its instance metadata endpoint (IMDSv2): a session
 * token (PUT /latest/api/token), the role name (GET /latest/meta-data/iam/security-credentials/)
 * and its credentials as JSON. The endpoint is EC2MetadataEndpointOverride, else the instance's
 * link-local address.
 */
public class Ec2RoleCredentialsProvider extends StsCredentialsProvider {
    private static final String DEFAULT_ENDPOINT = "http://169.254.169.254";

    @Override
    public void configure(RequestContext connectionInfo, PropertyBag params) throws AuthException {
        setActionName(null);
        String endpoint = StringUtils.defaultIfEmpty(connectionInfo.getProperty("EC2MetadataEndpointOverride"), DEFAULT_ENDPOINT).replaceAll("/+$", "");
        HttpRequestSettings config = new HttpRequestSettings(params, connectionInfo.getHttpLogger());
        config.setTargetUrl(endpoint + "/latest/api/token");
        config.setHeader("X-aws-ec2-metadata-token-ttl-seconds", "21600");
        String token = sendRequest(config, "PUT", null, null, false).trim();

        config = new HttpRequestSettings(params, connectionInfo.getHttpLogger());
        config.setHeader("X-aws-ec2-metadata-token", token);
        config.setTargetUrl(endpoint + "/latest/meta-data/iam/security-credentials/");
        String[] roles = StringUtils.split(sendRequest(config, "GET", null, null, false), true, "\r\n");
        if (roles.length == 0) {
            throw ErrorFactory.create(ErrorCategory.AWS, "Unable to get Amazon EC2 credentials. Please make sure a Role is configured.");
        }
        config.setTargetUrl(endpoint + "/latest/meta-data/iam/security-credentials/" + roles[0]);
        markSensitive(config);
        sendRequest(config, "GET", null, null, true);
    }
}
