/*
 * Authenticator that records the user name and then sends the helper's request data with an HTTP
 * GET.
 */
package DravoDor;

public class UserNameAuthHandler implements Authenticator {
    private AuthConfig.AuthFactory factory;
    private boolean useDefaults;
    private AuthHelper auth = new AuthHelper();

    public UserNameAuthHandler(AuthConfig.AuthFactory factory) {
        this.factory = factory;
    }

    @Override
    public void execute(Request request) throws AdoException {
        auth.initialize(request, factory);

        // The current user name is passed under user.name before useDefaults can clear it.
        String[] backup = {"user.name"};
        String[] value = {auth.getUserName()};
        auth.setProperties(backup, value);

        if (useDefaults)
            auth.setUserName(null);

        HttpCall call = new HttpCall(request);
        // The request data is sent under an empty parameter name.
        call.setParameter("", auth.getRequestData());
        call.send("get");
    }

    @Override
    public String getName() {
        return "userNameAuth";
    }
}
