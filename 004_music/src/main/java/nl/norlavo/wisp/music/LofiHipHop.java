/*
 * composes a seeded lofi hip hop score. compose draws tempo, swing, key, progression, keys and
 * kick patterns, lead instrument and two lead phrases from the random source r. It then expands
 * the arrangement into per-bar tables (partOf, localOf) and walks every bar, adding keys, drums,
 * bass and lead notes through add and line. chordAt and voicingAt share the barsPerChord mapping,
 * so the keys, bass and lead all follow the same harmony.
 */
package nl.norlavo.wisp.music;

import java.util.List;

/**
 * lofi hip hop: slow swung grooves with keys, boom bap drums, bass and a lead line.
 */
final class LofiHipHop {

    private LofiHipHop() {
    }

    /**
     * each call builds a new Tune, so no note or field state carries over between calls.
     */
    static Score compose(long seed) {
        return new Tune(seed).compose();
    }

    private enum Part {INTRO, BEAT, TUNE, TUNE_AGAIN, OUTRO}

    /**
     * the boolean is read back as prog.minor(), which picks the melody scale and the score's mode.
     */
    private static final Chords.Progression[] PROGRESSIONS = {
            new Chords.Progression(true, new Chords.Chord[]{Chords.c(0, Chords.MIN9), Chords.c(5, Chords.MIN9)}),
            new Chords.Progression(true, new Chords.Chord[]{Chords.c(0, Chords.MIN9), Chords.c(10, Chords.DOM9),
                    Chords.c(8, Chords.MAJ9), Chords.c(7, Chords.MIN7)}),
            new Chords.Progression(false, new Chords.Chord[]{Chords.c(2, Chords.MIN9), Chords.c(7, Chords.DOM9),
                    Chords.c(0, Chords.MAJ9), Chords.c(9, Chords.MIN7)}),
            new Chords.Progression(false, new Chords.Chord[]{Chords.c(5, Chords.MAJ9), Chords.c(4, Chords.MIN7),
                    Chords.c(2, Chords.MIN9), Chords.c(0, Chords.MAJ9)}),
            new Chords.Progression(false, new Chords.Chord[]{Chords.c(0, Chords.MAJ9), Chords.c(9, Chords.MIN9),
                    Chords.c(2, Chords.MIN9), Chords.c(7, Chords.DOM9)}),
    };

    /** kick steps within the bar, always at least on 1. */
    private static final int[][] KICKS = {{0, 10}, {0, 7, 10}, {0, 3, 10}, {0, 10, 11}};

    /** keys hits per bar as {step, length}. */
    private static final int[][][] KEYS = {
            {{0, 14}},
            {{0, 6}, {10, 6}},
            {{0, 3}, {6, 10}},
            {{2, 6}, {10, 6}}
    };

    /** lead rhythms in sixteenth steps across two bars. */
    private static final int[][] RHYTHMS = {
            {0, 3, 6, 12, 18, 22},
            {2, 6, 8, 16, 24},
            {0, 4, 6, 10, 20, 26},
            {4, 7, 10, 16, 18},
    };

    /** small steps that keep the melody singable. */
    private static final int[] MOVES = {-2, -1, -1, 0, 1, 1, 2, -1, 1};

    private static final class Tune extends Track {

        Chords.Progression prog;
        int barsPerChord;
        int[][] voicings;
        int[] kick;
        int[][] keys;
        Score.Part lead;
        int[][] tunes;
        int[][] moves;
        int[] degrees;
        Part[] partOf;
        int[] localOf;

        Tune(long seed) {
            super(seed);
        }

        Score compose() {
            int bpm = r.between(70, 90);
            int swing = r.between(16, 30);
            key = r.nextInt(12);

            prog = r.pick(PROGRESSIONS);
            // every progression cycles over four bars: a two-chord loop holds each chord for 2
            // bars, and a four-chord loop holds each for 1.
            barsPerChord = prog.chords().length == 2 ? 2 : 1;
            voicings = Chords.voiceLoop(prog, key);

            kick = r.pick(KICKS);
            keys = r.pick(KEYS);
            int keysTone = r.chance(50) ? Score.KEYS_TINE : Score.KEYS_SOFT;

            lead = r.pick(new Score.Part[]{Score.Part.GUITAR, Score.Part.VIBES, Score.Part.FLUTE});

            // these are the minor and major pentatonic intervals above the key.
            degrees = prog.minor()
                    ? new int[]{0, 3, 5, 7, 10}
                    : new int[]{0, 2, 4, 7, 9};

            tunes = new int[2][];
            moves = new int[2][];
            // two lead phrases, each with one random move per rhythm onset, so moves[i] always
            // matches tunes[i] in length.
            for (int i = 0; i < 2; i++) {
                tunes[i] = r.pick(RHYTHMS);
                moves[i] = new int[tunes[i].length];
                for (int k = 0; k < moves[i].length; k++) {
                    moves[i][k] = r.pick(MOVES);
                }
            }

            boolean openHats = r.chance(50);

            List<Part> arrangement = List.of(Part.INTRO, Part.BEAT, Part.TUNE, Part.TUNE_AGAIN, Part.OUTRO);
            // lengthen may repeat TUNE and TUNE_AGAIN, so the bar count below is summed from the
            // returned list; the base list gives 4+8+8+8+4 = 32 bars.
            arrangement = lengthen(arrangement, 1, List.of(Part.TUNE, Part.TUNE_AGAIN), this::length, bpm);

            int bars = 0;
            for (Part p : arrangement) {
                bars += length(p);
            }

            // these tables must be filled before the bar loop, because chordAt, which bass and
            // line use, clamps to partOf.length.
            partOf = new Part[bars];
            localOf = new int[bars];
            int bar = 0;
            for (Part p : arrangement) {
                for (int i = 0; i < length(p); i++) {
                    partOf[bar] = p;
                    localOf[bar] = i;
                    bar++;
                }
            }

            for (bar = 0; bar < bars; bar++) {
                Part p = partOf[bar];
                int i = localOf[bar];
                int at = bar * Score.STEPS_PER_BAR;
                boolean beat = p == Part.BEAT || p == Part.TUNE || p == Part.TUNE_AGAIN;
                // drums drop out for the fourth bar of the repeated tune as a break.
                boolean dropOut = p == Part.TUNE_AGAIN && i == 3;
                int[] v = voicingAt(bar);
                // the outro fades over its four bars, with gain 100, 88, 76 and 64.
                int gain = p == Part.OUTRO ? 100 - 12 * i : 100;
                boolean finalBar = bar == bars - 1;

                // keys on every bar, one long chord on the final bar
                int[][] hits = finalBar ? new int[][]{{0, 16}} : keys;
                for (int[] hit : hits) {
                    // a hit on the downbeat sounds louder than the others; the jittered velocity
                    // is then scaled by gain with integer division.
                    int velocity = jitter(hit[0] == 0 ? 70 : 62) * gain / 100;
                    for (int pitch : v) {
                        add(at + hit[0], hit[1], Score.Part.KEYS, pitch, velocity);
                    }
                }

                if (beat && !dropOut) {
                    // boom bap drums
                    for (int s : kick) {
                        add(at + s, 2, Score.Part.KICK, 0, jitter(s == 0 ? 112 : 96));
                    }
                    add(at + 4, 2, Score.Part.CRACK, 0, jitter(116));
                    add(at + 12, 2, Score.Part.CRACK, 0, jitter(116));

                    for (int s = 0; s < Score.STEPS_PER_BAR; s += 2) {
                        // an open hat replaces the last eighth hat on every fourth bar of a part
                        // (local bars 3 and 7).
                        if (openHats && s == 14 && i % 4 == 3) {
                            add(at + s, 2, Score.Part.OPEN_HAT, 0, jitter(56));
                        } else {
                            add(at + s, 1, Score.Part.HAT, 0, r.between(36, 64));
                        }
                    }
                    if (r.chance(40)) {
                        add(at + r.pick(new int[]{7, 11, 15}), 1, Score.Part.HAT, 0, r.between(24, 36));
                    }
                }

                if (p != Part.INTRO && !finalBar) {
                    bass(at, bar, gain);
                }

                // a lead rhythm spans two bars (its steps run up to 26), so phrases start only on
                // even local bars; the outro gets a single phrase at its first bar.
                if ((p == Part.TUNE || p == Part.TUNE_AGAIN || (p == Part.OUTRO && i < 2)) && i % 2 == 0) {
                    // the second half of the repeated tune switches to the second phrase.
                    int m = p == Part.TUNE_AGAIN && i >= 4 ? 1 : 0;
                    // the guitar plays four semitones lower; the range is low to low+20, e.g. 60
                    // to 80.
                    int low = lead == Score.Part.GUITAR ? 60 : 64;
                    line(at, tunes[m], moves[m], degrees, this::chordAt,
                            lead, low, low + 20, 6, 70, low + 10);
                }
            }

            return new Score(bpm, swing, false, key, prog.minor(), bars, true, keysTone, notes, null, true);
        }

        int length(Part p) {
            return p == Part.INTRO || p == Part.OUTRO ? 4 : 8;
        }

        Chords.Chord chordAt(int step) {
            // clamping lets the pickup lookup one bar past the end return the final bar's chord
            // instead of running past the table.
            int bar = Math.min(partOf.length - 1, step / Score.STEPS_PER_BAR);
            return prog.chords()[(bar / barsPerChord) % prog.chords().length];
        }

        int[] voicingAt(int bar) {
            return voicings[(bar / barsPerChord) % voicings.length];
        }

        /**
         * root on the downbeat and its fifth on step 10, both near note 36 and scaled by the same
         * fade gain as the keys.
         */
        void bass(int at, int bar, int gain) {
            Chords.Chord chord = chordAt(at);
            int root = inOctave(key + chord.root(), 36);
            add(at, 6, Score.Part.BASS, root, jitter(96) * gain / 100);
            add(at + 10, 3, Score.Part.BASS, root + 7, jitter(84) * gain / 100);

            // a half step pickup into the next chord
            Chords.Chord next = chordAt(at + Score.STEPS_PER_BAR);
            // identity comparison works because both chords come from the same progression array;
            // with two bars per chord, a pickup plays only on the second bar of each chord.
            if (next != chord) {
                int target = inOctave(key + next.root(), 36);
                // the approach note sits a half step below a target above 36, and otherwise a half
                // step above it.
                add(at + 14, 2, Score.Part.BASS, target > 36 ? target - 1 : target + 1, jitter(80) * gain / 100);
            }
        }
    }
}
