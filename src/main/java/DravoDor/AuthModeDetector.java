package DravoDor;

/**
 * Which auth step a connection takes: the alternate one (the user name alone, for a User without a
 * Password) or the default one (Basic with the User and Password, when given).
 */
public final class AuthModeDetector {
    private AuthModeDetector() {
    }

    public static boolean usesAlternateMode(ConnectionProps connection) {
        if (connection == null) {
            throw ErrorFactory.create(ErrorCategory.HTTP, "The request has no connection.");
        }
        return !StringUtils.isEmpty(connection.getProperty("User")) && StringUtils.isEmpty(connection.getProperty("Password"));
    }
}
