package nl.norlavo.wisp.desktop.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.util.List;

import nl.norlavo.wisp.drawing.Drawing;

/**
 * The one place that turns a {@link Drawing} into pixels, so the drawing
 * surface and the viewer can never disagree about where a line lands.
 *
 * <p>The logical grid runs from 0 to 127 on each axis with the origin at the
 * top left; here it is scaled into a square area, with a small margin so a
 * line touching the edge is not half cut off.
 */
final class DrawingPainter {

    /**
     * Only static helpers; not to be instantiated.
     */
    private DrawingPainter() {
    }

    /** The Ink..Red role to the theme colour it draws with. */
    static Color colour(int colour) {
        // Roles 1 to 3 map to theme colours; 0 and any unknown role fall back to Ink.
        switch (colour) {
            case Drawing.TEAL:
                return Theme.accent;
            case Drawing.BRASS:
                return Theme.seal;
            case Drawing.RED:
                return Theme.error;
            default:
                return Theme.onBg;
        }
    }

    /** The stroke width a line is drawn with inside a square of this pixel side. */
    static float width(boolean thick, float side) {
        // Widths scale with the side so a drawing looks the same at any size, e.g. thin on 400 px
        // is 4.4 px, thick 11.2 px.
        return side * (thick ? 0.028f : 0.011f);
    }

    /** Grid coordinate to pixel coordinate. */
    static float toPixels(float grid, float side) {
        // A 4% margin on each side; on 400 px, grid 0 lands at 16 and grid 127 at 384.
        float margin = side * 0.04f;
        return margin + grid * (side - 2 * margin) / 127f;
    }

    /** Pixel coordinate to grid coordinate (inverse of {@link #toPixels}). */
    static float toGrid(float pixel, float side) {
        float margin = side * 0.04f;
        // Pixels in the margin give grid values below 0 or above 127; they are not clamped here.
        return (pixel - margin) * 127f / (side - 2 * margin);
    }

    /**
     * Paint a drawing into a square of {@code side} pixels at ({@code x},
     * {@code y}). {@code progress} is how much of it to show: 1 is all of it,
     * a still picture. Lines appear in the order they were drawn, measured by
     * true length rather than per point, so a line does not speed up on a
     * stretch where its points bunched close together.
     */
    static void paint(Graphics2D base, Drawing drawing, float x, float y, float side,
                      float progress) {
        Graphics2D g = (Graphics2D) base.create();
        Ui.antialias(g);
        g.translate(x, y);
        // The surface the lines sit on.
        g.setColor(Theme.surface);
        float arc = side * 0.06f;
        g.fill(new RoundRectangle2D.Float(0, 0, side, side, arc * 2, arc * 2));
        // A null drawing paints just the empty surface.
        if (drawing != null) strokes(g, drawing.strokes, side, progress);
        g.dispose();
    }

    private static void strokes(Graphics2D g, List<Drawing.Stroke> list, float side,
                                float progress) {
        // Progress is measured along the smoothed lines, so a stroke can be
        // stopped part way, which makes the replay draw rather than pop.
        float total = 0;
        float[][] pts = new float[list.size()][];
        for (int i = 0; i < list.size(); i++) {
            pts[i] = Drawing.smooth(list.get(i));
            // Every stroke also costs one unit, so even very short strokes
            // take their turn instead of appearing all at once.
            total += length(pts[i]) + 1f;
        }
        // At progress 1 or more everything is drawn, even if rounding made the sum fall short.
        float budget = progress >= 1f ? Float.MAX_VALUE : progress * total;
        for (int i = 0; i < list.size() && budget > 0; i++) {
            Drawing.Stroke stroke = list.get(i);
            g.setColor(colour(stroke.colour));
            g.setStroke(new BasicStroke(width(stroke.thick, side),
                    BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // Each stroke spends its one extra unit before its line, matching how total was
            // counted.
            budget -= 1f;
            budget = line(g, pts[i], side, budget);
        }
    }

    /** Draws points until the budget runs out and returns what is left. */
    private static float line(Graphics2D g, float[] p, float side, float budget) {
        // A flattened x,y array; two values mean a single point.
        if (p.length == 2) {
            // A single point is drawn as a dot.
            float px = toPixels(p[0], side), py = toPixels(p[1], side);
            g.draw(new Line2D.Float(px, py, px, py));
            return budget;
        }
        Path2D.Float path = new Path2D.Float();
        path.moveTo(toPixels(p[0], side), toPixels(p[1], side));
        // Stops at the first segment after the budget runs out, so later segments are not added.
        for (int i = 2; i < p.length && budget > 0; i += 2) {
            float ax = p[i - 2], ay = p[i - 1], bx = p[i], by = p[i + 1];
            float segment = (float) Math.hypot(bx - ax, by - ay);
            // Stop part way along when the budget runs out inside this segment.
            float t = segment <= budget ? 1f : budget / segment;
            path.lineTo(toPixels(ax + (bx - ax) * t, side),
                    toPixels(ay + (by - ay) * t, side));
            // Can go negative, which ends the loop in strokes().
            budget -= segment;
        }
        g.draw(path);
        return budget;
    }

    private static float length(float[] p) {
        float len = 0;
        for (int i = 2; i < p.length; i += 2) {
            len += (float) Math.hypot(p[i] - p[i - 2], p[i + 1] - p[i - 1]);
        }
        return len;
    }

    /**
     * How long the replay should take, in milliseconds: proportional to the
     * number of points, bounded between 1.2 and 4 seconds.
     */
    static int replayMs(Drawing drawing) {
        int points = 0;
        for (Drawing.Stroke stroke : drawing.strokes) points += stroke.size();
        // Example: 40 points gives 1000 ms, raised to 1200; 200 points gives 5000 ms, capped at
        // 4000.
        return Math.max(1200, Math.min(4000, points * 25));
    }
}
