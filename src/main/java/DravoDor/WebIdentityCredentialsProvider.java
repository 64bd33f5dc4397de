package DravoDor;

import java.util.ArrayList;

/**
 * The credentials of a web identity: STS AssumeRoleWithWebIdentity (not signed) with the role and
 * the identity provider's token (AWSWebIdentityToken; for Keycloak its OAuth access token).
 */
public class WebIdentityCredentialsProvider extends StsCredentialsProvider {

    @Override
    public void configure(RequestContext connectionInfo, PropertyBag params) throws AuthException {
        setActionName("AssumeRoleWithWebIdentity");
        prepareRequest(connectionInfo, params);
        ArrayList<String> lst = new ArrayList<String>();
        StsRoleCredentialsProvider.add(lst, "Action", "AssumeRoleWithWebIdentity");
        StsRoleCredentialsProvider.add(lst, "Version", "2011-06-15");
        StsRoleCredentialsProvider.add(lst, "RoleArn", params.getString("RoleARN"));
        StsRoleCredentialsProvider.add(lst, "RoleSessionName", getRoleSessionName(params));
        StsRoleCredentialsProvider.add(lst, "WebIdentityToken", params.getString("AWSWebIdentityToken"));
        StsRoleCredentialsProvider.add(lst, "DurationSeconds", StringUtils.defaultIfEmpty(params.getString("Duration"), params.getString("TemporaryTokenDuration")));
        sendRequest(this.requestConfig, "POST", null, lst, true);
    }
}
