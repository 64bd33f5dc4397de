/*
 * Validates and defaults the settings for building an OAuth authorization URL, then produces it.
 * Source properties are copied into the request's property bag. Each enumerated setting is checked
 * case-insensitively: an unlisted value throws, and an empty one gets a default. OAuthFlow.prepare
 * then sees the completed bag. Unless the flow is an exchange, an OAuthToken is built, and the URL
 * plus any token, secret and PKCE verifier are written as request outputs before
 * request.complete() is called.
 */
package DravoDor;

import java.util.Enumeration;

public class OAuthConfigValidator implements Authenticator
{
  @Override
  public String getName()
  {
    return "GetOAuthAuthorizationURL";
  }

  @Override
  public void execute( Request request ) throws AuthException
  {
    // Every default below is written into params with setValue, and the later steps read the
    // settings back from params.
    PropertyBag params = request.getProperties();
    // The copy happens before any check, so values from the source are validated like any others.
    StringUtils.copyProperties( request.getSource() , params , false );

    // Check supplied OAuthVersion
    if( !StringUtils.isEmpty( params.getString( "OAuthVersion" ) ) && !StringUtils.equalsIgnoreCase( params.getString( "OAuthVersion" ) , "1.0" ) && !StringUtils.equalsIgnoreCase( params.getString( "OAuthVersion" ) , "2.0" ) )
      throw new InvalidArgumentException( "OAuthVersion should be set to one of these values: 1.0,2.0" );

    // These defaults are applied after the OAuthVersion check, which therefore only sees the value
    // present before this call.
    OAuthSupport.applyConnectionDefaults( request , params );

    // Check supplied SignMethod
    if( StringUtils.isEmpty( params.getString( "SignMethod" ) ) )
      params.setValue( "SignMethod" , "HMAC-SHA1" );
    else if( !StringUtils.isEmpty( params.getString( "SignMethod" ) ) && !StringUtils.equalsIgnoreCase( params.getString( "SignMethod" ) , "HMAC-SHA1" ) && !StringUtils.equalsIgnoreCase( params.getString( "SignMethod" ) , "HMAC-SHA256" ) && !StringUtils.equalsIgnoreCase( params.getString( "SignMethod" ) , "RSA-SHA1" ) && !StringUtils.equalsIgnoreCase( params.getString( "SignMethod" ) , "PLAINTEXT" ) )
      throw new InvalidArgumentException( "SignMethod should be set to one of these values: HMAC-SHA1,HMAC-SHA256,RSA-SHA1,PLAINTEXT" );

    // Check supplied response type
    if( StringUtils.isEmpty( params.getString( "ResponseType" ) ) )
      params.setValue( "ResponseType" , "CODE" );
    else if( !StringUtils.isEmpty( params.getString( "ResponseType" ) ) && !StringUtils.equalsIgnoreCase( params.getString( "ResponseType" ) , "CODE" ) && !StringUtils.equalsIgnoreCase( params.getString( "ResponseType" ) , "IMPLICIT" ) )
      throw new AuthException( "OAuth" , "ResponseType should be set to one of these values: CODE,IMPLICIT" );

    // Default callback URL
    if( StringUtils.isEmpty( params.getString( "CallbackUrl" ) ) )
      params.setValue( "CallbackUrl" , "http://127.0.0.1/" );

    // Check supplied timeout value
    if( StringUtils.isEmpty( params.getString( "timeout" ) ) )
      params.setValue( "timeout" , "60" );

    // Check proxy auto flag
    if( StringUtils.isEmpty( params.getString( "proxy_auto" ) ) )
      params.setValue( "proxy_auto" , "FALSE" );
    else if( !StringUtils.isEmpty( params.getString( "proxy_auto" ) ) && !StringUtils.equalsIgnoreCase( params.getString( "proxy_auto" ) , "TRUE" ) && !StringUtils.equalsIgnoreCase( params.getString( "proxy_auto" ) , "FALSE" ) )
      throw new InvalidArgumentException( "proxy_auto should be set to one of these values: TRUE,FALSE" );

    // Check proxy scheme
    if( StringUtils.isEmpty( params.getString( "proxy_authscheme" ) ) )
      params.setValue( "proxy_authscheme" , "BASIC" );
    else if( !StringUtils.isEmpty( params.getString( "proxy_authscheme" ) ) && !StringUtils.equalsIgnoreCase( params.getString( "proxy_authscheme" ) , "BASIC" ) && !StringUtils.equalsIgnoreCase( params.getString( "proxy_authscheme" ) , "DIGEST" ) && !StringUtils.equalsIgnoreCase( params.getString( "proxy_authscheme" ) , "NONE" ) && !StringUtils.equalsIgnoreCase( params.getString( "proxy_authscheme" ) , "NTLM" ) && !StringUtils.equalsIgnoreCase( params.getString( "proxy_authscheme" ) , "NEGOTIATE" ) )
      throw new InvalidArgumentException( "proxy_authscheme should be set to one of these values: BASIC,DIGEST,NONE,NTLM,NEGOTIATE" );

    // Check SSL tunneling
    if( StringUtils.isEmpty( params.getString( "proxy_ssltype" ) ) )
      params.setValue( "proxy_ssltype" , "AUTO" );
    else if( !StringUtils.isEmpty( params.getString( "proxy_ssltype" ) ) && !StringUtils.equalsIgnoreCase( params.getString( "proxy_ssltype" ) , "AUTO" ) && !StringUtils.equalsIgnoreCase( params.getString( "proxy_ssltype" ) , "ALWAYS" ) && !StringUtils.equalsIgnoreCase( params.getString( "proxy_ssltype" ) , "NEVER" ) && !StringUtils.equalsIgnoreCase( params.getString( "proxy_ssltype" ) , "TUNNEL" ) )
      throw new InvalidArgumentException( "proxy_ssltype should be set to one of these values: AUTO, ALWAYS, NEVER, TUNNEL" );

    // Check firewall tunneling
    if( StringUtils.isEmpty( params.getString( "firewall_type" ) ) )
      params.setValue( "firewall_type" , "NONE" );
    else if( !StringUtils.isEmpty( params.getString( "firewall_type" ) ) && !StringUtils.equalsIgnoreCase( params.getString( "firewall_type" ) , "NONE" ) && !StringUtils.equalsIgnoreCase( params.getString( "firewall_type" ) , "TUNNEL" ) && !StringUtils.equalsIgnoreCase( params.getString( "firewall_type" ) , "SOCKS4" ) && !StringUtils.equalsIgnoreCase( params.getString( "firewall_type" ) , "SOCKS5" ) )
      throw new InvalidArgumentException( "firewall_type should be set to one of these values: NONE,TUNNEL,SOCKS4,SOCKS5" );

    // The early return below skips the URL checks and request.complete().
    OAuthFlow.prepare( params );

    if( OAuthFlow.isExchangeFlow( params ) )
      return;
    if( StringUtils.isEmpty( params.getString( "OAuthAuthorizationUrl" ) ) )
      throw new AuthException( "OAuthOps" , "The attribute OAuthAuthorizationUrl is required by GetUserAuthorizationURL." );
    // Either OAuthClientId or client_id satisfies this check, while OAuthAuthorizationUrl has no
    // alternative name.
    if( StringUtils.isEmpty( params.getString( "OAuthClientId" ) ) && StringUtils.isEmpty( params.getString( "client_id" ) ) )
      throw new AuthException( "OAuthOps" , "The attribute OAuthClientId is required by GetUserAuthorizationURL." );
    // The token is built from the validated bag. applyRequest and mergeOAuthParams then complete
    // it before the URL is computed from it.
    OAuthToken token = OAuthSupport.createOAuthRequest( request , params );

    token.applyRequest( request );

    // A missing or unparseable UsePKCE value falls back to false, leaving PKCE off.
    boolean usePKCE = StringUtils.toBoolean( params.getString( "UsePKCE" ) , false );
    if( usePKCE )
      token.setUsePKCE( true );

    OAuthSupport.mergeOAuthParams( token , params );
    request.setOutput( "url" , OAuthFlow.getAuthorizationUrl( token , request , true ) );

    // AuthToken is output only when the token holds an access token and OAuthVersion is not
    // exactly "2.0". This uses equals, unlike the case-insensitive checks above.
    if( !StringUtils.isEmpty( token.getAccessToken() ) && !params.getString( "OAuthVersion" ).equals( "2.0" ) )
      request.setOutput( "AuthToken" , token.getAccessToken() );
    // AuthKey is output whenever the token has a secret, whatever the version.
    if( !StringUtils.isEmpty( token.getAccessTokenSecret() ) )
      request.setOutput( "AuthKey" , token.getAccessTokenSecret() );
    // The verifier is output whenever PKCE was requested.
    if( usePKCE )
      request.setOutput( "PKCEVerifier" , token.getPKCEVerifier() );

    // Add the extra parameters if any
    if( params.getString( "OAuthVersion" ).equals( "1.0" ) && OAuthSupport.pushExtraOAuthParams( request ) )
    {
      // Runs only when OAuthVersion is exactly "1.0" and pushExtraOAuthParams(request) returns
      // true. Every token parameter is then written out through setOAuthParam.
      Enumeration<?> names = token.getParams().keys();
      while( names.hasMoreElements() )
      {
        String name = (String) names.nextElement();
        String key = name;
        // Drops a prefix up to the first colon: "ns:scope" becomes "scope". A colon at position 0
        // keeps the key unchanged. The value is read by the name as given.
        if( key.indexOf( ':' ) > 0 )
          key = key.substring( key.indexOf( ':' ) + 1 );

        OAuthSupport.setOAuthParam( request , key , (String) token.getParams().get( name ) );
      }
    }
    // Reached only when no check above threw and the flow is not an exchange.
    request.complete();
  }
}
