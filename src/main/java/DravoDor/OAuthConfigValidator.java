package DravoDor;

import java.util.Enumeration;

/**
 * Validates OAuth settings and fills in defaults, then builds the authorization URL and stores it
 * on the connection.
 */
public class OAuthConfigValidator implements Authenticator
{
  @Override
  public String getName()
  {
    return "GetOAuthAuthorizationURL";
  }

  @Override
  public void execute( Request connection ) throws AuthException
  {
    // The map is loaded from the connection before any check reads from it.
    PropertyBag oarw = connection.getProperties();
    StringUtils.copyProperties( connection.getSource() , oarw , false );

    // Check supplied OAuthVersion
    if( !StringUtils.isEmpty( oarw.getString( "OAuthVersion" ) ) && !StringUtils.equalsIgnoreCase( oarw.getString( "OAuthVersion" ) , "1.0" ) && !StringUtils.equalsIgnoreCase( oarw.getString( "OAuthVersion" ) , "2.0" ) )
      throw new InvalidArgumentException( "OAuthVersion should be set to one of these values: 1.0,2.0" );

    // Runs after the version check and before the per-setting defaults below.
    OAuthSupport.applyConnectionDefaults( connection , oarw );

    // Check supplied SignMethod
    if( StringUtils.isEmpty( oarw.getString( "SignMethod" ) ) )
      oarw.setValue( "SignMethod" , "HMAC-SHA1" );
    else if( !StringUtils.isEmpty( oarw.getString( "SignMethod" ) ) && !StringUtils.equalsIgnoreCase( oarw.getString( "SignMethod" ) , "HMAC-SHA1" ) && !StringUtils.equalsIgnoreCase( oarw.getString( "SignMethod" ) , "HMAC-SHA256" ) && !StringUtils.equalsIgnoreCase( oarw.getString( "SignMethod" ) , "RSA-SHA1" ) && !StringUtils.equalsIgnoreCase( oarw.getString( "SignMethod" ) , "PLAINTEXT" ) )
      throw new InvalidArgumentException( "SignMethod should be set to one of these values: HMAC-SHA1,HMAC-SHA256,RSA-SHA1,PLAINTEXT" );

    // Check supplied response type
    if( StringUtils.isEmpty( oarw.getString( "ResponseType" ) ) )
      oarw.setValue( "ResponseType" , "CODE" );
    else if( !StringUtils.isEmpty( oarw.getString( "ResponseType" ) ) && !StringUtils.equalsIgnoreCase( oarw.getString( "ResponseType" ) , "CODE" ) && !StringUtils.equalsIgnoreCase( oarw.getString( "ResponseType" ) , "IMPLICIT" ) )
      throw new AuthException( "OAuth" , "ResponseType should be set to one of these values: CODE,IMPLICIT" );

    // Default callback URL
    if( StringUtils.isEmpty( oarw.getString( "CallbackUrl" ) ) )
      oarw.setValue( "CallbackUrl" , "http://127.0.0.1/" );

    // Check supplied timeout value
    if( StringUtils.isEmpty( oarw.getString( "timeout" ) ) )
      oarw.setValue( "timeout" , "60" );

    // Check proxy auto flag
    if( StringUtils.isEmpty( oarw.getString( "proxy_auto" ) ) )
      oarw.setValue( "proxy_auto" , "FALSE" );
    else if( !StringUtils.isEmpty( oarw.getString( "proxy_auto" ) ) && !StringUtils.equalsIgnoreCase( oarw.getString( "proxy_auto" ) , "TRUE" ) && !StringUtils.equalsIgnoreCase( oarw.getString( "proxy_auto" ) , "FALSE" ) )
      throw new InvalidArgumentException( "proxy_auto should be set to one of these values: TRUE,FALSE" );

    // Check proxy scheme
    if( StringUtils.isEmpty( oarw.getString( "proxy_authscheme" ) ) )
      oarw.setValue( "proxy_authscheme" , "BASIC" );
    else if( !StringUtils.isEmpty( oarw.getString( "proxy_authscheme" ) ) && !StringUtils.equalsIgnoreCase( oarw.getString( "proxy_authscheme" ) , "BASIC" ) && !StringUtils.equalsIgnoreCase( oarw.getString( "proxy_authscheme" ) , "DIGEST" ) && !StringUtils.equalsIgnoreCase( oarw.getString( "proxy_authscheme" ) , "NONE" ) && !StringUtils.equalsIgnoreCase( oarw.getString( "proxy_authscheme" ) , "NTLM" ) && !StringUtils.equalsIgnoreCase( oarw.getString( "proxy_authscheme" ) , "NEGOTIATE" ) )
      throw new InvalidArgumentException( "proxy_authscheme should be set to one of these values: BASIC,DIGEST,NONE,NTLM,NEGOTIATE" );

    // Check SSL tunneling
    if( StringUtils.isEmpty( oarw.getString( "proxy_ssltype" ) ) )
      oarw.setValue( "proxy_ssltype" , "AUTO" );
    else if( !StringUtils.isEmpty( oarw.getString( "proxy_ssltype" ) ) && !StringUtils.equalsIgnoreCase( oarw.getString( "proxy_ssltype" ) , "AUTO" ) && !StringUtils.equalsIgnoreCase( oarw.getString( "proxy_ssltype" ) , "ALWAYS" ) && !StringUtils.equalsIgnoreCase( oarw.getString( "proxy_ssltype" ) , "NEVER" ) && !StringUtils.equalsIgnoreCase( oarw.getString( "proxy_ssltype" ) , "TUNNEL" ) )
      throw new InvalidArgumentException( "proxy_ssltype should be set to one of these values: AUTO, ALWAYS, NEVER, TUNNEL" );

    // Check firewall tunneling
    if( StringUtils.isEmpty( oarw.getString( "firewall_type" ) ) )
      oarw.setValue( "firewall_type" , "NONE" );
    else if( !StringUtils.isEmpty( oarw.getString( "firewall_type" ) ) && !StringUtils.equalsIgnoreCase( oarw.getString( "firewall_type" ) , "NONE" ) && !StringUtils.equalsIgnoreCase( oarw.getString( "firewall_type" ) , "TUNNEL" ) && !StringUtils.equalsIgnoreCase( oarw.getString( "firewall_type" ) , "SOCKS4" ) && !StringUtils.equalsIgnoreCase( oarw.getString( "firewall_type" ) , "SOCKS5" ) )
      throw new InvalidArgumentException( "firewall_type should be set to one of these values: NONE,TUNNEL,SOCKS4,SOCKS5" );

    // The early return below skips the URL checks and connection.f().
    OAuthFlow.prepare( oarw );

    if( OAuthFlow.isExchangeFlow( oarw ) )
      return;
    // Required only when the flow continues past the early return.
    if( StringUtils.isEmpty( oarw.getString( "OAuthAuthorizationUrl" ) ) )
      throw new AuthException( "OAuthOps" , "The attribute OAuthAuthorizationUrl is required by GetUserAuthorizationURL." );
    // The client id may come from OAuthClientId or client_id. It fails only when both are empty.
    if( StringUtils.isEmpty( oarw.getString( "OAuthClientId" ) ) && StringUtils.isEmpty( oarw.getString( "client_id" ) ) )
      throw new AuthException( "OAuthOps" , "The attribute OAuthClientId is required by GetUserAuthorizationURL." );
    OAuthToken oap = OAuthSupport.createOAuthRequest( connection , oarw );

    oap.applyRequest( connection );

    // The same flag later decides whether the PKCE verifier is stored.
    boolean usePKCE = StringUtils.toBoolean( oarw.getString( "UsePKCE" ) , false );
    if( usePKCE )
      oap.setUsePKCE( true );

    OAuthSupport.mergeOAuthParams( oap , oarw );
    // The generated authorization URL is stored on the connection under "url".
    connection.setOutput( "url" , OAuthFlow.getAuthorizationUrl( oap , connection , true ) );

    // AuthToken is copied only when the version is not "2.0".
    if( !StringUtils.isEmpty( oap.getAccessToken() ) && !oarw.getString( "OAuthVersion" ).equals( "2.0" ) )
      connection.setOutput( "AuthToken" , oap.getAccessToken() );
    if( !StringUtils.isEmpty( oap.getAccessTokenSecret() ) )
      connection.setOutput( "AuthKey" , oap.getAccessTokenSecret() );
    if( usePKCE )
      connection.setOutput( "PKCEVerifier" , oap.getPKCEVerifier() );

    // Add the extra parameters if any
    if( oarw.getString( "OAuthVersion" ).equals( "1.0" ) && OAuthSupport.pushExtraOAuthParams( connection ) )
    {
      // Extra parameters are pushed only for version "1.0" when pushExtraOAuthParams returns true.
      Enumeration<?> enam = oap.getParams().keys();
      while( enam.hasMoreElements() )
      {
        String name = (String) enam.nextElement();
        String key = name;
        // Drops a prefix up to the first colon: "ns:scope" becomes "scope". A colon at position 0
        // keeps the key unchanged. The value is read by the name as given.
        if( key.indexOf( ':' ) > 0 )
          key = key.substring( key.indexOf( ':' ) + 1 );

        OAuthSupport.setOAuthParam( connection , key , (String) oap.getParams().get( name ) );
      }
    }
    // Reached only on the full path, never after the early return.
    connection.complete();
  }
}
