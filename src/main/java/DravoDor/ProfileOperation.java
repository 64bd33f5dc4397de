/*
 * Reads or changes the profile map of the connection held in the request's connection attribute.
 * get copies each entry into the request and pushes; update and delete change the map in place
 * from the profile:* inputs.
 */
package DravoDor;

import java.util.Map;

/**
 * rsbProfile: the connection's profile values. action=get pushes one row with each value as
 * profile:name; action=update sets, and action=delete removes, the profile:name inputs.
 */
public class ProfileOperation implements Authenticator {
    @Override
    public String getName() {
        return "rsbProfile";
    }

    @Override
    public void execute(Request request) throws AuthException {
        Map<String, String> profile = ((DriverConnection) request.getAttribute("connection")).getProfile();
        String action = request.getString("action");
        if ("get".equalsIgnoreCase(action)) {
            for (Map.Entry<String, String> e : profile.entrySet()) {
                request.setValue("profile:" + e.getKey(), e.getValue());
            }
            // The push runs once, after all values are set, even when the profile is empty.
            request.push();
            return;
        }
        // A null action also ends up here, since equalsIgnoreCase gives false for null.
        if (!"update".equalsIgnoreCase(action) && !"delete".equalsIgnoreCase(action)) {
            throw new InvalidArgumentException("action should be set to one of these values: get, update, delete");
        }
        for (String key : request.getProperties().getKeys("profile:*")) {
            if ("update".equalsIgnoreCase(action)) {
                // substring(8) drops the eight-character "profile:" prefix, so profile:theme sets
                // the key theme.
                profile.put(key.substring(8), request.getString(key));
            } else {
                profile.remove(key.substring(8));
            }
        }
    }
}
