package DravoDor;

/**
 * Reads the SAP BI platform logon form (a GET of the url) and gives its XML as content.
 */
public class SapBiLogonFormRequest implements Authenticator {
    @Override
    public String getName() {
        return "sapBiLogonForm";
    }

    @Override
    public void execute(Request request) throws AuthException {
        request.setValue("content", SapSession.send(request, request.getString("url"), "GET", null));
        request.push();
    }
}
