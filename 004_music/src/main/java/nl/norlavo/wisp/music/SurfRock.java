package nl.norlavo.wisp.music;

import java.util.List;

/**
 * Surf rock: a tremolo-picked lead guitar, chord stabs and palm-muted strumming over a rock bass and a driving drum beat.
 */
final class SurfRock {

    private SurfRock() {
    }

    static Score compose(long seed) {
        return new Tune(seed).compose();
    }

    // four-chord loops: major, minor, and a vamp on the tonic and its flat second
    private static final Chords.Chord[][] PROGRESSIONS = {
            {Chords.c(0, Chords.MAJ), Chords.c(5, Chords.MAJ), Chords.c(7, Chords.MAJ), Chords.c(5, Chords.MAJ)},
            {Chords.c(0, Chords.MAJ), Chords.c(9, Chords.MIN), Chords.c(5, Chords.MAJ), Chords.c(7, Chords.MAJ)},
            {Chords.c(0, Chords.MIN), Chords.c(8, Chords.MAJ), Chords.c(10, Chords.MAJ), Chords.c(0, Chords.MIN)},
            {Chords.c(0, Chords.MAJ), Chords.c(1, Chords.MAJ), Chords.c(0, Chords.MAJ), Chords.c(1, Chords.MAJ)},
    };

    // lead note onsets in 16th steps over two bars
    private static final int[][] MELODIES = {
            {0, 8, 12, 16, 24},
            {0, 4, 8, 16, 20, 24, 28},
            {0, 6, 8, 16, 22, 24},
    };

    // scale steps the lead moves by from note to note
    private static final int[] MOVES = {1, 1, -1, 2, -2, -1, 1, 0, -1};

    // one bar of eighth-note bass, in semitones above the root
    private static final int[][] BASS = {
            {0, 0, 7, 7, 12, 12, 7, 7},
            {0, 0, 0, 0, 7, 7, 5, 4},
            {0, 7, 12, 7, 0, 7, 12, 7},
    };

    private enum Part {INTRO, VERSE, CHORUS, BRIDGE, OUTRO}

    private static final class Tune extends Track {

        Chords.Chord[] prog;
        int[]          degrees;
        int[]          melodyA;
        int[]          melodyB;
        int[]          movesA;
        int[]          movesB;
        int[]          bassLine;
        Part[]         partOf;
        int[]          localOf;

        Tune(long seed) {
            super(seed);
        }

        Score compose() {
            int bpm = r.between(150, 172); // surf rock is driven fast
            key = r.nextInt(12);
            prog    = r.pick(PROGRESSIONS);
            // The scale follows the first chord's third; the flat-second vamp below overrides it
            // with a phrygian scale.
            boolean minor = prog[0].minorThird();
            // Only the vamp progression has a second chord rooted one semitone above the tonic.
            boolean phrygian = prog[1].root() == 1; // a flat second over the tonic
            degrees = phrygian ? new int[] {0, 1, 4, 5, 7, 8, 10}
                       : minor ? new int[] {0, 2, 3, 5, 7, 8, 10} : new int[] {0, 2, 4, 5, 7, 9, 11};
            melodyA  = r.pick(MELODIES);
            melodyB  = r.pick(MELODIES);
            movesA   = moves();
            movesB   = moves();
            bassLine = r.pick(BASS);

            // Verse and chorus are the parts the shared lengthen step may repeat to reach the
            // target duration at this tempo.
            Part[] plan = lengthen(List.of(Part.INTRO, Part.VERSE, Part.CHORUS, Part.BRIDGE, Part.VERSE, Part.CHORUS, Part.OUTRO),
                    1, List.of(Part.VERSE, Part.CHORUS), this::length, bpm).toArray(new Part[0]);
            int bars = 0;
            for (Part p : plan) {
                bars += length(p);
            }
            partOf  = new Part[bars];
            localOf = new int[bars];
            int bar = 0;
            for (Part p : plan) {
                // Maps every bar to its part and its index within that part, which chordAt and the
                // per-bar logic rely on.
                for (int i = 0; i < length(p); i++, bar++) {
                    partOf[bar]  = p;
                    localOf[bar] = i;
                }
            }

            for (bar = 0; bar < bars; bar++) {
                Part p    = partOf[bar];
                int  i    = localOf[bar];
                int  at   = bar * Score.STEPS_PER_BAR;
                Chords.Chord chord  = chordAt(at);
                int[]     voicing = Chords.voice(chord, key, null);
                int       guitar  = inOctave(key + chord.root(), 40);
                // The outro fades 18 points a bar over its four bars: 100, 82, 64, 46.
                int fade = p == Part.OUTRO ? 100 - 18 * i : 100;
                // A crash opens each part but the intro; a fill closes each part but the outro.
                drums(at, i == 0 && p != Part.INTRO, i == length(p) - 1 && p != Part.OUTRO, fade);
                if (p == Part.INTRO && i < 2) {
                    continue; // two bars of nothing but the drums
                }
                for (int s = 0; s < 8; s++) { // the eighth-note bass
                    // Bass sits an octave under the guitar root, accenting on-beat eighths.
                    add(at + 2 * s, 2, Score.Part.ROCK_BASS, guitar - 12 + bassLine[s], jitter(s % 2 == 0 ? 96 : 86) * fade / 100);
                }
                if (p == Part.CHORUS || p == Part.OUTRO) { // the big stabs carry the hook
                    for (int s : new int[] {0, 6, 8, 14}) {
                        for (int n : voicing) {
                            add(at + s, 2, Score.Part.GUITAR, n, jitter(70) * fade / 100);
                        }
                    }
                } else { // palm-muted strumming keeps the pulse
                    for (int s = 0; s < Score.STEPS_PER_BAR; s += 2) {
                        add(at + s, 1, Score.Part.PALM_MUTE, guitar, jitter(s % 4 == 0 ? 82 : 70) * fade / 100);
                    }
                }
                // The lead starts every other bar because one melody spans two bars, 32 steps.
                if ((p == Part.VERSE || p == Part.CHORUS || p == Part.OUTRO) && i % 2 == 0) {
                    boolean hooked = p != Part.VERSE;
                    tremolo(at, hooked ? melodyB : melodyA, hooked ? movesB : movesA, hooked ? 62 : 57, hooked ? 81 : 76, fade);
                }
            }
            return new Score(bpm, 0, key, minor, bars, false, Score.KEYS_SOFT, notes);
        }

        int[] moves() {
            int[] m = new int[8];
            for (int k = 0; k < m.length; k++) {
                m[k] = r.pick(MOVES);
            }
            return m;
        }

        int length(Part p) {
            return p == Part.VERSE || p == Part.CHORUS ? 8 : 4;
        }

        Chords.Chord chordAt(int step) {
            // Clamped so a step past the song's end still takes the last bar's chord.
            int bar = Math.min(partOf.length - 1, step / Score.STEPS_PER_BAR);
            // The progression restarts with each part, since it is indexed by the bar within the
            // part.
            return prog[localOf[bar] % prog.length];
        }

        // tremolo picking: each melody note repeated every 16th until the next one starts
        void tremolo(int step, int[] onsets, int[] moves, int low, int high, int fade) {
            List<Integer> scale = scale(degrees, low, high);
            // The lead starts mid-range and is clamped to the scale's ends as it moves.
            int index = scale.size() / 2;
            for (int k = 0; k < onsets.length; k++) {
                index = Math.max(0, Math.min(scale.size() - 1, index + moves[k % moves.length]));
                int pitch = scale.get(index);
                int at    = step + onsets[k];
                if (onsets[k] % 8 == 0) {
                    pitch = Chords.nearestChordTone(chordAt(at), key, pitch, low, high); // downbeats land on chord tones
                }
                // The last note rings until step 32, the end of the two-bar phrase.
                int end = k + 1 < onsets.length ? onsets[k + 1] : 32;
                for (int s = onsets[k]; s < end; s++) {
                    add(step + s, 1, Score.Part.LEAD_GUITAR, pitch, jitter(s % 4 == 0 ? 88 : 74) * fade / 100);
                }
            }
        }

        // the drummer: kicks, a backbeat, eighth-note hats, and a snare roll in fills
        void drums(int at, boolean cymbal, boolean fill, int fade) {
            for (int s : new int[] {0, 6, 8}) {
                add(at + s, 2, Score.Part.KICK, 0, jitter(104) * fade / 100);
            }
            add(at + 4, 2, Score.Part.CRACK, 0, jitter(98) * fade / 100); // the backbeat
            add(at + 12, 2, Score.Part.CRACK, 0, jitter(98) * fade / 100);
            for (int s = 0; s < Score.STEPS_PER_BAR; s += 2) {
                add(at + s, 1, Score.Part.HAT, 0, jitter(s % 4 == 0 ? 50 : 38) * fade / 100);
            }
            if (cymbal) {
                // The crash is not faded, unlike the rest of the kit.
                add(at, 16, Score.Part.CRASH, 0, jitter(96));
            }
            if (fill) { // a rising roll over the last half bar, leading into the next part
                for (int s = 8; s < Score.STEPS_PER_BAR; s++) {
                    // The roll rises from velocity 60 to 95 in steps of 5.
                    add(at + s, 1, Score.Part.CRACK, 0, 60 + 5 * (s - 8));
                }
            }
        }
    }
}
