/*
 * Builds and sends an STS AssumeRole POST request. configure names the action and prepares the
 * shared request state. It then attaches a Signature Version 4 signer for the sts service and
 * passes sendRequest a flat list of alternating parameter names and values.
 */
package DravoDor;

import java.util.ArrayList;

/**
 * STS AssumeRole, signed (Signature Version 4) with the keys of the parameters: the role, its
 * session name, duration, external id and MFA device and code.
 */
public class StsRoleCredentialsProvider extends StsCredentialsProvider {

    @Override
    public void configure(RequestContext connectionInfo, PropertyBag params) throws AuthException {
        setActionName("AssumeRole");
        prepareRequest(connectionInfo, params);
        this.requestConfig.setAwsSigner(new AwsSigner(params.getString("AccessKey"), params.getString("SecretKey"),
                params.getString("SecurityToken"), this.region, "sts"));
        ArrayList<String> lst = new ArrayList<String>();
        add(lst, "Action", "AssumeRole");
        add(lst, "Version", "2011-06-15");
        add(lst, "RoleArn", params.getString("RoleARN"));
        add(lst, "RoleSessionName", getRoleSessionName(params));
        // Duration wins, and TemporaryTokenDuration is used only when Duration is null or empty:
        // with Duration empty and TemporaryTokenDuration 3600, DurationSeconds is 3600.
        add(lst, "DurationSeconds", StringUtils.defaultIfEmpty(params.getString("Duration"), params.getString("TemporaryTokenDuration")));
        add(lst, "ExternalId", params.getString("AwsExternalId"));
        add(lst, "SerialNumber", StringUtils.defaultIfEmpty(params.getString("MfaSerial"), params.getString("MfaSerialNumber")));
        add(lst, "TokenCode", params.getString("MfaToken"));
        sendRequest(this.requestConfig, "POST", null, lst, true);
    }

    /**
     * Appends the name, then the value, so even positions hold names and odd positions hold their
     * values; the GetSessionToken provider calls this too.
     */
    static void add(ArrayList<String> lst, String name, String value) {
        lst.add(name);
        lst.add(value);
    }
}
