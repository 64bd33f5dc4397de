/*
 * Gathers ints by appending other buffers, counting both length and offset as occupied slots and
 * keeping the last non-null error.
 */
package DravoDor;

public class GrowableIntBuffer {
  public int[] values;
  public int length = 0;
  public int offset = 0;
  public Exception error;

  public void append(GrowableIntBuffer buf) {
    ensureCapacity(buf.length + buf.offset);
    if (buf.values != null)
      System.arraycopy(buf.values, 0, values, this.length + this.offset, buf.length + buf.offset);
    else {
      // A source with no array counts as buf.length ones.
      for (int i = 0; i < buf.length; i++)
        values[this.length + this.offset + i] = 1;
    }
    this.length += buf.length;
    this.offset += buf.offset;

    if (buf.error != null)
      this.error = buf.error;
  }

  private void ensureCapacity(int size) {
    if (values == null)
      values = new int[1024];
    // Starts at 1024 and doubles until size + length + offset fits; for example, 1500 needs 2048.
    // A doubling that overflows is clamped to Integer.MAX_VALUE.
    while (values.length < size + length + offset) {
      if (values.length == Integer.MAX_VALUE)
        return;
      int newLength = values.length << 1;
      if (newLength < 0)
        newLength = Integer.MAX_VALUE;
      int[] vals = new int[newLength];
      System.arraycopy(values, 0, vals, 0, length + offset);
      values = vals;
    }
  }
}
