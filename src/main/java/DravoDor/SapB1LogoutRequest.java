package DravoDor;

/**
 * Logs off SAP Business One: posts to the url's Logout with the session cookies of the request.
 */
public class SapB1LogoutRequest implements Authenticator {
    @Override
    public String getName() {
        return "sapB1Logout";
    }

    @Override
    public void execute(Request request) throws AuthException {
        SapSession.send(request, SapSession.join(request.getString("url"), "Logout"), "POST", null);
    }
}
