/*
 * Tests EdiAttachment: the file name taken from the path or from an explicit quoted name, the
 * charset parsed from the content type, and the defaults for empty values. Also round-trips a
 * PayloadBlock through encode and decode, and checks that FieldSet clone copies every field and
 * reset clears them.
 */
package DravoDor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EdiAttachmentTest {

  @Test
  void attachmentWrittenAndReadBack() {
    // The semicolon inside the quoted name does not split the parameters, so the charset is still
    // found. The file name is the last path segment, with its space kept.
    EdiAttachment a = new EdiAttachment("/data/out/order 850.x12", "application/EDI-X12; name=\"a;b\"; charset=\"ISO-8859-1\"");
    a.setData("ISA*00*".getBytes());
    assertEquals("/data/out/order 850.x12", a.getFilePath());
    assertEquals("order 850.x12", a.getFileName());
    assertEquals("ISO-8859-1", a.getCharset());
    assertEquals("ISA*00*", new String(a.getData()));

    // the attachment's data as a payload block on the wire and back
    PayloadBlock block = new PayloadBlock();
    block.setFlags(4);
    block.setDecodedPayload(a.getData());
    // The flags go from 4 to 5, so compression is the lowest bit. wire[1] carries those flags.
    block.setCompressed();
    byte[] wire = block.encode();
    assertEquals(6, wire[0]);
    assertEquals(5, wire[1]);
    PayloadBlock back = new PayloadBlock();
    back.decode(wire);
    assertTrue(back.isCompressed());
    assertEquals(5, back.getFlags());
    assertEquals("ISA*00*", new String(back.getDecodedPayload()));
    PayloadBlock empty = new PayloadBlock();
    // A block encoded with no payload decodes to a null payload and not compressed.
    empty.decode(new PayloadBlock().encode());
    assertNull(empty.getDecodedPayload());
    assertFalse(empty.isCompressed());

    // The third argument replaces the name from the path, with its quotes removed. A content type
    // with no charset gives null.
    EdiAttachment named = new EdiAttachment("/data/out/x.edi", "application/edifact", "\"renamed.edi\"");
    assertEquals("renamed.edi", named.getFileName());
    assertNull(named.getCharset());
  }

  @Test
  void attachmentRules() {
    EdiAttachment a = new EdiAttachment();
    // With no path the name defaults to rfc1767.edi.
    assertEquals("rfc1767.edi", a.getFileName());
    a.setData(null);
    // Null data is stored as an empty array.
    assertEquals(0, a.getData().length);
    a.setContentType("text/plain; charset=utf-8");
    a.setContentType("application/edi-x12");
    // The second content type has no charset, so the utf-8 from the first one stays.
    assertEquals("utf-8", a.getCharset());
    a.setFileName("");
    // An empty name falls back to the default, but a quoted empty name gives an empty name at 728.
    assertEquals("rfc1767.edi", a.getFileName());
    a.setFileName("\"\"");
    assertEquals("", a.getFileName());
  }

  @Test
  void fieldSetWrittenReadBackAndReset() throws Exception {
    FieldSet f = new FieldSet();
    f.setLabel("ISA");
    f.setDescription("interchange header");
    f.setSource("sender");
    f.setTarget("receiver");
    f.setReference("000000001");
    f.setLength(106);
    f.setCount(16);
    // The clone carries all seven values set above.
    FieldSet copy = (FieldSet) f.clone();
    assertEquals("ISA", copy.getLabel());
    assertEquals("interchange header", copy.getDescription());
    assertEquals("sender", copy.getSource());
    assertEquals("receiver", copy.getTarget());
    assertEquals("000000001", copy.getReference());
    assertEquals(106, copy.getLength());
    assertEquals(16, copy.getCount());

    // Reset sets the text values to the empty string and the numbers to 0.
    f.reset();
    assertEquals("", f.getLabel());
    assertEquals("", f.getReference());
    assertEquals(0, f.getLength());
    assertEquals(0, f.getCount());
  }
}
