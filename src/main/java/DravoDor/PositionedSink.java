/*
 * Byte sink with a movable write position, a reported size and an underlying OutputStream.
 */
package DravoDor;

import java.io.OutputStream;

interface PositionedSink {
  void write(byte[] data, int offset, int len);
  
  long getSize();
  
  void setPosition(long pos);
  
  OutputStream getStream();
  
  long getPosition();
}
