/*
 * Drawing packs strokes and a caption into a byte array and reads them back. serialize writes a
 * two-byte header and the caption, then hands the strokes to Bits as one bit stream, and parse
 * undoes this with Reader. parse rebuilds every stroke through the Stroke constructor, so colour
 * and grid checks run again on decoded data. Bits and Reader both go most significant bit first,
 * and the exponential Golomb code from Bits.golomb is read back by Reader.golomb with the same k.
 * smooth turns a stroke into curve points for display.
 */
package nl.norlavo.wisp.drawing;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A drawing letter: strokes on a 128 by 128 grid with a short caption, packed
 * into as few bytes as possible.
 *
 * <p>Each stroke is a row of points in one of four colours, thin or thick. The
 * first point is written in full, every next one as the step from the one before.
 *
 * <pre>
 * version (1 byte) | caption length, UTF-8 (1 byte) | caption
 * then per line:    "1" colour(2) | thick(1) | points-1 (Golomb k=0) |
 *                   x(7) y(7) | per next point: dx dy as zig-zag Golomb k=3
 * after the last:   "0"
 * </pre>
 */
public final class Drawing {

    public static final int VERSION = 1;
    public static final int GRID = 128;

    public static final int INK = 0, TEAL = 1, BRASS = 2, RED = 3;

    public static final int MAX_CAPTION_BYTES = 200;

    static final int MAX_STROKES = 2000;
    static final int MAX_POINTS = 20_000;

    /**
     * Seven bits hold 0 to 127, exactly the grid range. With DELTA_K of 3, the low three bits of
     * each step are written plainly after the Golomb prefix.
     */
    private static final int COORD_BITS = 7;
    private static final int DELTA_K = 3;

    public final List<Stroke> strokes;
    public final String caption;

    public static final class Stroke {
        /** One of the four colours above. */
        public final int colour;
        public final boolean thick;
        public final int[] xs, ys;

        public Stroke(int colour, boolean thick, int[] xs, int[] ys) {
            // The colour check keeps the value within the two bits serialize writes for it.
            if (colour < 0 || colour > RED) throw new IllegalArgumentException("colour " + colour);
            if (xs.length != ys.length || xs.length == 0)
                throw new IllegalArgumentException("points");
            for (int i = 0; i < xs.length; i++)
                if (xs[i] < 0 || xs[i] >= GRID || ys[i] < 0 || ys[i] >= GRID)
                    throw new IllegalArgumentException("Point off the grid");
            this.colour = colour;
            this.thick = thick;
            this.xs = xs.clone();
            this.ys = ys.clone();
        }

        public int size() {
            return xs.length;
        }
    }

    public Drawing(List<Stroke> strokes, String caption) {
        // The stroke and caption limits match what parse enforces. Keeping the caption to 200
        // bytes lets its length fit the single header byte that serialize writes.
        if (strokes.size() > MAX_STROKES) throw new IllegalArgumentException("Too many strokes");
        if (caption.getBytes(StandardCharsets.UTF_8).length > MAX_CAPTION_BYTES)
            throw new IllegalArgumentException("Caption too long");

        this.strokes = Collections.unmodifiableList(new ArrayList<>(strokes));
        this.caption = caption;
    }

    /** The caption, or else "Drawing". */
    public String label() {
        return caption.isEmpty() ? "Drawing" : caption;
    }

    public byte[] serialize() {
        byte[] captionBytes = caption.getBytes(StandardCharsets.UTF_8);

        Bits bits = new Bits();
        for (Stroke s : strokes) {
            bits.write(1, 1);
            bits.write(s.colour, 2);
            bits.write(s.thick ? 1 : 0, 1);
            // Every stroke has at least one point, so the count minus one is never negative.
            bits.golomb(s.size() - 1, 0);
            bits.write(s.xs[0], COORD_BITS);
            bits.write(s.ys[0], COORD_BITS);
            for (int i = 1; i < s.size(); i++) {
                // A step from x 10 to x 7 is -3, which zigzags to 5. Golomb with k 3 writes it as
                // "1" then "101", four bits in all. A step of 0 costs "1000".
                bits.golomb(zigzag(s.xs[i] - s.xs[i - 1]), DELTA_K);
                bits.golomb(zigzag(s.ys[i] - s.ys[i - 1]), DELTA_K);
            }
        }
        // A single 0 bit ends the stroke list, so parse needs no stroke count.
        bits.write(0, 1);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(VERSION);
        out.write(captionBytes.length);
        out.write(captionBytes, 0, captionBytes.length);
        byte[] packed = bits.toBytes();
        out.write(packed, 0, packed.length);
        return out.toByteArray();
    }

    public static Drawing parse(byte[] data) {
        // Three bytes is the least a drawing can have: version, caption length and one byte
        // holding the end bit. The caption check below also makes sure at least one byte remains
        // after the caption.
        if (data.length < 3) throw new IllegalArgumentException("Too short");
        if ((data[0] & 0xFF) != VERSION) throw new IllegalArgumentException("Unknown drawing version");
        int captionLength = data[1] & 0xFF;
        if (captionLength > MAX_CAPTION_BYTES || 2 + captionLength >= data.length)
            throw new IllegalArgumentException("Bad caption");
        String caption = new String(data, 2, captionLength, StandardCharsets.UTF_8);

        Reader bits = new Reader(data, 2 + captionLength);
        List<Stroke> strokes = new ArrayList<>();
        int points = 0;
        while (bits.read(1) == 1) {
            // The count is checked before adding, so a stream with more strokes fails instead of
            // growing the list.
            if (strokes.size() == MAX_STROKES) throw new IllegalArgumentException("Too many strokes");
            int colour = bits.read(2);
            boolean thick = bits.read(1) == 1;
            long n = bits.golomb(0) + 1;
            // The points are compared in long before they are added, so a huge decoded count
            // cannot overflow the running total.
            if (n > MAX_POINTS - (long) points)
                throw new IllegalArgumentException("Too many points");
            points += (int) n;

            int[] xs = new int[(int) n];
            int[] ys = new int[(int) n];
            xs[0] = bits.read(COORD_BITS);
            ys[0] = bits.read(COORD_BITS);
            for (int i = 1; i < n; i++) {
                // unzigzag limits each step to 128 either way. A sum that leaves the grid is
                // rejected by the Stroke constructor.
                xs[i] = xs[i - 1] + unzigzag(bits.golomb(DELTA_K));
                ys[i] = ys[i - 1] + unzigzag(bits.golomb(DELTA_K));
            }
            strokes.add(new Stroke(colour, thick, xs, ys));
        }

        return new Drawing(strokes, caption);
    }

    /**
     * The line as the phone draws it: a Catmull-Rom spline through every point,
     * with eight steps per piece. A stroke of fewer than three points is returned
     * as it is.
     *
     * @return the coordinates as x0, y0, x1, y1, ... in the grid
     */
    public static float[] smooth(Stroke s) {
        int n = s.size();
        if (n < 3) {
            float[] out = new float[n * 2];
            for (int i = 0; i < n; i++) {
                out[2 * i] = s.xs[i];
                out[2 * i + 1] = s.ys[i];
            }
            return out;
        }
        int steps = 8;
        // There are eight samples for each of the n-1 pieces, plus the last point. For example, n
        // of 3 gives 17 points, or 34 floats.
        float[] out = new float[((n - 1) * steps + 1) * 2];
        int k = 0;
        for (int i = 0; i < n - 1; i++) {
            // On the first piece the neighbour before is clamped to point 0, and on the last piece
            // the one after is clamped to n-1. This lets the curve reach both ends.
            int prev = Math.max(0, i - 1), cur = i, next = i + 1, after = Math.min(n - 1, i + 2);
            for (int step = 0; step < steps; step++) {
                // t runs from 0 to 7/8, so each piece starts on its own point. The stroke's end
                // point is added once after the loop.
                float t = (float) step / steps;
                out[k++] = catmullRom(s.xs[prev], s.xs[cur], s.xs[next], s.xs[after], t);
                out[k++] = catmullRom(s.ys[prev], s.ys[cur], s.ys[next], s.ys[after], t);
            }
        }
        out[k++] = s.xs[n - 1];
        out[k++] = s.ys[n - 1];
        return out;
    }

    private static float catmullRom(float prev, float cur, float next, float after, float t) {
        float t2 = t * t, t3 = t2 * t;
        // At t of 0 this returns cur, and at t of 1 it would return next, so the curve passes
        // through every stored point.
        return 0.5f * ((2f * cur) + (-prev + next) * t + (2f * prev - 5f * cur + 4f * next - after) * t2
                + (-prev + 3f * cur - 3f * next + after) * t3);
    }

    private static long zigzag(int v) {
        // Zigzag maps 0, -1, 1, -2, 2 to 0, 1, 2, 3, 4. The long math avoids overflow when
        // negating.
        return v >= 0 ? 2L * v : -2L * v - 1;
    }

    private static int unzigzag(long v) {
        if (v > 256L) throw new IllegalArgumentException("Step too big");
        // Odd values are negative, so 5 gives -3. The limit of 256 allows results from -128 to
        // 128.
        return (v & 1) == 0 ? (int) (v / 2) : (int) (-(v + 1) / 2);
    }

    /** Writes bits most significant first; numbers as exponential Golomb codes. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current, used;

        void write(long value, int count) {
            for (int i = count - 1; i >= 0; i--) {
                current = (current << 1) | (int) ((value >> i) & 1);
                if (++used == 8) {
                    out.write(current);
                    current = 0;
                    used = 0;
                }
            }
        }

        void golomb(long value, int k) {
            // The value above the low k bits, plus one, goes out as length zeros followed by
            // itself in length+1 bits, whose leading bit is 1.
            long v = (value >> k) + 1;
            int length = 63 - Long.numberOfLeadingZeros(v);
            write(0, length);
            write(v, length + 1);
            write(value & ((1L << k) - 1), k);
        }

        byte[] toBytes() {
            // The last byte is padded with zeros. The end marker comes before the padding, so
            // parse never reads it.
            if (used > 0) write(0, 8 - used);
            return out.toByteArray();
        }
    }

    private static final class Reader {
        private final byte[] data;
        private int bit;

        Reader(byte[] data, int start) {
            this.data = data;
            this.bit = start * 8;
        }

        int read(int count) {
            int v = 0;
            for (int i = 0; i < count; i++) {
                if (bit >= data.length * 8) throw new IllegalArgumentException("Truncated drawing");
                // bit >> 3 picks the byte, and 7 - (bit & 7) takes its bits from the top down,
                // matching Bits.write.
                v = (v << 1) | ((data[bit >> 3] >> (7 - (bit & 7))) & 1);
                bit++;
            }
            return v;
        }

        long golomb(int k) {
            int zeros = 0;
            while (read(1) == 0) {
                // Allowing at most 30 zeros keeps v below 2^31, which bounds every decoded count
                // and step.
                if (++zeros > 30) throw new IllegalArgumentException("Bad number");
            }
            long v = 1;
            for (int i = 0; i < zeros; i++) v = (v << 1) | read(1);
            // This reverses Bits.golomb: it drops the added one, shifts up by k, and adds the k
            // plain low bits.
            return ((v - 1) << k) | read(k);
        }
    }
}
