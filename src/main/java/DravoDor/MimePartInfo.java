package DravoDor;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeBodyPart;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * One part of a MimeDocument: its header block, its media type and, once selected, its content.
 */
class MimePartInfo {
  private final MimeBodyPart part;
  private byte[] content = MimeBase.EMPTY_BYTES;

  MimePartInfo(MimeBodyPart part) {
    this.part = part;
  }

  /** The part's header block, one "Name: value" line each. */
  public String getText() {
    try {
      StringBuilder sb = new StringBuilder();
      Enumeration lines = part.getAllHeaderLines();
      while (lines.hasMoreElements()) {
        sb.append(lines.nextElement()).append("\r\n");
      }
      return sb.toString();
    } catch (MessagingException ex) {
      throw new Asn1Exception(ex);
    }
  }

  /** The media type without its parameters, "text/plain" when the part has none. */
  public String getContentType() {
    try {
      String type = part.getContentType();
      int semi = type.indexOf(';');
      return (semi < 0 ? type : type.substring(0, semi)).trim();
    } catch (MessagingException ex) {
      throw new Asn1Exception(ex);
    }
  }

  /** The content read by the last select, empty before it. */
  public byte[] getContent() {
    return content;
  }

  void select() {
    try (InputStream in = part.getInputStream()) {
      content = in.readAllBytes();
    } catch (MessagingException | IOException ex) {
      throw new Asn1Exception(ex);
    }
  }
}
