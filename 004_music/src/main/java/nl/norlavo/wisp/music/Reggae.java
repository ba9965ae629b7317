/*
 * Composes a seeded reggae Score. compose draws the tempo, key, progression, bass figure, two
 * melodica rhythms with random scale moves, a stab answer and a swing amount, then builds a
 * per-bar section map that chordAt reads. Every bar gets drums and bass. The layers above them are
 * cut short by continue: dub bars alternate between silence and guitar only, the intro stops after
 * the guitar, and odd local bars stop before the melodica. The mode comes from the first chord's
 * third.
 */
package nl.norlavo.wisp.music;

import java.util.List;

/**
 * Reggae: one-drop drums, offbeat guitar chanks and keys skank, a riddim
 * bassline, and a melodica lead answered by chord stabs.
 */
final class Reggae {

    private Reggae() {
    }

    static Score compose(long seed) {
        return new Tune(seed).compose();
    }

    /**
     * Two-chord progressions alternate each bar and four-chord ones cycle every four bars; the
     * third of the first chord sets the mode.
     */
    private static final Chords.Chord[][] PROGRESSIONS = {
            {Chords.c(0, Chords.MAJ), Chords.c(5, Chords.MAJ)},
            {Chords.c(0, Chords.MAJ), Chords.c(7, Chords.MAJ),
                    Chords.c(9, Chords.MIN), Chords.c(5, Chords.MAJ)},
            {Chords.c(0, Chords.MIN7), Chords.c(10, Chords.MAJ)},
            {Chords.c(0, Chords.MIN), Chords.c(5, Chords.MIN7)},
    };

    private enum Part { INTRO, VERSE, CHORUS, DUB, OUTRO }

    private static final class Tune extends Track {
        Chords.Chord[] prog;
        int[] degrees;
        int[] tune;
        int[] tuneMoves;
        int[] verseTune;
        int[] verseMoves;
        int[][] bass;
        int[][] answer;
        Part[] partOf;
        int[] localOf;

        Tune(long seed) {
            super(seed);
        }

        Score compose() {
            int bpm = r.between(70, 82);
            key = r.nextInt(12);
            prog = r.pick(PROGRESSIONS);
            // The mode follows the first chord alone, so {0m, 5m7} gives natural minor and {0, 7,
            // 9m, 5} gives major.
            boolean minor = prog[0].minorThird();
            degrees = minor
                    ? new int[]{0, 2, 3, 5, 7, 8, 10}
                    : new int[]{0, 2, 4, 5, 7, 9, 11};
            bass = r.pick(BASS);
            tune = r.pick(TUNES);
            tuneMoves = new int[tune.length];
            for (int k = 0; k < tuneMoves.length; k++) {
                tuneMoves[k] = r.pick(MOVES);
            }
            verseTune = r.pick(VERSE_TUNES);
            verseMoves = new int[verseTune.length];
            for (int k = 0; k < verseMoves.length; k++) {
                verseMoves[k] = r.pick(MOVES);
            }
            answer = r.pick(ANSWERS);
            int swing = r.between(14, 24);

            // The plan order as listed comes to 4 + 8 + 8 + 4 + 8 + 8 + 4 = 44 bars; only the plan
            // returned by lengthen is used.
            Part[] plan = lengthen(List.of(Part.INTRO,
                            Part.VERSE, Part.CHORUS, Part.DUB, Part.VERSE, Part.CHORUS,
                            Part.OUTRO),
                    1, List.of(Part.VERSE, Part.CHORUS), this::length, bpm)
                    .toArray(new Part[0]);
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
                int at = bar * Score.STEPS_PER_BAR;
                // Voiced once per bar and shared by the guitar chank and the keys skank.
                Chords.Chord chord = chordAt(at);
                int[] v = Chords.voice(chord, key, null);
                // The outro fades by 18 per bar, giving gains of 100, 82, 64 and 46; every
                // velocity below scales by gain/100.
                int gain = p == Part.OUTRO ? 100 - 18 * i : 100;

                // The chorus uses steppers. Each section's last bar gets a rim fill, except in the
                // outro, so the fade ends without a roll.
                drums(at, p == Part.CHORUS, i == length(p) - 1 && p != Part.OUTRO, gain);
                bassBar(at, chord, gain);

                // The dub section drops the guitar every other bar and
                // leaves out the keys and the melodica.
                boolean dub = (p == Part.DUB);
                // Local bars 0 and 2 of the dub keep only drums and bass.
                if (dub && i % 2 == 0) continue; // a drop bar

                // Guitar chank on the backbeat
                for (int s : new int[]{4, 12}) {
                    for (int pitch : v) {
                        add(at + s, 1, Score.Part.GUITAR, pitch, jitter(68) * gain / 100);
                    }
                }
                // The dub's other bars and the whole intro stop here, with guitar but no keys or
                // melodica.
                if (dub || p == Part.INTRO) continue;
                // the skank: keys on the offbeats, with a softer repeat right after
                for (int s = 2; s < Score.STEPS_PER_BAR; s += 4) {
                    for (int pitch : v) {
                        add(at + s, 1, Score.Part.KEYS, pitch, jitter(56) * gain / 100);
                        // Every chord note sounds on each offbeat (steps 2, 6, 10, ...) and again
                        // one step later at 44 instead of 56.
                        add(at + s + 1, 1, Score.Part.KEYS, pitch, jitter(44) * gain / 100);
                    }
                }
                // The melodica starts only on even local bars, so each phrase has the following
                // bar to itself.
                if (i % 2 == 1) continue; // the voice gets a breath
                if (p == Part.VERSE) {
                    // Sparser melodica line in the verse
                    line(at, verseTune, verseMoves,
                            degrees, this::chordAt, Score.Part.ACCORDION,
                            57, 74, 6, 78, 64);
                } else {
                    // The theme, answered by chord stabs
                    line(at, tune, tuneMoves,
                            degrees, this::chordAt, Score.Part.ACCORDION,
                            62, 81, 4, 84, 69);
                    for (int[] hit : answer) {
                        // The chord is looked up at the hit's own step because the answer lands in
                        // the next bar, which can carry the next chord of the progression.
                        int[] chordNow = Chords.voice(chordAt(at + hit[0]), key, null);
                        for (int pitch : chordNow) {
                            add(at + hit[0], hit[1], Score.Part.STAB, pitch, jitter(86) * gain / 100);
                        }
                    }
                }
            }

            return new Score(bpm, swing, key, minor, bars, false, Score.KEYS_REED, notes);
        }

        int length(Part p) {
            // A verse or chorus is eight bars; intro, dub and outro are four.
            return (p == Part.VERSE || p == Part.CHORUS) ? 8 : 4;
        }

        Chords.Chord chordAt(int step) {
            int bar = Math.min(partOf.length - 1, step / Score.STEPS_PER_BAR);
            // The index restarts with each section through localOf; a step past the end is clamped
            // to the last bar. For example, a four-chord progression gives prog[1] on local bar 5.
            return prog[localOf[bar] % prog.length];
        }

        /**
         * The one-drop: kick and rim on the third beat. Steppers puts a
         * kick on every beat instead.
         */
        void drums(int at, boolean steppers, boolean fill, int gain) {
            if (steppers) {
                for (int s = 0; s < Score.STEPS_PER_BAR; s += 4) {
                    // One kick on every beat, with the third beat (step 8) louder at 104.
                    add(at + s, 2, Score.Part.KICK, 0, jitter(s == 8 ? 104 : 94) * gain / 100);
                }
            } else {
                add(at + 8, 2, Score.Part.KICK, 0, jitter(104) * gain / 100);
            }
            add(at + 8, 2, Score.Part.RIM, 0, jitter(92) * gain / 100);
            // Quiet eighth-note hats
            for (int s = 0; s < Score.STEPS_PER_BAR; s += 2) {
                // Offbeat eighths (s % 4 == 2) get 44 and on-beat eighths 34, which leans the hats
                // toward the skank.
                add(at + s, 1, Score.Part.HAT, 0, jitter(s % 4 == 2 ? 44 : 34) * gain / 100);
            }
            if (fill) {
                for (int s = 12; s < Score.STEPS_PER_BAR; s++) {
                    // The rim roll rises by 8 per step from 64 at step 12; it is neither jittered
                    // nor scaled by gain.
                    add(at + s, 1, Score.Part.RIM, 0, 64 + 8 * (s - 12));
                }
            }
        }

        void bassBar(int at, Chords.Chord chord, int gain) {
            // Each figure entry adds one note: at its step, for its length, at the root plus its
            // interval, so {8, 4, 12} plays the root an octave up on step 8.
            int root = inOctave(key + chord.root(), 28);
            for (int[] b : bass) {
                add(at + b[0], b[1], Score.Part.ROCK_BASS, root + b[2], jitter(96) * gain / 100);
            }
        }
    }

    // Bass figures: step, length, interval above the root
    private static final int[][][] BASS = {
            {{2, 2, 0}, {4, 2, 0}, {6, 1, 7}, {8, 4, 12}, {12, 2, 10}, {14, 2, 7}},
            {{0, 3, 0}, {3, 1, 0}, {6, 2, 7}, {10, 2, 5}, {12, 4, 7}},
            {{2, 4, 0}, {8, 2, 3}, {10, 2, 5}, {12, 2, 7}, {14, 2, 5}},
    };

    // The verse: sparse melody rhythms with room for the singer
    private static final int[][] VERSE_TUNES = {
            {2, 6, 8, 12, 18, 22},
            {0, 4, 6, 10, 16, 20},
            {4, 8, 10, 14, 20, 24},
    };

    // The theme's melody rhythms
    private static final int[][] TUNES = {
            {0, 4, 8, 12, 16, 20, 24},
            {0, 2, 6, 8, 16, 18, 22},
            {4, 6, 8, 12, 20, 22, 24},
    };

    /** The stab figures answering the theme near the end of its second bar: step, length. */
    private static final int[][][] ANSWERS = {
            {{26, 2}, {28, 3}},
            {{24, 1}, {26, 1}, {28, 2}},
            {{28, 2}, {30, 2}},
    };

    /**
     * 1 and -1 each appear three times, while 2, -2 and 0 appear once each, so the melodica mostly
     * moves by single scale steps.
     */
    private static final int[] MOVES = {-1, 1, 1, -1, 2, -2, 0, 1, -1};
}
