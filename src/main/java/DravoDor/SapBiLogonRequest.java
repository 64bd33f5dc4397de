package DravoDor;

/**
 * Logs on to the SAP BI platform: posts the logon XML (postdata) to the url and gives the reply as content.
 */
public class SapBiLogonRequest implements Authenticator {
    @Override
    public String getName() {
        return "sapBiLogon";
    }

    @Override
    public void execute(Request request) throws AuthException {
        String body = request.getString("postdata");
        request.setValue("content", SapSession.send(request, request.getString("url"), "POST", body));
        request.push();
    }
}
