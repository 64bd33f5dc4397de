/*
 * Declares read and write operations over a byte-array range given by offset and length, each
 * taking one extra boolean flag that implementations interpret.
 */
package DravoDor;

public interface ByteStreamIO
{
	public void readFully(byte[] buffer, int offset, int length, boolean throwIfShort);
	public void readFullyOptional(byte[] buffer, int offset, int length, boolean ignoreIOExceptions);
	public void writeBytes(byte[] data, int offset, int length, boolean discardOutput);
	public void writeBytesOptional(byte[] data, int offset, int length, boolean discardOutput);
}
