/*
 * Checks that MimeMessageParser extracts the original message id, the received MIC and the
 * disposition from a disposition-notification report. REPORT is a two-part multipart/report with
 * boundary b1, and the tests present it as a plain body, with folded headers, with its headers
 * inside the body, inside multipart/signed and gzip-compressed, while assertReceipt holds the
 * expectations they share. Other tests cover a non-report body, an unknown Content-Encoding and a
 * boundary that does not match.
 */
package DravoDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.Test;

class MimeMessageParserTest {
  /**
   * The boundary value is quoted, so the parser must drop the quotes to match the "--b1" delimiter
   * lines.
   */
  static final String REPORT_TYPE = "multipart/report; report-type=disposition-notification; boundary=\"b1\"";
  /**
   * Lines end in CRLF, each part's headers end at a blank line, and "--b1--" closes the multipart.
   */
  static final String REPORT = "--b1\r\n"
      + "Content-Type: text/plain\r\n\r\n"
      + "Your message was received.\r\n"
      + "--b1\r\n"
      + "Content-Type: message/disposition-notification\r\n\r\n"
      + "Reporting-UA: partner\r\n"
      + "Original-Message-ID: <msg-1@host>\r\n"
      + "Disposition: automatic-action/MDN-sent-automatically; processed\r\n"
      + "Received-Content-MIC: 7v7F++fQaNB1sVLFtMRp+dF+eG4=, sha1\r\n"
      + "\r\n--b1--\r\n";

  static void assertReceipt(MimeMessageParser p) {
    // The angle brackets around the message id are expected to be removed, while the MIC keeps its
    // ", sha1" suffix.
    assertEquals("msg-1@host", p.getOriginalMessageId());
    assertEquals("7v7F++fQaNB1sVLFtMRp+dF+eG4=, sha1", p.getReceivedMic());
    // Checked with contains because the disposition is expected to hold the notification text, not
    // just the Disposition value.
    assertTrue(p.getDisposition().contains("Disposition: automatic-action/MDN-sent-automatically; processed"));
  }

  @Test
  void mdnGivesDispositionMessageIdAndMic() {
    MimeMessageParser p = new MimeMessageParser("Content-Type: " + REPORT_TYPE, REPORT.getBytes(StandardCharsets.US_ASCII), false);
    assertReceipt(p);
    assertTrue(p.getContentType().contains("multipart/report"));
  }

  @Test
  void headersFoldedAfterTheColon() {
    // Each folded value moves to a continuation line starting with a space; the parser must join
    // it back to give the same values.
    String folded = REPORT.replace("Original-Message-ID: ", "Original-Message-ID:\r\n ")
        .replace("Received-Content-MIC: ", "Received-Content-MIC:\r\n ");
    assertReceipt(new MimeMessageParser("Content-Type: " + REPORT_TYPE, folded.getBytes(StandardCharsets.US_ASCII), false));
  }

  @Test
  void headersInTheBodyAndSignedReceipts() {
    // no header block: the headers are read from the top of the body
    String whole = "Content-Type: " + REPORT_TYPE + "\r\n\r\n" + REPORT;
    assertReceipt(new MimeMessageParser("", whole.getBytes(StandardCharsets.US_ASCII), true));

    // multipart/signed: the report is the first part, the signature the second
    String signed = "--s1\r\nContent-Type: " + REPORT_TYPE + "\r\n\r\n" + REPORT
        + "\r\n--s1\r\nContent-Type: application/pkcs7-signature\r\nContent-Transfer-Encoding: base64\r\n\r\nAAEC\r\n--s1--\r\n";
    // The outer type is multipart/signed with boundary s1; the report is taken from the first part
    // and the base64 signature part does not change the receipt fields.
    MimeMessageParser p = new MimeMessageParser(
        "Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\"; micalg=sha1; boundary=\"s1\"",
        signed.getBytes(StandardCharsets.US_ASCII), false);
    assertReceipt(p);
  }

  @Test
  void contentEncodingIsUndoneAndTheHeaderFixed() throws Exception {
    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
    // Closing the GZIPOutputStream through try-with-resources writes the gzip trailer before
    // zipped.size() is used as Content-Length.
    try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
      gz.write(REPORT.getBytes(StandardCharsets.US_ASCII));
    }
    String header = "Content-Type: " + REPORT_TYPE + "\r\nContent-Encoding: gzip\r\nContent-Length: " + zipped.size();
    MimeMessageParser p = new MimeMessageParser(header, zipped.toByteArray(), true);
    assertReceipt(p);
    // After decoding, getData holds the uncompressed report, the Content-Encoding header is gone
    // and Content-Length is rewritten to the decoded length.
    assertArrayEquals(REPORT.getBytes(StandardCharsets.US_ASCII), p.getData());
    assertFalse(p.getContentType().contains("Content-Encoding"));
    assertTrue(p.getContentType().contains("Content-Length: " + REPORT.length()));

    // an encoding it does not know: the bytes and the header stay as they came
    String br = "Content-Type: text/plain\r\nContent-Encoding: br";
    MimeMessageParser unknown = new MimeMessageParser(br, new byte[] {1, 2}, true);
    assertEquals(br, unknown.getContentType());
    assertArrayEquals(new byte[] {1, 2}, unknown.getData());
  }

  @Test
  void plainMessageAndBrokenBoundary() {
    MimeMessageParser plain = new MimeMessageParser("Content-Type: text/plain", "hello".getBytes(), false);
    // A body that is not a report gives empty strings, not null, for all three fields.
    assertEquals("", plain.getOriginalMessageId());
    assertEquals("", plain.getReceivedMic());
    assertEquals("", plain.getDisposition());
    assertEquals("hello", new String(plain.getData()));

    // Renaming every delimiter to b2 leaves none matching the declared boundary b1, which the test
    // expects to fail with Asn1Exception.
    String broken = REPORT.replace("--b1", "--b2");
    assertThrows(Asn1Exception.class,
        () -> new MimeMessageParser("Content-Type: " + REPORT_TYPE, broken.getBytes(), false));
  }
}
