/*
 * Arithmetic coding over a 32-bit interval, as an encoder and a decoder that must be driven with
 * the same sequence of (from, to, total) bands. The encoder narrows [low, high] to each band and
 * shifts out a bit whenever the interval sits wholly in one half, deferring bits as pending while
 * it straddles the middle. The decoder keeps a 32-bit window of those bits and repeats the
 * narrowing: callers ask target for a cumulative count, pick the band it falls in, then consume
 * that band.
 */
package nl.norlavo.wisp.compress;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Integer arithmetic coder. State is held in longs and every operation stays
 * on primitives.
 */
final class ArithmeticCoder {
    static final long TOP = 0xFFFFFFFFL;
    static final long HALF = 0x80000000L;
    static final long QUARTER = 0x40000000L;
    static final int MAX_TOTAL = 1 << 16;

    private ArithmeticCoder() {
    }

    /** Encoder. */
    static final class Encoder {
        private long low = 0, high = TOP;
        private int pending;
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int bits, bitCount;

        void encode(int from, int to, int total) {
            // From the full range (2^32), encode(1, 2, 4) gives low 0x40000000 and high
            // 0x7FFFFFFF, which shifts out a 0, then a 1, and widens back to the full range.
            long range = high - low + 1;
            high = low + range * to / total - 1;
            low = low + range * from / total;
            for (; ; ) {
                if (high < HALF) {
                    bitPlusPending(0);
                } else if (low >= HALF) {
                    bitPlusPending(1);
                    low -= HALF;
                    high -= HALF;
                } else if (low >= QUARTER && high < 3 * QUARTER) {
                    // The interval straddles the middle, so the next bit is not yet known; it is
                    // counted and emitted, inverted, after the next settled bit.
                    pending++;
                    low -= QUARTER;
                    high -= QUARTER;
                } else {
                    return;
                }
                low <<= 1;
                high = (high << 1) | 1;
            }
        }

        private void bitPlusPending(int bit) {
            bit(bit);
            while (pending > 0) {
                bit(bit ^ 1);
                pending--;
            }
        }

        private void bit(int bit) {
            // Bits are packed most significant first, the order nextBit reads them.
            bits = (bits << 1) | bit;
            if (++bitCount == 8) {
                out.write(bits);
                bits = bitCount = 0;
            }
        }

        /** Flushes the coder and returns the coded bytes. */
        byte[] finish() {
            // After the last encode, either low < QUARTER and high >= HALF, or low < HALF and high
            // >= 3*QUARTER; bits 01 plus the zeros the decoder reads past the end give QUARTER,
            // inside the first, and bits 10 give HALF, inside the second.
            pending++;
            bitPlusPending(low < QUARTER ? 0 : 1);
            if (bitCount > 0) {
                out.write(bits << (8 - bitCount));
            }
            byte[] data = out.toByteArray();
            // Trailing zero bytes carry no information and the receiver reads
            // past the end as zeros, so they are safely dropped.
            int length = data.length;
            while (length > 0 && data[length - 1] == 0) {
                length--;
            }
            return Arrays.copyOf(data, length);
        }
    }

    /** Decoder. */
    static final class Decoder {
        private long low = 0, high = TOP, value;
        private final byte[] in;
        private int position;

        Decoder(byte[] in) {
            this.in = in;
            // Fills the 32-bit window; a stream shorter than four bytes is padded by nextBit's
            // zeros.
            for (int i = 0; i < 32; i++) {
                value = (value << 1) | nextBit();
            }
        }

        private int nextBit() {
            int byteIndex = position >>> 3;
            int bit = byteIndex < in.length ? ((in[byteIndex] & 0xFF) >>> (7 - (position & 7))) & 1 : 0;
            position++;
            return bit;
        }

        /** The cumulative frequency the next symbol falls in. Never throws. */
        int target(int total) {
            long range = high - low + 1;
            // Maps value's offset inside [low, high] onto 0..total-1 with the same rounding as the
            // interval update, so the result lands in the band the encoder chose.
            return (int) (((value - low + 1) * total - 1) / range);
        }

        void consume(int from, int to, int total) {
            long range = high - low + 1;
            high = low + range * to / total - 1;
            low = low + range * from / total;
            for (; ; ) {
                // Lower half: nothing to subtract, only the shift below applies.
                if (high < HALF) {
                } else if (low >= HALF) {
                    low -= HALF;
                    high -= HALF;
                    // value moves with the interval so its offset from low is unchanged.
                    value -= HALF;
                } else if (low >= QUARTER && high < 3 * QUARTER) {
                    low -= QUARTER;
                    high -= QUARTER;
                    value -= QUARTER;
                } else {
                    return;
                }
                low <<= 1;
                high = (high << 1) | 1;
                value = ((value << 1) | nextBit()) & 0x1FFFFFFFFL;
            }
        }
    }
}
