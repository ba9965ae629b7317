/*
 * Generates a drum and bass Score from a seed. compose draws the tempo, key, progression, voicings
 * and pattern choices, then builds a list of {kind, bars} parts until it reaches Composer's length
 * target. It flattens that list into per-bar arrays of part kind, local bar and earlier drop
 * count. One pass over the bars then adds the crash and riser, drums through beat or hats, the
 * bass, and pads, keys, stabs or arpeggios according to the liquid flag. Chords advance every
 * barsPerChord absolute bars, so they run across part boundaries instead of restarting in each
 * part.
 */
package nl.norlavo.wisp.music;

import java.util.ArrayList;
import java.util.List;

/**
 * Drum and bass at 170-176 BPM on a bar form of intro, drop, breakdown and
 * drop, with further breakdown and drop pairs added until the piece is long
 * enough, and an outro. Drops carry the beat with a reese and sub bass; a
 * liquid variant adds keys, pads and arpeggios, the other one stabs.
 */
final class DrumAndBass {

    private DrumAndBass() {}

    static Score compose(final long seed) {
        return new Tune(seed).compose();
    }

    /**
     * The leading flag comes back as prog.minor() for the Score. Two-chord rows hold each chord
     * for 4 bars and the others for 2.
     */
    private static final Chords.Progression[] PROGRESSIONS = {
        new Chords.Progression(true, new Chords.Chord[] {Chords.c(0, Chords.MIN9), Chords.c(8, Chords.MAJ9),
            Chords.c(3, Chords.MAJ9), Chords.c(10, Chords.DOM9)}),
        new Chords.Progression(true, new Chords.Chord[] {Chords.c(0, Chords.MIN9), Chords.c(5, Chords.MIN9)}),
        new Chords.Progression(true, new Chords.Chord[] {Chords.c(0, Chords.MIN9), Chords.c(8, Chords.MAJ9),
            Chords.c(5, Chords.MIN9), Chords.c(7, Chords.MIN7)}),
        new Chords.Progression(true, new Chords.Chord[] {Chords.c(8, Chords.MAJ9), Chords.c(10, Chords.DOM9),
            Chords.c(0, Chords.MIN9), Chords.c(0, Chords.MIN9)}),
        new Chords.Progression(false, new Chords.Chord[] {Chords.c(0, Chords.MAJ9), Chords.c(9, Chords.MIN9),
            Chords.c(5, Chords.MAJ9), Chords.c(7, Chords.DOM9)})
    };

    /**
     * Each pattern has two rows of kick steps, chosen by bar parity; during a fill only steps
     * below 8 play.
     */
    private static final int[][][] KICKS = {
        {{0, 10}, {0, 10}},
        {{0, 10}, {0, 2, 10}},
        {{0, 7, 10}, {0, 10, 11}},
        {{0, 10}, {2, 10}}
    };
    /**
     * The empty row turns off ghost snares.
     */
    private static final int[][] GHOSTS = {{7, 15}, {9, 14}, {7, 9, 15}, new int[0]};
    /**
     * Pitch codes for the third BASS column: root, octave above, fifth (+7), and a seventh that is
     * +10 on dominant or minor-third chords and +11 otherwise.
     */
    private static final int R = 0, O = 1, F = 2, SEVENTH = 3;
    /**
     * Rows of {start step, length, pitch code}, measured from an even bar, so a start may fall in
     * the following bar.
     */
    private static final int[][][] BASS = {
        {{0, 10, R}, {10, 6, R}, {16, 8, R}, {24, 4, O}, {28, 4, R}},
        {{0, 6, R}, {6, 4, R}, {10, 22, R}},
        {{0, 3, R}, {3, 7, R}, {10, 6, F}, {16, 10, R}, {26, 6, SEVENTH}},
        {{0, 16, R}, {16, 6, R}, {22, 10, O}}
    };
    private static final int[][][] KEYS = {
        {{0, 3}, {6, 3}, {10, 4}}, {{2, 2}, {6, 2}, {12, 4}}, {{0, 6}, {10, 6}}
    };
    /**
     * Step offsets from the even drop bar where a stab group begins; offsets past one bar take the
     * next bar's voicing.
     */
    private static final int[][] STABS = {{0, 6, 22}, {0, 3, 10, 16}, {6, 14, 22, 30}};

    private static final int INTRO = 0, DROP = 1, BREAKDOWN = 2, OUTRO = 3;

    /** Total bars of a form. */
    static int barsOf(final List<int[]> parts) {
        // Sums the bar counts held in each part's second entry; an empty form gives 0.
        var bars = 0;
        for (final var p : parts) {
            bars += p[1];
        }
        return bars;
    }

    private static final class Tune extends Track {
        Chords.Progression prog;
        int barsPerChord;
        int kickIndex;
        int bassIndex;
        int hatStyle;
        int[][] voicings;
        boolean liquid;

        Tune(final long seed) {
            super(seed);
        }

        Score compose() {
            final var bpm = r.between(170, 176);
            key = r.nextInt(12);
            prog = r.pick(PROGRESSIONS);
            // Either way a pass through the progression takes 8 bars: 2 chords × 4 or 4 chords ×
            // 2.
            barsPerChord = prog.chords().length == 2 ? 4 : 2;
            voicings = Chords.voiceLoop(prog, key);
            liquid = r.chance(60);
            final var keysTone = r.chance(50) ? Score.KEYS_TINE : Score.KEYS_SOFT;
            kickIndex = r.nextInt(KICKS.length);
            final var ghosts = r.pick(GHOSTS);
            bassIndex = r.nextInt(BASS.length);
            final var keys = r.pick(KEYS);
            final var stabs = r.pick(STABS);
            hatStyle = r.nextInt(2);

            // The base form is 16+16+8+24 = 64 bars.
            var parts = new ArrayList<int[]>(
                List.of(new int[] {INTRO, 16}, new int[] {DROP, 16}, new int[] {BREAKDOWN, 8},
                    new int[] {DROP, 24}));
            // The +8 counts the outro appended afterwards, and each loop adds a 32-bar breakdown
            // and drop pair until the target is met.
            while (Composer.seconds(barsOf(parts) + 8, bpm) < Composer.LONG_ENOUGH_SECONDS) {
                parts.add(new int[] {BREAKDOWN, 8});
                parts.add(new int[] {DROP, 24});
            }
            parts.add(new int[] {OUTRO, 8});

            final var bars = barsOf(parts);
            final var kindOf = new int[bars];
            final var localOf = new int[bars];
            // drops rises only after a drop's bars are written, so bars of the first drop read 0
            // and bars of the second read 1.
            final var dropOf = new int[bars];
            var bar = 0;
            var drops = 0;
            for (final var p : parts) {
                for (var i = 0; i < p[1]; i++, bar++) {
                    kindOf[bar] = p[0];
                    localOf[bar] = i;
                    dropOf[bar] = drops;
                }
                if (p[0] == DROP) {
                    drops++;
                }
            }

            for (bar = 0; bar < bars; bar++) {
                final var at = bar * Score.STEPS_PER_BAR;
                final var kind = kindOf[bar];
                final var local = localOf[bar];
                final var intro = kind == INTRO;
                final var breakdown = kind == BREAKDOWN;
                final var outro = kind == OUTRO;
                final var dropping = kind == DROP;
                // True in the second half (local bar 8 or later) of every drop after the first.
                final var laterDrop = dropping && dropOf[bar] >= 1 && local >= 8;
                // Integer fade across the 8 outro bars: local 3 gives 100 - 150/7 = 79, and local
                // 7 gives 50.
                final var gain = outro ? 100 - 50 * local / 7 : 100;
                // Combined with the check at the riser, a riser starts exactly two bars before
                // each drop. After the 16-bar intro, bar 14 qualifies, but bar 15 does not because
                // bar 16 already drops.
                final var beforeDrop = bar + 2 < bars && kindOf[bar + 2] == DROP
                        && kindOf[bar] != DROP;

                if (dropping && local == 0) {
                    add(at, 16, Score.Part.CRASH, 0, jitter(100));
                }
                if (beforeDrop && kindOf[bar + 1] != DROP) {
                    add(at, 32, Score.Part.RISER, 0, 110); // builds up into the drop
                }
                // Drops and the outro get the full beat with a fill on local bars 7, 15 and 23;
                // the first half of the intro has no drums.
                if (dropping || outro) {
                    beat(bar, ghosts, local % 8 == 7, gain);
                } else if (intro && local >= 8 || breakdown) {
                    hats(bar, gain); // breakdowns and the last half of intros
                }
                if (dropping) {
                    bass(bar);
                }

                final var chordStarts = bar % barsPerChord == 0;
                final var v = voicings[bar / barsPerChord % voicings.length];
                // At each chord start, the top three voicing pitches (fewer if the voicing is
                // shorter) play an octave up. In drops this happens only for liquid tunes.
                if (chordStarts && (!dropping || liquid)) {
                    for (var k = Math.max(0, v.length - 3); k < v.length; k++) {
                        add(at, barsPerChord * Score.STEPS_PER_BAR, Score.Part.PAD, v[k] + 12,
                            jitter(52) * gain / 100);
                    }
                }
                if (liquid && !breakdown) {
                    for (final var h : keys) {
                        for (final var p : v) {
                            add(at + h[0], h[1], Score.Part.KEYS, p, jitter(66) * gain / 100);
                        }
                    }
                }
                if (!liquid && dropping && bar % 2 == 0) {
                    for (final var s : stabs) {
                        // Dividing the offset by the bar length moves the lookup to the next bar
                        // for later stabs, so they follow a chord change.
                        for (final var p : voicings[(bar + s / Score.STEPS_PER_BAR) / barsPerChord % voicings.length]) {
                            add(at + s, 2, Score.Part.STAB, p, jitter(90));
                        }
                    }
                }
                if (liquid && (breakdown || laterDrop)) {
                    arpeggio(at, 16, v, Score.Part.GUITAR, 62, 81);
                }
            }

            return new Score(bpm, r.between(0, 8), key, prog.minor(), bars, false, keysTone,
                notes);
        }

        void beat(final int bar, final int[] ghosts, final boolean fill,
                final int gain) {
            final var at = bar * Score.STEPS_PER_BAR;
            // Kick rows alternate with bar parity, and the first hit is accented at 110 against
            // 98.
            for (final int step : KICKS[kickIndex][bar % 2]) {
                if (!fill || step < 8) {
                    add(at + step, 2, Score.Part.PUNCH_KICK, 0,
                        jitter(step == 0 ? 110 : 98) * gain / 100);
                }
            }
            add(at + 4, 2, Score.Part.CRACK, 0, jitter(105) * gain / 100);
            if (fill) {
                // Fill velocities are not jittered: 50 + step*4 gives 82 at step 8, rising by 4,
                // then scaled by gain.
                for (var step = 8; step < Score.STEPS_PER_BAR; step++) { // building snare fill
                    add(at + step, 1, Score.Part.CRACK, 0, (50 + step * 4) * gain / 100);
                }
            } else {
                add(at + 12, 2, Score.Part.CRACK, 0, jitter(105) * gain / 100);
                for (final int g : ghosts) { // quiet ghost snares
                    // Ghost velocities come straight from r.between(28, 40), not from jitter.
                    add(at + g, 1, Score.Part.CRACK, 0, r.between(28, 40) * gain / 100);
                }
            }
            hats(bar, gain);
        }

        void hats(final int bar, final int gain) {
            final var at = bar * Score.STEPS_PER_BAR;
            // Style 0 plays every other step, and style 1 plays every step. The velocity is 72
            // where step % 4 == 2, 50 on other even steps, and 34 on odd steps, which only style 1
            // reaches.
            for (var step = 0; step < Score.STEPS_PER_BAR; step += hatStyle == 0 ? 2 : 1) {
                final int velocity = step % 4 == 2 ? 72 : step % 2 == 0 ? 50 : 34;
                add(at + step, 1, Score.Part.HAT, 0, jitter(velocity) * gain / 100);
            }
        }

        void bass(final int bar) {
            // each pattern spans two bars, so it starts on even bars only
            if (bar % 2 == 1) {
                return;
            }
            for (final var note : BASS[bassIndex]) {
                // The chord is looked up at the bar where the note starts, so a note placed past
                // the first bar follows the next chord.
                final var noteBar = bar + note[0] / Score.STEPS_PER_BAR;
                final var chord = prog.chords()[noteBar / barsPerChord % prog.chords().length];
                final var root = inOctave(key + chord.root(), 38);
                final var pitch = switch (note[2]) {
                    case R -> root;
                    case O -> root + 12;
                    case F -> root + 7;
                    default -> root + (chord.dominant() || chord.minorThird() ? 10 : 11);
                };
                // reese capped in a low register, with a sub an octave under the root
                add(bar * Score.STEPS_PER_BAR + note[0], note[1], Score.Part.REESE, pitch > 52 ? pitch - 12 : pitch,
                    jitter(96));
                // The sub always takes root - 12, whatever the pitch code; only the reese is
                // dropped an octave when above 52, so 57 sounds as 45.
                add(bar * Score.STEPS_PER_BAR + note[0], note[1], Score.Part.SUB, root - 12, jitter(100));
            }
        }
    }
}
