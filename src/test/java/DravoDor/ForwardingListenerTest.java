package DravoDor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.junit.jupiter.api.Test;

class ForwardingListenerTest {
  final List<String> got = new ArrayList<>();
  final pme delegate = new pme() {
    public void a(int state) { got.add("state " + state); }
    public void a(int code, String text) { got.add("error " + code + " " + text); }
    public void a(int error, int length, boolean[] go) { got.add("progress " + error + " " + length); go[0] = false; }
    public void a(String name, String value) { got.add("header " + name + "=" + value); }
    public void a(int id, String name, String value) { got.add("entry " + id + " " + name + "=" + value); }
    public void a(int rs, long page, long action, int count) { got.add("page " + rs + " " + page + " " + action + " " + count); }
    public void a(byte[] name, String v, String v64, String cols, boolean[] go) { got.add("row " + new String(name) + " " + v + " " + v64 + " " + cols); }
    public void a(String info) { got.add("info " + info); }
    public void b(int code) { got.add("code " + code); }
    public void a(int rs, long cols, int rows, byte[] names) { got.add("columns " + rs + " " + cols + " " + rows + " " + new String(names)); }
  };

  @Test
  void eventsAreHandedToTheDelegate() {
    ForwardingListener l = new ForwardingListener(delegate);
    boolean[] go = {true};
    l.g(2);
    l.a(5, "bad");
    l.a(0, 10, go);
    l.a("Content-Type", "text/csv");
    l.a(1, "id", "7");
    l.a(1, 2L, 3L, 4);
    l.a("n".getBytes(), "v", "dg==", "c1", go);
    l.b_("hello");
    l.h(9);
    l.a(1, 2L, 3, "a,b".getBytes());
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
    assertEquals("", l.getOption("Format=csv"));
    assertEquals("csv", l.getOption("format"));
    assertEquals("", l.getOption("Other"));
    HttpException ex = assertThrows(HttpException.class, () -> l.addEntry(1, "f", null, "not base64!"));
    assertInstanceOf(Asn1Exception.class, ex.getCause());
    assertTrue(got.isEmpty());

    ForwardingListener silent = new ForwardingListener();
    silent.addLine("dropped");
    silent.h(1);
  }
}
