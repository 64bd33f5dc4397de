package DravoDor;

/**
 * A message frame: one byte of format, one byte of flags, then the payload as a 4-byte
 * big-endian length and its bytes.
 */
class MessageBlock {
  private int format = 0;
  private int flags = 0;
  private byte[] payload = null;

  public int getFlags() {
    return flags;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  public byte[] getPayload() {
    return payload;
  }

  public void setPayload(byte[] payload) {
    this.payload = payload;
  }

  public void setFormat(int format) {
    this.format = format;
  }

  public byte[] encode() {
    BinaryBuffer out = new BinaryBuffer();
    out.append(new byte[] {(byte) format, (byte) flags});
    out.writeBytes(payload);
    return out.toByteArray();
  }

  public void decode(byte[] encoded) {
    format = encoded[0] & 0xFF;
    flags = encoded[1] & 0xFF;
    payload = new BinaryBuffer(encoded, 2, encoded.length - 2).readBytes();
  }
}
