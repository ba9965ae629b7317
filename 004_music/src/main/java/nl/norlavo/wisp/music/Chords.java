package nl.norlavo.wisp.music;

import java.util.ArrayList;
import java.util.List;

/**
 * Chord qualities as intervals above the root, and helpers to voice chords
 * and find chord tones.
 */
final class Chords {

    private Chords() {
    }

    static final int[] MAJ9 = {0, 4, 7, 11, 14};
    static final int[] MIN9 = {0, 3, 7, 10, 14};
    static final int[] MIN7 = {0, 3, 7, 10};
    static final int[] MIN11 = {0, 3, 7, 10, 14, 17};
    static final int[] DOM9 = {0, 4, 7, 10, 14};
    static final int[] DOM13 = {0, 4, 10, 14, 21};
    static final int[] SIX9 = {0, 4, 7, 9, 14};
    static final int[] ALT = {0, 4, 10, 13, 20};
    static final int[] HALF_DIM = {0, 3, 6, 10};
    static final int[] DIM7 = {0, 3, 6, 9};
    static final int[] MAJ = {0, 4, 7};
    static final int[] MIN = {0, 3, 7};

    /** A chord: a root degree and its quality as intervals above that root. */
    record Chord(int root, int[] tones) {

        /** The third above the root: minor third or major third. */
        int third() {
            // Assumes the quality has at least two intervals.
            return tones[1];
        }

        /** Whether the chord has a minor third. */
        boolean minorThird() {
            return tones[1] == 3;
        }

        /** Whether the chord has a major third and a minor seventh. */
        boolean dominant() {
            // A major third plus a minor seventh in any octave, via contains.
            return tones[1] == 4 && contains(10);
        }

        /** Whether the quality includes this interval above the root. */
        boolean contains(int interval) {
            for (int t : tones) {
                // Intervals are compared modulo 12, so 14 matches 2.
                if (Math.floorMod(t, 12) == interval) {
                    return true;
                }
            }
            return false;
        }
    }

    /** A mode and its chords. */
    record Progression(boolean minor, Chord[] chords) {
    }

    static Chord c(int root, int[] tones) {
        return new Chord(root, tones);
    }


    /**
     * Voice a looping progression; the second pass voices the first chord
     * against the last one.
     */
    static int[][] voiceLoop(Progression prog, int key) {
        int[][] result = new int[prog.chords().length][];
        int[] previous = null;
        // The first pass only seeds previous; the second pass overwrites every entry, so chord 0
        // is voiced against the last chord.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < prog.chords().length; i++) {
                result[i] = voice(prog.chords()[i], key, previous);
                previous = result[i];
            }
        }
        return result;
    }

    /**
     * Voice a chord in close position, near the previous voicing, or centered
     * when there is none.
     *
     * @return stack tones from low to high, never more than four
     */
    static int[] voice(Chord chord, int key, int[] previous) {
        List<Integer> tones = new ArrayList<>();
        for (int t : chord.tones()) {
            // Triads keep their root; chords of four or more intervals lose it.
            if (t != 0 || chord.tones().length < 4) {
                tones.add(t);   // chords of four or more tones drop the root
            }
        }
        if (tones.size() > 4) {
            tones.remove(Integer.valueOf(7));   // thick chords give up the fifth
        }
        while (tones.size() > 4) {
            tones.remove(tones.size() - 1);     // keep the lowest four
        }
        int n = tones.size();

        int[] best = null;
        int bestScore = Integer.MAX_VALUE;
        for (int rotation = 0; rotation < n; rotation++) {
            // Bottom notes are tried from 50 to 61, one octave, so each rotation gets exactly one
            // candidate bottom.
            for (int low = 50; low <= 61; low++) {
                if (Math.floorMod(low, 12)
                        != Math.floorMod(key + chord.root() + tones.get(rotation), 12)) {
                    continue;
                }
                int[] v = new int[n];
                v[0] = low;
                for (int k = 1; k < n; k++) {
                    int want = Math.floorMod(key + chord.root() + tones.get((rotation + k) % n), 12);
                    int p = v[k - 1] + 1;
                    // Each tone is the next pitch above the one below with the wanted pitch class,
                    // which keeps the stack in close position.
                    while (Math.floorMod(p, 12) != want) {
                        p++;
                    }
                    v[k] = p;
                }
                if (v[n - 1] > 76) {
                    continue;   // top too high
                }
                int score = 0;
                if (previous == null) {
                    // With no previous voicing the outer notes aim at a midpoint of 62, for
                    // example 55 and 69.
                    score = Math.abs(v[0] + v[n - 1] - 124);   // centered
                } else {
                    for (int k = 0; k < n; k++) {
                        // A previous voicing with fewer notes is compared against its top note for
                        // the extra voices.
                        score += Math.abs(v[k] - previous[Math.min(k, previous.length - 1)]);
                    }
                }
                if (score < bestScore) {
                    bestScore = score;
                    best = v;
                }
            }
        }
        // Null if every candidate tops 76.
        return best;
    }

    /**
     * The nearest pitch that is a chord tone of the given chord.
     */
    static int nearestChordTone(Chord chord, int key, int pitch, int low, int high) {
        // If no pitch in low..high is a chord tone, the input pitch comes back unchanged.
        int best = pitch;
        int bestDistance = Integer.MAX_VALUE;
        for (int p = low; p <= high; p++) {
            for (int t : chord.tones()) {
                // Ties keep the lower pitch, since only a strictly smaller distance replaces best.
                if (Math.floorMod(p - key - chord.root() - t, 12) == 0
                        && Math.abs(p - pitch) < bestDistance) {
                    bestDistance = Math.abs(p - pitch);
                    best = p;
                }
            }
        }
        return best;
    }
}
