package DravoDor;

/**
 * Logs on to the SAP BI platform: a POST of the filled logon form (postdata) to the url. The row:
 * content, the answer (its attr LogonToken is the token).
 */
public class SapBiLogonRequest implements Authenticator {
    @Override
    public String getName() {
        return "sapBiLogon";
    }

    @Override
    public void execute(Request request) throws AuthException {
        request.setValue("content", SapBiLogonFormRequest.send(request, "POST"));
        request.push();
    }
}
