/*
 * Works out OAuth settings for a request and builds the token that carries them.
 * applyConnectionDefaults fills a parameter bag from the "_connection" parameters supplied by the
 * language service: it fills in missing keys, parses the extra name=value parameters, derives the
 * grant type and copies user and password for password grants. When case-sensitive extra
 * parameters are on, it leaves them on the request as the attribute "caseSensitiveOAuthParams".
 * createOAuthRequest later reads that attribute, so it must run after applyConnectionDefaults to
 * build a case-sensitive token. mergeOAuthParams then folds the token's own parameters and the
 * scope into the request's "OAuthParam:" parameters.
 */
package DravoDor;

import java.util.Enumeration;
import java.util.Hashtable;

public class OAuthSupport {

	/*
	 * Whether extra OAuth parameters are pushed.
	 * 
	 * 	Key:
	 * PushExtraOAuthParams
	 * 
	 * 	Default Value:
	 * true
	 */
	public static boolean pushExtraOAuthParams(Request request) throws AdoException {
		return StringUtils.toBoolean(request.getParam("PushExtraOAuthParams"), true);
	}
	
	
	
	/*
	 * Whether extra OAuth parameter names are alphanumeric.
	 * 
	 * 	Key:
	 * ExtraOAuthParamAlphanumericNames
	 * 
	 * 	Default Value:
	 * false
	 */
	public static boolean hasAlphanumericParamNames( Request request ) throws AdoException {
		return StringUtils.toBoolean( request.getParam("ExtraOAuthParamAlphanumericNames"), false );
	}
	
	
	
	/*
	 * Apply connection defaults for parameters not explicitly set
	 */
	public static void applyConnectionDefaults(Request request, PropertyBag params ) throws AdoException {
		PropertyBag defaultconn = ((ServiceLocator) request.getService( "language.service" )).getParameters( "_connection" );
		// When the service has no "_connection" parameters, the bag is left untouched.
		if ( defaultconn != null ) {
			// connectionobject is always overwritten, unlike the keys below, which are filled only
			// when blank.
			params.setValue("connectionobject", defaultconn.getString("connectionobject"));
			// An explicit OAuthVersion is kept; otherwise the connection's value is used, and when
			// both are empty it becomes "1.0".
			if ( StringUtils.isEmpty( params.getString("OAuthVersion")) && !StringUtils.isEmpty( defaultconn.getString("OAuthVersion"))) {
				params.setValue("OAuthVersion", defaultconn.getString("OAuthVersion"));
			} else if ( StringUtils.isEmpty( params.getString("OAuthVersion"))) {
				params.setValue("OAuthVersion", "1.0"); //default to 1.0
			} 
			// The same rule applies to each key that follows: a key is filled only when it is
			// empty in params and the connection value is not, so an empty connection value never
			// replaces anything.
			if ( StringUtils.isEmpty( params.getString("OAuthAccessToken")) && !StringUtils.isEmpty( defaultconn.getString("OAuthAccessToken"))) {
				params.setValue("OAuthAccessToken", defaultconn.getString("OAuthAccessToken"));
			} 
			if ( StringUtils.isEmpty( params.getString("OAuthRefreshToken")) && !StringUtils.isEmpty( defaultconn.getString("OAuthRefreshToken"))) {
				params.setValue("OAuthRefreshToken", defaultconn.getString("OAuthRefreshToken"));
			} 
			if ( StringUtils.isEmpty( params.getString("OAuthAccessTokenSecret")) && !StringUtils.isEmpty( defaultconn.getString("OAuthAccessTokenSecret"))) {
				params.setValue("OAuthAccessTokenSecret", defaultconn.getString("OAuthAccessTokenSecret"));
			} 
			if ( StringUtils.isEmpty( params.getString("OAuthClientId")) && !StringUtils.isEmpty( defaultconn.getString("OAuthClientId"))) {
				params.setValue("OAuthClientId", defaultconn.getString("OAuthClientId"));
			} 
			if ( StringUtils.isEmpty( params.getString("OAuthClientSecret")) && !StringUtils.isEmpty( defaultconn.getString("OAuthClientSecret"))) {
				params.setValue("OAuthClientSecret", defaultconn.getString("OAuthClientSecret"));
			} 
			if ( StringUtils.isEmpty( params.getString("CallbackUrl")) && !StringUtils.isEmpty( defaultconn.getString("CallbackUrl"))) {
				params.setValue("CallbackUrl", defaultconn.getString("CallbackUrl"));
			} 
			// The value comes from the connection key OAuthIncludeCallbackURL but is stored under
			// IncludeCallbackURL.
			if ( StringUtils.isEmpty( params.getString("IncludeCallbackURL")) && !StringUtils.isEmpty( defaultconn.getString("OAuthIncludeCallbackURL"))) {
				params.setValue("IncludeCallbackURL", defaultconn.getString("OAuthIncludeCallbackURL"));
			} 
			if ( StringUtils.isEmpty( params.getString("OAuthAuthorizationUrl")) && !StringUtils.isEmpty( defaultconn.getString("OAuthAuthorizationUrl"))) {
				params.setValue("OAuthAuthorizationUrl", defaultconn.getString("OAuthAuthorizationUrl"));
			} 
			if ( StringUtils.isEmpty( params.getString("OAuthAccessTokenUrl")) && !StringUtils.isEmpty( defaultconn.getString("OAuthAccessTokenUrl"))) {
				params.setValue("OAuthAccessTokenUrl", defaultconn.getString("OAuthAccessTokenUrl"));
			} 
			if ( StringUtils.isEmpty( params.getString("OAuthRefreshTokenUrl")) && !StringUtils.isEmpty( defaultconn.getString("OAuthRefreshTokenUrl"))) {
				params.setValue("OAuthRefreshTokenUrl", defaultconn.getString("OAuthRefreshTokenUrl"));
			} 
			if ( StringUtils.isEmpty( params.getString("OAuthRequestTokenUrl")) && !StringUtils.isEmpty( defaultconn.getString("OAuthRequestTokenUrl"))) {
				params.setValue("OAuthRequestTokenUrl", defaultconn.getString("OAuthRequestTokenUrl"));
			} 
			if ( StringUtils.isEmpty( params.getString("OAuthJWTAudience")) && !StringUtils.isEmpty( defaultconn.getString("OAuthJWTAudience"))) {
				params.setValue("OAuthJWTAudience", defaultconn.getString("OAuthJWTAudience"));
			} 
			if ( StringUtils.isEmpty( params.getString("OAuthJWTIssuer")) && !StringUtils.isEmpty( defaultconn.getString("OAuthJWTIssuer"))) {
				params.setValue("OAuthJWTIssuer", defaultconn.getString("OAuthJWTIssuer"));
			} 
			if ( StringUtils.isEmpty( params.getString("OAuthJWTSubject")) && !StringUtils.isEmpty( defaultconn.getString("OAuthJWTSubject"))) {
				params.setValue("OAuthJWTSubject", defaultconn.getString("OAuthJWTSubject"));
			} 
			if ( StringUtils.isEmpty( params.getString("OAuthJWTValidityTime")) && !StringUtils.isEmpty( defaultconn.getString("OAuthJWTValidityTime"))) {
				params.setValue("OAuthJWTValidityTime", defaultconn.getString("OAuthJWTValidityTime"));
			} 
			if ( StringUtils.isEmpty( params.getString("OAuthJWTCert")) && !StringUtils.isEmpty( defaultconn.getString("OAuthJWTCert"))) {
				params.setValue("OAuthJWTCert", defaultconn.getString("OAuthJWTCert"));
			} 
			if ( StringUtils.isEmpty( params.getString("OAuthJWTCertType")) && !StringUtils.isEmpty( defaultconn.getString("OAuthJWTCertType"))) {
				params.setValue("OAuthJWTCertType", defaultconn.getString("OAuthJWTCertType"));
			} 
			if ( StringUtils.isEmpty( params.getString("OAuthJWTCertPassword")) && !StringUtils.isEmpty( defaultconn.getString("OAuthJWTCertPassword"))) {
				params.setValue("OAuthJWTCertPassword", defaultconn.getString("OAuthJWTCertPassword"));
			} 
			if ( StringUtils.isEmpty( params.getString("OAuthJWTCertSubject")) && !StringUtils.isEmpty( defaultconn.getString("OAuthJWTCertSubject"))) {
				params.setValue("OAuthJWTCertSubject", defaultconn.getString("OAuthJWTCertSubject"));
			} 
			if ( StringUtils.isEmpty( params.getString("OAuthJWTEncryption")) && !StringUtils.isEmpty( defaultconn.getString("OAuthJWTEncryption"))) {
				params.setValue("OAuthJWTEncryption", defaultconn.getString("OAuthJWTEncryption"));
			} 
			if ( StringUtils.isEmpty( params.getString("OAuthJWTHeaders")) && !StringUtils.isEmpty( defaultconn.getString("OAuthJWTHeaders"))) {
				params.setValue("OAuthJWTHeaders", defaultconn.getString("OAuthJWTHeaders"));
			} 
			if ( StringUtils.isEmpty( params.getString("OAuthJWTEncryptionKey")) && !StringUtils.isEmpty( defaultconn.getString("OAuthJWTEncryptionKey"))) {
				params.setValue("OAuthJWTEncryptionKey", defaultconn.getString("OAuthJWTEncryptionKey"));
			} 
			if ( StringUtils.isEmpty( params.getString("Scope")) && !StringUtils.isEmpty( defaultconn.getString("Scope"))) {
				params.setValue("Scope", defaultconn.getString("Scope"));
			} 
			if ( StringUtils.isEmpty( params.getString("PKCEVerifier")) && !StringUtils.isEmpty( defaultconn.getString("PKCEVerifier"))) {
				params.setValue("PKCEVerifier", defaultconn.getString("PKCEVerifier"));
			}
		
			//Set defaults for any extra parameters passed in the connection params value
			if ( !StringUtils.isEmpty(defaultconn.getString("OAuthParams"))) {
				//Collects the params kept with their case when case sensitive params are supported
				Hashtable caseSensParams = StringUtils.getParamsWithPrefix(params, "OAuthParam:*" );
				if ( caseSensParams == null) {
					caseSensParams = new Hashtable();
				}
				
				// Each comma-separated piece must be name=value, split at the first "=":
				// "prompt=consent,a=b=c" gives prompt with value "consent" and a with value "b=c".
				// A piece with no "=", or one that ends with "=", throws an AdoException.
				String[] parts = StringUtils.split( defaultconn.getString("OAuthParams"), "," );
				for ( int i = 0; i < parts.length; i++ ) {
					if ((parts[i].indexOf("=") == -1) || (parts[i].indexOf("=") == (parts[i].length()-1))) {
						throw new AdoException("OAuthConnection","Invalid OAuth parameter. Use the syntax paramname=value.");
					}
					
					String Name = parts[i].substring(0, parts[i].indexOf("=") );
					String Val = parts[i].substring( (parts[i].indexOf("=")+1), parts[i].length() );
					// An explicit OAuthParam:name in params takes precedence over the connection
					// value. With case-sensitive parameters on, the pair goes into the hashtable
					// instead of params, so the name keeps its case.
					if ( StringUtils.isEmpty( params.getString("OAuthParam:" + Name) ) ) {
						if ( !StringUtils.toBoolean(defaultconn.getString("SupportCaseSensitiveOAuthParams"), false)) {
							params.setValue("OAuthParam:" + Name, Val);	
						} else {
							caseSensParams.put(Name, Val);
						}
					}
				}
				
				//Add the case sensitive params to the request
				if ( StringUtils.toBoolean(defaultconn.getString("SupportCaseSensitiveOAuthParams"), false)) {
					// This request attribute is what createOAuthRequest reads to build a
					// case-sensitive token.
					request.setAttribute("caseSensitiveOAuthParams", caseSensParams);
				}
			}
			
			String GrantType = params.getString("GrantType");
			
			String AuthScheme = defaultconn.getString("AuthScheme");
			//If an AuthScheme includes PKCE need to set the usePKCE param true
			if ( StringUtils.contains(new String[] {"AzureADPKCE","OAuthPKCE"}, AuthScheme)) {
				// UsePKCE is forced to "true" for these schemes, even when it was set explicitly.
				params.setValue("UsePKCE", "true");
			}
			
			// A grant type is derived only when none was given: OAuthClient gives CLIENT,
			// OAuthPassword gives PASSWORD, and otherwise OAuthGrantType is upper-cased, so
			// "authorization_code" becomes "AUTHORIZATION_CODE".
			if ( StringUtils.isEmpty(GrantType)) {
				if ( StringUtils.isEqual(AuthScheme, "OAuthClient")) {
					params.setValue("GrantType","CLIENT");
				} else if ( StringUtils.isEqual(AuthScheme,"OAuthPassword")) {
					params.setValue("GrantType","PASSWORD");
				} else if ( !StringUtils.isEmpty(defaultconn.getString("OAuthGrantType"))) {
					params.setValue("GrantType", defaultconn.getString("OAuthGrantType").toUpperCase());
				}
			}
			// It is read again so that the password check below also sees a grant type derived
			// just above.
			GrantType = params.getString("GrantType");
			
			//Set the user and password params if it's the password grant type
			if ( !StringUtils.isEmpty( GrantType ) ) {
				if ( GrantType.equalsIgnoreCase("PASSWORD") ) {
					// Params use the lowercase keys "user" and "password", while the connection
					// values come from "User" and "Password".
					if ( StringUtils.isEmpty(params.getString("user")) && !StringUtils.isEmpty( defaultconn.getString("User"))) {
						params.setValue("user", defaultconn.getString("User"));
					} 
					if ( StringUtils.isEmpty(params.getString("password")) && !StringUtils.isEmpty( defaultconn.getString("Password"))) {
						params.setValue("password", defaultconn.getString("Password"));
					} 
				}	
			}
			
			//Connection global options
			if ( StringUtils.isEmpty(params.getString("otheroptions")) && !StringUtils.isEmpty( defaultconn.getString("OAuthOptions"))) {
				params.setValue("otheroptions",defaultconn.getString("OAuthOptions"));
			} 
			
			//Finally copy the connection parameters over
			StringUtils.copyProperties(defaultconn, params, false);
		}
	}
	
	
	
	/*
	 * Merge the token's params with the "OAuthParam:" params of the request
	 */
	public static void mergeOAuthParams( OAuthToken oAuthToken, PropertyBag params ) throws AdoException {
		// Token parameters are added only under keys that the request's "OAuthParam:" parameters
		// lack, so values from the request win.
		Hashtable cParams = oAuthToken.getParams();
		Hashtable oParams = StringUtils.getParamsWithPrefix( params,"OAuthParam:*");
		Enumeration e = cParams.keys();
		while ( e.hasMoreElements() ) {
			//Need to initialize the oParams hashtable
			if (oParams == null) {
				oParams = new Hashtable();
			}
			Object k = e.nextElement();
			if ( !oParams.containsKey(k) ) {
				oParams.put(k, cParams.get(k));
			}
		}
		
		//Add the scope unless it is already among the params
		String scope = params.getString("scope");
		// Scope is added only when it is non-empty and no "scope" key is present yet. When the
		// request has no prefixed parameters, the token none and the scope is empty, null is
		// passed to setParams.
		boolean pushScope = ( oParams != null && oParams.containsKey("scope") ) ? false : true;
		if ( !StringUtils.isEmpty(scope) && (pushScope) ) {
			if ( oParams == null ) {
				oParams = new Hashtable();
			}
			oParams.put("scope", scope);
		}
		
		oAuthToken.setParams(oParams);
	}

	
	/*
	 * Set an OAuth param on the request.
	 * 
	 * With alphanumeric names the key is derived from the name,
	 * otherwise the key is "OAuthParam:" + name
	 */
	public static void setOAuthParam( Request request, String name, String value ) throws AdoException {
		String key;
		// The switch is read from the request on every call, so each call uses its current value.
		if  (OAuthSupport.hasAlphanumericParamNames(request)) {
			key = StringUtils.toKey(name);
		} else {
			key = "OAuthParam:" + name;
		}
		request.setParam( key, value );
	}
	
	
	
	/*
	 * Helper factory method
	 */
	static OAuthToken createOAuthRequest(Request request,PropertyBag params ) throws AdoException {
		// The settings wrap the RequestContext stored on the request under "connection".
		ConnectionSettings settings = new ConnectionPropsWrapper((RequestContext)request.getAttribute("connection"));
		Hashtable caseSensParams = (Hashtable)request.getAttribute("caseSensitiveOAuthParams");
		OAuthToken oAuthToken;
		//Create the oAuthToken instance
		if ( settings.getBoolean("SupportCaseSensitiveOAuthParams",false)  && (caseSensParams != null) ) {
			oAuthToken = OAuthToken.createCaseSensitive(params,caseSensParams);
		} else {
			oAuthToken = OAuthToken.create(params);
		}
		return oAuthToken;
	}
	
}
