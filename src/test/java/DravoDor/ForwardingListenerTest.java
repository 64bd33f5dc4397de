/*
 * Checks that ForwardingListener hands each listener event to a ListenerDelegate, here one that
 * records every call as a string in got, so the order and arguments of all calls can be compared
 * in one assertion. The second test covers option lookup, a value that is not valid Base64, and a
 * listener built with no delegate.
 */
package DravoDor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.junit.jupiter.api.Test;

class ForwardingListenerTest {
  /**
   * Log of delegate calls in call order; each test checks it with one list comparison or an
   * emptiness check.
   */
  final List<String> got = new ArrayList<>();
  final ListenerDelegate delegate = new ListenerDelegate() {
    public void onState(int state) { got.add("state " + state); }
    public void onError(int code, String text) { got.add("error " + code + " " + text); }
    // Setting go[0] to false lets the test see that the array passed to the listener reaches the
    // delegate and that the change comes back to the caller.
    public void onProgress(int error, int length, boolean[] go) { got.add("progress " + error + " " + length); go[0] = false; }
    public void onHeader(String name, String value) { got.add("header " + name + "=" + value); }
    public void onEntry(int id, String name, String value) { got.add("entry " + id + " " + name + "=" + value); }
    public void onPage(int rs, long page, long action, int count) { got.add("page " + rs + " " + page + " " + action + " " + count); }
    public void onRow(byte[] name, String v, String v64, String cols, boolean[] go) { got.add("row " + new String(name) + " " + v + " " + v64 + " " + cols); }
    public void onInfo(String info) { got.add("info " + info); }
    public void onErrorCode(int code) { got.add("code " + code); }
    public void onColumns(int rs, long cols, int rows, byte[] names) { got.add("columns " + rs + " " + cols + " " + rows + " " + new String(names)); }
  };

  @Test
  void eventsAreHandedToTheDelegate() {
    ForwardingListener l = new ForwardingListener(delegate);
    boolean[] go = {true};
    l.onState(2);
    l.onError(5, "bad");
    l.onProgress(0, 10, go);
    l.onHeader("Content-Type", "text/csv");
    l.onEntry(1, "id", "7");
    l.onPage(1, 2L, 3L, 4);
    l.onRow("n".getBytes(), "v", "dg==", "c1", go);
    l.onInfo("hello");
    l.onErrorCode(9);
    l.onColumns(1, 2L, 3, "a,b".getBytes());
    // The expected log shows addLine arriving as onInfo, and addEntry reaching onEntry with the
    // fourth argument Base64-decoded when the third is null, or with the third argument as is when
    // the fourth is null.
    l.addLine("a line");
    l.addEntry(4, "name", null, Base64.getEncoder().encodeToString("Ann".getBytes()));
    l.addEntry(4, "city", "Oslo", null);
    assertEquals(List.of("state 2", "error 5 bad", "progress 0 10", "header Content-Type=text/csv", "entry 1 id=7",
        "page 1 2 3 4", "row n v dg== c1", "info hello", "code 9", "columns 1 2 3 a,b",
        "info a line", "entry 4 name=Ann", "entry 4 city=Oslo"), got);
    assertFalse(go[0]);
  }

  @Test
  void optionsErrorsAndNoDelegate() {
    ForwardingListener l = new ForwardingListener(delegate, new Object());
    // The expected values show that a call given name=value returns an empty string, a later
    // lookup of that name in other letter case returns the value, and an unknown name returns an
    // empty string.
    assertEquals("", l.getOption("Format=csv"));
    assertEquals("csv", l.getOption("format"));
    assertEquals("", l.getOption("Other"));
    // A value that is not valid Base64 must fail as an HttpException wrapping an Asn1Exception,
    // and nothing may reach the delegate.
    HttpException ex = assertThrows(HttpException.class, () -> l.addEntry(1, "f", null, "not base64!"));
    assertInstanceOf(Asn1Exception.class, ex.getCause());
    assertTrue(got.isEmpty());

    // With no delegate, events must be dropped without throwing; the test passes if these calls
    // return.
    ForwardingListener silent = new ForwardingListener();
    silent.addLine("dropped");
    silent.onErrorCode(1);
  }
}
