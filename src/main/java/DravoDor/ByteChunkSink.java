/*
 * Declares the contract for an endpoint that moves raw bytes in and out, in plain or framed
 * chunks, and reports failures.
 */
package DravoDor;

interface ByteChunkSink {

  int readInto(byte[] buffer, int offset, int length) throws Asn1Exception;

  void writeFrame(byte[] data, int offset, int length, int state, int protocol) throws Asn1Exception;

  void writeBytes(byte[] data);

  void reportError(Asn1Exception error);

  void finish();

  void setBlocking(boolean blocking);

  void reset();

}
