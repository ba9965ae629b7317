package nl.norlavo.wisp.drawing;

import java.util.ArrayList;
import java.util.List;

/**
 * The rubber: which strokes of a drawing a disc touches. A stroke is measured
 * along its line as {@link Drawing#smooth} draws it.
 */
public final class DrawingErase {

    private DrawingErase() {
    }

    /**
     * @param gx the disc's centre in grid units, which may lie off the grid
     * @param radius the disc's reach in grid units
     * @return the indexes into {@code drawing.strokes} of the strokes the disc
     *         touches, ascending; empty when none
     */
    public static List<Integer> hits(Drawing drawing, float gx, float gy, float radius) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < drawing.strokes.size(); i++) {
            // Flat x, y pairs of the drawn line.
            float[] p = Drawing.smooth(drawing.strokes.get(i));
            // A one-point stroke has no segment; its distance is the one to its point.
            boolean hit = p.length == 2 && distance(gx, gy, p[0], p[1], p[0], p[1]) <= radius;
            // k + 3 < length keeps a whole next point; stops at the first hit. An empty stroke
            // never hits.
            for (int k = 0; k + 3 < p.length && !hit; k += 2)
                hit = distance(gx, gy, p[k], p[k + 1], p[k + 2], p[k + 3]) <= radius;
            if (hit) out.add(i);
        }
        return out;
    }

    /** Distance from p to the segment a-b, clamped to its ends. */
    private static double distance(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax, dy = by - ay;
        double length2 = dx * dx + dy * dy;
        // For a segment of zero length the distance is to the point a itself.
        double t = length2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / length2));
        double cx = ax + t * dx - px, cy = ay + t * dy - py;
        return Math.sqrt(cx * cx + cy * cy);
    }
}
