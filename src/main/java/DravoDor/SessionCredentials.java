/*
 * Holds one set of session credentials: key id, secret, session token, expiration, region, role
 * session name and a renewable flag. The private fields are set only by the constructors, and only
 * the renewable flag is read here.
 */
package DravoDor;

/**
 * Extends CredentialsBase to add features specific to the session credentials.
 */

public class SessionCredentials extends CredentialsBase {

    private String accessKeyId;
    private long expiration;
    private String secretAccessKey;
    private String sessionToken;
    private String region;
	private String roleSessionName;
	private boolean renewable;

	public SessionCredentials(String roleSessionName, String sessionToken, String accessKeyId, long expiration, String secretAccessKey, String region, boolean renewable) {
		this.accessKeyId = accessKeyId;
		this.expiration = expiration; 
		this.secretAccessKey = secretAccessKey; 
		this.sessionToken = sessionToken;
		this.region = region;
		this.roleSessionName = roleSessionName;
		this.renewable = renewable;
	}

	/**
	 * The no-argument form sets every string to empty text, expiration to 0 and renewable to
	 * false, so no field is null.
	 */
	public SessionCredentials() {
		this.accessKeyId = "";
		this.expiration = 0L;
		this.secretAccessKey = "";
		this.sessionToken = "";
		this.region = "";
		this.roleSessionName = "";
		this.renewable = false;
	}

    public boolean isRenewable() {
        return this.renewable;
    }

    /**
     * Makes the inherited clone public and returns super.clone(), so how fields get copied depends
     * on CredentialsBase.
     */
    @Override
    public Object clone() throws CloneNotSupportedException{
    	return super.clone();
    }

}
