package DravoDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BlockProtocolConnectionTest {
  static final String HL7 = "MSH|^~\\&|LAB|HOSP|EHR|HOSP|20240101||ORU^R01|1|P|2.5\rPID|1||42\r";
  final BlockingQueue<String> events = new LinkedBlockingQueue<>();
  final BlockProtocolConnection mllp = new BlockProtocolConnection(new BlockEventListener() {
    public void onConnected(String name, int code, String error) { events.add("connected"); }
    public void onFlagsReceived(String name, int code, boolean[] flags) { }
    public void onDisconnected(String name, int code, String error) { events.add("disconnected"); }
    public void onStatusA(String text) { }
    public void onStatusB(String text) { }
    public void onData(String name, long code, byte[] data) { events.add("data:" + new String(data)); }
    public void onLog(String name, int level, String text, String category) { events.add("log:" + category + ":" + text); }
    public void onError(String name, int code, String error) { events.add("error:" + code); }
    public void onSetFlag(String name, boolean flag) { }
    public void onFlags(String name, boolean[] flags) { }
  }, null);

  @AfterEach
  void stop() {
    mllp.reset();
  }

  Socket connect() throws Exception {
    mllp.config("LocalHost=127.0.0.1");
    mllp.setListening(true);
    Socket s = new Socket("127.0.0.1", Integer.parseInt(mllp.config("LocalPort")));
    s.setSoTimeout(5000);
    assertEquals("log:INFO:Remote host connected.", next());
    assertEquals("connected", next());
    return s;
  }

  String next() throws InterruptedException {
    return events.poll(5, TimeUnit.SECONDS);
  }

  static String reply(InputStream in) throws Exception {
    byte[] b = in.readNBytes(4);
    return String.format("%02X %02X %02X %02X", b[0], b[1], b[2], b[3]);
  }

  @Test
  void receivesFramedHl7AndAcknowledges() throws Exception {
    try (Socket s = connect()) {
      s.getOutputStream().write(("\u000b" + HL7 + "\u001c\r").getBytes());
      assertEquals("0B 06 1C 0D", reply(s.getInputStream()));
      assertEquals("data:" + HL7, next());
    }
    assertEquals("log:INFO:Remote host disconnected.", next());
    assertEquals("disconnected", next());
  }

  @Test
  void settingsOwnAndInherited() throws Exception {
    assertEquals("0x0B", mllp.config("StartBlockChar"));
    assertEquals("", mllp.config("EndBlockChar=0x1D"));
    assertEquals("", mllp.config("LogLevel=2"));
    assertEquals("127.0.0.1", mllp.config("LocalHost=127.0.0.1") + mllp.config("LocalHost"));
    Asn1Exception ex = assertThrows(Asn1Exception.class, () -> mllp.config("NoSuchSetting"));
    assertEquals(202, ex.getCode());

    try (Socket s = connect()) {
      // a block cut off by the next start is refused; an end char inside data is data
      s.getOutputStream().write("\u000bcut\u000ba\u001cb\u001d\r".getBytes());
      assertEquals("0B 15 1D 0D", reply(s.getInputStream()));
      assertEquals("0B 06 1D 0D", reply(s.getInputStream()));
      assertEquals("log:VERBOSE:Incomplete data block dropped.", next());
      assertEquals("log:VERBOSE:Received a data block of 3 bytes.", next());
      assertEquals("data:a\u001cb", next());
    }

    mllp.reset();
    assertEquals("0x1C", mllp.config("EndBlockChar"));
    assertEquals("1", mllp.config("LogLevel"));
    assertEquals("0", mllp.config("LocalPort"));
  }

  @Test
  void unfinishedBlockTimesOut() throws Exception {
    mllp.config("ReceiveTimeout=1");
    try (Socket s = connect()) {
      s.getOutputStream().write("\u000bhalf a message".getBytes());
      assertEquals("error:671", next());
      assertEquals(-1, s.getInputStream().read());
      assertEquals("log:INFO:Remote host disconnected.", next());
    }
  }
}
