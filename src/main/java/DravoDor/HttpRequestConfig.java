package DravoDor;

public class HttpRequestConfig extends HttpRequestBase implements Authenticator
{
	@Override
	public void configure( Request rawrequest ) throws AuthException
	{
		// Each configure call creates a new sender and replaces the previous one.
		a = new HttpRequestSender( rawrequest );
		b( rawrequest );
		a.o( rawrequest.c( "httpmethod" ) );
	}

	@Override
	public String getName()
	{
		return "";
	}

}
