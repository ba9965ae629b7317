package nl.norlavo.wisp.desktop.ui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import nl.norlavo.wisp.drawing.Drawing;
import nl.norlavo.wisp.drawing.DrawingErase;
import nl.norlavo.wisp.drawing.DrawingFit;

/**
 * What is on the pad: the ink, and the fitted drawing it compiles to. The fit
 * is only run when something changes, never on repaint.
 */
final class DrawingBoard {

    /** A step to a rougher fit, with the level before it, so undo can go back. */
    private record Rougher(int before) {}

    /** Marks a stroke added, for undo. */
    private static final Object ADDED = new Object();

    /** An erased stroke, and where it was, so undo can put it back. */
    private record Erased(int index, DrawingFit.RawStroke stroke) {}

    /** The strokes as drawn, in order, the caption excluded. */
    private final List<DrawingFit.RawStroke> strokes = new ArrayList<>();

    /**
     * Holds ADDED, Rougher and erase lists, newest last; undo tells them apart by type.
     */
    private final ArrayDeque<Object> history = new ArrayDeque<>();

    /** The current fit; null when there is nothing to fit or it doesn't fit. */
    private DrawingFit.Result fitted;

    /** The caption, text you type rather than draw: kept apart from the ink. */
    private String caption = "";

    /** How rough the fit is, 0 the finest. */
    private int level;

    /** The colour this pen lays down. */
    int colour = Drawing.INK;
    /** A thicker pen. */
    boolean thick;

    /** What is on the pad, as the receiver will see it, null while there are no strokes. */
    DrawingFit.Result fitted() {
        // A caption alone can yield a fit, but with no strokes there is nothing to send.
        return strokes.isEmpty() ? null : fitted;
    }

    /** The fitted drawing, null when there is no fit. */
    Drawing shown() {
        return fitted == null ? null : fitted.drawing;
    }

    /** Whether there is only the caption on the pad, or nothing at all. */
    boolean isEmpty() {
        return strokes.isEmpty();
    }

    /** Set the caption. False if the drawing no longer fits with it. */
    boolean setCaption(String caption) {
        this.caption = caption;
        refit();
        // Refit may drop to null when the caption no longer fits; with no strokes that doesn't
        // count as failing.
        return strokes.isEmpty() || fitted != null;
    }

    /** A stroke laid down, false if the fit gave up on it and the last fit stands. */
    boolean add(float[] xs, float[] ys, int n) {
        // An empty stroke counts as added but leaves no history, so undo won't take it back.
        if (n == 0) return true;
        strokes.add(new DrawingFit.RawStroke(colour, thick, xs, ys, n));
        DrawingFit.Result r = DrawingFit.fit(strokes, caption, level);
        if (r == null) {
            // It doesn't fit: this stroke goes, the last fit stands.
            strokes.remove(strokes.size() - 1);
            return false;
        }
        history.addLast(ADDED);
        fitted = r;
        return true;
    }

    /** The strokes erased since the rubber was taken up. Null outside erasing. */
    private List<Erased> erasing;

    /** Your pen becomes the rubber, until {@link #stopErasing}. */
    void startErasing() {
        erasing = new ArrayList<>();
    }

    /** The rubber at a point: out go the strokes it hits, true
     *  if any did. The caption is text, not ink, and is never taken. */
    boolean eraseAt(float gx, float gy) {
        if (erasing == null || fitted == null) return false;
        List<Integer> hit = DrawingErase.hits(fitted.drawing, gx, gy, 3.5f);
        if (hit.isEmpty()) return false;
        // Hit indexes are taken to be ascending, so removing from the back leaves the rest
        // pointing at their strokes.
        for (int i = hit.size() - 1; i >= 0; i--) {          // from the back, so earlier indexes stay valid
            int index = hit.get(i);
            erasing.add(new Erased(index, strokes.remove(index)));
        }
        refit();
        return true;
    }

    /** The rubber put away: everything it took is one undo. */
    void stopErasing() {
        // Erasing that hit nothing adds no undo step.
        if (erasing != null && !erasing.isEmpty()) history.addLast(erasing);
        erasing = null;
    }

    /** Take back the last step: a stroke, an erase, or a rougher fit. */
    @SuppressWarnings("unchecked")
    void undo() {
        Object last = history.pollLast();
        if (last instanceof Rougher r) level = r.before();                // back to the finer level
        else if (last instanceof List<?>) {                               // an eraser's work,
            // put back at the slots they came from, in reverse order of removal.
            List<Erased> erased = (List<Erased>) last;
            // Put back in reverse of removal, so each stroke goes back to its own index; Math.min
            // keeps the insert in range.
            for (int i = erased.size() - 1; i >= 0; i--) {
                Erased e = erased.get(i);
                strokes.add(Math.min(e.index(), strokes.size()), e.stroke());
            }
        }
        else if (!strokes.isEmpty()) strokes.remove(strokes.size() - 1);  // a stroke
        refit();
    }

    /** Empty again. */
    void clear() {
        strokes.clear();
        history.clear();
        // The caption and pen settings are kept; only the ink, history and roughness go.
        level = 0;
        refit();
    }

    /** The next, rougher fit, or null if there is none. */
    DrawingFit.Result smaller() {
        return !strokes.isEmpty() && fitted != null
                ? DrawingFit.smaller(strokes, caption, fitted) : null;
    }

    /** Settle for a rougher fit of the same picture, which can be undone. */
    void makeSmaller() {
        DrawingFit.Result s = smaller();
        if (s == null) return;
        history.addLast(new Rougher(level));
        level = s.level;
        refit();
    }

    private void refit() {
        fitted = strokes.isEmpty() && caption.isEmpty()
                ? null : DrawingFit.fit(strokes, caption, level);
    }
}
