/*
 * Feeds byte ranges to the JDK's CRC32.
 */
package DravoDor;

import java.util.zip.CRC32;

/**
 * CRC-32, as an int.
 */
class CrcChecksum implements Checksum {
    private final CRC32 crc = new CRC32();

    public void update(byte[] data, int offset, int length) {
        crc.update(data, offset, length);
    }

    public int getValue() {
        // Values at or above 2^31 come out negative.
        return (int) crc.getValue();
    }
}
