/*
 * Builds a gypsy punk Score with a tempo entry for every bar. compose draws the tempo, key,
 * progression, lead rhythms and moves, then lays out a section plan and fills partOf, localOf and
 * tempo with one entry per bar. A second pass writes each bar through oomPa, punk, chordHit, fill,
 * line or run. chordAt reads partOf and localOf, so those arrays must be filled before any note is
 * written. The violin field carries the last lead pitch from one phrase to the next, so later
 * phrases start near where earlier ones ended.
 */
package nl.norlavo.wisp.music;

import java.util.List;

/**
 * Gypsy punk at 150-172 BPM: accordion chords, violin lines on the harmonic minor scale and an
 * oom-pa bass. The intro may run at half tempo, the final section may speed up bar by bar, and
 * the piece ends on a held home chord.
 */
final class GypsyPunk {
    private GypsyPunk() {}

    static Score compose(long seed) {
        return new Tune(seed).compose();
    }

    private enum Part {INTRO, OOMPA, DRIVE, BREAK, FINAL, END}

    /**
     * Chord shapes as semitones above the chord root, passed to Chords.c.
     */
    private static final int[] MINOR = {0, 3, 7};
    private static final int[] MAJOR = {0, 4, 7};
    private static final int[] DOM7 = {0, 4, 7, 10};

    /**
     * Each progression has four chords, one per bar. chordAt restarts the progression at the first
     * bar of every section.
     */
    private static final Chords.Chord[][] PROGRESSIONS = {
            {Chords.c(0, MINOR), Chords.c(5, MINOR), Chords.c(7, DOM7), Chords.c(0, MINOR)},
            {Chords.c(0, MINOR), Chords.c(0, MINOR), Chords.c(5, MINOR), Chords.c(7, DOM7)},
            {Chords.c(0, MINOR), Chords.c(10, MAJOR), Chords.c(8, MAJOR), Chords.c(7, DOM7)}, // i-bVII-bVI-V descent
            {Chords.c(5, MINOR), Chords.c(0, MINOR), Chords.c(7, DOM7), Chords.c(0, MINOR)},
    };

    // Harmonic minor degrees; the raised seventh leads back to the root.
    private static final int[] SCALE = {0, 2, 3, 5, 7, 8, 11};

    /**
     * Onset steps of two-bar phrases for OOMPA and DRIVE. SLOW below serves only the intro.
     */
    private static final int[][] RHYTHMS = { // onset steps for the lead phrases
            {0, 2, 4, 6, 8, 10, 12, 14, 16, 20, 24},
            {0, 1, 2, 3, 4, 8, 12, 16, 18, 20, 22, 24},
            {0, 4, 6, 7, 8, 12, 16, 24},
            {2, 4, 5, 6, 8, 10, 12, 14, 16, 24},
    };

    private static final int[][] SLOW = { // slower phrases for the intro
            {0, 8, 12, 16}, {0, 6, 8, 16, 24}, {0, 4, 8, 16},
    };

    /**
     * -1 and +1 appear three times each, so stepwise motion outweighs the single 0, ±2 and ±3
     * entries.
     */
    private static final int[] MOVES = {-1, -1, 1, 1, 2, -2, 1, -1, 3, -3, 0};

    private static final class Tune extends Track {
        Chords.Chord[] prog;
        Part[] partOf;
        int[] localOf;
        /**
         * Index 0 and 1 belong to the OOMPA and DRIVE phrases, and index 2 to the intro.
         */
        int[][] rhythm, moves;
        /**
         * This is the pitch of the last lead note written. line returns it, and run updates it
         * after every note.
         */
        int violin;

        Tune(long seed) {
            super(seed);
            // This starting pitch seeds the first phrase's search for its opening note.
            violin = 76;
        }

        Score compose() {
            int bpm = r.between(150, 172);
            key = r.nextInt(12);
            prog = r.pick(PROGRESSIONS);
            rhythm = new int[3][];
            moves = new int[3][];
            for (int a = 0; a < 3; a++) {
                rhythm[a] = a == 2 ? r.pick(SLOW) : r.pick(RHYTHMS);
                moves[a] = new int[12];
                for (int m = 0; m < 12; m++) {
                    moves[a][m] = r.pick(MOVES);
                }
            }
            int kolo = r.chance(70) ? r.between(1, 4) : 0; // BPM added per bar of the final section
            boolean halfTempoIntro = r.chance(70);         // intro at half tempo
            // lengthen receives the base plan, the integer 3, the DRIVE-OOMPA pair, the length
            // function and the tempo. The section list it returns is what the rest of compose
            // uses.
            List<Part> parts = lengthen(
                    List.of(Part.INTRO, Part.OOMPA, Part.DRIVE, Part.OOMPA,
                            Part.BREAK, Part.FINAL, Part.END),
                    3, List.of(Part.DRIVE, Part.OOMPA), this::length, bpm);
            int total = 0;
            for (Part p : parts) {
                total += length(p);
            }
            partOf = new Part[total];
            localOf = new int[total];
            int[] tempo = new int[total];
            // This expands sections into bars. partOf, localOf and tempo are indexed by bar
            // number, and bar only moves forward inside the inner loop.
            for (int bar = 0, s = 0; s < parts.size(); s++) {
                for (int n = 0; n < length(parts.get(s)); n++) {
                    partOf[bar] = parts.get(s);
                    localOf[bar] = n;
                    int b = switch (parts.get(s)) {
                        case INTRO -> halfTempoIntro ? bpm / 2 : bpm;
                        case FINAL -> bpm + kolo * n;        // speeds up bar by bar
                        // END holds the tempo one step past the final FINAL bar. With bpm 160 and
                        // kolo 3, FINAL runs 160 to 205 and END plays at 208.
                        case END -> bpm + kolo * length(Part.FINAL);
                        default -> bpm;
                    };
                    tempo[bar++] = b;
                }
            }
            for (int bar = 0; bar < total; bar++) {
                Part part = partOf[bar];
                int local = localOf[bar];
                int at = bar * Score.STEPS_PER_BAR;
                boolean last = local == length(part) - 1;
                // The bar's chord depends on its position in the section, not its absolute bar
                // number, so each section begins on the progression's first chord.
                Chords.Chord barChord = chordAt(at);
                int[] voicing = Chords.voice(barChord, key, null);
                int rootAbove = inOctave(key + barChord.root(), 40);
                switch (part) {
                    case INTRO -> {
                        for (int n : voicing) { // held accordion chord
                            add(at, 16, Score.Part.ACCORDION, n, jitter(70));
                        }
                        if (local % 2 == 0) {
                            // line takes the last violin pitch and returns the new one, which
                            // keeps the intro phrases joined.
                            violin = line(at, rhythm[2], moves[2], SCALE, this::chordAt, Score.Part.VIOLIN,
                                    67, 88, 12, 80, violin);
                        }
                    }
                    case OOMPA -> {
                        oomPa(at, barChord, voicing, rootAbove, local == 0);
                        if (local % 2 == 0) {
                            // Every two bars the phrase switches between rhythm and moves pair 0
                            // and pair 1.
                            int a = (local / 2) % 2;
                            violin = line(at, rhythm[a], moves[a], SCALE, this::chordAt, Score.Part.VIOLIN,
                                    67, 88, 4, 84, violin);
                        }
                        if (last) {
                            fill(at);
                        }
                    }
                    case DRIVE -> {
                        if (local == 0) {
                            add(at, 16, Score.Part.CRASH, 0, jitter(105));
                        }
                        punk(at, rootAbove);
                        for (int s = 2; s < Score.STEPS_PER_BAR; s += 4) {
                            chordHit(at + s, voicing, 72);
                        }
                        if (local % 2 == 0) {
                            // the accordion takes the tune for the first four bars, then the violin
                            boolean acc = local < 4;
                            // Here rhythm index a is paired with moves index 1 - a, so DRIVE
                            // reuses the OOMPA rhythms with the other pitch motions.
                            violin = line(at, rhythm[(local / 2) % 2], moves[(local / 2 + 1) % 2],
                                    SCALE, this::chordAt, acc ? Score.Part.ACCORDION : Score.Part.VIOLIN,
                                    acc ? 62 : 67, acc ? 81 : 88, 4, 88, violin);
                        }
                        if (last) {
                            fill(at);
                        }
                    }
                    case FINAL -> {
                        // FINAL is 16 bars, so a crash lands on bars 0, 4, 8 and 12.
                        if (local % 4 == 0) {
                            add(at, 16, Score.Part.CRASH, 0, jitter(105));
                        }
                        punk(at, rootAbove);
                        for (int s = 2; s < Score.STEPS_PER_BAR; s += 4) {
                            chordHit(at + s, voicing, 76);
                        }
                        run(at, barChord, local); // sixteenth-note violin run
                    }
                    case BREAK -> {
                        for (int s = 2; s < Score.STEPS_PER_BAR; s += 4) {
                            chordHit(at + s, voicing, 80);
                        }
                        add(at, 2, Score.Part.PUNCH_KICK, 0, jitter(100));
                        if (last) {
                            // On the last break bar, a snare roll runs from step 8 with velocity
                            // rising from 84 to 105.
                            for (int s = 8; s < Score.STEPS_PER_BAR; s++) {
                                add(at + s, 1, Score.Part.CRACK, 0, 60 + s * 3);
                            }
                        }
                    }
                    default -> { // END: one held home chord with a last hit
                        // Notes are only written on the first of the two END bars. The 32-step
                        // notes hold through both, and the home chord is always the minor chord on
                        // the key, whichever progression was picked.
                        if (local == 0) {
                            int[] end = Chords.voice(Chords.c(0, MINOR), key, null);
                            for (int n : end) {
                                add(at, 32, Score.Part.ACCORDION, n, 100);
                            }
                            int r0 = inOctave(key, 40);
                            add(at, 32, Score.Part.POWER_CHORD, r0, 112);
                            add(at, 32, Score.Part.ROCK_BASS, r0 - 12, 105);
                            add(at, 24, Score.Part.VIOLIN, Chords.nearestChordTone(Chords.c(0, MINOR), key, 79, 72, 88), 100);
                            add(at, 16, Score.Part.CRASH, 0, 115);
                            add(at, 2, Score.Part.PUNCH_KICK, 0, 115);
                            add(at, 2, Score.Part.CRACK, 0, 110);
                        }
                    }
                }
            }
            return new Score(bpm, 0, false, key, true, total, false, Score.KEYS_TINE, notes, tempo);
        }

        /**
         * With these lengths the base plan is 4+8+8+8+4+16+2 = 50 bars before lengthen adds
         * anything.
         */
        int length(Part p) {
            return switch (p) {
                case INTRO, BREAK -> 4;
                case END -> 2;
                case FINAL -> 16;
                default -> 8;
            };
        }

        /** Chord under a step. */
        Chords.Chord chordAt(int step) {
            // Clamps to the last bar, so a lookup past the end of the piece reads the final bar
            // instead of going out of range.
            int bar = Math.min(partOf.length - 1, step / Score.STEPS_PER_BAR);
            return prog[localOf[bar] % prog.length];
        }

        void chordHit(int s, int[] chord, int vel) {
            // One jitter is drawn per hit and shared by all of its notes, so the chord sounds at a
            // single velocity.
            int v = jitter(vel);
            for (int n : chord) {
                add(s, 2, Score.Part.ACCORDION, n, v);
            }
        }

        void oomPa(int at, Chords.Chord c0, int[] chord, int rootAbove, boolean crash) {
            if (crash) {
                add(at, 16, Score.Part.CRASH, 0, jitter(95));
            }
            // The bass drops an octave only if it stays at 28 or above. The same rule is used in
            // punk.
            int root = rootAbove - 12 >= 28 ? rootAbove - 12 : rootAbove;
            for (int s = 0; s < Score.STEPS_PER_BAR; s += 4) {
                // On steps 0 and 8 the bass plays the root with the stronger kick. On steps 4 and
                // 12 it plays the fifth (+7) with a softer kick. The chord and snare fall on the
                // off-step two steps later.
                add(at + s, 3, Score.Part.ROCK_BASS, s % 8 == 0 ? root : root + 7, jitter(100)); // oom-pa
                add(at + s, 2, Score.Part.PUNCH_KICK, 0, jitter(s % 8 == 0 ? 105 : 85));
                chordHit(at + s + 2, chord, 78);
                add(at + s + 2, 1, Score.Part.CRACK, 0, jitter(70));
            }
        }

        void punk(int at, int rootAbove) {
            int root = rootAbove - 12 >= 28 ? rootAbove - 12 : rootAbove;
            for (int s = 0; s < Score.STEPS_PER_BAR; s += 2) { // straight eighths
                // Power chords sit at rootAbove while the bass takes the lowered root. Downbeat
                // eighths (s % 4 == 0) are accented.
                add(at + s, 2, Score.Part.POWER_CHORD, rootAbove, jitter(s % 4 == 0 ? 100 : 86));
                add(at + s, 2, Score.Part.ROCK_BASS, root, jitter(s % 4 == 0 ? 100 : 88));
                add(at + s, 1, Score.Part.HAT, 0, jitter(s % 4 == 0 ? 76 : 56));
            }
            add(at, 2, Score.Part.PUNCH_KICK, 0, jitter(110));
            add(at + 8, 2, Score.Part.PUNCH_KICK, 0, jitter(100));
            add(at + 4, 2, Score.Part.CRACK, 0, jitter(105));
            add(at + 12, 2, Score.Part.CRACK, 0, jitter(105));
        }

        void fill(int at) {
            // A short end-of-section roll from step 12, with velocity rising from 94 to 100.
            for (int s = 12; s < Score.STEPS_PER_BAR; s++) {
                add(at + s, 1, Score.Part.CRACK, 0, 70 + s * 2);
            }
        }

        void run(int at, Chords.Chord chord, int bar) {
            List<Integer> scale = scale(SCALE, 67, 91);
            int i = 0;
            for (int a = 0; a < scale.size(); a++) {
                // The strict < keeps the first of two equally close scale notes. The run then
                // starts from the note nearest the last lead pitch.
                if (Math.abs(scale.get(a) - violin) < Math.abs(scale.get(i) - violin)) {
                    i = a;
                }
            }
            // Even bars start upward and odd bars downward, so successive bars tend to swing back
            // and forth through the range.
            int dir = bar % 2 == 0 ? 1 : -1;
            for (int s = 0; s < Score.STEPS_PER_BAR; s++) {
                if (s % 8 == 0 && r.chance(30)) {
                    dir = -dir;
                }
                i += dir;
                // Example: stepping past the top to index size puts i at size - 2, one note back
                // inside the range, with the direction reversed.
                if (i < 0 || i >= scale.size()) { // bounce off the ends of the range
                    dir = -dir;
                    i += 2 * dir;
                }
                int p = scale.get(i);
                if (s % 4 == 0) { // snap each beat to the nearest chord tone
                    // A snapped pitch is written but the index i is not changed, so the run
                    // continues from its scale position.
                    p = Chords.nearestChordTone(chord, key, p, 67, 91);
                }
                add(at + s, 1, Score.Part.VIOLIN, p, jitter(s % 4 == 0 ? 92 : 78));
                violin = p;
            }
        }
    }
}
