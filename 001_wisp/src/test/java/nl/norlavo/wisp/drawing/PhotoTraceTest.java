package nl.norlavo.wisp.drawing;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PhotoTraceTest {
    @Test
    void tracesASmallRedSquareToFillTheDrawingAndABlankPhotoToNothing() {
        int w = 400, h = 300;
        int[] px = new int[w * h];
        Arrays.fill(px, 0xFFFFFFFF);
        for (int y = 40; y < 100; y++) Arrays.fill(px, y * w + 40, y * w + 100, 0xFFD02020);
        Drawing d = PhotoTrace.trace(px, w, h, 1);
        assertFalse(d.strokes.isEmpty());
        assertTrue(DrawingFit.texts(d) <= 10);
        int min = 127, max = 0;
        for (Drawing.Stroke s : d.strokes) {
            assertEquals(Drawing.RED, s.colour);
            for (int x : s.xs) { min = Math.min(min, x); max = Math.max(max, x); }
        }
        // The 60 px square is cropped to, so it spans half the grid, not a sixth of it.
        assertTrue(max - min > 40, min + ".." + max);
        assertArrayEquals(d.serialize(), PhotoTrace.trace(px, w, h, 5).serialize());
        Arrays.fill(px, 0xFF808080);
        assertTrue(PhotoTrace.trace(px, w, h, 0.5).strokes.isEmpty());
    }

    @Test
    void cropsASquareMovedInsideThePhoto() {
        int[] px = new int[12];
        for (int i = 0; i < 12; i++) px[i] = i;
        assertArrayEquals(new int[] {2, 3, 6, 7}, PhotoCrop.square(px, 4, 3, 3, -1, 2));
        assertArrayEquals(new int[] {1, 2, 3, 5, 6, 7, 9, 10, 11}, PhotoCrop.square(px, 4, 3, 9, 0, 9));
        assertArrayEquals(new int[] {5}, PhotoCrop.square(px, 4, 3, 1, 1, 0));
        assertThrows(IllegalArgumentException.class, () -> PhotoCrop.square(px, 4, 4, 0, 0, 2));
    }
}
