package nl.norlavo.wisp.drawing;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class DrawingEraseTest {
    private static Drawing.Stroke line(int... xy) {
        int[] xs = new int[xy.length / 2], ys = new int[xy.length / 2];
        for (int i = 0; i < xs.length; i++) {
            xs[i] = xy[2 * i];
            ys[i] = xy[2 * i + 1];
        }
        return new Drawing.Stroke(Drawing.INK, false, xs, ys);
    }

    @Test
    void hitsWhatTheDiscTouches() {
        Drawing d = new Drawing(List.of(
                line(10, 10, 50, 10),          // 0: a line
                line(100, 100, 120, 100, 120, 120), // 1: a corner at 120,100
                line(60, 60),                  // 2: a single point
                line(10, 14, 50, 14)), "");    // 3: beside line 0
        assertEquals(List.of(0), DrawingErase.hits(d, 30, 7, 3.5f));
        assertEquals(List.of(1), DrawingErase.hits(d, 123, 97, 4.5f));
        assertEquals(List.of(), DrawingErase.hits(d, 124, 96, 4.5f));
        assertEquals(List.of(2), DrawingErase.hits(d, 62, 62, 3f));
        assertEquals(List.of(), DrawingErase.hits(d, -20, 200, 3.5f));
        assertEquals(List.of(0, 3), DrawingErase.hits(d, 30, 12, 3.5f));
    }
}
