package DravoDor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Undoes an HTTP Content-Encoding.
 */
class ContentDecoder {

  /**
   * Writes the decoded data to out. Returns false, having decoded nothing usable, for an
   * encoding other than gzip, x-gzip or deflate, or for data that is not in that encoding.
   */
  public static boolean decode(byte[] data, String encoding, OutputStream out) {
    String enc = encoding == null ? "" : encoding.trim().toLowerCase();
    try {
      InputStream in;
      if (enc.equals("gzip") || enc.equals("x-gzip")) {
        in = new GZIPInputStream(new ByteArrayInputStream(data));
      } else if (enc.equals("deflate")) {
        in = new InflaterInputStream(new ByteArrayInputStream(data));
      } else {
        return false;
      }
      in.transferTo(out);
      return true;
    } catch (IOException ex) {
      return false;
    }
  }
}
