/*
 * Composes a synthwave song from a seed. compose() first draws the tempo, key, chord loop, bars
 * per chord, bass pattern, scale and two lead phrases from the seeded random source. It then
 * expands the song plan into the per-bar tables partOf and localOf, and writes every bar's notes.
 * chordAt and the voicing lookup both index by absolute bar / barsPerChord, wrapped to the loop
 * length, so pad, arpeggio, bass and lead stay on the same chord. The two tables must be filled
 * before chordAt runs, because it reads them and is passed on as the lead's chord source.
 */
package nl.norlavo.wisp.music;

import java.util.List;

/**
 * Synthwave: saw pads held per chord, 16th-note pluck arpeggios, a synth lead in the choruses, punchy kick with a big snare and hats, and a
 * patterned synth bass.
 */
final class Synthwave {

    private Synthwave() {
    }

    static Score compose(long seed) {
        return new Tune(seed).compose();
    }

    // four-chord loops of ninth chords
    private static final Chords.Progression[] PROGRESSIONS = {
            new Chords.Progression(true, new Chords.Chord[] {Chords.c(0, Chords.MIN9), Chords.c(8, Chords.MAJ9), Chords.c(3, Chords.MAJ9), Chords.c(10, Chords.MAJ9)}),
            new Chords.Progression(true, new Chords.Chord[] {Chords.c(0, Chords.MIN9), Chords.c(8, Chords.MAJ9), Chords.c(10, Chords.MAJ9), Chords.c(10, Chords.MAJ9)}),
            new Chords.Progression(true, new Chords.Chord[] {Chords.c(8, Chords.MAJ9), Chords.c(10, Chords.MAJ9), Chords.c(0, Chords.MIN9), Chords.c(0, Chords.MIN9)}),
            new Chords.Progression(false, new Chords.Chord[] {Chords.c(0, Chords.MAJ9), Chords.c(7, Chords.MAJ9), Chords.c(9, Chords.MIN9), Chords.c(5, Chords.MAJ9)}),
    };

    // one bar of bass in 16th steps: step, length, octave
    private static final int[][][] BASS = {
            {{0, 2, 0}, {2, 2, 0}, {4, 2, 0}, {6, 2, 0}, {8, 2, 0}, {10, 2, 0}, {12, 2, 0}, {14, 2, 0}},
            {{0, 2, 0}, {2, 2, 1}, {4, 2, 0}, {6, 2, 1}, {8, 2, 0}, {10, 2, 1}, {12, 2, 0}, {14, 2, 1}},
            {{0, 1, 0}, {2, 1, 0}, {3, 1, 0}, {4, 1, 0}, {6, 1, 0}, {7, 1, 0}, {8, 1, 0}, {10, 1, 0},
                    {11, 1, 0}, {12, 1, 0}, {14, 1, 0}, {15, 1, 0}},
    };

    // lead rhythms for two bars, and the steps the tune walks in
    private static final int[][] RHYTHMS = {
            {0, 6, 8, 12, 16, 22, 24},
            {0, 4, 8, 10, 12, 16, 24},
            {0, 3, 6, 8, 16, 19, 22, 24},
    };
    /**
     * Drawn once per lead note. -1 and 1 appear twice each and 3 once, so the values sum to 3 and
     * the tune drifts up 0.3 scale steps per note on average.
     */
    private static final int[] MOVES = {-2, -1, -1, 0, 1, 1, 2, -1, 1, 3};

    private enum Part {INTRO, VERSE, CHORUS, BREAK, OUTRO}

    private static final class Tune extends Track {

        Chords.Progression prog;
        /**
         * Either 1 or 2. With 2, each chord lasts two bars, so the four-chord loop spans eight
         * bars.
         */
        int         barsPerChord;
        int         bass;
        /**
         * One voicing per chord of the progression, in the same order as prog.chords().
         */
        int[][]     voicings;
        int[][]     tunes;
        int[][]     moves;
        int[]       degrees;
        /**
         * The part each bar belongs to. localOf holds the bar's index inside that part, and fade,
         * fills and lead phrases are keyed on that index.
         */
        Part[]      partOf;
        int[]       localOf;

        Tune(long seed) {
            super(seed);
        }

        Score compose() {
            int bpm = r.between(92, 118);
            key = r.nextInt(12);
            prog         = r.pick(PROGRESSIONS);
            barsPerChord = r.pick(new int[] {1, 2});
            voicings     = Chords.voiceLoop(prog, key);
            bass         = r.nextInt(BASS.length);
            // Natural minor or major degrees, chosen by the progression's own minor flag.
            degrees      = prog.minor() ? new int[] {0, 2, 3, 5, 7, 8, 10} : new int[] {0, 2, 4, 5, 7, 9, 11};
            tunes        = new int[2][];
            moves        = new int[2][];
            for (int i = 0; i < 2; i++) {
                tunes[i] = r.pick(RHYTHMS);
                // One move per onset, so every note of the rhythm gets its own step.
                moves[i] = new int[tunes[i].length];
                for (int k = 0; k < moves[i].length; k++) {
                    moves[i][k] = r.pick(MOVES);
                }
            }

            Part[] plan = lengthen(List.of(Part.INTRO, Part.VERSE, Part.CHORUS, Part.BREAK, Part.VERSE, Part.CHORUS, Part.OUTRO),
                    1, List.of(Part.VERSE, Part.CHORUS), this::length, bpm).toArray(new Part[0]);
            // The bar count is the sum of length() over the plan. The seven listed parts alone
            // give 4+8+8+4+8+8+4 = 44 bars.
            int bars = 0;
            for (Part p : plan) {
                bars += length(p);
            }
            partOf  = new Part[bars];
            localOf = new int[bars];
            int bar = 0;
            for (Part p : plan) {
                for (int i = 0; i < length(p); i++, bar++) {
                    partOf[bar]  = p;
                    localOf[bar] = i;
                }
            }

            for (bar = 0; bar < bars; bar++) {
                Part    p     = partOf[bar];
                int     i     = localOf[bar];
                int     at    = bar * Score.STEPS_PER_BAR;
                boolean last  = i == length(p) - 1;
                // Outro bars 0 to 3 play at 100, 85, 70 and 55 percent.
                int     fade  = p == Part.OUTRO ? 100 - 15 * i : 100;
                Chords.Chord chord = chordAt(at);
                // For example, with barsPerChord 2, bar 5 gives 5/2 = 2, so voicing 2.
                int[]   v     = voicings[(bar / barsPerChord) % voicings.length];
                // The pad starts only on a chord's first bar and lasts the chord's full span, so
                // it never restarts midway.
                if (bar % barsPerChord == 0) { // the pad holds for its chord
                    for (int n : v) {
                        add(at, barsPerChord * Score.STEPS_PER_BAR, Score.Part.SAW_PAD, n, jitter(70) * fade / 100);
                    }
                }
                arpeggio16(at, v, fade); // the 16th-note ripple
                // Intro, break and outro carry only the pad and arpeggio, with no bass or drums.
                if (p == Part.VERSE || p == Part.CHORUS) {
                    bassBar(at, chord);
                    drums(at, p == Part.CHORUS, last);
                }
                if (p == Part.VERSE && last) {
                    add(at, 16, Score.Part.RISER, 0, 100);
                }
                if (p == Part.CHORUS && i == 0) {
                    add(at, 16, Score.Part.CRASH, 0, jitter(100));
                }
                if (p == Part.CHORUS && i % 2 == 0) {
                    // Lead phrases start on chorus bars 0, 2, 4 and 6. Only bar 4 uses the second
                    // tune, so the pattern runs A, A, B, A.
                    int m = i == 4 ? 1 : 0;
                    line(at, tunes[m], moves[m], degrees, this::chordAt, Score.Part.SYNTH_LEAD, 64, 84, 8, 96, 72);
                }
            }
            return new Score(bpm, 0, false, key, prog.minor(), bars, false, Score.KEYS_TINE, notes);
        }

        int length(Part p) {
            // Intro, break and outro last 4 bars. Verse and chorus last 8.
            return p == Part.INTRO || p == Part.BREAK || p == Part.OUTRO ? 4 : 8;
        }

        Chords.Chord chordAt(int step) {
            // A step past the song's last bar reads the last bar instead of indexing beyond the
            // tables.
            int bar = Math.min(partOf.length - 1, step / Score.STEPS_PER_BAR);
            return prog.chords()[(bar / barsPerChord) % prog.chords().length];
        }

        // a 16th-note pluck arpeggio climbing and descending the voicing, an octave up
        void arpeggio16(int at, int[] voicing, int fade) {
            // The up-and-back cycle skips both ends on the way down. A voicing a,b,c,d gives
            // a,b,c,d,c,b, six notes, each an octave up. The voicing needs at least two notes:
            // with one, up is empty and s % 0 throws.
            int[] up = new int[voicing.length * 2 - 2];
            for (int k = 0; k < voicing.length; k++) {
                up[k] = voicing[k] + 12;
            }
            for (int k = voicing.length - 2, j = voicing.length; k > 0; k--, j++) {
                up[j] = voicing[k] + 12;
            }
            // The cycle restarts at the lowest note each bar, so its phase doesn't carry across
            // bar lines.
            for (int s = 0; s < Score.STEPS_PER_BAR; s++) {
                add(at + s, 1, Score.Part.SYNTH_PLUCK, up[s % up.length], jitter(s % 4 == 0 ? 84 : 66) * fade / 100);
            }
        }

        void bassBar(int at, Chords.Chord chord) {
            int root = inOctave(key + chord.root(), 33);
            for (int[] b : BASS[bass]) {
                // An octave flag of 1 lifts the note 12 semitones. Notes on every fourth step are
                // accented, at 104 against 92.
                add(at + b[0], b[1], Score.Part.SYNTH_BASS, root + 12 * b[2], jitter(b[0] % 4 == 0 ? 104 : 92));
            }
        }

        void drums(int at, boolean chorus, boolean fill) {
            // The chorus kick falls every 4 steps and the verse kick every 8.
            for (int s = 0; s < Score.STEPS_PER_BAR; s += chorus ? 4 : 8) {
                add(at + s, 2, Score.Part.PUNCH_KICK, 0, jitter(108));
            }
            add(at + 4, 2, Score.Part.BIG_SNARE, 0, jitter(104));
            add(at + 12, 2, Score.Part.BIG_SNARE, 0, jitter(104));
            if (fill) {
                // The roll climbs 10 per step from step 13: 70, 80, 90 and onward to the bar's
                // end.
                for (int s = 13; s < Score.STEPS_PER_BAR; s++) {
                    add(at + s, 1, Score.Part.BIG_SNARE, 0, 70 + 10 * (s - 13));
                }
            }
            for (int s = 0; s < Score.STEPS_PER_BAR; s++) {
                // Even steps play at 44 and odd steps at 28, so the downbeat hats stand out.
                add(at + s, 1, Score.Part.HAT, 0, s % 2 == 0 ? jitter(44) : jitter(28)); // steady closed hats
            }
        }
    }
}
