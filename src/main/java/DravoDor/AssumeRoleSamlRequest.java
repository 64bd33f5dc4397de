/*
 * Configures an STS credentials request for the AssumeRoleWithSAML action and sends it as a POST.
 * The SAML assertion, role and principal ARNs and duration come from params, while the session
 * policy comes from the request context. All of them are packed into one flat name/value list.
 */
package DravoDor;

import java.util.ArrayList;

public class AssumeRoleSamlRequest extends StsCredentialsProvider {

    @Override
    public void configure(RequestContext context, PropertyBag params) throws AuthException {
        setActionName("AssumeRoleWithSAML");

        prepareRequest(context, params);

        String samlAssertion = params.getString("SamlAssertion");
        String roleArn = params.getString("RoleARN");
        String principalArn = params.getString("PrincipalARN");
        // An empty Duration falls back to 3600, which is then sent as DurationSeconds.
        String duration = StringUtils.defaultIfEmpty(params.getString("Duration"), "3600");
        // Policy is read from the request context, not from params.
        String policy = context.getProperty("Policy");

        // Even positions hold parameter names and each following odd position holds that name's
        // value, so entries must be added in pairs.
        ArrayList lst = new ArrayList();
        lst.add("Action");
        lst.add("AssumeRoleWithSAML");
        lst.add("DurationSeconds");
        lst.add(duration);
        lst.add("Version");
        lst.add("2011-06-15");
        lst.add("RoleArn");
        lst.add(roleArn);
        lst.add("PrincipalArn");
        lst.add(principalArn);
        lst.add("SAMLAssertion");
        lst.add(samlAssertion);
        lst.add("Policy");
        lst.add(policy);
        sendRequest(requestConfig, "POST", null, lst, true);

    }

}
