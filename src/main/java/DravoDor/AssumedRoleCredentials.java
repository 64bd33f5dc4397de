/*
 * Holds the temporary credentials read from a JSON role-assumption response. parse builds a DOM
 * and reads each value by XPath through readField. It converts the expiration to a Clock and the
 * policy size to an int, then hands all ten values to the constructor. A value missing from the
 * response is stored as null, and the policy size as the -1 fallback.
 */
package DravoDor;

/**
 * Credentials parsed from a role-assumption JSON response.
 */
public class AssumedRoleCredentials {
    
    /**
     * All fields are final. assumedRoleArn, assumedRoleId, packedPolicySize, sourceIdentity and
     * subjectArn are stored but have no getter here.
     */
    private final String assumedRoleArn;
    private final String assumedRoleId;
    private final String accessKeyId;
    private final String secretAccessKey;
    private final String sessionToken;
    private final Clock expiration;
    private final int packedPolicySize;
    private final String roleArn;
    private final String sourceIdentity;
    private final String subjectArn;
    
    /**
     * The parameter named timestamp is what gets stored as expiration.
     */
    public AssumedRoleCredentials(String assumedRoleArn, String assumedRoleId, String accessKeyId, String secretAccessKey,
            String sessionToken, Clock timestamp, int packedPolicySize, String roleArn, String sourceIdentity, String subjectArn) {
        super();
        this.assumedRoleArn = assumedRoleArn;
        this.assumedRoleId = assumedRoleId;
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
        this.sessionToken = sessionToken;
        this.expiration = timestamp;
        this.packedPolicySize = packedPolicySize;
        this.roleArn = roleArn;
        this.sourceIdentity = sourceIdentity;
        this.subjectArn = subjectArn;
    }

    /**
     * Parses a role-assumption response body.
     * @param response body
     * @return {@link AssumedRoleCredentials} object
     * @throws AdoException if the response cannot be parsed
     */
    public static AssumedRoleCredentials parse(String response)
            throws AdoException {
        JsonDocument jsonDocument = new JsonDocument();
        // A DOM is built because tryXPath is called many times against the same parsed document
        // after parse.
        jsonDocument.setBuildDom(true);
        jsonDocument.config("StringProcessingOptions=1");
        jsonDocument.setXPath("/json/message");
        jsonDocument.setInput(response);      
        try{
        jsonDocument.parse();
        } catch(HttpException ex){
          throw ErrorFactory.wrap(ex);
        }

        // "[1]" picks the first element of credentialSet, since XPath positions start at 1. Any
        // later credential sets are ignored.
        String assumedRoleArn = readField(jsonDocument, "/json/credentialSet/[1]/assumedRoleUser/arn");
        String assumedRoleId = readField(jsonDocument, "/json/credentialSet/[1]/assumedRoleUser/assumedRoleId");
        String accessKeyId = readField(jsonDocument, "/json/credentialSet/[1]/credentials/accessKeyId");
        String secretAccessKey = readField(jsonDocument, "/json/credentialSet/[1]/credentials/secretAccessKey");
        String sessionToken = readField(jsonDocument, "/json/credentialSet/[1]/credentials/sessionToken");
        String timestamp = readField(jsonDocument, "/json/credentialSet/[1]/credentials/expiration");
        Clock expiration = null;
        // A missing expiration stays null rather than being passed to Clock.parse.
        if (timestamp != null) {
            expiration = Clock.parse(timestamp);
        }
        // -1 is the default handed to toInt for a missing or unparseable policy size.
        int packedPolicySize = StringUtils.toInt(readField(jsonDocument, "/json/credentialSet/[1]/packedPolicySize"), -1);
        String roleArn = readField(jsonDocument, "/json/credentialSet/[1]/roleArn");
        String sourceIdentity = readField(jsonDocument, "/json/credentialSet/[1]/sourceIdentity");
        // subjectArn is read from the top level of the response, not from inside credentialSet.
        String subjectArn = readField(jsonDocument, "/json/subjectArn");
        return new AssumedRoleCredentials(assumedRoleArn, assumedRoleId, accessKeyId, secretAccessKey, sessionToken,
                expiration, packedPolicySize, roleArn, sourceIdentity, subjectArn);
    }

    /**
     * @return AccessKeyId
     */
    public String getAccessKeyId() {
        return accessKeyId;
    }

    /**
     * @return SecretAccessKey
     */
    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    /**
     * @return SessionToken
     */
    public String getSessionToken() {
        return sessionToken;
    }

    /**
     * @return Expiration timestamp
     */
    public Clock getExpiration() {
        return expiration;
    }

    public String getRoleArn() {
        return roleArn;
    }

    private static String readField(JsonDocument jsonDocument, String xPath) {
      // Returns null when the path does not match, which keeps "absent" apart from an empty text
      // value.
      if (jsonDocument.tryXPath(xPath)) {
        return jsonDocument.getText();
      } else
        return null;
    }

}
