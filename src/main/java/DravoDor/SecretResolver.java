package DravoDor;

/**
 * Looks up a secret for an alias, profile, key and user (SentinelProvider).
 */
abstract class SecretResolver {
    public abstract Object lookupFirst(String alias, String profile, String key, String user);

    public abstract Object lookupSecond(String alias, String profile, String key, String user);
}
