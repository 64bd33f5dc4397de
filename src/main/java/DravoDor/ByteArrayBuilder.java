/*
 * Grows a byte stream; append writes a slice of data.
 */
package DravoDor;

import java.io.ByteArrayOutputStream;

class ByteArrayBuilder extends ByteArrayOutputStream {
    void append(byte[] data, int offset, int length) {
        write(data, offset, length);
    }
}
