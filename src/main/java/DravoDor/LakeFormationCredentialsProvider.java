package DravoDor;

/**
 * The credentials of a SAML role through AWS Lake Formation (AssumeDecoratedRoleWithSAML, JSON):
 * the assertion, role, principal and duration. The endpoint is LakeFormationEndpointOverride,
 * else the region's Lake Formation endpoint.
 */
public class LakeFormationCredentialsProvider extends StsCredentialsProvider {

    @Override
    public void configure(RequestContext connectionInfo, PropertyBag params) throws AuthException {
        setActionName(null);
        prepareRequest(connectionInfo, params);
        String endpoint = StringUtils.defaultIfEmpty(connectionInfo.getProperty("LakeFormationEndpointOverride"),
                "https://lakeformation." + AwsRegions.getDomainSuffix(this.region));
        this.requestConfig.setTargetUrl(endpoint.replaceAll("/+$", "") + "/AssumeDecoratedRoleWithSAML");
        this.requestConfig.setAccept("application/json");
        this.requestConfig.setContentType("application/json");
        String body = "{\"SAMLAssertion\":\"" + JsonEscape.escape(params.getString("SamlAssertion")) + "\",\"RoleArn\":\""
                + JsonEscape.escape(params.getString("RoleARN")) + "\",\"PrincipalArn\":\"" + JsonEscape.escape(params.getString("PrincipalARN"))
                + "\",\"DurationSeconds\":" + StringUtils.toInt(params.getString("Duration"), 3600) + "}";
        sendRequest(this.requestConfig, "POST", body, null, true);
    }
}
