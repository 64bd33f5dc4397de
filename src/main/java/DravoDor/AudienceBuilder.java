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

    /** The sign-in host of the environment (a URL environment is used as it is), ending in "/". */
    static String loginBaseFor(String environment) {
        String env = environment == null ? "GLOBAL" : environment.trim();
        if (StringUtils.startsWith(env, "http://", true) || StringUtils.startsWith(env, "https://", true)) {
            return env.endsWith("/") ? env : env + "/";
        }
        switch (env.toUpperCase()) {
            case "CHINA":
                return "https://login.chinacloudapi.cn/";
            case "USGOVT":
            case "USGOVTHIGH":
            case "USGOVTDOD":
                return "https://login.microsoftonline.us/";
            case "GERMANY":
                return "https://login.microsoftonline.de/";
            default:
                return "https://login.microsoftonline.com/";
        }
    }

    /** The Azure AD authorize endpoint of the tenant: v1 or v2 (version 2). */
    public static String authorizeUrl(String environment, String tenant, int version) {
        return loginBaseFor(environment) + tenant + (version == 2 ? "/oauth2/v2.0/authorize" : "/oauth2/authorize");
    }

    /** The Azure AD token endpoint of the tenant: v1 or v2 (version 2). */
    public static String tokenUrl(String environment, String tenant, int version) {
        return loginBaseFor(environment) + tenant + (version == 2 ? "/oauth2/v2.0/token" : "/oauth2/token");
    }

    /** The admin consent endpoint of the tenant: v1 or v2 (version 2). */
    public static String adminConsentUrl(String environment, String tenant, int version) {
        return loginBaseFor(environment) + tenant + (version == 2 ? "/v2.0/adminconsent" : "/adminconsent");
    }
}
