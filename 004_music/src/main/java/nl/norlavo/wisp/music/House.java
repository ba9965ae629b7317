/*
 * Builds one seeded house track as a Score. compose picks tempo, key, progression and the piano,
 * bass and hook patterns from the tables, then expands a section plan into per-bar arrays of
 * section and bar-within-section. A single loop over those bars decides, section by section, which
 * drums, bass, piano, pad, lead, crash and riser notes to add. chordAt reads the same per-bar
 * arrays, so those arrays must be filled before any note is placed.
 */
package nl.norlavo.wisp.music;

import java.util.List;

/**
 * House (120–126 bpm): four-on-the-floor punch kick on every beat, claps on
 * 2 and 4, closed hats on the off 16ths with open hats on the off-beats and
 * shaker 16ths in the drops, ninth-chord piano stabs, a 2-bar sawtooth pad
 * under the drops and breaks, and the hook stated by the synth lead during
 * the drops.
 */
final class House {

    private House() {}

    static Score compose(long seed) {
        return new Tune(seed).compose();
    }

    private static final Chords.Chord[][] PROGRESSIONS = {
        {Chords.c(0, Chords.MIN9), Chords.c(5, Chords.MIN9)},
        {Chords.c(9, Chords.MIN7), Chords.c(5, Chords.MAJ9), Chords.c(0, Chords.MAJ9), Chords.c(7, Chords.DOM9)},
        {Chords.c(0, Chords.MIN9), Chords.c(8, Chords.MAJ9), Chords.c(10, Chords.DOM9), Chords.c(3, Chords.MAJ9)},
        {Chords.c(2, Chords.MIN9), Chords.c(7, Chords.DOM9), Chords.c(0, Chords.MAJ9), Chords.c(0, Chords.MAJ9)},
    };
    /**
     * Each entry is a step offset within the bar and a note length in steps, for example {10, 1}
     * is a one-step stab at step 10.
     */
    private static final int[][][] PIANO = {
        {{0, 2}, {3, 2}, {6, 2}, {10, 2}, {13, 2}},
        {{2, 2}, {6, 2}, {10, 1}, {11, 2}, {14, 2}},
        {{0, 3}, {4, 2}, {7, 2}, {12, 2}},
    };
    /**
     * Each entry is a step offset and a semitone offset above the bass root, so {6, 12} plays the
     * root an octave up at step 6.
     */
    private static final int[][][] BASS = {
        {{2, 0}, {6, 0}, {10, 0}, {14, 0}},
        {{2, 0}, {6, 12}, {10, 0}, {14, 7}},
        {{0, 0}, {3, 0}, {6, 12}, {10, 0}, {11, 7}, {14, 0}},
    };
    private static final int[][] HOOKS = {
        {0, 3, 6, 10, 16, 19, 22},
        {0, 2, 4, 8, 16, 18, 20, 24},
        {2, 6, 8, 14, 18, 22, 24},
    };
    /**
     * One move is drawn per hook note: 1 and -1 each come up with odds 3 in 9, while -2, 2 and 0
     * each come up with odds 1 in 9.
     */
    private static final int[] MOVES = {-2, -1, -1, 1, 1, 2, 0, 1, -1};

    private enum Part { INTRO, BUILD, DROP, BREAK, OUTRO }

    private static final class Tune extends Track {
        Chords.Chord[] prog;
        int[] degrees;
        int[] hook;
        int[] hookMoves;
        int[][] piano;
        int[][] bass;
        /**
         * partOf and localOf are indexed by absolute bar and give the section and the bar number
         * inside it.
         */
        Part[] partOf;
        int[] localOf;

        Tune(long seed) {
            super(seed);
        }

        Score compose() {
            int bpm = r.between(120, 126);
            key = r.nextInt(12);
            prog = r.pick(PROGRESSIONS);
            boolean minor = prog[0].minorThird() && prog[0].root() == 0;
            // A minor chord on the key selects the natural minor scale for the lead line,
            // otherwise major.
            degrees = minor ? new int[] {0, 2, 3, 5, 7, 8, 10} : new int[] {0, 2, 4, 5, 7, 9, 11};
            piano = r.pick(PIANO);
            bass = r.pick(BASS);
            hook = r.pick(HOOKS);
            hookMoves = new int[hook.length];
            for (int k = 0; k < hookMoves.length; k++) {
                hookMoves[k] = r.pick(MOVES);
            }

            Part[] plan = lengthen(List.of(Part.INTRO, Part.BUILD, Part.DROP,
                Part.BREAK, Part.DROP, Part.OUTRO), 1, List.of(Part.BUILD, Part.DROP),
                this::length, bpm).toArray(new Part[0]);
            // length always returns 8, so the piece has eight bars per section in the plan, and
            // these loops number each section's bars 0 to 7.
            int bars = 0;
            for (Part p : plan) {
                bars += length(p);
            }
            partOf = new Part[bars];
            localOf = new int[bars];
            int bar = 0;
            for (Part p : plan) {
                for (int i = 0; i < length(p); i++, bar++) {
                    partOf[bar] = p;
                    localOf[bar] = i;
                }
            }

            for (bar = 0; bar < bars; bar++) {
                Part p = partOf[bar];
                int i = localOf[bar];
                int at = bar * Score.STEPS_PER_BAR;
                Chords.Chord chord = chordAt(at);
                int[] v = Chords.voice(chord, key, null);
                // Outro bars fade in tens, for example local bar 3 gets 70 and bar 7 gets 30, and
                // every velocity below is scaled by this percent.
                int gain = p == Part.OUTRO ? 100 - 10 * i : 100;
                boolean drop = p == Part.DROP;
                // The bars + 1 check keeps the last bar from reading past the end of partOf.
                boolean beforeDrop = bar + 1 < bars && partOf[bar + 1] == Part.DROP
                    && localOf[bar + 1] == 0;

                if (p != Part.BREAK) {
                    // Claps and bass are held back for the first four intro bars, so the intro
                    // opens with kick and hats only.
                    drums(at, p != Part.INTRO || i >= 4, drop, gain);
                }
                if (drop && i == 0) {
                    add(at, 16, Score.Part.CRASH, 0, jitter(96));
                }
                if (p != Part.BREAK && (p != Part.INTRO || i >= 4)) {
                    bassBar(at, chord, gain);
                }
                if (p == Part.BUILD || drop || p == Part.BREAK) {
                    for (int[] h : piano) {
                        for (int pitch : v) {
                            add(at + h[0], h[1], Score.Part.KEYS, pitch,
                                jitter(70) * gain / 100);
                        }
                    }
                }
                // Pad chords start only on even local bars, for 32 steps each.
                if ((drop || p == Part.BREAK) && i % 2 == 0) {
                    for (int pitch : v) {
                        add(at, 32, Score.Part.SAW_PAD, pitch,
                            jitter(p == Part.BREAK ? 72 : 60));
                    }
                }
                if (drop && i % 2 == 0) {
                    line(at, hook, hookMoves, degrees, this::chordAt, Score.Part.SYNTH_LEAD,
                        64, 84, 4, 90, 72);
                }
                // The riser fires only on the break bar whose next bar is the first bar of a drop.
                if (p == Part.BREAK && beforeDrop) {
                    add(at, 16, Score.Part.RISER, 0, 104);
                }
            }
            return new Score(bpm, 0, key, minor, bars, false, Score.KEYS_TINE, notes);
        }

        int length(Part p) {
            return 8;
        }

        Chords.Chord chordAt(int step) {
            // Steps past the end clamp to the last bar. The chord cycles with the local bar, so a
            // two-chord progression alternates 0, 1, 0, 1 from the start of every section.
            int bar = Math.min(partOf.length - 1, step / Score.STEPS_PER_BAR);
            return prog[localOf[bar] % prog.length];
        }

        void drums(int at, boolean clap, boolean drop, int gain) {
            // The kick lands every four steps, at 0, 4, 8 and so on.
            for (int s = 0; s < Score.STEPS_PER_BAR; s += 4) {
                add(at + s, 2, Score.Part.PUNCH_KICK, 0, jitter(108) * gain / 100);
            }
            if (clap) {
                add(at + 4, 2, Score.Part.CLAP, 0, jitter(90) * gain / 100);
                add(at + 12, 2, Score.Part.CLAP, 0, jitter(90) * gain / 100);
            }
            for (int s = 0; s < Score.STEPS_PER_BAR; s++) {
                // Steps 2, 6, 10 and so on take the open hat, and the remaining odd steps take the
                // closed hat, so 1, 3, 5 and 7 get closed hats.
                if (s % 4 == 2) {
                    add(at + s, 2, Score.Part.OPEN_HAT, 0, jitter(52) * gain / 100);
                } else if (s % 2 == 1) {
                    add(at + s, 1, Score.Part.HAT, 0, jitter(30) * gain / 100);
                }
                if (drop) {
                    // The shaker fills every step, louder on even steps (46) than odd steps (32).
                    add(at + s, 1, Score.Part.SHAKER, 0,
                        jitter(s % 2 == 0 ? 46 : 32) * gain / 100);
                }
            }
        }

        void bassBar(int at, Chords.Chord chord, int gain) {
            // The chord root is placed relative to 33 by inOctave, and pattern offsets are added
            // on top of it.
            int root = inOctave(key + chord.root(), 33);
            for (int[] b : bass) {
                add(at + b[0], 2, Score.Part.SYNTH_BASS, root + b[1],
                    jitter(b[0] % 4 == 2 ? 100 : 88) * gain / 100);
            }
        }
    }
}
