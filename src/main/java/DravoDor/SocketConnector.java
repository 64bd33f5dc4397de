/*
 * Opens a TCP socket to a remote host, optionally from a given local host, and keeps valid and
 * ipv6 flags about the pair. setHosts classifies the two strings by their characters only and sets
 * the flags without any lookup. connect resolves both names through CollectionUtils.resolve and,
 * when only a local port is given, picks a local address of the remote's family. It binds if it
 * has a local address, then connects within the timeout and returns null on any failure. The hosts
 * live in fields, so setHosts must run before connect for the remote host to be set.
 */
package DravoDor;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

class SocketConnector {
    /**
     * Connect timeout in milliseconds, the unit Socket.connect takes.
     */
    private int timeout = 300;
    private boolean valid = false;
    private boolean ipv6 = false;
    private String localHost = "";
    private String remoteHost = "";

    public boolean getValid() { return valid; }
    public void setValid(boolean valid) { this.valid = valid; }

    public boolean getIpv6() { return ipv6; }
    public void setIpv6(boolean ipv6) { this.ipv6 = ipv6; }

    public void setHosts(String localHost, String remoteHost) {

        // Unchanged hosts return early and keep the current flags, including any set by connect.
        if (this.localHost.equals(localHost) && this.remoteHost.equals(remoteHost))
            return;

        this.localHost = localHost;
        this.remoteHost = remoteHost;

        boolean noLocalHost = (localHost.length() == 0);
        boolean localIpv4 = isIpv4Address(localHost);
        boolean localIpv6 = isIpv6Address(localHost);
        boolean remoteIpv4 = isIpv4Address(remoteHost);
        boolean remoteIpv6 = isIpv6Address(remoteHost);

        // With no local host, an IPv4 or IPv6 literal as remote is valid and takes the remote's
        // family. With a local host, one literal on either side is enough, and ipv6 is true only
        // when both sides are IPv6 literals.
        if (noLocalHost && (remoteIpv4 || remoteIpv6)) {
            this.valid = true;
            this.ipv6 = remoteIpv6;
        } else if (!noLocalHost && (localIpv4 || localIpv6 || remoteIpv4 || remoteIpv6)) {
            this.valid = true;
            this.ipv6 = (localIpv6 && remoteIpv6);
        } else {
            this.valid = false;
            // When neither side looks like an address, valid is false and ipv6 is set to true.
            this.ipv6 = true;
        }
    }

    public void reset() {
        valid = false;
        ipv6 = false;
        localHost = "";
        remoteHost = "";
    }

    public Socket connect(final int localPort, final int remotePort, final boolean portIsReusable, final boolean useProxy) {
        Socket socket = null;
        try {
            InetAddress localAddress = null;
            // An empty localHost leaves localAddress null, so nothing is bound unless a local port
            // forces an address below.
            if (!StringUtils.isNullOrEmpty(localHost))
                localAddress = CollectionUtils.resolve(localHost, true);

            InetAddress remoteAddress = CollectionUtils.resolve(remoteHost, true);

            // A local port with no local host needs an address to bind to: "localhost" when the
            // remote is loopback, otherwise this machine's host name.
            if (localAddress == null && localPort != 0) {
                
                // pick a local address of the same family as the remote one
                String hostName = remoteAddress.isLoopbackAddress() ? 
                    "localhost" : InetAddress.getLocalHost().getHostName();
                    
                boolean ok = false;
                InetAddress[] ipAddrForHostName = InetAddress.getAllByName(hostName);
                for (int j = 0; j < ipAddrForHostName.length; j++) {
                    // Comparing InetAddress subclasses, Inet4Address or Inet6Address, picks the
                    // first address of the same family as the remote.
                    if (ipAddrForHostName[j].getClass() == remoteAddress.getClass()) {
                        localAddress = ipAddrForHostName[j];
                        ok = true;
                        break;
                    }
                }

                // This exception is caught below, so the caller sees only a null socket.
                if (!ok)
                    throw new Asn1Exception(1118, "Failed to get a local address for socket");

            }

            if (useProxy)  {
                // The JVM's SOCKS proxy settings (socksProxyHost, socksProxyPort) apply.
                socket = new Socket();
            } else {
                socket = new Socket(java.net.Proxy.NO_PROXY); 
            }

            // setReuseAddress has to come before bind to take effect.
            if (portIsReusable)
                socket.setReuseAddress(true);

            // bind to specific address/port first, only if we have one
            if (localAddress != null)
                socket.bind(new InetSocketAddress(localAddress, localPort));
            
            // A connect that does not finish within timeout milliseconds throws and leads to a
            // null return.
            socket.connect(new InetSocketAddress(remoteAddress, remotePort), this.timeout);

            // A successful connect sets both flags true, whatever the address family.
            this.ipv6 = true;
            this.valid = true;
            return socket;

        } catch (Exception ex) {
            // A socket made before the failure is closed, so its descriptor is not kept.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception closeEx) {
                }
            }
            // On failure ipv6 is cleared, but valid keeps its previous value.
            this.ipv6 = false;
            return null;
        }
    }

    private boolean isIpv4Address(String address) {

        // Limit -1 keeps empty fields, so a doubled or trailing dot yields an empty field that
        // fails to parse.
        String[] fields = address.split("\\.", -1);
        if (fields.length != 4)
            return false;
        try {
            for (int i = 0; i < fields.length; i++) {
                // parseLong accepts a leading '+', so a field such as "+1" still counts as in
                // range.
                long num = Long.parseLong(fields[i]);
                if (num < 0 || num > 255)
                    return false;
            }
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    private boolean isIpv6Address(String address) {

        // A null or empty string is rejected before the colon check.
        if (StringUtils.isNullOrEmpty(address))
            return false;

        // Ipv6 would have colons
        if ( ! address.contains(":") )
            return false;

        // only letters, digits, ':' and the '%' zone separator are allowed
        for (int i = 0; i < address.length(); i++) {
            // The check is by character only: any letter passes, not just hex digits, and '%' may
            // appear anywhere.
            char c = address.charAt(i);
            if (!(
                    (c >= '0' && c <= '9') ||
                    (c >= 'a' && c <= 'z') ||
                    (c >= 'A' && c <= 'Z') || 
                    (c == ':') || (c=='%')
                ))
                return false;
        }

        return true;
    }


}
