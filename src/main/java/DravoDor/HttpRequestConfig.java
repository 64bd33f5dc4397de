package DravoDor;

public class HttpRequestConfig extends HttpRequestBase implements Authenticator
{
	@Override
	public void initialize( Request rawrequest ) throws AuthException
	{
		// Each call creates a new sender and replaces the previous one.
		sender = new HttpRequestSender( rawrequest );
		configure( rawrequest );
		sender.setHttpMethod( rawrequest.getString( "httpmethod" ) );
	}

	@Override
	public String getName()
	{
		return "httpRequestConfig";
	}

}
