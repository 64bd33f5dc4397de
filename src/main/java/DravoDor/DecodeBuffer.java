/*
 * Decodes a raw deflate stream step by step as a state machine. Whenever BitInput cannot supply
 * the bits a step needs, decode returns, and mode plus the partial values kept in fields let the
 * next call resume at that same step. Decoded bytes go into a 64 KiB ring window. The window is
 * both the history that back-references copy from and the queue that readInto drains. Callers
 * append input and read until 0 comes back, using canFill, setEof and isEmpty to decide whether
 * more input is needed.
 */
package DravoDor;

/**
 * A raw deflate (RFC 1951) decoder fed in pieces: append hands it compressed bytes, readInto takes
 * the decoded ones. Decoding stops where the input runs out and goes on from there when more is
 * appended.
 */
class DecodeBuffer {
    /**
     * Base match length for each length code 257-285, indexed by code minus 257; the entry in
     * LENGTH_EXTRA gives how many extra bits are added to it. For example, code 265 is index 8:
     * base 11 plus 1 extra bit gives 11 or 12.
     */
    private static final int[] LENGTH_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
        35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
    private static final int[] LENGTH_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
        3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
    /**
     * Base distance for each distance code 0-29, with DISTANCE_EXTRA giving the number of extra
     * bits. For example, code 4 is base 5 plus one bit, so 5 or 6.
     */
    private static final int[] DISTANCE_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
        257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    private static final int[] DISTANCE_EXTRA = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
        7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    /**
     * The order in which a dynamic block sends the 3-bit lengths of the 19 code-length symbols.
     * CODE_LENGTHS stores each value at the symbol this array names, so entries that are not sent
     * stay zero.
     */
    private static final int[] CODE_LENGTH_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    /**
     * Decoder states: mode holds the step that decode resumes at, and DONE is set only after the
     * final block ends.
     */
    private static final int BLOCK_HEADER = 0;
    private static final int STORED_LENGTH = 1;
    private static final int STORED = 2;
    private static final int DYNAMIC_HEADER = 3;
    private static final int CODE_LENGTHS = 4;
    private static final int LENGTHS = 5;
    private static final int REPEAT = 6;
    private static final int SYMBOL = 7;
    private static final int LENGTH_BITS = 8;
    private static final int DISTANCE = 9;
    private static final int DISTANCE_BITS = 10;
    private static final int DONE = 11;

    private final BitInput input = new BitInput();
    // The last 64 KiB written: the 32 KiB that matches may reach back into, and the bytes not read yet.
    private final byte[] window = new byte[65536];
    /**
     * The next ring slot to write, kept within 0..65535 by masking with 0xFFFF.
     */
    private int writePosition = 0;
    /**
     * The number of decoded bytes not yet handed out by readInto; they sit just behind
     * writePosition.
     */
    private int pending = 0;
    private boolean eof = false;

    private int mode = BLOCK_HEADER;
    private boolean lastBlock;
    private int storedLeft;
    private int literalCount;
    private int distanceCount;
    private int codeLengthCount;
    /**
     * Scratch space shared by both stages: first it holds the 19 code-length lengths, then the
     * literal and distance lengths together. It is sized 320, which is 288 literal plus 32
     * distance lengths, the most that HLIT and HDIST can announce.
     */
    private final byte[] lengths = new byte[320];
    private int lengthIndex;
    private int repeatSymbol;
    private HuffmanTree literalTree;
    private HuffmanTree distanceTree;
    private HuffmanTree codeLengthTree;
    /**
     * Holds the length-code index while the length bits are read, then is reused for the distance
     * code.
     */
    private int code;
    private int length;

    void append(byte[] data, int offset, int count) {
        input.append(data, offset, count);
    }

    void setEof() {
        eof = true;
    }

    /**
     * True when the stream has ended and every decoded byte has been read.
     */
    boolean isEmpty() {
        return mode == DONE && pending == 0;
    }

    /**
     * True while more input can be taken: the stream has not ended and no end of input was set.
     */
    boolean canFill() {
        return !eof && mode != DONE;
    }

    int readInto(byte[] buffer, int offset, int count) {
        decode();
        int n = Math.min(count, pending);
        // The unread bytes start pending places behind writePosition, and masking wraps negative
        // positions. For example, writePosition 5 with pending 10 starts at 65531.
        int from = (writePosition - pending) & 0xFFFF;
        for (int i = 0; i < n; i++) {
            buffer[offset + i] = window[(from + i) & 0xFFFF];
        }
        pending -= n;
        return n;
    }

    /**
     * Up to count input bytes that follow the compressed data, such as a format's footer.
     */
    byte[] takeBytes(int count) {
        return input.takeBytes(count);
    }

    private void output(int b) {
        window[writePosition] = (byte) b;
        writePosition = (writePosition + 1) & 0xFFFF;
        pending++;
    }

    /**
     * Takes the bits only when all count of them are available. A negative result leaves the input
     * untouched, so the step can be retried after more bytes are appended.
     */
    private int bits(int count) {
        int value = input.peekBits(count);
        if (value >= 0) {
            input.dropBits(count);
        }
        return value;
    }

    private static Asn1Exception invalid() {
        return new Asn1Exception(103, "The compressed data is invalid.");
    }

    private void decode() {
        // Room is kept for the longest match (258 bytes) ahead of the bytes not read yet.
        while (pending <= window.length - 258) {
            int value;
            switch (mode) {
            case BLOCK_HEADER:
                if ((value = bits(3)) < 0) {
                    return;
                }
                lastBlock = (value & 1) != 0;
                // The 3 header bits hold BFINAL in bit 0 and BTYPE above it: 0 is stored, 1 is
                // fixed Huffman, 2 is dynamic, and 3 is rejected.
                if (value >> 1 == 0) {
                    // A stored block starts on a byte boundary, so the rest of the current byte is
                    // dropped before LEN.
                    input.skipToByte();
                    mode = STORED_LENGTH;
                } else if (value >> 1 == 1) {
                    literalTree = HuffmanTree.fixedLiteralTree();
                    distanceTree = HuffmanTree.fixedDistanceTree();
                    mode = SYMBOL;
                } else if (value >> 1 == 2) {
                    mode = DYNAMIC_HEADER;
                } else {
                    throw invalid();
                }
                break;
            case STORED_LENGTH:
                // LEN and NLEN are read only once all 32 bits are present, so the pair is never
                // split across calls. NLEN must be the one's complement of LEN.
                if (input.getAvailableBits() < 32) {
                    return;
                }
                storedLeft = bits(16);
                if ((bits(16) ^ 0xFFFF) != storedLeft) {
                    throw invalid();
                }
                mode = STORED;
                break;
            case STORED:
                // Stored bytes are copied one per pass, so the room check at the top of the loop
                // still applies to each byte.
                if (storedLeft == 0) {
                    mode = lastBlock ? DONE : BLOCK_HEADER;
                    break;
                }
                if ((value = bits(8)) < 0) {
                    return;
                }
                output(value);
                storedLeft--;
                break;
            case DYNAMIC_HEADER:
                // HLIT, HDIST and HCLEN take 5+5+4 = 14 bits, checked up front for the same
                // reason. For example, the fields 29, 0 and 14 give 286 literal codes, 1 distance
                // code and 18 code-length codes.
                if (input.getAvailableBits() < 14) {
                    return;
                }
                literalCount = bits(5) + 257;
                distanceCount = bits(5) + 1;
                codeLengthCount = bits(4) + 4;
                java.util.Arrays.fill(lengths, (byte) 0);
                lengthIndex = 0;
                mode = CODE_LENGTHS;
                break;
            case CODE_LENGTHS:
                if (lengthIndex == codeLengthCount) {
                    // Only the first 19 entries form the code-length tree. The array is then
                    // cleared because the literal and distance lengths reuse it.
                    codeLengthTree = new HuffmanTree(java.util.Arrays.copyOf(lengths, 19));
                    java.util.Arrays.fill(lengths, (byte) 0);
                    lengthIndex = 0;
                    mode = LENGTHS;
                    break;
                }
                if ((value = bits(3)) < 0) {
                    return;
                }
                lengths[CODE_LENGTH_ORDER[lengthIndex++]] = (byte) value;
                break;
            case LENGTHS:
                // Literal and distance lengths arrive as one run, so they are split at
                // literalCount once the whole run is filled.
                if (lengthIndex == literalCount + distanceCount) {
                    literalTree = new HuffmanTree(java.util.Arrays.copyOf(lengths, literalCount));
                    distanceTree = new HuffmanTree(java.util.Arrays.copyOfRange(lengths, literalCount, lengthIndex));
                    mode = SYMBOL;
                    break;
                }
                if ((value = codeLengthTree.decode(input)) < 0) {
                    return;
                }
                // Symbols 0-15 are lengths themselves. Symbols 16-18 are repeat codes whose extra
                // bits are read in REPEAT, after the symbol itself is consumed.
                if (value < 16) {
                    lengths[lengthIndex++] = (byte) value;
                } else {
                    repeatSymbol = value;
                    mode = REPEAT;
                }
                break;
            case REPEAT: {
                // 16 repeats the previous length 3-6 times, 17 and 18 give 3-10 and 11-138 zeros.
                int extra = repeatSymbol == 16 ? 2 : repeatSymbol == 17 ? 3 : 7;
                if ((value = bits(extra)) < 0) {
                    return;
                }
                int count = value + (repeatSymbol == 18 ? 11 : 3);
                // Repeating the previous length needs a previous one, and no run may pass the
                // announced total. For example, symbol 18 with extra value 127 writes 11 + 127 =
                // 138 zeros.
                if (repeatSymbol == 16 && lengthIndex == 0 || lengthIndex + count > literalCount + distanceCount) {
                    throw invalid();
                }
                byte repeated = repeatSymbol == 16 ? lengths[lengthIndex - 1] : 0;
                for (int i = 0; i < count; i++) {
                    lengths[lengthIndex++] = repeated;
                }
                mode = LENGTHS;
                break;
            }
            case SYMBOL:
                if ((value = literalTree.decode(input)) < 0) {
                    return;
                }
                // Below 256 is a literal byte, 256 ends the block, and 257-285 is a match length
                // code; anything higher is rejected.
                if (value < 256) {
                    output(value);
                } else if (value == 256) {
                    mode = lastBlock ? DONE : BLOCK_HEADER;
                } else if (value < 286) {
                    code = value - 257;
                    mode = LENGTH_BITS;
                } else {
                    throw invalid();
                }
                break;
            case LENGTH_BITS:
                if ((value = bits(LENGTH_EXTRA[code])) < 0) {
                    return;
                }
                length = LENGTH_BASE[code] + value;
                mode = DISTANCE;
                break;
            case DISTANCE:
                if ((code = distanceTree.decode(input)) < 0) {
                    return;
                }
                if (code >= 30) {
                    throw invalid();
                }
                mode = DISTANCE_BITS;
                break;
            case DISTANCE_BITS:
                if ((value = bits(DISTANCE_EXTRA[code])) < 0) {
                    return;
                }
                // The distance counts back from the next write slot. The copy goes byte by byte
                // with each source index masked, so a distance shorter than the length repeats
                // bytes just written. For example, distance 1 with length 5 writes the last byte
                // five more times.
                int from = writePosition - DISTANCE_BASE[code] - value;
                for (int i = 0; i < length; i++) {
                    output(window[(from + i) & 0xFFFF]);
                }
                mode = SYMBOL;
                break;
            // Only DONE reaches here, so decoding stops with no further output.
            default:
                return;
            }
        }
    }
}
