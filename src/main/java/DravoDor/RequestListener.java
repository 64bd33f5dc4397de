/*
 * Implements both request callbacks with empty bodies, so neither does anything.
 */
package DravoDor;

class RequestListener implements RequestHandler
{
	@Override
	public void onRequest(SessionHolder holder, Session2 session) throws AuthException
	{
	}

	@Override
	public void onComplete(SessionHolder holder) throws AuthException
	{
	}
}
