package nl.norlavo.wisp.drawing;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import nl.norlavo.wisp.engine.Attachment;

/**
 * Fits a hand drawing into a limited number of texts.
 *
 * <p>Douglas-Peucker removes the points of a stroke that lie closer than a
 * tolerance to the line between their neighbours. The tolerance is raised step by
 * step until the drawing fits in {@link #MAX_TEXTS} texts; if no step helps, there
 * is no result.
 */
public final class DrawingFit {

    /** The most texts a drawing may take. */
    public static final int MAX_TEXTS = 10;

    /** Simplification tolerances in grid units, from finest to coarsest. */
    private static final double[] TOLERANCES = {0.75, 1, 1.5, 2, 3, 4, 6};

    private DrawingFit() {
    }

    /** A stroke as the hand drew it, in grid coordinates with fractions. */
    public static final class RawStroke {
        public final int colour;
        public final boolean thick;
        final float[] xs, ys;
        final int n;

        public RawStroke(int colour, boolean thick, float[] xs, float[] ys, int n) {
            if (n < 1) throw new IllegalArgumentException("empty stroke");
            this.colour = colour;
            this.thick = thick;
            this.xs = java.util.Arrays.copyOf(xs, n);
            this.ys = java.util.Arrays.copyOf(ys, n);
            this.n = n;
        }
    }

    /** A fitted drawing and the number of texts it takes. */
    public static final class Result {
        public final Drawing drawing;
        public final int texts;
        /** Whether a coarser level than the one asked for was needed. */
        public final boolean simplified;
        /** The tolerance level used: 0 is the finest. */
        public final int level;

        Result(Drawing drawing, int texts, boolean simplified, int level) {
            this.drawing = drawing;
            this.texts = texts;
            this.simplified = simplified;
            this.level = level;
        }
    }

    /** The number of tolerance levels. */
    public static final int LEVELS = TOLERANCES.length;

    /** Fits the drawing from the finest level up; {@code null} if it never fits. */
    public static Result fit(List<RawStroke> raw, String caption) {
        return fit(raw, caption, 0);
    }

    /** Fits the drawing from {@code level} up; {@code null} if it never fits. */
    public static Result fit(List<RawStroke> raw, String caption, int level) {
        // A negative level is treated as 0; simplified is still judged against the level asked
        // for.
        for (int i = Math.max(0, level); i < TOLERANCES.length; i++) {
            Drawing d = build(raw, caption, TOLERANCES[i]);
            int texts = texts(d);
            if (texts <= MAX_TEXTS) return new Result(d, texts, i > level, i);
        }
        return null;
    }

    /**
     * The first coarser level that takes fewer texts than {@code now};
     * {@code null} if there is none.
     */
    public static Result smaller(List<RawStroke> raw, String caption, Result now) {
        // One text cannot get smaller, so no search is done.
        if (now == null || now.texts <= 1) return null;
        for (int i = now.level + 1; i < TOLERANCES.length; i++) {
            Drawing d = build(raw, caption, TOLERANCES[i]);
            int texts = texts(d);
            // simplified is false because the coarser level was asked for, not forced.
            if (texts < now.texts) return new Result(d, texts, false, i);
        }
        return null;
    }

    /** The number of texts the serialized drawing takes. */
    public static int texts(Drawing d) {
        return Attachment.smsCount(d.serialize().length);
    }

    static Drawing build(List<RawStroke> raw, String caption, double tolerance) {
        List<Drawing.Stroke> strokes = new ArrayList<>();

        for (RawStroke stroke : raw) strokes.add(simplify(stroke, tolerance));
        return new Drawing(strokes, caption);
    }

    /** Simplifies a stroke with Douglas–Peucker at the given tolerance. */
    static Drawing.Stroke simplify(RawStroke stroke, double tolerance) {
        boolean[] keep = new boolean[stroke.n];

        keep[0] = true;
        // The ends of a stroke are always kept, so a stroke never loses its start or finish.
        keep[stroke.n - 1] = true;
        rdp(stroke.xs, stroke.ys, 0, stroke.n - 1, tolerance, keep);

        int[] xs = new int[stroke.n];
        int[] ys = new int[stroke.n];

        int k = 0;

        for (int i = 0; i < stroke.n; i++) {
            if (!keep[i]) continue;

            int x = clamp(Math.round(stroke.xs[i]));
            int y = clamp(Math.round(stroke.ys[i]));

            // Rounding can put neighbouring kept points on the same position.
            if (k == 0 || xs[k - 1] != x || ys[k - 1] != y) {
                xs[k] = x;
                ys[k] = y;
                k++;
            }
        }

        return new Drawing.Stroke(stroke.colour, stroke.thick, java.util.Arrays.copyOf(xs, k), java.util.Arrays
                .copyOf(ys, k));
    }

    /** Douglas–Peucker with an explicit stack instead of recursion. */
    private static void rdp(float[] xs, float[] ys, int first, int last, double tolerance, boolean[] keep) {
        ArrayDeque<int[]> todo = new ArrayDeque<>();

        todo.push(new int[]{first, last});
        while (!todo.isEmpty()) {
            int[] span = todo.pop();
            int a = span[0], b = span[1];
            // Spans without points between their ends have nothing to drop.
            if (b - a < 2) continue;

            double worst = -1;
            int at = -1;

            for (int i = a + 1; i < b; i++) {
                double d = distance(xs[i], ys[i], xs[a], ys[a], xs[b], ys[b]);

                if (d > worst) {
                    worst = d;
                    at = i;
                }
            }

            // When every point is within tolerance the whole span is replaced by its two ends.
            if (worst > tolerance) {
                keep[at] = true;
                todo.push(new int[]{a, at});
                todo.push(new int[]{at, b});
            }
        }
    }

    /** Distance from p to the segment a-b, clamped to its ends. */
    private static double distance(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax, dy = by - ay;
        double length2 = dx * dx + dy * dy;
        // For a segment of zero length the distance is to the point a itself.
        double t = length2 == 0
                ? 0
                : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / length2));

        double cx = ax + t * dx - px, cy = ay + t * dy - py;
        return Math.sqrt(cx * cx + cy * cy);
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(Drawing.GRID - 1, v));
    }
}
