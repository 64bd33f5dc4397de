package DravoDor;

/**
 * The Microsoft Graph base URL of each Azure cloud (AzureEnvironment); an environment given as an
 * http(s) URL is the base itself.
 */
public final class AudienceBuilder {
    private AudienceBuilder() {
    }

    public static String baseUrlFor(String environment) {
        String env = environment == null ? "GLOBAL" : environment.trim();
        if (StringUtils.startsWith(env, "http://", true) || StringUtils.startsWith(env, "https://", true)) {
            return env.endsWith("/") ? env : env + "/";
        }
        switch (env.toUpperCase()) {
            case "CHINA":
                return "https://microsoftgraph.chinacloudapi.cn/";
            case "USGOVT":
            case "USGOVTHIGH":
                return "https://graph.microsoft.us/";
            case "USGOVTDOD":
                return "https://dod-graph.microsoft.us/";
            case "GERMANY":
                return "https://graph.microsoft.de/";
            default:
                return "https://graph.microsoft.com/";
        }
    }
}
