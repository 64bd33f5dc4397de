/*
 * Answers every secret lookup, whatever the alias, profile, key or user, with one of two objects
 * created per instance: lookupFirst returns the second object and lookupSecond the first.
 */
package DravoDor;

class SentinelProvider extends SecretResolver {
    private Object first = new Object();
    private Object second = new Object();

    public SentinelProvider() {
    }

    @Override
    public Object lookupFirst(String alias, String profile, String key, String user) {
        return this.second;
    }

    @Override
    public Object lookupSecond(String alias, String profile, String key, String user) {
        return this.first;
    }
}
