/*
 * A callback that receives a byte range: length bytes of data, starting at offset.
 */
package DravoDor;

public interface Handler {
    void handle(byte[] data, int offset, int length);
}
