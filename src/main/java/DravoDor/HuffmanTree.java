package DravoDor;

/**
 * This class creates huffman trees
 */

class HuffmanTree
{
    /**
     * The huffman tree is stored in a lookup table of short integers.
     * Each index of the table either contains the decoded symbol or
     * the virtual offset in the table of the subtree, if the longest
     * huffman code of the subtree requires another index lookup.
     *
     * If the entry is a literal/length code, it contains the code in
     * the most significant 12 bits, and the length of the code in the
     * 4 least significant bits.
     *
     * If the entry contains a huffman code of length 10 to 15, we have
     * a second level lookup.  The virtual tree is stored in the same
     * table by allocating a subtable at an offset where it can't be
     * confused with literal/length code.  Such an entry contains the
     * (negative) offset in the table in the 12 most significant bits,
     * and the maximal code length of the subtable in the 4
     * least significant bits.
     *
     * The root table is indexed by the first 9 bits: it holds codes of
     * up to 9 bits directly and pointers to subtables for longer codes.
     */
    private short[] tree;

    /**
     * Builds the fixed literal/length huffman tree.
     *
     * @return null, if the code lengths don't add up, or the
     * huffman tree.
     */
    static HuffmanTree fixedLiteralTree()
    {
        try
        {
            // The lengths are 144 codes of 8 bits, 112 of 9, 24 of 7 and 8 of 8. Their code space
            // sums to exactly 1 (0.5625 + 0.21875 + 0.1875 + 0.03125), so the code is complete.
            byte[] bLengths = new byte[288];
            int i = 0;

            while (i < 144)
                bLengths[i++] = 8;

            while (i < 256)
                bLengths[i++] = 9;

            while (i < 280)
                bLengths[i++] = 7;

            while (i < 288)
                bLengths[i++] = 8;

            return new HuffmanTree(bLengths);
        }
        catch (Asn1Exception ex)
        {
            // Code 101 is what build() throws when the lengths don't add up; it is mapped to null.
            // Any other code is rethrown.
            if (ex.getCode() == 101)
                return null;
            throw ex;
        }
    }

    /**
     * Builds the fixed distance huffman tree.
     *
     * @return null, if the code lengths don't add up, or the
     * huffman tree.
     */
    static HuffmanTree fixedDistanceTree()
    {
        try
        {
            // 32 codes of 5 bits fill the 5-bit code space exactly.
            byte[] bLengths = new byte[32];
            int i = 0;

            while (i < 32)
                bLengths[i++] = 5;

            return new HuffmanTree(bLengths);
        }
        catch (Asn1Exception ex)
        {
            if (ex.getCode() == 101)
                return null;
            throw ex;
        }
    }

    /**
     * Constructs a huffman tree from the array of code lengths.
     *
     * @param bLengths the bit lengths for each code.  The bit length of
     * code n is bLengths[n].  It must be an array of size at most 288 for
     * literal/length codes and 32 for distances, and each entry must be
     * in range 0..15.
     * @throws Asn1Exception if the given array doesn't represent a
     * correct huffman tree.
     */
    HuffmanTree(byte[] bLengths) throws Asn1Exception
    {
        build(bLengths);
    }

    private void build(byte[] bLengths) throws Asn1Exception
    {
        int[] blCount = new int[16];
        int[] nextCode = new int[16];

        for (int i = 0; i < 16; i++)
            blCount[i] = 0;

        for (int i = 0; i < 16; i++)
            nextCode[i] = 0;

        for (int i = 0; i < bLengths.length; i++)
        {
            if (bLengths[i] > 0)
                blCount[bLengths[i]]++;
        }

        int code = 0;
        int treeSize = 512;

        for (int bits = 1; bits <= 15; bits++)
        {
            nextCode[bits] = code;
            // Codes are accumulated left-aligned in 16 bits, and each code of length b takes
            // 2^(16-b) of the space. For example, 32 five-bit codes give 32<<11 = 65536.
            code += blCount[bits] << (16 - bits);

            if (bits >= 10)
            {
                /* We need an extra table for bits >= 10. */
                int start = nextCode[bits] & 0x1ff80;
                int end = code & 0x1ff80;
                treeSize += (end - start) >> (16 - bits);
            }
        }

        // Only totals whose low 15 bits are zero pass. Examples are 0, a single 1-bit code
        // (0x8000) and a full code (0x10000).
        if ((code & 0x7fff) != 0)
            throw new Asn1Exception(101, "Code lengths don't add up ");

        /* Now create and fill the extra tables from longest to shortest
           * bit len.  This way the sub trees will be aligned.
           */
        this.tree = new short[treeSize];
        int treePtr = 512;

        for (int bits = 15; bits >= 10; bits--)
        {
            int end = code & 0x1ff80;
            code -= blCount[bits] << (16 - bits);
            int start = code & 0x1ff80;

            for (int i = start; i < end; i += 1 << 7)
            {
                // The offset is stored negated so decode can tell a subtable pointer (an entry
                // below 0) from a symbol entry (0 or above).
                tree[BitUtil.reverse(i)] = (short) ((-treePtr << 4) | bits);
                // Each subtable holds 2^(bits-9) entries, for example 64 for 15-bit codes.
                treePtr += 1 << (bits - 9);
            }
        }

        for (int i = 0; i < bLengths.length; i++)
        {
            int bits = bLengths[i];
            if (bits == 0)
                continue;
            code = nextCode[bits];
            int revcode = BitUtil.reverse(code);
            if (bits <= 9)
            {
                // Short codes are repeated every 2^bits slots below 512, because the unused
                // lookahead bits can take any value. A 7-bit code fills 4 slots.
                do
                {
                    tree[revcode] = (short) ((i << 4) | bits);
                    revcode += 1 << bits;
                }
                while (revcode < 512);
            }
            else
            {
                // The subtable is found through the root entry at the low 9 bits of the reversed
                // code.
                int subTree = tree[revcode & 511];
                int treeLen = 1 << (subTree & 15);
                subTree = -(subTree >> 4);
                do
                {
                    tree[subTree | (revcode >> 9)] = (short) ((i << 4) | bits);
                    revcode += 1 << bits;
                }
                while (revcode < treeLen);
            }
            // This advances to the next code of the same length, still in left-aligned 16-bit
            // form.
            nextCode[bits] = code + (1 << (16 - bits));
        }
    }

    /**
     * Reads the next symbol from input.  The symbol is encoded using the
     * huffman tree.
     * @param input the input source.
     * @return the next symbol, or -1 if not enough input is available.
     */
    public int decode(BitInput input)
    {
        int lookahead, symbol;
        if ((lookahead = input.peekBits(9)) >= 0)
        {
            if ((symbol = tree[lookahead]) >= 0)
            {
                input.dropBits(symbol & 15);
                return symbol >> 4;
            }

            int subtree = -(symbol >> 4);
            int bitlen = symbol & 15;

            // The bits above the first 9 select the entry within the subtable.
            if ((lookahead = input.peekBits(bitlen)) >= 0)
            {
                symbol = tree[subtree | (lookahead >> 9)];
                input.dropBits(symbol & 15);
                return symbol >> 4;
            }
            else
            {
                // Near the end of input, decoding retries with the bits that remain. It returns -1
                // if the symbol needs more bits than are available.
                int bits = input.getAvailableBits();
                lookahead = input.peekBits(bits);
                symbol = tree[subtree | (lookahead >> 9)];
                if ((symbol & 15) <= bits)
                {
                    input.dropBits(symbol & 15);
                    return symbol >> 4;
                }
                else
                    return -1;
            }
        }
        else
        {
            int bits = input.getAvailableBits();
            lookahead = input.peekBits(bits);
            symbol = tree[lookahead];
            if (symbol >= 0 && (symbol & 15) <= bits)
            {
                input.dropBits(symbol & 15);
                return symbol >> 4;
            }
            else
                return -1;
        }
    }
}
