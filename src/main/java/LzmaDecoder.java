/**
 * Decodes an LZMA stream held fully in memory into a new byte array of the length given in its
 * header. Byte 0 holds the literal and position properties, bytes 5 to 8 the output length, and
 * the range decoder starts at byte 13. The input, read position, range, code and one adaptive
 * probability table are all static and reset by each decompress call, so two calls must not run at
 * once. Each loop step decodes either a literal byte or a match copied from output already
 * written.
 */
public class LzmaDecoder
{
    /**
     * Adaptive 11-bit probabilities at fixed offsets: 0 match flags, 192 to 431 repeat flags, 432
     * distance slots, 688 and 802 low distance bits, 818 and 1332 lengths, 1846 literals.
     */
    private static short[] probs;

    private static byte[] rangeDecInBuf;
    private static int rangeDecInBufCur;

    /**
     * Longs let range and code hold unsigned 32-bit values.
     */
    private static long rangeDecCode;
    private static long rangeDecRange;

    /**
     * Each bit has an even chance: range is halved and code compared against it, most significant
     * bit first.
     */
    private static long rangeDecDecodeDirectBits ( int numTotalBits )
    {
        long range = rangeDecRange;
        long code = rangeDecCode;

        long mask = 0;

        for ( int i = numTotalBits; i > 0; i-- )
        {
            range >>= 1;
            mask <<= 1;
            if ( code >= range )
            {
                code -= range;
                mask |= 1;
            }

            // Whenever range falls below 2^24 another input byte is shifted in, keeping at least
            // 24 bits of precision.
            if ( range < 1 << 24 )
            {
                range <<= 8;
                code = code << 8 | rangeDecInBuf[rangeDecInBufCur++] & 255;
            }
        }

        mask &= 0xFFFFFFFF;

        rangeDecRange = range;
        rangeDecCode = code;

        return mask;
    }

    private static int rangeDecDecodeBit ( int probIdx )
    {
        int prob = probs[probIdx] & 0xffff; // 0 - 2048

        // bound splits range by the chance of a 0; prob 1024 of 2048 splits it in half.
        long bound = ( rangeDecRange >> 11 ) * prob;

        if ( rangeDecCode < bound )
        {
            // A 0 moves prob 1/32 of the way toward 2048 and a 1 moves it 1/32 toward 0: from
            // 1024, a 0 gives 1056.
            int movebits = ( 2048 - prob ) >> 5;
            prob += movebits;
            rangeDecRange = bound;
            probs[probIdx] = (short) prob;
            if ( rangeDecRange < 1 << 24 )
            {
                rangeDecCode = rangeDecCode << 8 | rangeDecInBuf[rangeDecInBufCur++] & 255;
                rangeDecRange <<= 8;
            }
            return 0;
        }
        else
        {
            int bitValue = 1;
            rangeDecRange -= bound;
            rangeDecCode -= bound;
            int movebits = prob >> 5;
            prob -= movebits;
            probs[probIdx] = (short) prob;

            if ( rangeDecRange < 1 << 24 )
            {
                rangeDecCode = rangeDecCode << 8 | rangeDecInBuf[rangeDecInBufCur++] & 255;
                rangeDecRange <<= 8;
            }

            return bitValue;
        }
    }

    /**
     * Walks a binary tree from node 1, appending each bit: 3 bits 1,0,1 give m 3, 6, 13, and 13 -
     * 8 = 5.
     */
    private static int rangeDecDecodeBitTree ( int probIdx, int numBits )
    {
        int m = 1;
        for ( int bitIdx = numBits; bitIdx > 0; bitIdx-- )
            m = 2 * m + rangeDecDecodeBit( probIdx + m );
        return m - ( 1 << numBits );
    }

    /**
     * The first bit decoded becomes the lowest bit of the result: bits 1,1,0 give 3.
     */
    private static int rangeDecDecodeReverseBitTree ( int probIdx, int numBits )
    {
        int m = 1;
        int symbol = 0;
        for ( int bitIndex = 0; bitIndex < numBits; bitIndex++ )
        {
            int bit = rangeDecDecodeBit( probIdx + m );
            m += m + bit;
            symbol |= bit << bitIndex;
        }
        return symbol;
    }

    /**
     * A first flag of 0 gives 0 to 7 from a per-posState tree, then a second flag of 0 gives 8 to
     * 15, otherwise 16 to 271; the caller adds 2.
     */
    private static int lzmaDecLenDecode ( int probIdx, int posState )
    {
        if (rangeDecDecodeBit( probIdx + 0) == 0)
            return rangeDecDecodeBitTree( probIdx + 2 + (posState << 3), 3);
        else if (rangeDecDecodeBit( probIdx + 1) == 0)
            return 8 + rangeDecDecodeBitTree( probIdx + 130 + (posState << 3), 3);
        else
            return 16 + rangeDecDecodeBitTree( probIdx + 258, 8);
    }

    public static byte[] decompress ( byte[] input )
    {
        if ( input == null )
            return null;

        rangeDecInBuf = input;

        int wOutLen = 0;

        // Only the low four bytes of the size field are used.
        for ( int i = 0; i < 4; i++ )
            wOutLen += ( rangeDecInBuf[i + 5] & 255 ) << i * 8;

        int m_PosStateBits, m_LiteralPosStateBits, m_LiteralContextBits;

        // Byte 0 is (pb * 5 + lp) * 9 + lc; for example 93 gives pb 2, lp 0, lc 3.
        int prop = rangeDecInBuf[0] & 255;
        for ( m_PosStateBits = 0; prop >= ( 9 * 5 ); m_PosStateBits++ )
            prop -= ( 9 * 5 );
        for ( m_LiteralPosStateBits = 0; prop >= 9; m_LiteralPosStateBits++ )
            prop -= 9;
        m_LiteralContextBits = prop;

        // Allocated once and reused; numProbs must fit in 65536 entries, which holds for lc + lp
        // up to 6.
        if ( probs == null )
            probs = new short[65536];
        byte[] wOut = new byte[wOutLen];


        int len = 0;

        int state = 0, rep0 = 1, rep1 = 1, rep2 = 1, rep3 = 1;
        int nowPos = 0;
        byte prevByte = 0;
        int posStateMask = ( 1 << m_PosStateBits ) - 1;
        int literalPosMask = ( 1 << m_LiteralPosStateBits ) - 1;

        // init probabilities
        int numProbs = 1846 + ( 768 << m_LiteralContextBits + m_LiteralPosStateBits );

        short[] wProbs = probs;
        for ( int i = 0; i < numProbs; i++ )
            wProbs[i] = 1024;


        // Bytes 1 to 4 and 9 to 12 are not read; the five bytes from 13 prime code.
        rangeDecInBufCur = 13;
        rangeDecCode = 0;
        rangeDecRange = ( ( (long) 0x01 << 32 ) - 1 );
        for ( int i = 0; i < 5; ++i )
            rangeDecCode = rangeDecCode << 8 | input[rangeDecInBufCur++] & 255;

        boolean wasRep = false;
        int pos;

        while ( nowPos < wOutLen )
        {
            pos = nowPos & posStateMask;

            if ( rangeDecDecodeBit( 0 + ( state << 4 ) + pos ) == 0 )
            {

                // Picks one 768-entry literal table from the low lp bits of the position and the
                // top lc bits of the previous byte.
                int off = 1846 + 768 * ( ( ( nowPos & literalPosMask ) << m_LiteralContextBits ) + ( ( prevByte & 255 ) >> 8 - m_LiteralContextBits ) );
                if ( state < ( 4 ) ) state = 0;
                else if ( state < ( 10 ) ) state -= ( 3 );
                else state -= ( 6 );

                int symbol = 1;
                // After a match, bits are decoded against the byte at distance rep0 until one
                // differs, then the rest as a plain literal.
                if ( wasRep )
                {
                    int matchByte = wOut[nowPos - rep0] & 255;

                    while ( symbol < 256 )
                    {
                        int matchBit = ( matchByte >> 7 ) & 1;
                        matchByte <<= 1;
                        int bitNum = rangeDecDecodeBit( off + ( ( 1 + matchBit ) << 8 ) + symbol );
                        symbol = ( symbol << 1 ) | bitNum;

                        if ( matchBit != bitNum )
                        {
                            while ( symbol < 256 )
                                symbol = ( symbol + symbol ) | rangeDecDecodeBit( off + symbol );
                            break;
                        }
                    }
                    wasRep = false;
                }
                else
                {
                    while ( symbol < 256 )
                        symbol = ( symbol + symbol ) | rangeDecDecodeBit( off + symbol );
                }

                prevByte = (byte) symbol;
                wOut[nowPos++] = prevByte;

                continue;
            }

            wasRep = true;

            // 1 means one of the last four distances is reused; 0 means a new distance follows.
            if ( rangeDecDecodeBit( 192 + state ) == 1 )
            {
                if ( rangeDecDecodeBit( 3 * 68 + state ) == 0 )
                {
                    // Reusing rep0 with this flag 0 copies a single byte.
                    if ( rangeDecDecodeBit( 240 + ( state << 4 ) + pos ) == 0 )
                    {
                        state = state < ( 7 ) ? 9 : 11;
                        prevByte = wOut[nowPos - rep0];
                        wOut[nowPos++] = prevByte;
                        continue;
                    }
                }
                else
                {
                    int tmp;

                    // The chosen older distance moves to rep0 and the ones in front of it shift
                    // down one place.
                    if ( rangeDecDecodeBit( 216 + state ) == 0 )
                    {
                        tmp = rep1;
                    }
                    else
                    {
                        if ( rangeDecDecodeBit( 228 + state ) == 0 )
                        {
                            tmp = rep2;
                        }
                        else
                        {
                            tmp = rep3;
                            rep3 = rep2;
                        }
                        rep2 = rep1;
                    }
                    rep1 = rep0;
                    rep0 = tmp;
                }

                len = lzmaDecLenDecode( 1332, pos );
                state = state < ( 7 ) ? 8 : 11;
            }
            else
            {
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;

                state = state < ( 7 ) ? 7 : 10;

                len = lzmaDecLenDecode( 818, pos );

                // The slot table is chosen by the decoded length clipped at 3.
                int posSlot = rangeDecDecodeBitTree( 432 + ( ( len < 4 ? len : 3 ) << 6 ), 6 );

                if ( posSlot >= 4 )
                {

                    // Slots 4 and up start with 1 and the slot's low bit, then slot/2 - 1 more
                    // bits: slot 6 gives 8 plus 2 reverse-coded bits, 8 to 11.
                    int startPos = ( 2 | ( posSlot & 1 ) ) << ( posSlot >> 1 ) - 1;

                    if ( posSlot < 14 )
                    {
                        rep0 = startPos + rangeDecDecodeReverseBitTree( 688 + startPos - posSlot - 1, ( posSlot >> 1 ) - 1 );
                    }
                    else
                    {
                        // From slot 14 the middle bits are direct and the last 4 come from the
                        // align tree: slot 14 gives 128 plus 2 direct bits shifted by 4 plus 4
                        // align bits, 128 to 191.
                        rep0 = (int) ( startPos + ( rangeDecDecodeDirectBits( ( posSlot >> 1 ) - 1 - 4 ) << 4 ) ) + rangeDecDecodeReverseBitTree( 802, 4 );
                    }
                }
                else
                {
                    rep0 = posSlot;
                }
                // rep0 holds the distance plus one, the step back that nowPos - rep0 reads; an
                // all-ones distance wraps it to 0 as the end marker.
                ++rep0;
            }

            // end-of-stream marker
            if ( rep0 == 0 ) break;
            // Lengths start at 2; one byte is copied, then len - 1 more up to the output end, byte
            // by byte so a match may overlap itself, as distance 1 repeating one byte.
            len += 2;
            prevByte = wOut[nowPos - rep0];
            wOut[nowPos++] = prevByte;
            while ( --len > 0 && nowPos < wOutLen )
            {
               prevByte = wOut[nowPos - rep0];
               wOut[nowPos++] = prevByte;
            }
        }

        return wOut;

    }

}
