/*
 * Implements the GetOAuthAccessToken operation. It merges the request's source properties into its
 * parameters, validates the enumerated settings and fills defaults, then builds an OAuth token
 * request. A token is obtained through either the exchange flow or a request-token flow.
 * Validation and defaults come first so that OAuthFlow.prepare and the request builder see the
 * final parameter values. Results are written back as request outputs, and the request is
 * completed last.
 */
package DravoDor;

import java.util.Enumeration;

public class OAuthProcedure implements Authenticator  {

	@Override
	public String getName() {
		return "GetOAuthAccessToken";
	}

	@Override
	public void execute(Request r) throws AuthException {
		PropertyBag params = r.getProperties();
		StringUtils.copyProperties(r.getSource(), params, false);
		OAuthSupport.applyConnectionDefaults(r,params);

		// An empty OAuthVersion is accepted; otherwise only 1.0 or 2.0 pass, compared ignoring
		// case.
		if(!StringUtils.isEmpty(params.getString("OAuthVersion")) && !StringUtils.equalsIgnoreCase(params.getString("OAuthVersion"), "1.0") && !StringUtils.equalsIgnoreCase(params.getString("OAuthVersion"), "2.0"))
			throw new InvalidArgumentException("OAuthVersion should be set to one of these values: 1.0,2.0");

		// Unlike OAuthVersion, an empty SignMethod is filled in rather than left empty.
		if (StringUtils.isEmpty(params.getString("SignMethod"))){
			params.setValue("SignMethod", "HMAC-SHA1");
		} else if(!StringUtils.isEmpty(params.getString("SignMethod")) && !StringUtils.equalsIgnoreCase(params.getString("SignMethod"), "HMAC-SHA1") && !StringUtils.equalsIgnoreCase(params.getString("SignMethod"), "HMAC-SHA256") && !StringUtils.equalsIgnoreCase(params.getString("SignMethod"), "RSA-SHA1") && !StringUtils.equalsIgnoreCase(params.getString("SignMethod"), "PLAINTEXT")){
			throw new InvalidArgumentException("SignMethod should be set to one of these values: HMAC-SHA1,HMAC-SHA256,RSA-SHA1,PLAINTEXT");
		}

		// GrantType is only checked here, not defaulted, so an empty value passes.
		if(!StringUtils.isEmpty(params.getString("GrantType")) && !StringUtils.equalsIgnoreCase(params.getString("GrantType"), "CODE") && !StringUtils.equalsIgnoreCase(params.getString("GrantType"), "PASSWORD") && !StringUtils.equalsIgnoreCase(params.getString("GrantType"), "CLIENT") && !StringUtils.equalsIgnoreCase(params.getString("GrantType"), "REFRESH") && !StringUtils.equalsIgnoreCase(params.getString("GrantType"), "SAML_1"))
			throw new InvalidArgumentException("GrantType should be set to one of these values: CODE,PASSWORD,CLIENT,REFRESH, SAML_1");

		//connection and proxy defaults
		if(StringUtils.isEmpty(params.getString("timeout")))
			params.setValue("timeout", "60");

		// Each of the following proxy and firewall settings follows one rule: an empty value gets
		// a default, and any other value must match one of the listed names ignoring case or an
		// InvalidArgumentException is thrown.
		if(StringUtils.isEmpty(params.getString("proxy_auto"))){
			params.setValue("proxy_auto", "FALSE");
		} else if (!StringUtils.isEmpty(params.getString("proxy_auto")) && !StringUtils.equalsIgnoreCase(params.getString("proxy_auto"), "TRUE") && !StringUtils.equalsIgnoreCase(params.getString("proxy_auto"), "FALSE")){
			throw new InvalidArgumentException("proxy_auto should be set to one of these values: TRUE,FALSE");
		}

		if(StringUtils.isEmpty(params.getString("proxy_authscheme"))){
			params.setValue("proxy_authscheme", "BASIC");
		} else if (!StringUtils.isEmpty(params.getString("proxy_authscheme")) && !StringUtils.equalsIgnoreCase(params.getString("proxy_authscheme"), "BASIC") && !StringUtils.equalsIgnoreCase(params.getString("proxy_authscheme"), "DIGEST") && !StringUtils.equalsIgnoreCase(params.getString("proxy_authscheme"), "NONE") && !StringUtils.equalsIgnoreCase(params.getString("proxy_authscheme"), "NTLM") && !StringUtils.equalsIgnoreCase(params.getString("proxy_authscheme"), "NEGOTIATE")){
			throw new InvalidArgumentException("proxy_authscheme should be set to one of these values: BASIC,DIGEST,NONE,NTLM,NEGOTIATE");
		}

		if(StringUtils.isEmpty(params.getString("proxy_ssltype"))){
			params.setValue("proxy_ssltype", "AUTO");
		} else if (!StringUtils.isEmpty(params.getString("proxy_ssltype")) && !StringUtils.equalsIgnoreCase(params.getString("proxy_ssltype"), "AUTO") && !StringUtils.equalsIgnoreCase(params.getString("proxy_ssltype"), "ALWAYS") && !StringUtils.equalsIgnoreCase(params.getString("proxy_ssltype"), "NEVER") && !StringUtils.equalsIgnoreCase(params.getString("proxy_ssltype"), "TUNNEL")){
			throw new InvalidArgumentException("proxy_ssltype should be set to one of these values: AUTO, ALWAYS, NEVER, TUNNEL");
		}

		if(StringUtils.isEmpty(params.getString("firewall_type"))){
			params.setValue("firewall_type", "NONE");
		} else if (!StringUtils.isEmpty(params.getString("firewall_type")) && !StringUtils.equalsIgnoreCase(params.getString("firewall_type"), "NONE") && !StringUtils.equalsIgnoreCase(params.getString("firewall_type"), "TUNNEL") && !StringUtils.equalsIgnoreCase(params.getString("firewall_type"), "SOCKS4") && !StringUtils.equalsIgnoreCase(params.getString("firewall_type"), "SOCKS5")){
			throw new InvalidArgumentException("firewall_type should be set to one of these values: NONE,TUNNEL,SOCKS4,SOCKS5");
		}

		// Set before OAuthFlow.prepare, so the flow check sees a grant type even when none was
		// given.
		if(StringUtils.isEmpty(params.getString("granttype")))
			params.setValue("granttype", "CODE");

		//Is it Exchange or Verifier flow?
		OAuthFlow.prepare(params);
		// Decides further down whether exchangeToken or requestToken is used.
		boolean exchangeOrVerifierFlow = OAuthFlow.isExchangeFlow(params);

		// The token URL is checked only after defaults and flow preparation, and before any OAuth
		// request object is created.
		if(StringUtils.isEmpty(params.getString("OAuthAccessTokenUrl")))
			throw new InvalidArgumentException("The attribute OAuthAccessTokenUrl is required by GetAccessToken.");

		// Request values fill in the token, secret and verifier only when the built request has
		// none, so a value already present is kept.
		OAuthToken oauthReq = OAuthSupport.createOAuthRequest(r, params);
		// Fall back to the token values passed on the request
		if (StringUtils.isEmpty(oauthReq.getAccessToken()) && !StringUtils.isEmpty(r.getValue("authtoken")))
			oauthReq.setAccessToken(r.getValue("authtoken"));
		if (StringUtils.isEmpty(oauthReq.getAccessTokenSecret()) && !StringUtils.isEmpty(r.getValue("authkey")))
			oauthReq.setAccessTokenSecret(r.getValue("authkey"));

		if(StringUtils.isEmpty(oauthReq.getVerifier()) && !StringUtils.isEmpty(r.getValue("oauthverifier")))
			oauthReq.setVerifier(r.getValue("oauthverifier"));

		// Runs after the fallbacks, then the parameters are merged in; effGrantType is read only
		// after both steps.
		oauthReq.applyRequest(r);
		OAuthSupport.mergeOAuthParams(oauthReq, params);

		String effGrantType = oauthReq.getGrantType();

		//without client credentials the token is requested with HTTP Basic Auth
		if(effGrantType.equalsIgnoreCase("client")){
			if(StringUtils.isEmpty(oauthReq.getClientId()) && StringUtils.isEmpty(oauthReq.getClientSecret())){
				oauthReq.setClientAuthMode("useBasicAuthToGetToken");
			}
		}

		// Refresh grants use OAuthRefreshTokenURL when it is non-empty and otherwise keep the
		// current token URL.
		if(StringUtils.equalsIgnoreCase(effGrantType, "refresh"))
			oauthReq.setTokenUrl(StringUtils.defaultIfEmpty(params.getString("OAuthRefreshTokenURL"), oauthReq.getTokenUrl()));

		// Defaults to APP and is upper-cased, so "web" and "WEB" both select web mode.
		String authMode = StringUtils.defaultIfEmpty(r.getValue("AuthMode"), "APP").toUpperCase();

		// PKCE applies only when UsePKCE reads as true, with false as the default, and the grant
		// is not refresh.
		boolean needsPKCE = StringUtils.toBoolean(params.getString("UsePKCE"),false) && !StringUtils.equalsIgnoreCase(effGrantType, "refresh");
		if(needsPKCE){
			oauthReq.setUsePKCE(true);
			String codeVerifier = params.getString("PKCEVerifier");
			// In WEB mode a verifier is mandatory; in any other mode it is passed on only when
			// present.
			if (authMode.equals("WEB")){
				if(StringUtils.isEmpty(codeVerifier)) { //required	
					throw new InvalidArgumentException("PKCEVerifier is required when getting access tokens with UsePKCE=true");
				}else{
					//enhance the exchange with code verifier
					oauthReq.setPKCEVerifier(codeVerifier);
				}
			}else{
				if(!StringUtils.isEmpty(codeVerifier)) { //optional outside web mode
					oauthReq.setPKCEVerifier(codeVerifier);
				}
			}
		}

		//Generate the Access Token
		if(exchangeOrVerifierFlow){
			OAuthFlow.exchangeToken(oauthReq, r, true);
		}else{
			// Outside the exchange flow, APP mode with a non-client grant passes 1 to requestToken
			// and every other combination passes 0. For example, AuthMode WEB with grant CODE
			// passes 0.
			if(authMode.equals("APP") && !effGrantType.equalsIgnoreCase("client")){
				OAuthFlow.requestToken(oauthReq, r, true, 1);
			}else{
				OAuthFlow.requestToken(oauthReq, r, true, 0 );
			}
		}

		// The token and secret outputs are written only when non-empty.
		if(!StringUtils.isEmpty(oauthReq.getAccessToken()))
			r.setOutput("OAuthAccessToken", oauthReq.getAccessToken());

		if(!StringUtils.isEmpty(oauthReq.getAccessTokenSecret()))
			r.setOutput("OAuthAccessTokenSecret", oauthReq.getAccessTokenSecret());

		// expires_in and refresh_token, matched ignoring case, become ExpiresIn and
		// OAuthRefreshToken. Any other response key is copied under its own name, and only when
		// pushExtraOAuthParams allows it.
		for (Enumeration e = oauthReq.getResponseParams().keys(); e.hasMoreElements();) {
			String k = (String)e.nextElement();
			if(k.equalsIgnoreCase("expires_in")){
				r.setOutput("ExpiresIn", (String)oauthReq.getResponseParams().get(k));
			}else if(k.equalsIgnoreCase("refresh_token")){
				r.setOutput("OAuthRefreshToken", (String)oauthReq.getResponseParams().get(k));
			}else{
				if(OAuthSupport.pushExtraOAuthParams(r))
					OAuthSupport.setOAuthParam(r, k, (String)oauthReq.getResponseParams().get(k));
			}	
		}

		// Completes the request only after all outputs are set.
		r.complete();
	}
}
