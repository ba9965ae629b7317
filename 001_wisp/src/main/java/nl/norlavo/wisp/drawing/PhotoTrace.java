package nl.norlavo.wisp.drawing;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Converts a photo into a {@link Drawing}: smooth the image, pick the strong
 * edges with the Canny operator, link the surviving pixels into polylines, and
 * colour each line for the surface it outlines. The result goes through
 * {@link DrawingFit} to fit it into a drawing.
 */
public final class PhotoTrace {

    /** The longest edge the image is processed at; bounds the cost of tracing. */
    static final int WORK_SIZE = 256;

    private static final int MIN_LENGTH = 10;

    private PhotoTrace() {
    }

    /**
     * Traces {@code argb} (row-major, {@code width} by {@code height}) into a
     * drawing. {@code detail} is clamped to 0..1; higher keeps more lines.
     */
    public static Drawing trace(int[] argb, int width, int height, double detail) {
        detail = Math.max(0, Math.min(1, detail));
        Image img = Image.scaled(argb, width, height, 0, 0, width, height, WORK_SIZE);
        List<Line> lines = lines(img, detail);

        // If the lines cluster around one subject, crop to it and trace again so
        // the subject fills the drawing. The selection is made at full detail, so
        // changing the detail does not change which part of the picture is drawn.
        int[] box = subject(detail == 1 ? lines : lines(img, 1.0), img.w, img.h);
        if (box != null) {
            double sx = (double) width / img.w, sy = (double) height / img.h;
            // The start is floored and the end ceiled, so the scaled crop never shrinks inside the
            // box; the end is clamped to the source size.
            int x0 = (int) (box[0] * sx), y0 = (int) (box[1] * sy);
            int x1 = Math.min(width, (int) Math.ceil(box[2] * sx));
            int y1 = Math.min(height, (int) Math.ceil(box[3] * sy));
            img = Image.scaled(argb, width, height, x0, y0, x1, y1, WORK_SIZE);
            lines = lines(img, detail);
        }

        // The lines are fitted into a 0..127 square, keeping the aspect ratio and centring the
        // shorter side.
        double scale = 127.0 / Math.max(img.w, img.h);
        double ox = (127 - img.w * scale) / 2, oy = (127 - img.h * scale) / 2;
        List<DrawingFit.RawStroke> strokes = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            Line l = lines.get(i);
            float[] xs = new float[l.size()], ys = new float[l.size()];
            for (int k = 0; k < l.size(); k++) {
                xs[k] = (float) (ox + l.x(k) * scale);
                ys[k] = (float) (oy + l.y(k) * scale);
            }
            strokes.add(new DrawingFit.RawStroke(colour(img, l), false, xs, ys, l.size()));
        }

        // Binary search for the longest prefix of strokes (highest score first)
        // whose built drawing stays within the text budget.
        int budget = (int) Math.round(2 + detail * 8);
        int lo = 0, hi = strokes.size();
        while (lo < hi) {
            // The midpoint is rounded up so that lo = mid always makes progress and the loop ends.
            int mid = (lo + hi + 1) / 2;
            Drawing d = DrawingFit.build(strokes.subList(0, mid), "", 1);
            if (DrawingFit.texts(d) <= budget) lo = mid; else hi = mid - 1;
        }
        // A copy is passed, so fit works on a list independent of strokes.
        DrawingFit.Result fit = DrawingFit.fit(new ArrayList<>(strokes.subList(0, lo)), "");
        // An empty drawing is returned when fit gives no result.
        return fit != null ? fit.drawing : new Drawing(new ArrayList<>(), "");
    }

    /** Edge lines of {@code img}, highest score first, with short and faint ones dropped. */
    private static List<Line> lines(Image img, double detail) {
        float[] grey = blur(img.luminance(), img.w, img.h);
        if (detail < 0.5) grey = blur(grey, img.w, img.h);
        float[] magnitude = new float[img.w * img.h], angle = new float[img.w * img.h];
        sobel(grey, img.w, img.h, magnitude, angle);
        boolean[] edges = canny(magnitude, angle, img.w, img.h, detail);
        List<Line> lines = link(edges, magnitude, img.w, img.h);
        // minLength runs from 24 pixels at detail 0 down to 10 at detail 1.
        int minLength = (int) Math.round(MIN_LENGTH + (1 - detail) * 14);
        lines.removeIf(l -> l.size() < minLength);
        lines.sort((a, b) -> Double.compare(b.score, a.score));
        if (!lines.isEmpty()) {
            // The cutoff shrinks with the square of (1 - detail): at detail 0 lines under 5% of
            // the top score go, at detail 1 the cutoff is 0 and nothing is dropped here.
            double cutoff = lines.get(0).score * 0.05 * (1 - detail) * (1 - detail);
            lines.removeIf(l -> l.score < cutoff);
        }
        return lines;
    }

    /** Bounding box of the densest line area, or {@code null} if it covers most of the image. */
    private static int[] subject(List<Line> lines, int w, int h) {
        final int cell = 16;
        int cw = (w + cell - 1) / cell, ch = (h + cell - 1) / cell;
        int[] count = new int[cw * ch];
        int max = 0;
        for (Line l : lines) {
            for (int k = 0; k < l.size(); k++) {
                // Every line pixel is counted in its 16-pixel cell; edge cells on the right and
                // bottom may be partial.
                int c = ++count[(l.y(k) / cell) * cw + l.x(k) / cell];
                max = Math.max(max, c);
            }
        }
        // With no lines there is no subject, so nothing is cropped.
        if (max == 0) return null;

        // Keep the cells holding at least 40% of the busiest cell's line pixels.
        int x0 = w, y0 = h, x1 = 0, y1 = 0;
        for (int by = 0; by < ch; by++) {
            for (int bx = 0; bx < cw; bx++) {
                if (count[by * cw + bx] < max * 0.4) continue;
                x0 = Math.min(x0, bx * cell);
                y0 = Math.min(y0, by * cell);
                x1 = Math.max(x1, Math.min(w, (bx + 1) * cell));
                y1 = Math.max(y1, Math.min(h, (by + 1) * cell));
            }
        }

        // A margin around the box, so nothing is cut off.
        int mx = Math.max(4, (x1 - x0) / 10), my = Math.max(4, (y1 - y0) / 10);
        x0 = Math.max(0, x0 - mx);
        y0 = Math.max(0, y0 - my);
        x1 = Math.min(w, x1 + mx + 1);
        y1 = Math.min(h, y1 + my + 1);

        // Only crop when the box is clearly smaller than the picture.
        double share = Math.max((double) (x1 - x0) / w, (double) (y1 - y0) / h);
        // Share is below 0.7 only for a clearly smaller box.
        return share < 0.7 ? new int[]{x0, y0, x1, y1} : null;
    }

    // --- the image -----------------------------------------------------------

    private static final class Image {
        final int w, h;
        final float[] r, g, b;

        Image(int w, int h) {
            this.w = w;
            this.h = h;
            r = new float[w * h];
            g = new float[w * h];
            b = new float[w * h];
        }

        /**
         * The crop of the picture, scaled down so its longest edge is at most
         * {@code size}. Each output pixel takes the mean over the source pixels
         * it covers, which is an anti-aliasing filter and a resampler in the
         * same sum.
         */
        static Image scaled(int[] argb, int width, int height, int cx0, int cy0, int cx1, int cy1, int size) {
            int cw = cx1 - cx0, ch = cy1 - cy0;
            // f is capped at 1, so small images are never scaled up.
            double f = Math.min(1, (double) size / Math.max(cw, ch));
            int w = Math.max(1, (int) Math.round(cw * f));
            int h = Math.max(1, (int) Math.round(ch * f));
            Image out = new Image(w, h);
            for (int y = 0; y < h; y++) {
                // Integer bounds split the crop into h nearly equal bands; the max keeps at least
                // one source row per output row when scaling up is not needed and the division
                // rounds to an empty band.
                int y0 = cy0 + y * ch / h, y1 = Math.max(y0 + 1, cy0 + (y + 1) * ch / h);
                for (int x = 0; x < w; x++) {
                    int x0 = cx0 + x * cw / w, x1 = Math.max(x0 + 1, cx0 + (x + 1) * cw / w);
                    // Transparency is blended against white.
                    double sr = 0, sg = 0, sb = 0;
                    int n = 0;
                    for (int yy = y0; yy < y1; yy++) {
                        for (int xx = x0; xx < x1; xx++) {
                            int p = argb[yy * width + xx];
                            // Alpha is the top byte; >>> keeps it unsigned.
                            double a = (p >>> 24) / 255.0;
                            sr += ((p >> 16) & 0xFF) * a + 255 * (1 - a);
                            sg += ((p >> 8) & 0xFF) * a + 255 * (1 - a);
                            sb += (p & 0xFF) * a + 255 * (1 - a);
                            n++;
                        }
                    }
                    int i = y * w + x;
                    out.r[i] = (float) (sr / n);
                    out.g[i] = (float) (sg / n);
                    out.b[i] = (float) (sb / n);
                }
            }
            return out;
        }

        float[] luminance() {
            float[] l = new float[w * h];
            // Standard luma weights for RGB.
            for (int i = 0; i < l.length; i++) l[i] = 0.299f * r[i] + 0.587f * g[i] + 0.114f * b[i];
            return l;
        }
    }

    // --- edges ---------------------------------------------------------------

    /** Separable 5-tap binomial Gaussian blur. */
    static float[] blur(float[] in, int w, int h) {
        // The weights sum to 16, hence the division; edges repeat the border pixel through clamp.
        float[] k = {1, 4, 6, 4, 1};
        float[] horizontal = new float[in.length], out = new float[in.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float s = 0;
                for (int i = -2; i <= 2; i++) s += k[i + 2] * in[y * w + clamp(x + i, w)];
                horizontal[y * w + x] = s / 16;
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float s = 0;
                for (int i = -2; i <= 2; i++) s += k[i + 2] * horizontal[clamp(y + i, h) * w + x];
                out[y * w + x] = s / 16;
            }
        }
        return out;
    }

    /** Sobel magnitude and direction. */
    private static void sobel(float[] g, int w, int h, float[] magnitude, float[] angle) {
        // The outer ring of pixels is left at zero magnitude.
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                float gx = -g[i - w - 1] - 2 * g[i - 1] - g[i + w - 1] + g[i - w + 1] + 2 * g[i + 1] + g[i + w + 1];
                float gy = -g[i - w - 1] - 2 * g[i - w] - g[i - w + 1] + g[i + w - 1] + 2 * g[i + w] + g[i + w + 1];
                magnitude[i] = (float) Math.hypot(gx, gy);
                angle[i] = (float) Math.atan2(gy, gx);
            }
        }
    }

    /**
     * Non-maximum suppression and hysteresis. The high threshold is chosen as a
     * share of the non-zero gradients rather than as a fixed number, with a
     * floor of 20. {@code detail} moves both thresholds at once.
     */
    private static boolean[] canny(float[] magnitude, float[] angle, int w, int h, double detail) {
        float[] thin = new float[magnitude.length];
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                float m = magnitude[i];
                // Zero-gradient pixels, including the untouched border, cannot be edges.
                if (m == 0) continue;
                // The gradient points across an edge, so the neighbours that
                // matter are the two it points at, found by rounding the
                // direction to the nearest raster step.
                double a = angle[i];
                // Rounding cos and sin gives one of the eight raster steps, such as (1, 1) for
                // about 45 degrees.
                int dx = (int) Math.round(Math.cos(a));
                int dy = (int) Math.round(Math.sin(a));
                // Only a local maximum across the edge survives, which thins a blurred ramp to a
                // one-pixel line; x and y stay within 1..w-2 and 1..h-2, so both neighbours are
                // inside the array.
                if (m >= magnitude[i + dy * w + dx] && m >= magnitude[i - dy * w - dx]) thin[i] = m;
            }
        }
        float[] sorted = Arrays.copyOf(thin, thin.length);
        Arrays.sort(sorted);
        int nonZero = 0;
        for (float v : sorted) if (v > 0) nonZero++;
        if (nonZero == 0) return new boolean[thin.length];
        // The share of non-zero gradients that may seed an edge grows with detail.
        double keep = 0.10 + 0.25 * detail;
        // sorted is ascending with the zeros first, so indexing back from the end by nonZero *
        // keep picks the value that that share of non-zero gradients reaches; at detail 0 with
        // 1000 non-zero values that is the 100th largest.
        float high = sorted[sorted.length - 1 - (int) (nonZero * keep)];
        // The floor keeps flat or noisy images, whose strongest gradients are all weak, from
        // seeding edges out of noise.
        high = Math.max(high, 20);
        float low = high * 0.45f;
        boolean[] edge = new boolean[thin.length];
        ArrayDeque<Integer> todo = new ArrayDeque<>();
        for (int i = 0; i < thin.length; i++) {
            // A pixel already reached from an earlier seed is skipped, so each connected edge is
            // flooded once.
            if (thin[i] < high || edge[i]) continue;
            edge[i] = true;
            todo.push(i);
            while (!todo.isEmpty()) {
                int j = todo.pop(), jx = j % w, jy = j / w;
                // The flood stays off the outer ring, where sobel leaves magnitude at zero.
                for (int ny = Math.max(1, jy - 1); ny <= Math.min(h - 2, jy + 1); ny++) {
                    for (int nx = Math.max(1, jx - 1); nx <= Math.min(w - 2, jx + 1); nx++) {
                        int n = ny * w + nx;
                        if (!edge[n] && thin[n] >= low) {
                            edge[n] = true;
                            todo.push(n);
                        }
                    }
                }
            }
        }
        return edge;
    }

    // --- lines ---------------------------------------------------------------

    private static final class Line {
        final int[] pts;
        final int w;
        /** Length to the power 1.4 times mean gradient magnitude. */
        final double score;

        Line(List<Integer> points, int w, float[] magnitude) {
            this.w = w;
            pts = new int[points.size()];
            double sum = 0;
            for (int i = 0; i < pts.length; i++) {
                pts[i] = points.get(i);
                sum += magnitude[pts[i]];
            }
            // Length is weighted more than contrast, so long strong lines rank
            // ahead of short details.
            score = Math.pow(pts.length, 1.4) * (sum / Math.max(1, pts.length));
        }

        int size() {
            return pts.length;
        }

        int x(int k) {
            return pts[k] % w;
        }

        int y(int k) {
            return pts[k] / w;
        }
    }

    /**
     * Joins the surviving pixels into polylines, keeping to the direction of
     * travel at every crossing. End points are started first, so an open edge
     * becomes one line rather than two.
     */
    private static List<Line> link(boolean[] edge, float[] magnitude, int w, int h) {
        boolean[] used = new boolean[edge.length];
        List<Line> out = new ArrayList<>();
        // used is shared across both passes, so each edge pixel ends up in exactly one line.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < edge.length; i++) {
                if (!edge[i] || used[i]) continue;
                // The first pass only starts at pixels with exactly one free neighbour, the ends
                // of open edges; the second pass picks up what is left, such as closed loops.
                if (pass == 0 && neighbours(edge, used, i, w, h) != 1) continue;
                List<Integer> pts = new ArrayList<>();
                int at = i, px = 0, py = 0;
                while (at >= 0) {
                    used[at] = true;
                    pts.add(at);
                    int ax = at % w, ay = at / w, best = -1;
                    double bestTurn = Double.MAX_VALUE;
                    for (int ny = Math.max(0, ay - 1); ny <= Math.min(h - 1, ay + 1); ny++) {
                        for (int nx = Math.max(0, ax - 1); nx <= Math.min(w - 1, ax + 1); nx++) {
                            int n = ny * w + nx;
                            if (n == at || !edge[n] || used[n]) continue;
                            int dx = nx - ax, dy = ny - ay;
                            // At the start the nearest neighbour wins; after that
                            // the smallest turn wins.
                            double turn = pts.size() < 2
                                    ? Math.abs(dx) + Math.abs(dy)
                                    : -(dx * px + dy * py);
                            if (turn < bestTurn) {
                                bestTurn = turn;
                                best = n;
                            }
                        }
                    }
                    // best is -1 when no free edge neighbour is left, which ends the walk.
                    at = best;
                    if (at >= 0) {
                        px = at % w - ax;
                        py = at / w - ay;
                    }
                }
                out.add(new Line(pts, w, magnitude));
            }
        }
        return out;
    }

    private static int neighbours(boolean[] edge, boolean[] used, int i, int w, int h) {
        int x = i % w, y = i / w, n = 0;
        for (int ny = Math.max(0, y - 1); ny <= Math.min(h - 1, y + 1); ny++) {
            for (int nx = Math.max(0, x - 1); nx <= Math.min(w - 1, x + 1); nx++) {
                int j = ny * w + nx;
                if (j != i && edge[j] && !used[j]) n++;
            }
        }
        return n;
    }

    // --- colour --------------------------------------------------------------

    /**
     * The colour role for this line. An edge separates two surfaces, so the
     * image is sampled beside it on both sides; if only one side has a colour
     * role that one is used, otherwise the {@code role()} of the more saturated
     * side wins.
     */
    static int colour(Image img, Line l) {
        double[] side = new double[3];
        double[] other = new double[3];
        int n = 0;
        // Every second point is sampled; the tangent spans up to two points each side, clamped at
        // the line ends.
        for (int k = 0; k < l.size(); k += 2) {
            int x = l.x(k), y = l.y(k);
            int a = Math.max(0, k - 2), b = Math.min(l.size() - 1, k + 2);
            double tx = l.x(b) - l.x(a), ty = l.y(b) - l.y(a), len = Math.hypot(tx, ty);
            // A zero-length tangent has no normal, so the point is skipped.
            if (len == 0) continue;
            // Two pixels along each normal, far enough to be off the line.
            int nx = (int) Math.round(-ty / len * 2), ny = (int) Math.round(tx / len * 2);
            add(img, x + nx, y + ny, side);
            add(img, x - nx, y - ny, other);
            n++;
        }
        // With no usable sample the line gets role 0.
        if (n == 0) return Drawing.INK;
        int sideRole = role(side[0] / n, side[1] / n, side[2] / n);
        int otherRole = role(other[0] / n, other[1] / n, other[2] / n);
        if (sideRole == Drawing.INK) return otherRole;
        if (otherRole == Drawing.INK) return sideRole;
        // On equal saturation the first side wins.
        return saturation(side, n) >= saturation(other, n) ? sideRole : otherRole;
    }

    private static void add(Image img, int x, int y, double[] sum) {
        x = clamp(x, img.w);
        y = clamp(y, img.h);
        int i = y * img.w + x;
        sum[0] += img.r[i];
        sum[1] += img.g[i];
        sum[2] += img.b[i];
    }

    private static double saturation(double[] rgb, int n) {
        double r = rgb[0] / n, g = rgb[1] / n, b = rgb[2] / n;
        double max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        return max == 0 ? 0 : (max - min) / max;
    }

    /**
     * The colour role for an RGB value: 0 for grey or dark, otherwise chosen
     * by hue.
     */
    static int role(double r, double g, double b) {
        double max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        double sat = max == 0 ? 0 : (max - min) / max;
        double value = max / 255;
        // Below 30% saturation or 25% brightness the hue is too unreliable to use.
        if (sat < 0.30 || value < 0.25) return Drawing.INK; // grey or dark
        double hue;
        // % keeps the sign in Java, so a negative hue comes out here and is wrapped below.
        if (max == r) hue = 60 * (((g - b) / (max - min)) % 6);
        else if (max == g) hue = 60 * ((b - r) / (max - min) + 2);
        else hue = 60 * ((r - g) / (max - min) + 4);
        if (hue < 0) hue += 360;
        if (hue < 20 || hue >= 300) return Drawing.RED; // red, magenta
        if (hue < 70) return Drawing.BRASS; // orange, yellow
        return Drawing.TEAL; // green, cyan, blue, purple
    }

    private static int clamp(int v, int n) {
        // Clamps to 0..n-1 so neighbour lookups past the edge read the border pixel.
        return Math.max(0, Math.min(n - 1, v));
    }
}
