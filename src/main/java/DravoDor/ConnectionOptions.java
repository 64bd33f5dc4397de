/*
 * Adds one call that sets the local and remote hosts, port reuse, proxy use and IPv6 for a
 * connection.
 */
package DravoDor;

public interface ConnectionOptions extends BaseConnectionOptions {

    public void configureConnection(String localHost, String remoteHost, boolean portIsReusable, boolean useProxy, boolean ipv6);
}
