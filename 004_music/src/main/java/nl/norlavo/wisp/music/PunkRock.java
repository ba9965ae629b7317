/*
 * Composes a seeded punk-rock Score. compose first draws the tempo, the key, the mode, two
 * different progressions and four lead-guitar cells. It then expands the section order into a
 * per-bar map, partOf and localOf, and renders each bar by its section using the shared eighths,
 * bass and beat helpers. root, rootInterval and chordAt all read that map, so it must be filled
 * before the first note is added. The final Score is built from the notes that all the add calls
 * collected.
 */
package nl.norlavo.wisp.music;

import java.util.List;

/**
 * Punk rock: fast power-chord eighths, palm-muted verses, a lead guitar
 * line, a held bridge building to a snare roll, and a ringing last chord.
 */
final class PunkRock {

    private PunkRock() {
    }

    /**
     * A new Tune for each call, so no chords, cells or bar map carry over from one song to the
     * next.
     */
    static Score compose(long seed) {
        return new Tune(seed).compose();
    }

    /**
     * Triad shapes that chordAt pairs with a progression's interval to build the chord the lead
     * line plays over.
     */
    private static final int[] MAJOR = {0, 4, 7};
    private static final int[] MINOR = {0, 3, 7};
    /**
     * Four chord roots as semitones above the key; a verse spends two bars on each, while every
     * other section changes chord each bar.
     */
    private static final int[][] MAJOR_PROGRESSIONS = {
            {0, 5, 7, 5}, {0, 7, 9, 5}, {9, 5, 0, 7}, {0, 0, 5, 7}, {0, 5, 0, 7}};
    private static final int[][] MINOR_PROGRESSIONS = {
            {0, 8, 3, 10}, {0, 10, 8, 10}, {0, 3, 10, 8}, {0, 0, 8, 10}};

    private enum Part { INTRO, VERSE, CHORUS, BRIDGE, END }

    private static final class Tune extends Track {
        /** Minor key, and whether the verses ride the polka beat. */
        boolean minor;
        boolean polkaVerse;

        /** The verse's chords, and the chorus's — different progressions from one pool. */
        int[] verse;
        int[] chorus;

        /**
         * Pentatonic scale intervals that the lead line's moves step through; compose fills it to
         * match the mode.
         */
        int[] degrees;

        /** Four rhythm cells for the lead guitar. */
        int[][] tune;

        /** The scale steps the lead takes on each cell's notes. */
        int[][] moves;

        /** Each planned bar's part, and how far into it we are. */
        Part[] partOf;
        /**
         * One entry per planned bar: the bar's index within its own section, starting at 0.
         */
        int[] localOf;

        Tune(long seed) {
            super(seed);
        }

        Score compose() {
            int bpm = r.between(168, 198);
            key = r.nextInt(12);
            minor = r.chance(30);
            int[][] pool = minor ? MINOR_PROGRESSIONS : MAJOR_PROGRESSIONS;
            int v = r.nextInt(pool.length);
            verse = pool[v];
            // The offset is between 1 and pool.length - 1, so modulo the pool size it never lands
            // back on v and the chorus always differs from the verse; for example, with v = 3, an
            // offset of 2 and five progressions, the chorus is progression 0.
            chorus = pool[(v + r.between(1, pool.length - 1)) % pool.length];
            polkaVerse = r.chance(30);
            // Minor pentatonic in minor, major pentatonic in major.
            degrees = minor
                    ? new int[]{0, 3, 5, 7, 10}
                    : new int[]{0, 2, 4, 7, 9};
            // The verse plays cells 2 and 3 and the chorus plays cells 0 and 1; each note of a
            // cell gets its own move, drawn from MOVES.
            tune = new int[4][];
            moves = new int[4][];
            for (int i = 0; i < 4; i++) {
                tune[i] = r.pick(RHYTHMS);
                moves[i] = new int[tune[i].length];
                for (int k = 0; k < moves[i].length; k++) {
                    moves[i][k] = r.pick(MOVES);
                }
            }

            // The fixed section order goes to lengthen together with bpm and this::length; only
            // the plan it returns is used from here on.
            Part[] plan = lengthen(List.of(Part.INTRO,
                            Part.VERSE, Part.CHORUS, Part.VERSE, Part.CHORUS, Part.BRIDGE,
                            Part.CHORUS, Part.CHORUS, Part.END),
                    4, List.of(Part.VERSE, Part.CHORUS), this::length, bpm)
                    .toArray(new Part[0]);
            // The bar count is summed from the same length() that fills the map, so partOf and
            // localOf always fit the plan; the listed order alone gives 4 + 7×8 + 2 = 62 bars.
            int bars = 0;
            for (Part p : plan) bars += length(p);
            partOf = new Part[bars];
            localOf = new int[bars];
            int bar = 0;
            for (Part p : plan) {
                for (int i = 0; i < length(p); i++) {
                    partOf[bar] = p;
                    localOf[bar] = i;
                    bar++;
                }
            }

            for (bar = 0; bar < bars; bar++) {
                Part p = partOf[bar];
                int i = localOf[bar];
                // True on a section's final bar, where beat swaps the last backbeat snare for a
                // roll.
                boolean last = (i == length(p) - 1);
                int at = bar * Score.STEPS_PER_BAR;
                int root = root(bar);
                switch (p) {
                    case INTRO -> {
                        // Power-chord eighths; hats on the second bar,
                        // the full band from the third
                        eighths(at, Score.Part.POWER_CHORD, root, 104);
                        // The crash marks bar 2, the bar where drums and bass come in.
                        if (i == 2) add(at, 16, Score.Part.CRASH, 0,
                                jitter(105));
                        if (i >= 2) {
                            beat(at, false, last);
                            bass(at, root);
                        } else if (i == 1) for (int s = 0; s < Score.STEPS_PER_BAR; s += 4) {
                            add(at + s, 1, Score.Part.HAT, 0, 90);
                        }
                    }
                    case VERSE -> {
                        // Palm-muted riff, opening up on the last bar
                        if (last) eighths(at, Score.Part.POWER_CHORD, root, 100);
                        else eighths(at, Score.Part.PALM_MUTE, root, 96);
                        beat(at, polkaVerse, last);
                        bass(at, root);
                        // Lead line every other bar, alternating the
                        // third and fourth cells
                        if (i % 2 == 0) {
                            // Alternates between cells 2 and 3: local bar 0 plays cell 2, bar 2
                            // plays cell 3, bar 4 plays cell 2 and bar 6 plays cell 3.
                            int m = 2 + (i / 2) % 2;
                            line(at, tune[m], moves[m], degrees,
                                    this::chordAt, Score.Part.LEAD_GUITAR,
                                    57, 74, 4, 78, 64);
                        }
                    }
                    case CHORUS -> {
                        // A crash on local bars 0 and 4 of each eight-bar chorus.
                        if (i % 4 == 0) add(at, 16, Score.Part.CRASH, 0,
                                jitter(100));
                        // Noisy riff
                        eighths(at, Score.Part.POWER_CHORD, root, 108);
                        beat(at, false, last);
                        bass(at, root);
                        // Lead line every other bar; the third one takes
                        // the second cell
                        if (i % 2 == 0) {
                            // Local bars 0, 2 and 6 play cell 0; bar 4 gives (4/2)%4 == 2 and
                            // plays cell 1.
                            int m = (i / 2) % 4 == 2 ? 1 : 0;
                            line(at, tune[m], moves[m], degrees,
                                    this::chordAt, Score.Part.LEAD_GUITAR,
                                    62, 81, 4, 92, 71);
                        }
                    }
                    case BRIDGE -> {
                        // Held chords over a sparse beat
                        add(at, 16, Score.Part.POWER_CHORD, root, jitter(100));
                        // The bass drops an octave only when that keeps it at or above 28;
                        // otherwise it doubles the chord root.
                        add(at, 16, Score.Part.ROCK_BASS, root - 12 >= 28 ? root - 12 : root, jitter(96));
                        add(at, 2, Score.Part.PUNCH_KICK, 0, jitter(110));
                        // With eight bridge bars, this covers local bars 6 and 7.
                        if (i >= length(p) - 2) {
                            // Snare roll, growing louder, doubling speed in the last bar
                            for (int s = 0; s < Score.STEPS_PER_BAR; s += i == length(p) - 1 ? 1 : 2) {
                                add(at + s, 1, Score.Part.CRACK, 0,
                                        50 + (i * Score.STEPS_PER_BAR + s) * 50 / (length(p) * Score.STEPS_PER_BAR));
                            }
                        } else {
                            add(at + 8, 2, Score.Part.CRACK, 0, jitter(105));
                            for (int s = 0; s < Score.STEPS_PER_BAR; s += 4) {
                                add(at + s, 4, Score.Part.RIDE, 0, jitter(70));
                            }
                        }
                    }
                    case END -> {
                        // Only the first END bar gets notes; the second stays empty while the long
                        // chord rings.
                        if (i == 0) {
                            // The last word, one chord, ringing out
                            add(at, 32, Score.Part.POWER_CHORD, chordRoot(0), 115);
                            add(at, 32, Score.Part.ROCK_BASS,
                                    chordRoot(0) - 12 >= 28 ? chordRoot(0) - 12 : chordRoot(0),
                                    105);
                            add(at, 16, Score.Part.CRASH, 0, 115);
                            add(at, 2, Score.Part.PUNCH_KICK, 0, 115);
                            add(at, 2, Score.Part.CRACK, 0, 110);
                        }
                    }
                }
            }
            return new Score(bpm, 0, false, key, minor, bars, false, Score.KEYS_TINE, notes);
        }

        int length(Part p) {
            return switch (p) {
                case INTRO -> 4;
                case END -> 2;
                default -> 8;
            };
        }

        /** Power-chord roots, low on the neck. */
        int chordRoot(int interval) {
            return inOctave(key + interval, 40);
        }

        /**
         * A verse walks its progression one chord per two bars, so local bar 5 gives verse[2].
         * Intro, chorus and bridge take chorus[i % 4], one chord per bar. The end holds the tonic.
         */
        int rootInterval(int bar) {
            int i = localOf[bar];
            return switch (partOf[bar]) {
                case VERSE -> verse[(i / 2) % verse.length];
                case END -> 0;
                default -> chorus[i % chorus.length];
            };
        }

        int root(int bar) {
            return chordRoot(rootInterval(bar));
        }

        Chords.Chord chordAt(int step) {
            // A step past the last bar is clamped to the last bar, so late notes still get a
            // chord.
            int bar = Math.min(partOf.length - 1, step / Score.STEPS_PER_BAR);
            int interval = rootInterval(bar);
            // In minor, intervals 0, 5 and 7 get minor triads; in major, intervals 2, 4 and 9 do.
            // Every other root, such as 8, 3 or 10 in minor, gets a major triad.
            boolean min = minor
                    ? (interval == 0 || interval == 5 || interval == 7)
                    : (interval == 2 || interval == 4 || interval == 9);
            return Chords.c(interval, min ? MINOR : MAJOR);
        }

        void eighths(int at, Score.Part part, int root, int velocity) {
            for (int s = 0; s < Score.STEPS_PER_BAR; s += 2) {
                // Notes on the beat keep the full velocity; offbeat eighths are 14 softer, so a
                // velocity of 104 gives 90 on the offbeats.
                add(at + s, 2, part, root, jitter(s % 4 == 0 ? velocity : velocity - 14));
            }
        }

        /** Chug eighths an octave under the riff. */
        void bass(int at, int root) {
            // Uses the same octave-down rule as the bridge and the end: the bass goes down only
            // while the pitch stays at or above 28.
            int low = root - 12 >= 28 ? root - 12 : root;
            for (int s = 0; s < Score.STEPS_PER_BAR; s += 2) {
                add(at + s, 2, Score.Part.ROCK_BASS, low,
                        jitter(s % 4 == 0 ? 100 : 88));
            }
        }

        /**
         * A fill drops the step-12 snare and instead rolls sixteenths from step 12 to the bar's
         * end, rising 2 per step from 94. The polka branch keeps its offbeat snares under the
         * roll.
         */
        void beat(int at, boolean polka, boolean fill) {
            if (polka) {
                // Polka: kick on every beat, snare on every offbeat
                for (int s = 0; s < Score.STEPS_PER_BAR; s += 4) {
                    add(at + s, 2, Score.Part.PUNCH_KICK, 0, jitter(105));
                }
                for (int s = 2; s < Score.STEPS_PER_BAR; s += 4) {
                    add(at + s, 1, Score.Part.CRACK, 0, jitter(84));
                }
            } else {
                add(at, 2, Score.Part.PUNCH_KICK, 0, jitter(110));
                add(at + 8, 2, Score.Part.PUNCH_KICK, 0, jitter(100));
                // Sometimes an extra kick after the third beat
                if (r.chance(40)) add(at + 10, 2, Score.Part.PUNCH_KICK, 0, jitter(90));
                add(at + 4, 2, Score.Part.CRACK, 0, jitter(108));
                if (!fill) add(at + 12, 2, Score.Part.CRACK, 0, jitter(108));
            }
            if (fill) {
                for (int s = 12; s < Score.STEPS_PER_BAR; s++) {
                    add(at + s, 1, Score.Part.CRACK, 0, 70 + s * 2);
                }
            }
            // Eighth-note hats play in both grooves, with 80 on the beat and 60 off it.
            for (int s = 0; s < Score.STEPS_PER_BAR; s += 2) {
                add(at + s, 1, Score.Part.HAT, 0, jitter(s % 4 == 0 ? 80 : 60));
            }
        }
    }

    /**
     * -1 and 1 each appear three times, while -2, 0 and 2 appear once each, so most moves are
     * single scale steps.
     */
    private static final int[] MOVES = {-2, -1, -1, 0, 1, 1, 2, -1, 1};

    /**
     * Each cell holds note onsets as step offsets from the bar where line starts. They reach 28,
     * and the lead line only starts on every other bar.
     */
    private static final int[][] RHYTHMS = {
            {0, 4, 8, 10, 12, 16, 20, 24},
            {0, 2, 4, 8, 12, 16, 18, 20, 24},
            {2, 4, 6, 8, 12, 18, 20, 24, 28},
            {0, 4, 6, 8, 16, 20, 22, 24},
            {0, 2, 4, 6, 8, 12, 20, 24},
    };
}
