/*
 * Builds one seeded reggaeton Score. compose first draws the tempo, key, progression, 808 pattern,
 * chord instrument, hook rhythm and hook moves from r, then expands the section plan into two
 * per-bar tables, partOf and localOf. It then walks every bar, adding chords, drums, 808 and the
 * synth lead for that bar's section. chordAt reads those tables and prog, so they must be filled
 * before any note is added.
 */
package nl.norlavo.wisp.music;

import java.util.List;

/**
 * Reggaeton: dembow drums, an 808 on the chord root and a synth hook over a four-chord loop.
 */
final class Reggaeton {

    private Reggaeton() {}

    static Score compose(long seed) {
        return new Tune(seed).compose();
    }

    /**
     * Semitones above a chord root; compose treats a piece as minor only when its first chord's
     * tones array is this very MINOR array, compared by reference.
     */
    private static final int[] MAJOR = {0, 4, 7};
    private static final int[] MINOR = {0, 3, 7};

    /**
     * Each row is a four-chord loop with roots in semitones above the key; chordAt cycles through
     * a row by bar-within-section.
     */
    private static final Chords.Chord[][] PROGRESSIONS = {
        {Chords.c(0, MINOR), Chords.c(8, MAJOR), Chords.c(3, MAJOR), Chords.c(10, MAJOR)},
        {Chords.c(0, MINOR), Chords.c(5, MINOR), Chords.c(8, MAJOR), Chords.c(7, MINOR)},
        {Chords.c(0, MINOR), Chords.c(10, MAJOR), Chords.c(8, MAJOR), Chords.c(10, MAJOR)},
        {Chords.c(0, MAJOR), Chords.c(9, MINOR),  Chords.c(5, MAJOR), Chords.c(7, MAJOR)},
    };

    /** steps of the dembow snare within a bar; 6 and 14 hit hardest */
    static final int[] DEMBOW = {3, 6, 11, 14};

    /** 808 patterns for one bar: {step, length} */
    private static final int[][][] BASS_808 = {
        {{0, 6}, {8, 6}, {14, 2}}, {{0, 3}, {3, 5}, {8, 8}}, {{0, 8}, {8, 3}, {11, 5}},
    };

    /** synth hook rhythms: steps where the lead plays, spanning two bars */
    private static final int[][] HOOKS = {
        {0, 3, 6, 8, 11, 14, 16, 19, 22, 24},
        {2, 4, 6, 10, 16, 18, 22, 26},
        {0, 3, 6, 12, 16, 19, 22, 28},
    };

    /** scale-step moves, one picked per hook note */
    private static final int[] MOVES = {-2, -1, -1, 1, 1, 2, 0, -1, 1};

    /** section of the arrangement */
    private enum Part { INTRO, VERSE, CHORUS, BREAK, OUTRO }

    private static final class Tune extends Track {
        /**
         * Scale semitones for the hook: natural minor when the first chord is minor, major
         * otherwise.
         */
        int[] degrees;

        /** arrangement, expanded per bar */
        Part[] partOf;
        /**
         * Bar index within its section, from 0; it picks the chord and drives the outro fade, the
         * chorus crash and the hook's every-other-bar timing.
         */
        int[] localOf;
        /** harmony for this piece */
        Chords.Chord[] prog;
        int[] hook;
        /**
         * One move per hook step, drawn once so every repeat of the hook uses the same contour.
         */
        int[] hookMoves;
        int[][] bass808;
        Score.Part chords;

        Tune(long seed) { super(seed); }

        Score compose() {
            int bpm = r.between(88, 98);
            key = r.nextInt(12);
            prog = r.pick(PROGRESSIONS);
            boolean minor = prog[0].tones() == MINOR;
            degrees = minor ? new int[] {0, 2, 3, 5, 7, 8, 10} : new int[] {0, 2, 4, 5, 7, 9, 11};
            bass808 = r.pick(BASS_808);
            chords = r.pick(new Score.Part[] {Score.Part.GUITAR, Score.Part.KEYS, Score.Part.SYNTH_PLUCK});
            hook = r.pick(HOOKS);
            hookMoves = new int[hook.length];
            for (int k = 0; k < hookMoves.length; k++) hookMoves[k] = r.pick(MOVES);
            boolean sixteenthHats = r.chance(50);

            Part[] plan = lengthen(List.of(Part.INTRO, Part.VERSE, Part.CHORUS, Part.BREAK,
                    Part.VERSE, Part.CHORUS, Part.OUTRO), 1, List.of(Part.VERSE, Part.CHORUS),
                    this::length, bpm).toArray(new Part[0]);
            // Bars are summed from the plan as returned by lengthen; the seven listed sections
            // alone give 4+8+8+4+8+8+4 = 44.
            int bars = 0;
            for (Part p : plan) bars += length(p);
            partOf = new Part[bars];
            localOf = new int[bars];
            // i advances once per section while the inner loop advances bar, so the loop ends
            // exactly when bar reaches the summed total.
            for (int bar = 0, i = 0; bar < bars; i++) {
                for (int k = 0; k < length(plan[i]); k++) {
                    partOf[bar] = plan[i];
                    localOf[bar++] = k;
                }
            }

            for (int bar = 0; bar < bars; bar++) {
                Part p = partOf[bar];
                int i = localOf[bar];
                int at = bar * Score.STEPS_PER_BAR;
                Chords.Chord chord = chordAt(at);
                int[] voicing = Chords.voice(chord, key, null);
                // True only on the bar just before a chorus, when that bar is not itself a chorus;
                // chords, drums and 808 then leave steps 12 to 15 empty.
                boolean stop = bar + 1 < bars && partOf[bar + 1] == Part.CHORUS && p != Part.CHORUS;
                // The outro fades by bar: local bars 0 to 3 get gains 100, 82, 64 and 46.
                int gain = p == Part.OUTRO ? 100 - 18 * i : 100;

                // harmony, fading out over the outro
                chordBar(at, voicing, stop, gain);

                // drums and 808, verse and chorus only
                if (p == Part.VERSE || p == Part.CHORUS) {
                    dembow(at, stop, p == Part.CHORUS, sixteenthHats);
                    bass808Bar(at, chord, stop);
                }
                // The break keeps the 808 without drums.
                if (p == Part.BREAK) bass808Bar(at, chord, stop);
                if (p == Part.CHORUS && i == 0) add(at, 16, Score.Part.CRASH, 0, jitter(90));
                // synth hook in chorus and outro, every other bar
                if ((p == Part.CHORUS || p == Part.OUTRO) && i % 2 == 0)
                    line(at, hook, hookMoves, degrees, this::chordAt, Score.Part.SYNTH_LEAD, 64, 84, 3, 92, 72);
            }
            return new Score(bpm, 0, false, key, minor, bars, false, Score.KEYS_SOFT, notes);
        }

        int length(Part p) {
            return switch (p) {
                case VERSE, CHORUS -> 8;
                default -> 4;  // intro, break, outro
            };
        }

        Chords.Chord chordAt(int step) {
            // The clamp keeps steps at or past the last bar inside the table; for example, localOf
            // 5 with four chords gives prog[1].
            int bar = Math.min(partOf.length - 1, step / Score.STEPS_PER_BAR);
            return prog[localOf[bar] % prog.length];
        }

        void chordBar(int at, int[] voicing, boolean stop, int gain) {
            int[] hits = chords == Score.Part.SYNTH_PLUCK
                ? new int[] {0, 3, 6, 8, 11, 14} : new int[] {0, 6, 8, 14};
            for (int s : hits) {
                if (stop && s >= 12) continue;
                // Downbeat steps 0 and 8 use base 76 and other hits use 66, scaled by gain; 76 at
                // gain 64 gives about 48 before jitter.
                int v = jitter(s % 8 == 0 ? 76 : 66) * gain / 100;
                // Plucks sound an octave above the voicing.
                int up = chords == Score.Part.SYNTH_PLUCK ? 12 : 0;
                for (int pitch : voicing) add(at + s, 2, chords, pitch + up, v);
            }
        }

        /** one bar of dembow drums; a stop leaves the last beat empty before a chorus */
        void dembow(int at, boolean stop, boolean chorus, boolean sixteenths) {
            // Kicks fall on steps 0, 4, 8 and 12; a stop drops the one on step 12.
            for (int s = 0; s < Score.STEPS_PER_BAR; s += 4)
                if (!stop || s < 12) add(at + s, 2, Score.Part.PUNCH_KICK, 0, jitter(108));
            for (int s : DEMBOW) {
                if (stop && s >= 12) continue;
                add(at + s, 1, Score.Part.CRACK, 0, jitter(s == 6 || s == 14 ? 100 : 86));
                if (chorus && (s == 6 || s == 14)) add(at + s, 1, Score.Part.CLAP, 0, jitter(92));
            }
            // Hats play every step or every second step; odd steps, which occur only with
            // sixteenths, play softer.
            for (int s = 0; s < (stop ? 12 : Score.STEPS_PER_BAR); s += sixteenths ? 1 : 2)
                add(at + s, 1, Score.Part.HAT, 0, jitter(s % 2 == 0 ? 52 : 34));
        }

        /** the 808 on the bar's chord root */
        void bass808Bar(int at, Chords.Chord chord, boolean stop) {
            int root = inOctave(key + chord.root(), 33);
            for (int[] e : bass808) {
                if (stop && e[0] >= 12) continue;
                // On a stop each 808 note is cut to end by step 12, so {8, 8} becomes {8, 4}, and
                // notes starting at 12 or later are skipped.
                add(at + e[0], stop ? Math.min(e[1], 12 - e[0]) : e[1], Score.Part.EIGHT_OH_EIGHT, root, jitter(104));
            }
        }
    }
}
