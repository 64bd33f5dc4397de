package DravoDor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values of a user-name auth request: the user name (the request's "user" input, else the
 * connection's User) and the values set, which the factory makes the request data of.
 */
public class AuthHelper {
    private AuthConfig.AuthFactory factory;
    private String userName;
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public void initialize(Request request, AuthConfig.AuthFactory factory) throws AuthException {
        this.factory = factory;
        this.values.clear();
        this.userName = request.getString("user");
        Object connection = request.getAttribute("connection");
        if (StringUtils.isEmpty(this.userName) && connection instanceof ConnectionProps) {
            this.userName = ((ConnectionProps) connection).getProperty("User");
        }
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /** Sets the values of the names, by position. */
    public void setProperties(String[] names, String[] values) {
        for (int i = 0; i < names.length; i++) {
            this.values.put(names[i], values[i]);
        }
    }

    public String getRequestData() {
        return this.factory.createRequestData(this.values);
    }
}
