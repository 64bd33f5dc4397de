/*
 * Decodes one ASN.1 element (tag, length, contents) from a byte array, possibly over several calls
 * as more bytes arrive, and re-encodes it through DerWriter. decodeAt drives the work: readLength
 * parses the header, checkExpectedTag compares tags, readContent copies the contents and
 * readEndOfContents records where the element ends. The lengthParsed and complete flags carry
 * progress between calls, so callers must pass back the offset each call returned. decodeFrom is a
 * separate one-shot path that takes the tag and contents straight from a whole buffer.
 */
package DravoDor;

import java.util.Hashtable;

class Asn1Decoder {
  /**
   * Shared by every instance; filled once by the static block at class load and read through
   * lookupOidName.
   */
  public static Hashtable oidNames = new Hashtable();
  /**
   * Tag written by encodeTo, and the tag a decoded element must match when checkTag is set;
   * decodeFrom and acceptTag overwrite it.
   */
  int expectedTag = 5;
  byte[] contents = new byte[0];
  boolean checkTag = true;
  boolean valid = true;
  /**
   * Tag byte plus length octets, set by readLength for definite lengths; hasMoreContent uses it to
   * find where the element ends.
   */
  int headerLength = 0;
  int tag = 0;
  int contentLength = 0;
  boolean indefinite = false;
  boolean lengthParsed = false;
  boolean complete = false;
  /**
   * startOffset is where the element's tag byte sits and endOffset the first byte after the
   * element; sliceContent copies the range between them.
   */
  private int startOffset = 0;
  private int endOffset = 0;

  public static String lookupOidName(String oid) {
    return (String) CollectionUtils.get(oidNames, oid);
  }

  public void decodeFrom(byte[] data) {
    this.setValid(true);
    this.setExpectedTag(data[0] & 255);
    int len = data[1] & 255;
    // Short form: contents start at index 2. In both branches every byte after the header is kept,
    // whatever the length value says.
    if (len < 128) {
      this.contents = ByteArrayUtils.subArray(data, 2, data.length - 2);
    } else {
      // Long form: the low 7 bits count the length octets that follow, and those are skipped; e.g.
      // 0x82 gives n = 2 and contents from index 4.
      int n = len & 127;
      this.contents = ByteArrayUtils.subArray(data, 2 + n, data.length - 2 - n);
    }
  }

  public void setExpectedTag(int tag) {
    this.expectedTag = tag;
  }

  public void setCheckTag(boolean check) {
    this.checkTag = check;
  }

  public void setValid(boolean value) {
    this.valid = value;
  }

  public boolean isValid() {
    return this.valid;
  }

  public void encodeTo(DerWriter writer) throws Asn1Exception {
    writer.writeValue(this.contents, this.expectedTag);
  }

  public void decodeRequired(byte[] data) throws Asn1Exception {
    this.decodeAt(data, 0);
    // decodeAt leaves complete false when the buffer holds fewer bytes than the header or contents
    // need.
    if (!this.complete) {
      throw new Asn1Exception(447, "No more data.");
    }
  }

  public int decodeAt(byte[] data, int offset) throws Asn1Exception {
    if (this.complete) {
      return offset;
    } else {
      if (!this.lengthParsed) {
        this.startOffset = offset;
        offset = this.readLength(data, offset);
        // Header not yet all in the buffer; nothing is consumed and the caller retries with more
        // data.
        if (!this.lengthParsed) {
          return offset;
        }

        if (this.checkTag) {
          this.checkExpectedTag();
        }
      }

      // When the contents are not all present, readContent returns offset unchanged, so a later
      // call must pass the offset just after the header.
      offset = this.readContent(data, offset);
      if (this.complete) {
        this.onComplete();
      }

      return offset;
    }
  }

  protected int readContent(byte[] data, int offset) {
    if (this.indefinite) {
      throw new Asn1Exception(702, "Not implemented.");
    } else {
      // Contents are copied only once all contentLength bytes are present; a partial body is never
      // stored.
      if (this.lengthParsed && offset + this.contentLength <= data.length) {
        this.contents = ByteArrayUtils.subArray(data, offset, this.contentLength);
        offset += this.contentLength;
        this.complete = true;
        return this.readEndOfContents(data, offset);
      } else {
        return offset;
      }
    }
  }

  protected void onComplete() {
  }

  protected void appendContent(byte[] data, int startIndex, int length) {
    byte[] tmp = new byte[this.contents.length + length];
    System.arraycopy(this.contents, 0, tmp, 0, this.contents.length);
    System.arraycopy(data, startIndex, tmp, this.contents.length, length);
    this.contents = tmp;
  }

  public byte[] sliceContent(byte[] packet) {
    // Copies the element's whole encoding, header included, from the same packet it was decoded
    // from; endOffset is set only by readEndOfContents, so this needs a completed decode.
    return ByteArrayUtils.subArray(packet, this.startOffset, this.endOffset - this.startOffset);
  }

  public int readLength(byte[] data, int offset) {
    // Needs the tag and first length byte; with fewer, lengthParsed stays false and the offset is
    // returned unchanged.
    if (data.length - offset < 2) {
      return offset;
    } else {
      this.tag = this.unsignedByteAt(data, offset++);
      int n = 1;
      // Low five bits all set would mean further tag bytes follow; that form is rejected.
      if ((this.tag & 31) == 31) {
        throw new Asn1Exception(305, "Unsupported version.");
      } else {
        int b = this.unsignedByteAt(data, offset++);
        ++n;
        // -33 clears bit 0x20, so a tag and length byte both zero apart from that bit finish the
        // element here, without setting lengthParsed or a content length.
        this.complete = (this.tag & -33) == 0 && (b & -33) == 0;
        if (this.complete) {
          return offset;
        } else {
          // High bit set: the low seven bits give how many length octets follow, and zero means
          // indefinite length.
          if ((b & 128) > 0) {
            byte b2 = (byte) (b & -129);
            this.indefinite = b2 == 0;
            if (this.indefinite) {
              this.lengthParsed = true;
              return offset;
            }

            // More than four length octets could not fit in an int.
            if (b2 > 4) {
              throw new Asn1Exception(446, "Error decoding.");
            }

            this.contentLength = 0;
            // Length octets not all present: rewind to the tag byte so the whole header is read
            // again on the next call.
            if (offset + b2 > data.length) {
              return offset - 2;
            }

            // Big-endian accumulation: 0x82 0x01 0x00 gives contentLength 256 and headerLength 4.
            for (int i = 0; i < b2; ++i) {
              this.contentLength = this.contentLength << 8 | this.unsignedByteAt(data, offset++);
              ++n;
            }
          } else {
            this.contentLength = b;
          }

          this.lengthParsed = true;
          this.headerLength = n;
          return offset;
        }
      }
    }
  }

  protected int unsignedByteAt(byte[] data, int index) {
    return data[index] & 255;
  }

  public byte[] getEncodedBytes() {
    return this.encodeToDer().value;
  }

  public DerBytes encodeToDer() throws Asn1Exception {
    DerWriter w = new DerWriter();
    this.encodeTo(w);
    return w.toDerBytes();
  }

  public int readEndOfContents(byte[] data, int offset) {
    if (this.indefinite) {
      // Fewer than two bytes left for the end-of-contents pair: wait for more input without
      // marking the element complete.
      if (offset + 1 >= data.length) {
        return offset;
      }

      if (this.unsignedByteAt(data, offset) != 0 || this.unsignedByteAt(data, offset + 1) != 0) {
        throw new Asn1Exception(446, "Error decoding.");
      }

      offset += 2;
    }

    this.complete = true;
    return this.endOffset = offset;
  }

  protected void checkExpectedTag() throws Asn1Exception {
    // Bit 0x20 is cleared in both tags first, so primitive and constructed forms of the same tag
    // match, e.g. 0x10 and 0x30.
    if ((this.tag & -33) != (this.expectedTag & -33)) {
      throw new Asn1Exception(222, "ASN type mismatch. Expected: " + this.expectedTag + " Found: " + this.tag);
    }
  }

  public void acceptTag() {
    // Lets encodeTo re-emit whatever tag was actually read.
    this.expectedTag = this.tag;
  }

  public boolean hasMoreContent(byte[] data, int indexInPacket) {
    // Indefinite length: content remains while at least two bytes are left and they are not both
    // zero.
    if (this.indefinite) {
      return indexInPacket + 1 < data.length && !((data[indexInPacket] & 255) == 0 && (data[indexInPacket + 1] & 255) == 0);
    } else {
      // Definite length: e.g. startOffset 10, headerLength 2, contentLength 5 gives true for
      // indexes below 17.
      return indexInPacket < this.startOffset + this.headerLength + this.contentLength;
    }
  }

  static {
    CollectionUtils.put(oidNames, "1.2.840.113549.1.9.1", "E");
    CollectionUtils.put(oidNames, "2.5.4.3", "CN");
    CollectionUtils.put(oidNames, "2.5.4.6", "C");
    CollectionUtils.put(oidNames, "2.5.4.7", "L");
    CollectionUtils.put(oidNames, "2.5.4.8", "S");
    CollectionUtils.put(oidNames, "2.5.4.9", "STREET");
    CollectionUtils.put(oidNames, "2.5.4.10", "O");
    CollectionUtils.put(oidNames, "2.5.4.11", "OU");
    CollectionUtils.put(oidNames, "2.5.4.12", "T");
    CollectionUtils.put(oidNames, "2.5.4.17", "PostalCode");
    CollectionUtils.put(oidNames, "2.5.4.20", "Phone");
    CollectionUtils.put(oidNames, "2.5.4.4", "SN");
    CollectionUtils.put(oidNames, "2.5.4.42", "G");
    CollectionUtils.put(oidNames, "2.5.4.43", "I");
    CollectionUtils.put(oidNames, "0.9.2342.19200300.100.1.25", "DC");
    CollectionUtils.put(oidNames, "0.9.2342.19200300.100.1.1", "UID");
    CollectionUtils.put(oidNames, "2.5.4.5", "SERIALNUMBER");
  }
}
