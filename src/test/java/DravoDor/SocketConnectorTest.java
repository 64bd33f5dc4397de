/*
 * Checks SocketConnector's direct connections, its use of a SOCKS proxy set through system
 * properties, its parsing of local and remote host pairs and its cleanup after failed binds.
 * Before each test a greeting server and a minimal SOCKS5 proxy start on loopback, both run by
 * serve on daemon threads; the proxy records each port it is asked to reach in proxied, which
 * shows whether a connection went through it. The SOCKS properties are cleared after each test so
 * they cannot reach other tests.
 */
package DravoDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import com.sun.management.UnixOperatingSystemMXBean;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SocketConnectorTest {
  ServerSocket server;
  ServerSocket proxy;
  /**
   * A CopyOnWriteArrayList because the proxy thread adds to it while the test thread reads it.
   */
  final List<Integer> proxied = new CopyOnWriteArrayList<>();

  /** A server on 127.0.0.1 that greets each client, and a SOCKS5 proxy in front of it. */
  @BeforeEach
  void start() throws Exception {
    server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    serve(server, s -> s.getOutputStream().write("hello\n".getBytes()));
    proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    serve(proxy, client -> {
      DataInputStream in = new DataInputStream(client.getInputStream());
      OutputStream out = client.getOutputStream();
      // readUnsignedShort reads the version and method-count bytes together; the mask keeps the
      // count and that many method bytes are skipped, then {5, 0} selects no authentication.
      in.readNBytes(in.readUnsignedShort() & 0xFF);   // version and methods
      out.write(new byte[] {5, 0});
      in.readNBytes(3);                                // version, CONNECT, reserved
      // Address type 1 is read as 4 IPv4 bytes; any other type is read as 16 IPv6 bytes.
      byte[] address = in.readNBytes(in.read() == 1 ? 4 : 16);
      int port = in.readUnsignedShort();
      proxied.add(port);
      // Proxy.NO_PROXY keeps the proxy's own outgoing socket from following the socksProxyHost
      // property back into the proxy.
      Socket target = new Socket(Proxy.NO_PROXY);
      target.connect(new InetSocketAddress(InetAddress.getByAddress(address), port));
      // Success reply: version 5, status 0, a reserved byte, address type IPv4, then a zero bound
      // address and port.
      out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
      // Relays the target's greeting to the client until the target closes its stream.
      target.getInputStream().transferTo(out);
      target.close();
    });
  }

  interface Session { void run(Socket s) throws Exception; }

  static void serve(ServerSocket ss, Session session) {
    Thread t = new Thread(() -> {
      // Runs until stop closes the server socket; accept then throws, the catch returns to the
      // loop test and the loop ends, while a failing session only moves on to the next client.
      while (!ss.isClosed()) {
        try (Socket s = ss.accept()) {
          session.run(s);
        } catch (Exception ex) {
        }
      }
    });
    // Daemon threads cannot keep the JVM running after the tests.
    t.setDaemon(true);
    t.start();
  }

  @AfterEach
  void stop() throws Exception {
    System.clearProperty("socksProxyHost");
    System.clearProperty("socksProxyPort");
    System.clearProperty("socksNonProxyHosts");
    server.close();
    proxy.close();
  }

  static String greeting(Socket s) throws Exception {
    try (InputStream in = s.getInputStream()) {
      // Reads exactly the six bytes of "hello\n"; closing the stream also closes the socket.
      return new String(in.readNBytes(6));
    }
  }

  @Test
  void connectsDirectlyAndThroughTheProxy() throws Exception {
    SocketConnector c = new SocketConnector();
    c.setHosts("", "127.0.0.1");
    assertEquals("hello\n", greeting(c.connect(0, server.getLocalPort(), true, false)));

    System.setProperty("socksProxyHost", "127.0.0.1");
    System.setProperty("socksProxyPort", "" + proxy.getLocalPort());
    System.setProperty("socksNonProxyHosts", "");   // loopback too
    // The test expects the call with last argument false to connect directly even with the proxy
    // properties set, leaving proxied empty.
    assertEquals("hello\n", greeting(c.connect(0, server.getLocalPort(), false, false)));
    assertTrue(proxied.isEmpty());
    // With last argument true the connection goes through the proxy, which records the server's
    // port once.
    assertEquals("hello\n", greeting(c.connect(0, server.getLocalPort(), false, true)));
    assertEquals(List.of(server.getLocalPort()), proxied);
    assertTrue(c.getValid());
    assertTrue(c.getIpv6());
  }

  @Test
  void hostPairsAndFailures() throws Exception {
    SocketConnector c = new SocketConnector();
    c.setHosts("", "::1");
    // These pairs show an empty local host leaving getIpv6 true, and an IPv4 local host making it
    // false even for an IPv6 remote.
    assertTrue(c.getValid() && c.getIpv6());
    c.setHosts("127.0.0.1", "::1");
    assertTrue(c.getValid() && !c.getIpv6());
    // 256 does not fit in an address byte and "1.2.3." has an empty last part, so the test expects
    // both to be invalid.
    c.setHosts("", "10.0.0.256");
    assertFalse(c.getValid());
    c.setHosts("", "1.2.3.");
    assertFalse(c.getValid());

    // a bound local address, then a refused connection
    c.setHosts("127.0.0.1", "127.0.0.1");
    Socket s = c.connect(0, server.getLocalPort(), false, false);
    assertEquals(InetAddress.getLoopbackAddress(), s.getLocalAddress());
    s.close();
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    closed.close();
    // A port just closed refuses connections; connect is expected to return null instead of
    // throwing, and the host pair stays valid.
    assertNull(c.connect(0, closed.getLocalPort(), false, false));
    assertFalse(c.getIpv6());
    assertTrue(c.getValid());

    // a failed bind (the local port is taken) leaves no open socket behind
    UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    long open = os.getOpenFileDescriptorCount();
    for (int i = 0; i < 100; i++)
      assertNull(c.connect(server.getLocalPort(), server.getLocalPort(), false, false));
    assertTrue(os.getOpenFileDescriptorCount() - open < 50);
  }
}
