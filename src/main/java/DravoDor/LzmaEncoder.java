/*
 * Encodes bytes with the LZMA scheme. Each step asks the subclass's getNextSymbol for a literal, a
 * repeat of one of four recent distances, or a new match, then writes the decision bits and
 * payload through the shared range encoder. Literals go through per-context LiteralSubCoders and
 * lengths through two LengthEncoders. Distances go through position-slot trees, reverse-tree
 * footers, direct bits and an align tree. Cached price tables, read by the pricing helpers, are
 * rebuilt by updatePrices once their countdown counters run out. readPos and nowPos track bytes
 * read ahead from the match finder and bytes counted as done.
 */
package DravoDor;

/**
 * LZMA compressor
 * <p/>
 * Subclasses select the strategy for generating the compressed block.
 * Instances of these classes should be created via static method "create()". 
 */
public abstract class LzmaEncoder extends EncoderBase
{

    /**
     * Keeps one LiteralSubCoder per literal context; which one a byte uses comes from
     * getSubCoderIndex of the previous byte and the position.
     */
    class LiteralEncoder extends LiteralBase
    {
        class LiteralSubCoder extends SubBase
        {
            private LiteralSubCoder()
            {
                super();
            }

            void encode()
            {
                // The added 0x100 marks where the eight data bits start. After each shift,
                // symbol>>>8 is the prefix of bits already sent and serves as the context index,
                // and the loop stops after exactly eight bits when symbol reaches 0x10000. For
                // byte 0x41 the first context is 1 and the first bit sent is 0.
                int symbol = matchFinder.getByte(readPos) | 0x100;

                if (stateMachine.isCharState())
                {
                    do
                    {
                        rangeEncoder.encodeBit(probs, symbol >>> 8,
                                (symbol >>> 7) & 1);
                        symbol <<= 1;
                    } while (symbol < 0x10000);
                }
                else
                {
                    // In the non-char state the byte fetched at reps[0] + 1 + readPos is used as
                    // extra context while coding the literal.
                    int matchByte = matchFinder.getByte(reps[0] + 1 + readPos);
                    int offset = 0x100;
                    int matchBit;
                    int bit;

                    do
                    {
                        matchByte <<= 1;
                        matchBit = matchByte & offset;
                        bit = symbol >>> 8;
                        rangeEncoder.encodeBit(probs, offset + matchBit + bit,
                                (symbol >>> 7) & 1);
                        symbol <<= 1;
                        // offset stays 0x100 while each sent bit equals the match byte's bit, so
                        // contexts come from the upper part of probs chosen by matchBit. On the
                        // first mismatch it drops to 0, and the remaining bits use the plain
                        // prefix contexts as in the other branch.
                        offset &= ~(matchByte ^ symbol);
                    } while (symbol < 0x10000);
                }

                stateMachine.updateChar();
            }

            /**
             * Sums the same eight bit prices the plain branch of encode would spend, without
             * touching the coder.
             */
            int getPrice0(int symbol)
            {
                int price = 0;
                symbol |= 0x100;

                do
                {
                    price += RangeEncoder.getPrice(probs[symbol >>> 8],
                            (symbol >>> 7) & 1);
                    symbol <<= 1;
                } while (symbol < 0x10000);

                return price;
            }

            /**
             * Price counterpart of the matched branch of encode, using the same offset rule; the
             * caller supplies the match byte.
             */
            int getMatchedPrice(int symbol, int matchByte)
            {
                int price = 0;
                int offset = 0x100;
                symbol |= 0x100;

                do
                {
                    matchByte <<= 1;
                    price += RangeEncoder.getPrice(
                            probs[offset + (matchByte & offset) + (symbol >>> 8)],
                            (symbol >>> 7) & 1);
                    symbol <<= 1;
                    offset &= ~(matchByte ^ symbol);
                } while (symbol < 0x10000);

                return price;
            }
        }

        LiteralSubCoder[] subCoders;

        /**
         * One sub-coder per combination of lc context bits and lp position bits, so lc 3 and lp 0
         * give 8.
         */
        LiteralEncoder(int lc, int lp)
        {
            super(lc, lp);
            subCoders = new LiteralSubCoder[1 << (lc + lp)];
            for (int i = 0; i < subCoders.length; ++i)
                subCoders[i] = new LiteralSubCoder();
        }

        void reset()
        {
            for (int i = 0; i < subCoders.length; ++i)
                subCoders[i].reset();
        }

        /**
         * The first byte of a stream uses sub-coder 0 directly instead of getSubCoderIndex.
         */
        void encodeFirst()
        {
            assert readPos >= 0;
            subCoders[0].encode();
        }

        void encodeMatched()
        {
            assert readPos >= 0;
            int i = 1 + readPos;
            // index is the match finder position minus the bytes still read ahead, and the byte at
            // 1 + readPos fills the prevByte argument of getSubCoderIndex.
            int index = matchFinder.getPos() - readPos;
            int subCoderIndex = getSubCoderIndex(matchFinder.getByte(i), index);
            subCoders[subCoderIndex].encode();
        }

        int getPrice(int symbol, int matchByte, int prevByte, int pos,
                LzmaState state)
        {
            // The price starts with the isMatch 0 bit, so it compares directly with match prices
            // built from getAnyMatchPrice.
            int price = RangeEncoder.getPrice(isMatch[state.getIndex()]
                    [pos & posMask], 0);
            int subCoderIndex = getSubCoderIndex(prevByte, pos);

            price += state.isCharState() ? subCoders[subCoderIndex]
                    .getPrice0(symbol) : subCoders[subCoderIndex]
                    .getMatchedPrice(symbol, matchByte);

            return price;
        }
    }

    class LengthEncoder extends LengthBase
    {
        /**
         * counters[posState] counts down with each encode, and prices[posState] caches the cost of
         * each length from 2 upwards.
         */
        private final int counters[];
        private final int prices[][];

        LengthEncoder(int pb, int niceLength)
        {
            final int posStates = 1 << pb;
            counters = new int[posStates];
            // Entries cover lengths 2 to niceLength but never fewer than 16, so the low and mid
            // ranges are always filled; niceLength 64 gives 63 entries.
            prices = new int[posStates][Math.max(niceLength - 2
                    + 1, 16)];
        }

        @Override
        void reset()
        {
            super.reset();
            for (int i = 0; i < counters.length; ++i)
                counters[i] = 0;
        }

        void encode(int len, int posState)
        {
            // Lengths are coded relative to 2: 0..7 go to the per-posState low tree, 8..15 to the
            // mid tree, and the rest to the shared high tree. For len 20, 18 sends choice bits 1
            // and 1, then 2 in the high tree.
            len -= 2;

            if (len < 8)
            {
                rangeEncoder.encodeBit(choice, 0, 0);
                rangeEncoder.encodeTree(lowCoder[posState], len);
            }
            else
            {
                rangeEncoder.encodeBit(choice, 0, 1);
                len -= 8;

                if (len < 8)
                {
                    rangeEncoder.encodeBit(choice, 1, 0);
                    rangeEncoder.encodeTree(midCoder[posState], len);
                }
                else
                {
                    rangeEncoder.encodeBit(choice, 1, 1);
                    rangeEncoder.encodeTree(highCoder, len - 8);
                }
            }

            --counters[posState];
        }

        int getPrice(int len, int posState)
        {
            // Reads the cached table, so it reflects the model as of the last updatePriceTable for
            // this posState; len must lie between 2 and the table length plus 1.
            return prices[posState][len - 2];
        }

        void updateAllPrices()
        {
            for (int posState = 0; posState < counters.length; ++posState)
                if (counters[posState] <= 0)
                {
                    // A posState's table is rebuilt only when its counter has run down, then given
                    // 32 more encodes before the next rebuild; the first call fills every table,
                    // since counters start at 0.
                    counters[posState] = 32;
                    updatePriceTable(posState);
                }
        }

        private void updatePriceTable(int posState)
        {
            int choice0Price = RangeEncoder.getPrice(choice[0], 0);
            int i;

            for (i = 0; i < 8; ++i)
                prices[posState][i] = choice0Price
                        + RangeEncoder.getTreePrice(lowCoder[posState], i);

            // Mid lengths pay choice[0] bit 1 plus choice[1] bit 0; the variable choice0Price is
            // reused for the second choice bit.
            int choice1Price = RangeEncoder.getPrice(choice[0], 1);
            choice0Price = RangeEncoder.getPrice(choice[1], 0);

            for (; i < 16; ++i)
                prices[posState][i] = choice1Price
                        + choice0Price
                        + RangeEncoder.getTreePrice(midCoder[posState], i - 8);

            choice0Price = RangeEncoder.getPrice(choice[1], 1);

            for (; i < prices[posState].length; ++i)
                prices[posState][i] = choice1Price
                        + choice0Price
                        + RangeEncoder.getTreePrice(highCoder, i - 8
                                - 8);
        }
    }

    /**
     * Number of possible pos slots.
     */
    private final int numPosSlots;

    /**
     * Indexed by lenToPosState, then slot; for slots from 14 upwards fillPriceTables also adds the
     * direct-bit cost.
     */
    private final int posSlotPrices[][];
    /**
     * distPriceCount and alignPriceCount count down per coded match or align-tree use; at 0 or
     * below updatePrices rebuilds the matching table.
     */
    private int distPriceCount = 0;
    /**
     * Full price of distances 0..127 for each lenToPosState, slot plus footer.
     */
    private final int distPrices[][] = new int[4][128];
    private final int alignPrices[] = new int[16];

    private int alignPriceCount = 0;

    public static LzmaEncoder create(RangeEncoder rc, int lc, int lp,
            int pb, int mode, int dictSize, int niceLength, int depthLimit,
            int cacheSize, int BT4CacheSize)
    {
        // Mode 1 builds a FastLzmaEncoder and mode 2 a NormalLzmaEncoder; any other mode throws
        // IllegalArgumentException.
        switch (mode)
        {

        case 1:
            return new FastLzmaEncoder(rc, lc, lp, pb, dictSize, niceLength,
                    depthLimit, cacheSize, BT4CacheSize);

        case 2:
            return new NormalLzmaEncoder(rc, lc, lp, pb, dictSize, niceLength,
                    depthLimit, cacheSize, BT4CacheSize);
        }

        throw new IllegalArgumentException();
    }

    public static int getPosSlot(int dist)
    {
        // Distances up to 4 are their own slot. Otherwise the slot is twice the index of the
        // highest set bit plus the bit just below it: 6 is binary 110, top bit 2, next bit 1,
        // giving slot 5, and 8 gives slot 6.
        if (dist <= 4)
            return dist;

        // i ends up as the index of the highest set bit
        int result = dist;
        int i = 31;

        // Each test checks whether the top part of the value is zero; if so it shifts that part up
        // and lowers i by its width, narrowing the search by halves.
        if ((result & 0xFFFF0000) == 0)
        {
            result <<= 16;
            i = 15;
        }

        if ((result & 0xFF000000) == 0)
        {
            result <<= 8;
            i -= 8;
        }

        if ((result & 0xF0000000) == 0)
        {
            result <<= 4;
            i -= 4;
        }

        if ((result & 0xC0000000) == 0)
        {
            result <<= 2;
            i -= 2;
        }

        if ((result & 0x80000000) == 0)
            --i;

        return (i << 1) + ((dist >>> (i - 1)) & 1);
    }

    /**
     * Chooses the next symbol to encode, stores its kind in state and
     * returns its length.
     */
    abstract int getNextSymbol();

    public final RangeEncoder rangeEncoder;
    public final MatchFinder matchFinder;

    final LiteralEncoder literalEncoder;
    final LengthEncoder matchLenEncoder;
    final LengthEncoder repLenEncoder;

    final int niceLength;

    /**
     * Kind of the symbol from getNextSymbol(): -1 for a literal, 0 to 3 for
     * a repeated match, otherwise the match distance plus 4.
     */
    int state = 0;
    /**
     * readPos is the number of bytes taken from the match finder beyond those encoded, minus one,
     * so -1 means nothing is pending; nowPos counts bytes encoded since resetNowPos, plus any
     * read-ahead that reset folds in.
     */
    int readPos = -1;
    private int nowPos = 0;

    LzmaEncoder(RangeEncoder rangeEncoder, MatchFinder matchFinder,
            int lc, int lp, int pb, int dictSize, int niceLength)
    {
        super(pb);
        this.rangeEncoder = rangeEncoder;
        this.matchFinder = matchFinder;
        this.niceLength = niceLength;

        literalEncoder = new LiteralEncoder(lc, lp);
        matchLenEncoder = new LengthEncoder(pb, niceLength);
        repLenEncoder = new LengthEncoder(pb, niceLength);

        // Slots needed for the largest distance, dictSize - 1: dictSize 65536 gives distance
        // 65535, which is slot 31, so 32 slots.
        numPosSlots = getPosSlot(dictSize - 1) + 1;
        posSlotPrices = new int[4][numPosSlots];

        reset();
    }

    public MatchFinder getMatchFinder()
    {
        return matchFinder;
    }

    @Override
    public void reset()
    {
        super.reset();
        literalEncoder.reset();
        matchLenEncoder.reset();
        repLenEncoder.reset();

        distPriceCount = 0;
        alignPriceCount = 0;

        // The pending read-ahead, readPos + 1, is added to nowPos before readPos returns to -1;
        // during construction readPos is -1, so nowPos stays 0.
        nowPos += readPos + 1;
        readPos = -1;
    }

    public int getNowPos()
    {
        return nowPos;
    }

    public void resetNowPos()
    {
        nowPos = 0;
    }

    /**
     * Encodes symbols until the block or output size limit is reached.
     *
     * @return true if block was completed; false if more data is needed
     */
    public boolean encodeOneBlock()
    {
        // The very first byte goes through encodeFirstByte with sub-coder 0; a false return means
        // more input is needed.
        if (!matchFinder.isStarted())
            if (!encodeFirstByte())
                return false;

        // The block ends once nowPos passes 2096879 or the range coder holds more than 65510
        // pending bytes; a false from encodeOne means input ran out mid-block.
        while (nowPos <= 2096879
                && rangeEncoder.getPendingSize() <= 65510)
            if (!encodeOne())
                return false;

        return true;
    }

    private boolean encodeFirstByte()
    {
        assert readPos == -1;
        if (!matchFinder.isAvailable(0))
            return false;

        // skipBytes moves readPos to 0 so the assert in encodeFirst holds, and the decrement below
        // returns it to -1 once the byte is coded.
        skipBytes(1);
        rangeEncoder.encodeBit(isMatch[stateMachine.getIndex()], 0, 0);
        literalEncoder.encodeFirst();

        readPos--;
        assert readPos == -1;
        ++nowPos;
        assert nowPos == 1;
        return true;
    }

    private boolean encodeOne()
    {
        if (!matchFinder.isAvailable(readPos + 1))
            return false;

        int len = getNextSymbol();

        assert readPos >= 0;

        // Subtraction binds tighter than &, so the position of the symbol's first byte is masked
        // by posMask.
        int posState = matchFinder.getPos() - readPos & posMask;

        if (state == -1)
        {
            assert len == 1;

            rangeEncoder.encodeBit(isMatch[stateMachine.getIndex()], posState, 0);
            literalEncoder.encodeMatched();
        }
        else
        {
            rangeEncoder.encodeBit(isMatch[stateMachine.getIndex()], posState, 1);

            // States 0..3 name a rep index, and the assert checks that this rep distance really
            // matches len bytes.
            if (state < 4)
            {
                assert matchFinder.getMatchLen(-readPos, reps[state], len) == len;

                rangeEncoder.encodeBit(isRep, stateMachine.getIndex(), 1);
                encodeRepMatch(state, len, posState);
            }
            else
            {
                assert matchFinder.getMatchLen(-readPos, state - 4, len) == len;

                rangeEncoder.encodeBit(isRep, stateMachine.getIndex(), 0);
                encodeMatch(state - 4, len, posState);
            }
        }

        // The len bytes just coded leave the read-ahead count and are added to nowPos.
        readPos -= len;
        nowPos += len;

        return true;
    }

    private void encodeMatch(int dist, int len, int posState)
    {
        stateMachine.updateMatch();
        matchLenEncoder.encode(len, posState);

        int posSlot = getPosSlot(dist);

        rangeEncoder.encodeTree(posSlotEncoder[getLenToPosState(len)],
                posSlot);

        // Slots 0..3 are the distance itself and need no footer. For slot 5 (distance 6),
        // footerBits is 1, base is 3<<1 = 6 and posReduced is 0, coded with posEncoders[1].
        if (posSlot >= 4)
        {
            int footerBits = (posSlot >>> 1) - 1;
            int base = (2 | (posSlot & 1)) << footerBits;
            int posReduced = dist - base;

            // Slots below 14 code the whole footer with a reverse tree. Larger slots send
            // footerBits - 4 high bits directly and the low 4 bits through the align tree, which
            // is why only this path counts down alignPriceCount.
            if (posSlot < 14)
                rangeEncoder.encodeReverseTree(
                        posEncoders[posSlot - 4], posReduced);
            else
            {
                rangeEncoder.encodeDirectBits(posReduced >>> 4,
                        footerBits - 4);
                rangeEncoder.encodeReverseTree(alignEncoder, posReduced
                        & 0xF);
                --alignPriceCount;
            }
        }

        // A new match distance pushes the rep history down by one, dropping the old reps[3].
        reps[3] = reps[2];
        reps[2] = reps[1];
        reps[1] = reps[0];
        reps[0] = dist;

        --distPriceCount;
    }

    private void encodeRepMatch(int rep, int len, int posState)
    {
        // rep 0 with len 1 is a short rep: the isRep0Long bit is 0 and no length is coded.
        if (rep == 0)
        {
            rangeEncoder.encodeBit(isRepG0, stateMachine.getIndex(), 0);
            rangeEncoder.encodeBit(isRep0Long[stateMachine.getIndex()],
                    posState, len == 1 ? 0 : 1);
        }
        else
        {
            // Other reps move to the front with the rest kept in order: with reps a,b,c,d, rep 2
            // gives c,a,b,d and rep 3 gives d,a,b,c.
            int distance = reps[rep];
            rangeEncoder.encodeBit(isRepG0, stateMachine.getIndex(), 1);

            if (rep == 1)
                rangeEncoder.encodeBit(isRepG1, stateMachine.getIndex(), 0);
            else
            {
                rangeEncoder.encodeBit(isRepG1, stateMachine.getIndex(), 1);
                rangeEncoder.encodeBit(isRepG2, stateMachine.getIndex(),
                        rep - 2);

                if (rep == 3)
                    reps[3] = reps[2];

                reps[2] = reps[1];
            }

            reps[1] = reps[0];
            reps[0] = distance;
        }

        if (len == 1)
            stateMachine.updateShortRep();
        else
        {
            repLenEncoder.encode(len, posState);
            stateMachine.updateRep();
        }
    }

    Match getNextMatch()
    {
        // Each match lookup reads one more byte ahead, so readPos grows by one.
        ++readPos;
        Match m = matchFinder.findMatch();
        assert matchFinder.validate(m);
        return m;
    }

    void skipBytes(int len)
    {
        readPos += len;
        matchFinder.skip(len);
    }

    /**
     * These helpers build a price from the same decision bits encodeOne and encodeRepMatch send:
     * isMatch 1, then isRep 0 for a new match or 1 for a rep, then the rep-selection bits.
     */
    int getAnyMatchPrice(LzmaState state, int posState)
    {
        return RangeEncoder.getPrice(isMatch[state.getIndex()][posState], 1);
    }

    int getNormalMatchPrice(int anyMatchPrice, LzmaState state)
    {
        return anyMatchPrice + RangeEncoder.getPrice(isRep[state.getIndex()], 0);
    }

    int getAnyRepPrice(int anyMatchPrice, LzmaState state)
    {
        return anyMatchPrice + RangeEncoder.getPrice(isRep[state.getIndex()], 1);
    }

    int getShortRepPrice(int anyRepPrice, LzmaState state, int posState)
    {
        // Matches the bits encodeRepMatch sends for rep 0 with len 1: isRepG0 0 and isRep0Long 0.
        return anyRepPrice + RangeEncoder.getPrice(isRepG0[state.getIndex()], 0)
                + RangeEncoder.getPrice(isRep0Long[state.getIndex()][posState], 0);
    }

    int getLongRepPrice(int anyRepPrice, int rep, LzmaState state,
            int posState)
    {
        int price = 0;

        if (rep == 0)
            price = anyRepPrice + RangeEncoder.getPrice(isRepG0[state.getIndex()], 0)
                    + RangeEncoder.getPrice(isRep0Long[state.getIndex()][posState], 1);
        else
        {
            price = anyRepPrice + RangeEncoder.getPrice(isRepG0[state.getIndex()], 1);

            if (rep == 1)
                price += RangeEncoder.getPrice(isRepG1[state.getIndex()], 0);
            else
                price += RangeEncoder.getPrice(isRepG1[state.getIndex()], 1)
                        + RangeEncoder.getPrice(isRepG2[state.getIndex()], rep - 2);
        }

        return price;
    }

    int getRepPriceFull(int rep, int len, LzmaState state, int posState)
    {
        // Adds the rep length price from repLenEncoder's cached table, which updatePrices keeps
        // current.
        return getLongRepPrice(
                getAnyRepPrice(getAnyMatchPrice(state, posState), state),
                rep, state, posState)
                + repLenEncoder.getPrice(len, posState);
    }

    int getPriceFull(int normalMatchPrice, int dist, int len, int posState)
    {
        int price = normalMatchPrice + matchLenEncoder.getPrice(len, posState);
        int lenToPosState = getLenToPosState(len);

        // Distances below 128 use the precomputed table. Larger ones add the slot price, which
        // already includes the direct bits, and the align price of the low 4 bits.
        if (dist < 128)
            price += distPrices[lenToPosState][dist];
        else
        {
            int posSlot = getPosSlot(dist);
            price += posSlotPrices[lenToPosState][posSlot]
                    + alignPrices[dist & 0xF];
        }

        return price;
    }

    private void fillPriceTables()
    {
        // The rebuilt tables are reused for the next 128 coded matches before updatePrices
        // rebuilds them.
        distPriceCount = 128;

        for (int lenToPosState = 0; lenToPosState < 4; ++lenToPosState)
        {
            for (int slot = 0; slot < numPosSlots; ++slot)
                posSlotPrices[lenToPosState][slot] = RangeEncoder
                        .getTreePrice(posSlotEncoder[lenToPosState], slot);

            for (int slot = 14; slot < numPosSlots; ++slot)
            {
                // Adds the cost of footerBits - 4 direct bits, with footerBits = (slot>>>1) - 1;
                // slot 14 gives 6 - 4 = 2 bits.
                int count = (slot >>> 1) - 1;
                count -= 4;
                posSlotPrices[lenToPosState][slot] += RangeEncoder
                        .getDirectPrice(count);
            }

            // Distances 0..3 equal their slot, so their price is just the slot price.
            for (int i = 0; i < 4; i++)
                distPrices[lenToPosState][i] = posSlotPrices[lenToPosState][i];
        }

        // distances 4..127 take their price from the slot plus the reverse-tree footer
        int index = 4;
        for (int i = 4; i < 14; i++)
        {

            // Each slot from 4 to 13 covers consecutive distances from base: slot 4 starts at 4
            // and slot 13 at 96. The slots cover 124 distances in all, so the assert expects index
            // to reach 128.
            int base = (2 | (i & 1)) << ((i >>> 1) - 1);

            int halfLength = posEncoders[i - 4].length;

            for (int n = 0; n < halfLength; n++)
            {
                // The footer price does not depend on lenToPosState, so it is computed once and
                // added to all four slot prices.
                int price = RangeEncoder.getReverseTreePrice(
                        posEncoders[i - 4], index - base);

                for (int state = 0; state < 4; state++)
                    distPrices[state][index] = posSlotPrices[state][i]
                            + price;

                index++;
            }
        }

        assert index == 128;
    }

    private void fillAlignPrices()
    {
        // Align prices are reused for the next 16 matches that use the align tree.
        alignPriceCount = 16;
        
        for (int i = 0; i < 16; ++i)
            alignPrices[i] = RangeEncoder.getReverseTreePrice(alignEncoder, i);
    }

    /**
     * Refreshes only the tables whose counters have run out; length tables refresh per posState on
     * their own counters.
     */
    void updatePrices()
    {
        if (distPriceCount <= 0)
            fillPriceTables();

        if (alignPriceCount <= 0)
            fillAlignPrices();

        matchLenEncoder.updateAllPrices();
        repLenEncoder.updateAllPrices();
    }
}
