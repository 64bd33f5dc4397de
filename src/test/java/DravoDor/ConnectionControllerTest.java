/*
 * Runs a ConnectionController on a loopback port and writes raw bytes to it over a real socket.
 * The tests check how the byte stream is cut into log messages: an octet count and a space, or a
 * line ended by LF, CRLF or NUL. Received messages and events arrive through callbacks into two
 * blocking queues. The test thread waits on those queues for up to five seconds, and each test
 * deactivates the controller afterwards.
 */
package DravoDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConnectionControllerTest {
  /**
   * BlockingQueue lets the test thread wait for values that the callbacks add from the
   * controller's side.
   */
  final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
  final BlockingQueue<String> events = new LinkedBlockingQueue<>();
  final LogReceiver receiver = new LogReceiver() {
    public void onLogMessage(byte[] message, String address, int port) { messages.add(new String(message)); }
  };
  final ConnectionController control = new ConnectionController(receiver, new LogEventSink() {
    public void error(String address, int port, int level, String message) { events.add("error " + address + " " + level + " " + message); }
    public void log(String address, int port, int level, String message) { events.add("log " + message); }
    public void status(String address, int port, String message) { events.add("status " + address + " " + message); }
    public void incomingTransfer(String a, int p, byte[] d, String i, String o, String b, boolean[] f) { }
    public void outgoingTransfer(String a, int p, byte[] d, String i, String o, String b, boolean[] f) { }
    public void notice(String address, int port, String message) { }
    public void message(int level, String message) { events.add("message " + level + " " + message); }
  });

  @AfterEach
  void stop() {
    // Deactivating after each test closes the listener, so the next test can activate again
    // without the error shown at 338.
    control.setActive(false);
  }

  Socket sender() throws Exception {
    // The host is set before activation, and the port is read only after setActive(true).
    receiver.setLocalHost("127.0.0.1");
    control.setActive(true);
    Socket s = new Socket("127.0.0.1", receiver.getLocalPort());
    // The first event on every connection is this status, so later polls start from a known point.
    assertEquals("status 127.0.0.1 Connected.", events.poll(5, TimeUnit.SECONDS));
    return s;
  }

  String next() throws InterruptedException {
    return messages.poll(5, TimeUnit.SECONDS);
  }

  @Test
  void octetCountedAndLineFramedMessages() throws Exception {
    try (Socket s = sender()) {
      OutputStream out = s.getOutputStream();
      // Traced: "11 " takes the next 11 bytes, "hello world". "5 " takes "abcde". The remainder is
      // split at \n, \r\n and \0, with no separator needed after a counted frame.
      out.write("11 hello world5 abcdeline one\nline two\r\nthird\0".getBytes());
      out.flush();
      assertEquals("hello world", next());
      assertEquals("abcde", next());
      assertEquals("line one", next());
      assertEquals("line two", next());
      assertEquals("third", next());
      // a message split over two writes is delivered once, whole
      out.write("13 split ".getBytes());
      out.flush();
      Thread.sleep(100);
      out.write("message\n".getBytes());
      out.flush();
      assertEquals("split message", next());
    }
    assertEquals("status 127.0.0.1 Disconnected.", events.poll(5, TimeUnit.SECONDS));
    assertNull(messages.poll());
  }

  @Test
  void emptyLinesBadHeadersErrorsAndActivation() throws Exception {
    try (Socket s = sender()) {
      // Empty lines are skipped and produce no message.
      s.getOutputStream().write("\na\n\nb\n".getBytes());
      assertEquals("a", next());
      assertEquals("b", next());
      s.getOutputStream().write("12x3 junk".getBytes());
      // A count that is not followed by a space is reported at level -1 and the whole received
      // piece is dropped. The line sent next is read as normal.
      assertEquals("message -1 Received invalid log message '12x3 junk', ignore it.", events.poll(5, TimeUnit.SECONDS));
      s.getOutputStream().write("c\n".getBytes());
      assertEquals("c", next());

      // Activating an already active controller fails with code 0x68.
      ErrorException ex = assertThrows(ErrorException.class, () -> control.setActive(true));
      assertEquals(0x68, ex.getCode());
      // A zero linger makes close reset the connection, so an error event comes before the status
      // event.
      s.setSoLinger(true, 0);
    }
    assertEquals("error localhost -1 Connection reset", events.poll(5, TimeUnit.SECONDS));
    assertEquals("status 127.0.0.1 Disconnected.", events.poll(5, TimeUnit.SECONDS));

    // Data for an unknown connection id is ignored, and deactivating twice is accepted.
    control.onConnectionData("gone", "x\n".getBytes(), true);
    control.setActive(false);
    control.setActive(false);
    assertFalse(control.isActive());
  }
}
