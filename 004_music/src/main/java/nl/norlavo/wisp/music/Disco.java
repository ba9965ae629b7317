/*
 * Builds a disco Score from a seed. compose draws the tempo, key, progression, scale and riff
 * patterns from the Track's random source, then expands a lengthened part plan into per-bar lookup
 * arrays. It then walks the bars in order, adding drums and bass everywhere and further
 * instruments by part into the shared notes. chordAt depends on partOf and localOf, so it only
 * works once those arrays are filled. Chords are chosen by a bar's position within its part, so
 * every part restarts the progression at its first chord.
 */
package nl.norlavo.wisp.music;

import java.util.List;

/**
 * Disco: a four-on-the-floor groove at 112-124 BPM on a bar form (intro, verse,
 * chorus, break, verse, chorus, outro) that can be lengthened. An octave bass
 * and drums run throughout; verses and choruses add a scratch guitar and clav
 * chords, and choruses and the outro also get a saw pad, stabs and a synth lead.
 */
final class Disco {

    private Disco() {}

    static Score compose(final long seed) {
        return new Tune(seed).compose();
    }

    /**
     * Chord roots are semitone offsets that octaveBass adds to key; compose tests only the first
     * chord of the chosen row to choose the scale.
     */
    private static final Chords.Chord[][] PROGRESSIONS = {
        {Chords.c(0, Chords.MIN9), Chords.c(5, Chords.MIN9)},
        {Chords.c(0, Chords.MIN7), Chords.c(5, Chords.MIN9), Chords.c(10, Chords.DOM9), Chords.c(3, Chords.MAJ9)},
        {Chords.c(0, Chords.MAJ9), Chords.c(9, Chords.MIN9), Chords.c(2, Chords.MIN9), Chords.c(7, Chords.DOM9)},
        {Chords.c(2, Chords.MIN9), Chords.c(7, Chords.DOM9)}
    };

    /**
     * Steps within a bar where the last voicing pitch is struck; steps divisible by 4 are accented
     * at 54 against 44.
     */
    private static final int[][] SCRATCH = {
        {0, 3, 6, 8, 10, 11, 14}, {2, 3, 6, 7, 10, 14, 15}, {0, 2, 4, 7, 8, 12, 14}
    };
    /**
     * Pairs of {start step, length in steps}; every pitch of the voicing sounds at each start.
     */
    private static final int[][] CLAV = {{0, 2}, {3, 2}, {10, 2}, {13, 2}};
    /**
     * Lead onsets handed to line with one drawn move each; the lead starts only on even local
     * bars, so offsets may run past one bar.
     */
    private static final int[][] HOOKS = {
        {0, 2, 4, 6, 12, 16, 18, 22, 24}, {0, 3, 6, 10, 16, 19, 22}, {2, 4, 8, 10, 14, 18, 24}
    };
    /**
     * Of nine entries, 1 and -1 occur three times each and -2, 2 and 0 once each, so an even pick
     * favours single moves.
     */
    private static final int[] MOVES = {-2, -1, -1, 1, 1, 2, 0, 1, -1};

    private enum Part { INTRO, VERSE, CHORUS, BREAK, OUTRO }

    private static final class Tune extends Track {
        Chords.Chord[] prog;
        int[] degrees;
        int[] scratch;
        int[] hook;
        int[] hookMoves;
        /**
         * Indexed by absolute bar: the part holding that bar and the bar's zero-based position
         * inside it.
         */
        Part[] partOf;
        int[] localOf;

        Tune(final long seed) {
            super(seed);
        }

        Score compose() {
            final int bpm = r.between(112, 124);
            key = r.nextInt(12);
            prog = r.pick(PROGRESSIONS);
            final var minor = prog[0].minorThird() && prog[0].root() == 0;
            // The scale follows the first chord of the progression: a minor chord on the key
            // gives the natural minor scale, otherwise the major scale.
            degrees = minor ? new int[] {0, 2, 3, 5, 7, 9, 10} : new int[] {0, 2, 4, 5, 7, 9, 11};
            scratch = r.pick(SCRATCH);
            hook = r.pick(HOOKS);
            // Moves are drawn once per tune, so every statement of the hook keeps the same
            // contour.
            hookMoves = new int[hook.length];
            for (var k = 0; k < hookMoves.length; k++) {
                hookMoves[k] = r.pick(MOVES);
            }

            // The plan is expanded below with the same length method passed in here, so the bar
            // counts agree.
            final var plan = lengthen(List.of(Part.INTRO, Part.VERSE, Part.CHORUS, Part.BREAK,
                    Part.VERSE, Part.CHORUS, Part.OUTRO), 1, List.of(Part.VERSE, Part.CHORUS),
                    this::length, bpm).toArray(new Part[0]);

            // The first pass sizes the arrays and the second fills them; the plain form would give
            // 4+8+8+4+8+8+4 = 44 bars.
            var bars = 0;
            for (final var p : plan) {
                bars += length(p);
            }
            partOf = new Part[bars];
            localOf = new int[bars];
            var bar = 0;
            for (final var p : plan) {
                for (var i = 0; i < length(p); i++, bar++) {
                    partOf[bar] = p;
                    localOf[bar] = i;
                }
            }

            for (bar = 0; bar < bars; bar++) {
                final var p = partOf[bar];
                final var i = localOf[bar];
                final var at = bar * Score.STEPS_PER_BAR;
                final var chord = chordAt(at);
                final var v = Chords.voice(chord, key, null);
                // The outro fades per local bar: 100, 82, 64, 46, and scaled velocities use
                // integer maths, so a 106 kick at gain 46 becomes 48.
                final var gain = p == Part.OUTRO ? 100 - i * 18 : 100;

                // A fill closes every part except the outro, for example bar 3 of the intro or bar
                // 7 of a verse.
                drums(at, p == Part.CHORUS, i == length(p) - 1 && p != Part.OUTRO, gain);
                octaveBass(at, chord, gain);
                if (p == Part.INTRO || p == Part.BREAK) {
                    continue;
                }

                for (final int s : scratch) {
                    add(at + s, 1, Score.Part.GUITAR, v[v.length - 1],
                        jitter(s % 4 == 0 ? 54 : 44) * gain / 100);
                }
                for (final var h : CLAV) {
                    for (final var pitch : v) {
                        add(at + h[0], h[1], Score.Part.KEYS, pitch, jitter(64) * gain / 100);
                    }
                }
                if (p == Part.CHORUS || p == Part.OUTRO) {
                    if (i % 2 == 0) {
                        for (final var pitch : v) {
                            add(at, 32, Score.Part.SAW_PAD, pitch, jitter(66) * gain / 100);
                        }
                    }
                    for (final int s : new int[] {6, 14}) {
                        for (final var pitch : v) {
                            // Stabs skip gain scaling, so they keep full strength while the rest
                            // of the outro fades.
                            add(at + s, 2, Score.Part.STAB, pitch, jitter(96));
                        }
                    }
                    if (i % 2 == 0) {
                        line(at, hook, hookMoves, degrees, this::chordAt,
                            Score.Part.SYNTH_LEAD, 64, 84, 4, 92, 72);
                    }
                }
            }

            return new Score(bpm, r.between(0, 10), false, key, minor, bars, false, Score.KEYS_REED, notes);
        }

        int length(final Part p) {
            // INTRO, BREAK and OUTRO get 4 bars; VERSE and CHORUS get 8.
            return p == Part.INTRO || p == Part.BREAK || p == Part.OUTRO ? 4 : 8;
        }

        Chords.Chord chordAt(final int step) {
            // The bar index is clamped to the last bar, so steps beyond the piece reuse its final
            // chord. The local bar modulo the progression length picks the chord, so local bar 5
            // gives chord 1 with either 4 or 2 chords.
            return prog[localOf[Math.min(partOf.length - 1, step / Score.STEPS_PER_BAR)] % prog.length];
        }

        void drums(final int at, final boolean chorus, final boolean fill,
                final int gain) {
            for (var s = 0; s < Score.STEPS_PER_BAR; s += 4) {
                add(at + s, 2, Score.Part.PUNCH_KICK, 0, jitter(106) * gain / 100);
            }
            add(at + 4, 2, Score.Part.CRACK, 0, jitter(96) * gain / 100);
            add(at + 12, 2, Score.Part.CRACK, 0, jitter(96) * gain / 100);
            if (chorus) {
                add(at + 4, 2, Score.Part.CLAP, 0, jitter(84));
                add(at + 12, 2, Score.Part.CLAP, 0, jitter(84));
            }
            // Every step gets a hat: an open hat where s % 4 == 2, and otherwise a closed hat at
            // 40 on even steps and 26 on odd ones.
            for (var s = 0; s < Score.STEPS_PER_BAR; s++) {
                if (s % 4 == 2) { // open hat on each offbeat
                    add(at + s, 2, Score.Part.OPEN_HAT, 0, jitter(44) * gain / 100);
                } else {
                    add(at + s, 1, Score.Part.HAT, 0, jitter(s % 2 == 0 ? 40 : 26) * gain / 100);
                }
            }
            if (fill) { // rising snare hits in the last bar of a part
                // Fill velocities are not scaled and rise by 8 from 70 at step 12 (78, 86, ...).
                // They sound on top of the regular crack at step 12.
                for (var s = 12; s < Score.STEPS_PER_BAR; s++) {
                    add(at + s, 1, Score.Part.CRACK, 0, 70 + (s - 12) * 8);
                }
            }
        }

        void octaveBass(final int at, final Chords.Chord chord, final int gain) {
            final var root = inOctave(key + chord.root(), 28);
            // Hits land every 2 steps: the root at 100 on steps divisible by 4 and the octave
            // above at 90 between them.
            for (var s = 0; s < Score.STEPS_PER_BAR; s += 2) {
                add(at + s, 2, Score.Part.ROCK_BASS, s % 4 == 0 ? root : root + 12,
                    jitter(s % 4 == 0 ? 100 : 90) * gain / 100);
            }
        }
    }
}
