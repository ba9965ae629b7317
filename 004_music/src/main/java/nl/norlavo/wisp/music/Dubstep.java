/*
 * Builds a dubstep Score from a seed. Tune.compose first draws the tempo, key, progression, kick
 * pattern, wobble patterns and two lead phrases, then runs through a section plan bar by bar. For
 * each bar it finds the section letter and the bar's position in that section, then calls pad,
 * phrase, hats, build, wobble or beat, which add notes to the Track's shared note list. The fields
 * on Tune must be set before the bar loop starts, because chord, pad, build, beat and wobble read
 * prog, barsPerChord, key and kick.
 */
package nl.norlavo.wisp.music;

import java.util.ArrayList;
import java.util.List;

/**
 * Dubstep at 138-142 BPM: a half-time beat with the snare on step 8 and wobble bass over the
 * drops. Two pairs of wobble patterns alternate between drops. Chords are minor-rooted
 * ninth and seventh changes: i-bVI, i-bII, i-bVII-bVI-v and i-iv.
 */
final class Dubstep {
    private Dubstep() {}

    static Score compose(long seed) {
        return new Tune(seed).compose();
    }

    /**
     * Chord roots are semitones above the key, so the progressions transpose with whatever key
     * compose draws.
     */
    private static final Chords.Progression[] PROGRESSIONS = {
            new Chords.Progression(true, new Chords.Chord[]{Chords.c(0, Chords.MIN9), Chords.c(8, Chords.MAJ9)}),
            new Chords.Progression(true, new Chords.Chord[]{Chords.c(0, Chords.MIN7), Chords.c(1, Chords.MAJ9)}),
            new Chords.Progression(true, new Chords.Chord[]{Chords.c(0, Chords.MIN9), Chords.c(10, Chords.DOM9),
                    Chords.c(8, Chords.MAJ9), Chords.c(7, Chords.MIN7)}),
            new Chords.Progression(true, new Chords.Chord[]{Chords.c(0, Chords.MIN9), Chords.c(5, Chords.MIN9)}),
    };

    // Kick placement (steps) over the half-time bar: snares always sit on beat 3 (step 8).
    private static final int[][] KICKS = {{0}, {0, 3}, {0, 10}, {0, 3, 10}};

    // Wobble patterns as {step, length, semitones above the root, velocity}.
    private static final int R = 0, O = 12;
    /**
     * Semitone offsets for the wobble table: flat second, flat fifth, fifth and minor seventh
     * above the wobble root.
     */
    private static final int FLAT2 = 1, FLAT5 = 6, F = 7, SEVENTH = 10;
    private static final int[][][] WOBBLES = {
            {{0, 4, R, 90}, {4, 4, R, 110}, {8, 4, R, 90}, {12, 4, O, 120}},          // quarter reese, octave climb
            {{0, 2, R, 70}, {2, 2, R, 90}, {4, 4, R, 120}, {8, 8, O, 100}},           // eighths, sustained octave
            {{0, 6, R, 110}, {6, 6, R, 80}, {12, 4, SEVENTH, 120}},                   // dotted quarters
            {{0, 2, R, 90}, {2, 2, O, 110}, {4, 2, R, 90}, {6, 2, O, 110}, {8, 4, R, 120}, {12, 2, FLAT5, 100}, {14, 2, F, 110}}, // talking staccato
            {{0, 8, R, 120}, {8, 2, R, 70}, {10, 2, R, 90}, {12, 4, FLAT2, 127}},     // reese with flat-2 scream
            {{0, 3, R, 100}, {3, 3, R, 80}, {6, 2, R, 60}, {8, 8, SEVENTH, 120}},     // swing, sustained seventh
            {{0, 4, R, 120}, {8, 4, R, 100}, {12, 2, O, 110}, {14, 2, R, 90}},        // quarter stabs, grunts
    };

    /**
     * Onset steps of a two-bar lead phrase. compose pairs each rhythm with a list of moves, and
     * phrase is only called on even bars of a section, given this bar's chord and the next.
     */
    private static final int[][] RHYTHMS = {
            {0, 3, 6, 10, 16, 22}, {2, 4, 6, 12, 18, 20, 24}, {0, 6, 8, 14, 16, 19, 22, 28}, {0, 2, 4, 8, 16, 24},
    };

    /**
     * Pitch steps for moves(). Both -1 and +1 appear twice, so each comes up twice as often as 0,
     * ±2 or ±3.
     */
    private static final int[] MOVES = {-2, -1, -1, 0, 1, 1, 2, -3, 3};

    private static final class Tune extends Track {
        /**
         * These are set once in compose before the bar loop. chord, pad, build and wobble all
         * depend on them.
         */
        Chords.Progression prog;
        int barsPerChord;
        int[][] voicings;
        int[] kick;
        int[][][] mainWobbles, otherWobbles;

        Tune(long seed) {
            super(seed);
        }

        /**
         * Each chord lasts barsPerChord bars and the progression wraps around. With two chords and
         * barsPerChord 2, bars 0-1 give chord 0, bars 2-3 give chord 1, and bar 4 gives chord 0
         * again.
         */
        Chords.Chord chord(int bar) {
            return prog.chords()[(bar / barsPerChord) % prog.chords().length];
        }

        Score compose() {
            int bpm = r.between(138, 142);
            key = r.nextInt(12);
            prog = r.pick(PROGRESSIONS);
            // Two-chord progressions get two bars per chord and four-chord ones get one, so every
            // progression loops every four bars.
            barsPerChord = prog.chords().length == 2 ? 2 : 1;
            voicings = Chords.voiceLoop(prog, key);
            kick = r.pick(KICKS);
            int i = r.nextInt(WOBBLES.length);
            // Each offset lies between 1 and WOBBLES.length - 1, so it never wraps back to the
            // same index: j differs from i, and k differs from j. k may still equal i.
            int j = (i + r.between(1, WOBBLES.length - 1)) % WOBBLES.length;
            int k = (j + r.between(1, WOBBLES.length - 1)) % WOBBLES.length;
            // In a drop, the first pattern of a pair plays on three bars out of four and the
            // second on every fourth bar. So mainWobbles gives i,i,i,j and otherWobbles gives
            // k,k,k,i, and pattern i is shared by both.
            mainWobbles = new int[][][]{WOBBLES[i], WOBBLES[j]};
            otherWobbles = new int[][][]{WOBBLES[k], WOBBLES[i]};
            // Two rhythm-plus-moves pairs. Entries 0-1 form the first phrase and entries 2-3 the
            // second.
            int[][] lead = {r.pick(RHYTHMS), moves(), r.pick(RHYTHMS), moves()};
            boolean crackle = r.chance(20);

            // section plan: one letter per section, with its length in bars
            String parts = "IBDQBD"; // intro, build, drop, quiet verse, build, drop
            List<Integer> lens = new ArrayList<>(List.of(8, 8, 16, 8, 4, 16));
            // The 4 covers the outro, which is appended after the loop. The base plan of 60 bars
            // is checked as 64, and each pass adds another verse, build and drop of 28 bars.
            while (Composer.seconds(sum(lens) + 4, bpm) < Composer.LONG_ENOUGH_SECONDS) {
                parts += "QBD";
                lens.add(8);
                lens.add(4);
                lens.add(16);
            }
            parts += "O";
            lens.add(4);
            // start holds prefix sums of the section lengths. With 8, 8, 16, ... it reads 0, 8,
            // 16, 32, and its last entry is the total bar count.
            int[] start = new int[lens.size() + 1];
            for (int a = 0; a < lens.size(); a++) {
                start[a + 1] = start[a] + lens.get(a);
            }
            int total = start[start.length - 1];
            for (int bar = 0, part = 0; bar < total; bar++) {
                // Every section is at least four bars long, so this moves on by one section at a
                // time as bars cross a boundary.
                while (bar >= start[part + 1]) {
                    part++;
                }
                char sec = parts.charAt(part);
                int local = bar - start[part];
                int len = start[part + 1] - start[part];
                int at = bar * Score.STEPS_PER_BAR;
                // This uses the same bar-to-chord mapping as chord(bar), so the pad voicing
                // follows the progression.
                int[] voice = voicings[(bar / barsPerChord) % voicings.length];
                switch (sec) {
                    case 'I' -> { // sparse pad, minimal hats — let it breathe
                        pad(bar, voice);
                        if (local % 2 == 0) {
                            // m is 0 on local bars 0 and 1 (mod 4) and 2 on bars 2 and 3, so the
                            // two lead phrases alternate every two bars.
                            int m = (local / 2 % 2) * 2;
                            phrase(at, lead[m], lead[m + 1], chord(bar), chord(bar + 1), Score.Part.VIBES, 64, 86);
                        }
                        if (local >= 4) {
                            hats(bar, false);
                        }
                    }
                    case 'B' -> {
                        pad(bar, voice);
                        build(bar, local, len);
                    }
                    case 'D' -> {
                        if (local == 0) {
                            add(at, 16, Score.Part.CRASH, 0, jitter(105));
                        }
                        // Counts the drops that come earlier in the plan. The first, third and
                        // later odd-numbered drops use mainWobbles, and the second and fourth use
                        // otherWobbles.
                        long dropsBefore = parts.substring(0, part).chars().filter(ch -> ch == 'D').count();
                        int[][][] src = dropsBefore % 2 == 0 ? mainWobbles : otherWobbles;
                        wobble(bar, src[(local % 4 == 3) ? 1 : 0]);
                        // local % 8 == 7 gives a snare fill on bars 7 and 15 of a 16-bar drop.
                        beat(bar, local % 8 == 7);
                    }
                    case 'Q' -> { // later verses: hats throughout, a kick from the fifth bar on
                        pad(bar, voice);
                        if (local % 2 == 0) {
                            int m = (local / 2 % 2) * 2;
                            phrase(at, lead[m], lead[m + 1], chord(bar), chord(bar + 1), Score.Part.VIBES, 64, 86);
                        }
                        hats(bar, false);
                        if (local >= 4) {
                            add(at, 2, Score.Part.PUNCH_KICK, 0, jitter(90));
                        }
                    }
                    // Only the outro section 'O' reaches this branch.
                    default -> {
                        if (local == 0) {
                            add(at, 16, Score.Part.CRASH, 0, jitter(100));
                        }
                        pad(bar, voice);
                        // On the outro's final bar, a sub note on the key note holds for 16 steps.
                        if (local == len - 1) {
                            add(at, 16, Score.Part.SUB, inOctave(key, 28), 90);
                        }
                    }
                }
            }
            // The crackle flag is passed to Score but no breakdown section is ever written into
            // the plan.
            return new Score(bpm, 0, key, true, total, crackle, Score.KEYS_TINE, notes);
        }

        int[] moves() {
            int[] m = new int[8];
            for (int a = 0; a < m.length; a++) {
                m[a] = r.pick(MOVES);
            }
            return m;
        }

        void pad(int bar, int[] voice) {
            // Pads only sound on bars where the chord changes. Each pad then holds for
            // barsPerChord bars, so consecutive pads don't overlap.
            if (bar % barsPerChord != 0) {
                return;
            }
            // Takes the top three voicing notes, or all of them if there are fewer, and raises
            // them an octave.
            for (int n = Math.max(0, voice.length - 3); n < voice.length; n++) {
                add(bar * Score.STEPS_PER_BAR, Score.STEPS_PER_BAR * barsPerChord, Score.Part.PAD, voice[n] + 12, jitter(60));
            }
        }

        void hats(int bar, boolean busy) {
            // Busy hats hit every step, and plain ones every other step. Steps with s % 4 == 2 are
            // accented at 70 against 46.
            for (int s = 0; s < Score.STEPS_PER_BAR; s += busy ? 1 : 2) {
                add(bar * Score.STEPS_PER_BAR + s, 1, Score.Part.HAT, 0, jitter(s % 4 == 2 ? 70 : 46));
            }
        }

        void beat(int bar, boolean fill) {
            int at = bar * Score.STEPS_PER_BAR;
            for (int k : kick) {
                // The kick on step 0 is accented at 112, and the other kicks in the chosen KICKS
                // pattern play at 96.
                add(at + k, 2, Score.Part.PUNCH_KICK, 0, jitter(k == 0 ? 112 : 96));
            }
            add(at + 8, 2, Score.Part.CRACK, 0, jitter(110)); // the dubstep snare sits on 3
            if (fill) {
                // The fill rolls from step 12 to the bar end with rising velocity, from 96 at step
                // 12 to 105 at step 15.
                for (int s = 12; s < Score.STEPS_PER_BAR; s++) {
                    add(at + s, 1, Score.Part.CRACK, 0, 60 + s * 3);
                }
            } else if (r.chance(40)) {
                add(at + r.pick(new int[]{7, 13, 15}), 1, Score.Part.CRACK, 0, r.between(30, 44));
            }
            hats(bar, r.chance(25));
        }

        void build(int bar, int local, int len) {
            int at = bar * Score.STEPS_PER_BAR;
            // left counts the bars remaining in the build, including this one. It is 1 on the
            // final bar.
            int left = len - local;
            if (local == len - 4) {
                add(at, 60, Score.Part.RISER, 0, 115);
            }
            // Example for an 8-bar build: quarter-note snares while more than four bars remain,
            // eighths for the next two bars, and sixteenths for the last two.
            int div = left > 4 ? 4 : left > 2 ? 2 : 1; // snare roll that accelerates
            // The final bar stops at step 12, which leaves a short gap before the drop's crash.
            int end = left == 1 ? 12 : Score.STEPS_PER_BAR;
            for (int s = 0; s < end; s += div) {
                // The velocity rises across the whole section, not per bar. With len 8 on bar 7,
                // step 11 gives 50 + 60*123/128 = 50 + 57 = 107.
                int vel = 50 + 60 * (local * Score.STEPS_PER_BAR + s) / (len * Score.STEPS_PER_BAR);
                add(at + s, 1, Score.Part.CRACK, 0, vel);
            }
            if (left > 2) {
                add(at, 2, Score.Part.PUNCH_KICK, 0, jitter(90));
            }
            int root = inOctave(key + chord(bar).root(), 33);
            // The sub drops an octave only if the result stays at 24 or higher. Otherwise it keeps
            // the root from inOctave.
            add(at, end, Score.Part.SUB, root - 12 >= 24 ? root - 12 : root, 70);
        }

        /**
         * Each pattern row is {step, length, semitone offset, velocity} and lands on the bar's
         * chord root. A full-bar sub note is layered underneath.
         */
        void wobble(int bar, int[][] pattern) {
            int root = inOctave(key + chord(bar).root(), 33); // A1-ish
            for (int[] w : pattern) {
                add(bar * Score.STEPS_PER_BAR + w[0], w[1], Score.Part.WOBBLE, root + w[2], w[3]);
            }
            add(bar * Score.STEPS_PER_BAR, 16, Score.Part.SUB, root - 12 >= 24 ? root - 12 : root, jitter(100)); // floor the sub
        }
    }
}
