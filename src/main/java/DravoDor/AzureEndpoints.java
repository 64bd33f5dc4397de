package DravoDor;

/**
 * The Data Lake Gen2 (dfs) host of an account in each Azure cloud.
 */
public final class AzureEndpoints {
    private AzureEndpoints() {
    }

    /** The host named in the URL (fs@account.dfs...), else the account's host in the environment's cloud. */
    public static String resolveDomain(String url, String account, String environment) {
        if (url != null) {
            int at = url.indexOf('@');
            if (at > 0) {
                String rest = url.substring(at + 1);
                int slash = rest.indexOf('/');
                String host = slash < 0 ? rest : rest.substring(0, slash);
                if (host.contains(".")) {
                    return host;
                }
            }
        }
        return account + "." + suffix(environment);
    }

    private static String suffix(String environment) {
        String env = environment == null ? "" : environment.toUpperCase();
        switch (env) {
            case "CHINA":
                return "dfs.core.chinacloudapi.cn";
            case "USGOVT":
            case "USGOVTDOD":
                return "dfs.core.usgovcloudapi.net";
            case "GERMANY":
                return "dfs.core.cloudapi.de";
            default:
                return "dfs.core.windows.net";
        }
    }
}
