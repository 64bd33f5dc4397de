/*
 * A running checksum: feed bytes through update, then read getValue.
 */
package DravoDor;

interface Checksum {
    void update(byte[] data, int offset, int length);

    int getValue();
}
