package DravoDor;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A MIME entity: its header block (the message) and its body (the content). parse splits a
 * multipart body into parts; a part's content is read when the part is selected.
 */
class MimeDocument {
  private String message = "";
  private byte[] content = MimeBase.EMPTY_BYTES;
  private final Vector parts = new Vector();

  /** The document raises no events, so neither the listener nor the owner is kept. */
  MimeDocument(Object listener, Object owner) {
  }

  public void setMessage(String message) {
    this.message = message == null ? "" : message;
  }

  public String getMessage() {
    return message;
  }

  public void setContent(byte[] content) {
    this.content = content == null ? MimeBase.EMPTY_BYTES : content;
  }

  /**
   * With no header block set, the headers are read from the start of the content, up to the
   * first empty line. A body that is not multipart has no parts; a multipart body whose boundary
   * is not found fails.
   */
  public void parse() {
    parts.clear();
    if (StringUtils.isEmpty(message)) {
      String text = new String(content, StandardCharsets.ISO_8859_1);
      Matcher blank = Pattern.compile("\r?\n\r?\n").matcher(text);
      if (blank.find()) {
        message = text.substring(0, blank.start());
        content = Arrays.copyOfRange(content, blank.end(), content.length);
      }
    }
    Vector headers = new Vector();
    HeaderList.parse(headers, message);
    String type = HeaderUtil.getHeader(headers, "Content-Type");
    if (!type.toLowerCase().startsWith("multipart/")) {
      return;
    }
    try {
      MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(content, type));
      for (int i = 0; i < multipart.getCount(); i++) {
        parts.addElement(new MimePartInfo((MimeBodyPart) multipart.getBodyPart(i)));
      }
    } catch (MessagingException ex) {
      throw new Asn1Exception(ex);
    }
  }

  public Vector getParts() {
    return parts;
  }

  public Vector getPartList() {
    return parts;
  }

  /** Reads the part's content, decoded from its Content-Transfer-Encoding. */
  public void selectPart(int index) {
    getPart(index).select();
  }

  public MimePartInfo getPart(int index) {
    return (MimePartInfo) parts.elementAt(index);
  }
}
