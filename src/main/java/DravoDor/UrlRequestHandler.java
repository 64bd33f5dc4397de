/*
 * Provides the urlRequest authenticator, which builds a new HttpRequestSender for each request,
 * runs configure, then sends to the request's url with its urltype and httpmethod values.
 */
package DravoDor;

public class UrlRequestHandler extends HttpRequestBase implements Authenticator {

	@Override
	public void execute(Request r) throws AuthException {
		// The sender is replaced on each call before configure runs, so configure works on the
		// sender for this request.
		sender = new HttpRequestSender(r);
		configure(r);
		//Invoke the HTTP request
		sender.send(r.getString("url"), r.getString("urltype"), r.getString("httpmethod"));
	}

	@Override
	public String getName() {
		return "urlRequest";
	}

}
