/*
 * Message block that carries a decoded byte payload. encode writes the payload through a
 * BinaryBuffer, sets format 6 and lets the base class finish. decode runs the base decode, then
 * reads the bytes back. Bit 0 of the flags marks compression.
 */
package DravoDor;

class PayloadBlock extends MessageBlock {
  private byte[] decodedPayload = null;
  
  public void setDecodedPayload(byte[] decodedPayload) {
    this.decodedPayload = decodedPayload;
  }
  
  public byte[] getDecodedPayload() {
    return decodedPayload;
  }
  
  public boolean isCompressed() {
    return (getFlags() & 0x1) == 1;
  }
  
  public void setCompressed() {
    int flags = getFlags();
    // ORing keeps every other flag bit. Nothing in this class clears the bit again.
    setFlags(flags |= 0x1);
  }
  
  @Override
  public byte[] encode() {
    BinaryBuffer out = new BinaryBuffer();
    out.writeBytes(decodedPayload);
    setFormat(6);
    setPayload(out.toByteArray());
    return super.encode();
  }
  
  @Override
  public void decode(byte[] encodedPayload) {
    super.decode(encodedPayload);
    BinaryBuffer in = new BinaryBuffer(getPayload());
    decodedPayload = in.readBytes();
  }
}
