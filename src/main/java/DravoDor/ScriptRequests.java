package DravoDor;

import java.util.Map;

/**
 * Makes the request a script is run for: its inputs, named after the request.
 */
public final class ScriptRequests {
    private ScriptRequests() {
    }

    public static Session2 create(String name, Map<String, Object> parameters) {
        Session2 request = new Session2();
        request.setSessionName(name);
        for (Map.Entry<String, Object> e : parameters.entrySet()) {
            request.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return request;
    }
}
