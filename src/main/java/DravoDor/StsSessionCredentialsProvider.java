/*
 * Builds and sends an STS GetSessionToken POST request in the same steps as the AssumeRole
 * provider: it sets the action name, prepares the request and adds an sts signer from the
 * parameter keys. It then sends the paired names and values, built with that provider's add
 * helper.
 */
package DravoDor;

import java.util.ArrayList;

/**
 * STS GetSessionToken, signed (Signature Version 4) with the keys of the parameters, with the
 * duration and the MFA device and code.
 */
public class StsSessionCredentialsProvider extends StsCredentialsProvider {

    @Override
    public void configure(RequestContext connectionInfo, PropertyBag params) throws AuthException {
        setActionName("GetSessionToken");
        // prepareRequest runs before requestConfig is used and before the signer takes
        // this.region.
        prepareRequest(connectionInfo, params);
        this.requestConfig.setAwsSigner(new AwsSigner(params.getString("AccessKey"), params.getString("SecretKey"),
                params.getString("SecurityToken"), this.region, "sts"));
        ArrayList<String> lst = new ArrayList<String>();
        StsRoleCredentialsProvider.add(lst, "Action", "GetSessionToken");
        StsRoleCredentialsProvider.add(lst, "Version", "2011-06-15");
        // Duration is preferred to TemporaryTokenDuration, and on the next line MfaSerial is
        // preferred to MfaSerialNumber, each falling back when the first is null or empty.
        StsRoleCredentialsProvider.add(lst, "DurationSeconds", StringUtils.defaultIfEmpty(params.getString("Duration"), params.getString("TemporaryTokenDuration")));
        StsRoleCredentialsProvider.add(lst, "SerialNumber", StringUtils.defaultIfEmpty(params.getString("MfaSerial"), params.getString("MfaSerialNumber")));
        StsRoleCredentialsProvider.add(lst, "TokenCode", params.getString("MfaToken"));
        sendRequest(this.requestConfig, "POST", null, lst, true);
    }
}
