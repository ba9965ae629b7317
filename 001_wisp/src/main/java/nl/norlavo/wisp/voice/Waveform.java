package nl.norlavo.wisp.voice;

/**
 * What a voice note card draws: its loudness as a row of bars, and a clock.
 */
public final class Waveform {

    private Waveform() {}

    /**
     * The loudness (RMS) of n equal stretches of the sound, scaled so the loudest is 1. Silence,
     * and stretches with no samples in them, are 0.
     */
    public static float[] bars(short[] pcm, int n) {
        float[] bars = new float[n];
        float loudest = 0;
        for (int i = 0; i < n; i++) {
            int from = (int) ((long) i * pcm.length / n), to = (int) ((long) (i + 1) * pcm.length / n);
            double sum = 0;
            for (int k = from; k < to; k++) sum += (double) pcm[k] * pcm[k];
            bars[i] = to > from ? (float) Math.sqrt(sum / (to - from)) : 0;
            loudest = Math.max(loudest, bars[i]);
        }
        // All silent: left at 0 rather than divided by 0.
        if (loudest > 0) for (int i = 0; i < n; i++) bars[i] /= loudest;
        return bars;
    }

    /** "m:ss", whole seconds rounded down: 125000 gives "2:05". */
    public static String clock(long ms) {
        long seconds = Math.max(0, ms) / 1000;
        return seconds / 60 + ":" + String.format("%02d", seconds % 60);
    }
}
