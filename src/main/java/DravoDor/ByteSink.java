/*
 * Declares a byte output target that writes array ranges, flushes and takes a handler.
 */
package DravoDor;

public interface ByteSink {
   void flush();

   void write(byte[] buffer, int offset, int length);

   void writeFully(byte[] buffer, int offset, int length);

   void setHandler(Handler handler);
}
