package nl.norlavo.wisp.drawing;

/**
 * Cuts a square out of a photo.
 *
 * <p>Plain number work without further dependencies.
 */
public final class PhotoCrop {

    private PhotoCrop() {
    }

    /** The side of the square: {@code size}, but at least 1 and at most the shorter photo side. */
    public static int side(int w, int h, int size) {
        // The 1 floor keeps a zero or negative size from giving an empty square.
        return Math.max(1, Math.min(size, Math.min(w, h)));
    }

    /**
     * The square of {@code size} px cut out of the photo at {@code x, y}, moved
     * inside the photo where it would stick out.
     *
     * @param pixels photo, row by row
     * @param w      photo width
     * @param h      photo height
     * @param x      left edge of the square
     * @param y      top edge of the square
     * @param size   desired side of the square
     */
    public static int[] square(int[] pixels, int w, int h, int x, int y, int size) {
        // The photo must hold at least w * h pixels for the row copies below.
        if (w < 1 || h < 1 || pixels.length < w * h) throw new IllegalArgumentException("no photo");
        size = side(w, h, size);

        // Shift the square back inside the photo rather than cutting it short.
        x = Math.max(0, Math.min(x, w - size));
        // Since size is at most the shorter side, these bounds never go negative before the outer
        // max.
        y = Math.max(0, Math.min(y, h - size));

        int[] out = new int[size * size];
        for (int row = 0; row < size; row++) {
            System.arraycopy(pixels, (y + row) * w + x, out, row * size, size);
        }
        return out;
    }
}
