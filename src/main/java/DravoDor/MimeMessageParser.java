package DravoDor;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * <code>MimeMessageParser</code> parses a MIME message and provides read access to
 * individual sections and headers of the message.
 */
public class MimeMessageParser
    extends MimeBase {

  private String disposition = "";
  private String textPart = "";
  private String receivedMic = "";
  private String originalMessageId = "";
  private String contentType = "";
  private byte[] content = EMPTY_BYTES;
  private String preamble = "";
  private boolean isSigned = false;
  private String protocol = "";
  private Vector parts = new Vector();
  private int index = 0;

  /**
   * Constructs an empty <code>MimeMessageParser</code>
   */
  public MimeMessageParser() {
    super();
  }

  /**
   * Constructs a MimeMessage from the given header and byte array.
   * @param msgHeader The contentType header
   * @param requestData The byte array containing the Mime representation of the
   * document.
   * @param isGzip set this flag to true to decode the content according to its Content-Encoding header.
   */
  MimeMessageParser(String msgHeader, byte[] requestData, boolean isGzip) {
    super();

    // Decoding is done only when asked for and when there is a header to read Content-Encoding
    // from.
    if (isGzip && !StringUtils.isEmpty(msgHeader)){

       Vector headers = new Vector();
       HeaderList.parse(headers, msgHeader);
       HeaderField httpHeader = HeaderList.find(headers,
          "Content-Encoding");

       if (httpHeader != null){
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         boolean decoded = ContentDecoder.decode(requestData,
            httpHeader.getValue(), out);

         // If decoding fails, the original bytes and header are used unchanged.
         if (decoded){

           requestData = out.toByteArray();

           // The encoding header is removed and any Content-Length is updated, so the header
           // matches the decoded body.
           headers.removeElement(httpHeader);

           //set the content-length header
           httpHeader = HeaderList.find(headers,
              "Content-Length");

           if (httpHeader != null){
             long newContentLength = requestData.length;

             httpHeader.setValue(newContentLength + "");

           }

           msgHeader = HeaderList.format(headers);

          }
        }
    }

    contentType = msgHeader;
    content = requestData;
    MimeDocument doc =
        new MimeDocument(null,
                         new Object());
    doc.setMessage(contentType);
    doc.setContent(content);
    doc.parse();
    // take the content type as parsed by the document
    contentType = doc.getMessage();
    parts.clear();
    parts.addAll(doc.getParts());

    //check the top level content type is multipart/signed
    isSigned = contentType.toLowerCase().indexOf("multipart/signed") != -1;

    // For a signed message the protocol parameter is saved. The first part is then parsed as the
    // document, so the searches below look inside the signed content.
    if (isSigned) {
      protocol = "";
      Vector v0 = new Vector();
      HeaderList.parse(v0, contentType);
      String header = HeaderUtil.getHeader(v0, "Content-Type");
      // With no ";" in the header, indexOf gives -1 and the whole header is parsed as parameters.
      header = header.substring(header.indexOf(";") + 1);
      v0 = HeaderParam.parseParams(header);
      for (int j = 0; j < v0.size(); j++) {
        HeaderParam hp = (HeaderParam) v0.elementAt(j);
        if (hp.hasName("protocol")) {
          protocol = hp.getValue();
        }
      }
      doc.selectPart(0);
      MimePartInfo part = doc.getPart(0);
      doc.setMessage(part.getText());
      doc.setContent(part.getContent());
      doc.parse();
    }

    // Runs only for the side effect of selectPart on each part.
    for (int i = 0; i < doc.getPartList().size(); i++) {
      doc.selectPart(i);
    }

    //find the first part that is text
    for (int i = 0; i < doc.getPartList().size(); i++) {
      MimePartInfo part = doc.getPart(i);
      // Only the first part whose type starts with text/ is kept.
      if (part.getContentType().toLowerCase().startsWith("text/")) {
        textPart = StringUtils.toText(doc.getPart(i).getContent()
);
        break;
      }
    }

    //find disposition message
    for (int i = 0; i < doc.getPartList().size(); i++) {
      MimePartInfo part = doc.getPart(i);
      if (part.getContentType().toLowerCase().equals("message/disposition-notification")) {
        disposition = StringUtils.toText(doc.getPart(i).getContent());
        break;
      }
    }

    // retrieve the disposition mic
    Vector v = new Vector();

    // With no disposition part this parses "", so both values read below come from an empty header
    // list.
    HeaderList.parse(v, disposition);

    receivedMic = HeaderUtil.getHeader(v, "Received-Content-MIC");

    String messageID = HeaderUtil.getHeader(v, "Original-Message-ID");

    final int length = messageID.length();

    // A leading '<' is dropped, and so is the last character, so "<id@host>" becomes "id@host".
    final int start = (messageID.startsWith("<")) ? 1 : 0;
    final int end = (messageID.startsWith("<")) ? (length - 1) : length;

    originalMessageId = messageID.substring(start, end);

  }

  /**
   * Gets the the content type of the main body part.
   * @return A string representing the content type such as "text/html"
   */
  public String getContentType() {
    return contentType;
  }

  /**
   * Gets the bytes of the main body part.
   * @return A byte array containing the bytes of the main body part hopefully in the format
   * described by <code>getContentType</code>
   */
  public byte[] getData() {
    return content;
  }

  /**
   * Gets the message/disposition-notification part of the msg.
   * @return the text of that part, "" if there is none
   */
  public String getDisposition() {
    return disposition;
  }

  /**
   * Gets the Received-Content-MIC of the disposition notification.
   * @return the MIC and its algorithm, "" if there is none
   */
  public String getReceivedMic() {
    return receivedMic;
  }

  /**
   * Gets the Original-Message-ID of the msg.
   * @return A string representing the Original-Message-ID of the msg.
   */
  public String getOriginalMessageId() {
    return originalMessageId;
  }

  /**
   * Gets the preamble that preceded the MIME parts.
   * @return A string representing the preamble text,
   * "" if it didn't exist
   */
  public String getPreamble() {
    return preamble;
  }
}
