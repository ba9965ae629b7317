package nl.norlavo.wisp.music;

import java.util.ArrayList;
import java.util.List;

/**
 * Swing jazz: a form of changes, a walking bass, comping keys, drums on the ride, a head built
 * from motifs and solos over the changes.
 */
final class Jazz {

    private Jazz() {}

    static Score compose(long seed) {
        return new Tune(seed).compose();
    }

    private static final int[] MIN69 = {0, 3, 7, 9, 14}; // minor 6/9

    // ------------------------------------------------------------------
    // The changes
    // ------------------------------------------------------------------

    private record Bar(Chords.Chord first, Chords.Chord second) {

        /** The chord sounding at a step: the second half of the bar may have its own chord. */
        Chords.Chord at(int step) {
            return step >= 8 && second != null ? second : first;
        }
    }

    private static Bar b(Chords.Chord chord) {
        return new Bar(chord, null);
    }

    private static Bar b(Chords.Chord first, Chords.Chord second) {
        return new Bar(first, second);
    }

    private record Form(boolean minor, boolean blues, Bar[] bars, String letters) {}

    private static final Bar[] A_MAJOR_1 = {
        b(Chords.c(0, Chords.MAJ9)), b(Chords.c(9, Chords.MIN9)),
        b(Chords.c(2, Chords.MIN9)), b(Chords.c(7, Chords.DOM13)),
        b(Chords.c(4, Chords.MIN9)), b(Chords.c(9, Chords.ALT)),
        b(Chords.c(2, Chords.MIN9), Chords.c(7, Chords.DOM13)),
        b(Chords.c(0, Chords.SIX9), Chords.c(9, Chords.ALT)),
    };

    private static final Bar[] A_MAJOR_2 = {
        b(Chords.c(0, Chords.MAJ9)), b(Chords.c(0, Chords.MAJ9)),
        b(Chords.c(7, Chords.MIN9), Chords.c(0, Chords.DOM13)),
        b(Chords.c(5, Chords.MAJ9)), b(Chords.c(5, Chords.MIN9), Chords.c(10, Chords.DOM9)),
        b(Chords.c(4, Chords.MIN9), Chords.c(9, Chords.ALT)),
        b(Chords.c(2, Chords.MIN9), Chords.c(7, Chords.DOM13)),
        b(Chords.c(0, Chords.SIX9), Chords.c(9, Chords.ALT)),
    };

    private static final Bar[] B_MAJOR_1 = {
        b(Chords.c(4, Chords.DOM13)), b(Chords.c(4, Chords.DOM13)),
        b(Chords.c(9, Chords.DOM13)), b(Chords.c(9, Chords.DOM13)),
        b(Chords.c(2, Chords.DOM13)), b(Chords.c(2, Chords.DOM13)),
        b(Chords.c(7, Chords.DOM13)), b(Chords.c(7, Chords.ALT)),
    };

    private static final Bar[] B_MAJOR_2 = {
        b(Chords.c(7, Chords.MIN9)), b(Chords.c(0, Chords.DOM13)),
        b(Chords.c(5, Chords.MAJ9)), b(Chords.c(5, Chords.MAJ9)),
        b(Chords.c(5, Chords.MIN9)), b(Chords.c(10, Chords.DOM9)),
        b(Chords.c(4, Chords.MIN9), Chords.c(9, Chords.ALT)),
        b(Chords.c(2, Chords.MIN9), Chords.c(7, Chords.ALT)),
    };

    private static final Bar[] A_MINOR = {
        b(Chords.c(0, Chords.MIN9)), b(Chords.c(0, Chords.MIN9)),
        b(Chords.c(5, Chords.MIN9)), b(Chords.c(10, Chords.DOM13)),
        b(Chords.c(3, Chords.MAJ9)), b(Chords.c(8, Chords.MAJ9)),
        b(Chords.c(2, Chords.HALF_DIM), Chords.c(7, Chords.ALT)),
        b(Chords.c(0, Chords.MIN9), Chords.c(7, Chords.ALT)),
    };

    private static final Bar[] B_MINOR = {
        b(Chords.c(5, Chords.MIN9)), b(Chords.c(5, Chords.MIN9)),
        b(Chords.c(10, Chords.DOM13)), b(Chords.c(3, Chords.MAJ9)),
        b(Chords.c(8, Chords.MAJ9)), b(Chords.c(2, Chords.HALF_DIM)),
        b(Chords.c(7, Chords.ALT)), b(Chords.c(7, Chords.ALT)),
    };

    /** AABA (32 bars) or a 12-bar blues. */
    private static final Form[] FORMS = {
        // Major blues
        new Form(false, true, new Bar[] {
            b(Chords.c(0, Chords.DOM13)), b(Chords.c(5, Chords.DOM13)),
            b(Chords.c(0, Chords.DOM13)),
            b(Chords.c(7, Chords.MIN9), Chords.c(0, Chords.DOM13)), // the approach to the IV
            b(Chords.c(5, Chords.DOM13)), b(Chords.c(6, Chords.DIM7)),
            b(Chords.c(0, Chords.DOM13)), b(Chords.c(9, Chords.ALT)),
            b(Chords.c(2, Chords.MIN9)), b(Chords.c(7, Chords.DOM13)),
            b(Chords.c(0, Chords.DOM13), Chords.c(9, Chords.ALT)), // turnaround
            b(Chords.c(2, Chords.MIN9), Chords.c(7, Chords.ALT)),
        }, "AAAAAAAAAAAA"),
        // Minor blues
        new Form(true, true, new Bar[] {
            b(Chords.c(0, Chords.MIN9)), b(Chords.c(5, Chords.MIN9)),
            b(Chords.c(0, Chords.MIN9)), b(Chords.c(0, Chords.MIN9)),
            b(Chords.c(5, Chords.MIN9)), b(Chords.c(5, Chords.MIN9)),
            b(Chords.c(0, Chords.MIN9)), b(Chords.c(0, Chords.MIN9)),
            b(Chords.c(8, Chords.DOM9)), b(Chords.c(7, Chords.ALT)),
            b(Chords.c(0, Chords.MIN9)),
            b(Chords.c(2, Chords.HALF_DIM), Chords.c(7, Chords.ALT)),
        }, "AAAAAAAAAAAA"),
        aaba(false, A_MAJOR_1, B_MAJOR_1),
        aaba(false, A_MAJOR_2, B_MAJOR_2),
        aaba(false, A_MAJOR_1, B_MAJOR_2),
        aaba(true, A_MINOR, B_MINOR),
    };

    /** A 32-bar form of AABA from two themes. */
    private static Form aaba(boolean minor, Bar[] theme, Bar[] bridge) {
        var bars = new Bar[32];
        for (int i = 0; i < 8; i++) {
            bars[i] = theme[i];
            bars[8 + i] = theme[i];
            bars[16 + i] = bridge[i];
            bars[24 + i] = theme[i];
        }
        return new Form(minor, false, bars, "AAAAAAAAAAAAAAAABBBBBBBBAAAAAAAA");
    }

    // ------------------------------------------------------------------
    // Motifs and templates
    // ------------------------------------------------------------------

    /** Onsets in 16ths from the start of a phrase, one of these shapes per motif. */
    private static final int[][] HEAD_RHYTHMS = {
        {0, 2, 4, 6, 10, 14},
        {2, 4, 6, 8, 12, 22, 24, 26},
        {0, 6, 10, 14, 22, 26},
        {4, 6, 8, 10, 12, 14, 18},
        {0, 4, 6, 14, 18, 20, 22},
        {2, 6, 8, 12, 14, 26, 28},
    };

    /** Scale-degree moves a head is built of: mostly small steps, with the occasional leap. */
    private static final int[] HEAD_MOVES = {-2, -1, -1, 1, 1, 2, -3, 3, 0};

    /** Comping rhythms for one bar (onset in 16ths, length). */
    private static final int[][][] COMPING = {
        {{0, 3}}, {{0, 2}, {6, 2}}, {{6, 3}}, {{2, 2}, {10, 2}},
        {{4, 2}, {10, 3}}, {{0, 2}, {10, 2}}, {}, // laying out
    };

    private enum Role { INTRO, HEAD, SOLO, ENDING }

    // ------------------------------------------------------------------

    private static final class Tune {

        final Rng r;
        final List<Score.Note> notes = new ArrayList<>();

        int key;
        Form form;
        Score.Part head; // carries the head
        Score.Part solo; // takes a solo chorus

        // The laid-out form, bar by bar, with what each bar is and where it sits in the plan.
        Bar[] barOf;
        Role[] roleOf;
        int[] formBarOf; // position within the changes
        int[] chorusOf; // which pass through the form
        int[][][] voicingOf; // [bar][half of the bar][pitches]
        int lastBass = 45;
        boolean pushedIn; // the previous bar ended by hitting the next bar early

        Tune(long seed) {
            this.r = new Rng(seed);
        }

        Score compose() {
            form = r.pick(FORMS);
            int tempo = form.blues ? r.between(120, 160) : r.between(140, 176);
            int swing = r.between(50, 67);
            key = r.nextInt(12);
            int keysTone = r.chance(50) ? Score.KEYS_TINE : Score.KEYS_SOFT;
            boolean crackle = r.chance(30);

            // Who carries the tune, and who stands up for a solo.
            var leads = new Score.Part[] {Score.Part.VIBES, Score.Part.FLUTE, Score.Part.GUITAR};
            int headAt = r.chance(60) ? 0 : r.between(1, 2);
            head = leads[headAt];
            solo = leads[(headAt + r.between(1, 2)) % 3];

            var motifs = new Motif[] {motif(), motif(), motif(), motif()};

            // The plan: the last four bars of the form as an intro, then the head, the solos,
            // the head again, and two bars of ending.
            int n = form.bars.length;
            var plan = new ArrayList<int[]>(); // {Role, formBar, chorus}
            for (int i = n - 4; i < n; i++) plan.add(new int[] {Role.INTRO.ordinal(), i, 0});
            int chorus = 0;
            int targetBars = (int) Math.ceil(Composer.LONG_ENOUGH_SECONDS * tempo / 240); // ~140 seconds a take
            var soloists = new ArrayList<Score.Part>();
            if (form.blues) {
                // Blues plan: 4 intro bars, two head choruses, solo choruses, one head chorus and
                // 2 ending bars, so the solos fill the rest of the target. At tempo 150,
                // targetBars = 88, and (88 - 42) / 12 rounds up to 4 choruses.
                int soloChoruses = Math.max(1, (int) Math.ceil((targetBars - 42) / 12.0));
                for (int i = 0; i < 2; i++, chorus++) {
                    for (int bar = 0; bar < n; bar++) plan.add(new int[] {Role.HEAD.ordinal(), bar, chorus});
                }
                for (int i = 0; i < soloChoruses; i++, chorus++) {
                    for (int bar = 0; bar < n; bar++) {
                        plan.add(new int[] {Role.SOLO.ordinal(), bar, chorus});
                        // One soloist entry is added per planned solo bar, in the same order as
                        // the plan, because soloBar reads them in sequence through soloIndex.
                        soloists.add(i % 2 == 0 ? solo : head);
                    }
                }
                for (int bar = 0; bar < n; bar++) {
                    plan.add(new int[] {Role.HEAD.ordinal(), bar, chorus});
                }
            } else {
                for (int bar = 0; bar < n; bar++) plan.add(new int[] {Role.HEAD.ordinal(), bar, chorus});
                chorus++;
                // AABA plan: the solo length is rounded up to whole 16-bar halves, never under 16.
                // At tempo 160, targetBars = 94, and (94 - 54) / 16 rounds up to 3, giving 48
                // bars, one and a half choruses.
                int soloBars = Math.max(16, (int) Math.ceil((targetBars - 54) / 16.0) * 16);
                for (int i = 0; i < soloBars; i++) {
                    // Solo bars cycle through the changes with i % n, so a solo of 48 bars wraps
                    // the 32-bar form once.
                    plan.add(new int[] {Role.SOLO.ordinal(), i % n, chorus});
                    // Soloists trade each whole pass through the form: the first pass goes to the
                    // soloist, the next to the head part, and so on.
                    soloists.add(i / n % 2 == 0 ? solo : head);
                }
                chorus++;
                // The closing head starts at bar 16, so only the bridge and the last A come back
                // after the solos.
                for (int bar = 16; bar < n; bar++) plan.add(new int[] {Role.HEAD.ordinal(), bar, chorus});
            }
            // The two ending bars reuse the last form bar's position. That keeps the formBarOf and
            // chorusOf arrays filled, but only the first of the two bars plays anything.
            plan.add(new int[] {Role.ENDING.ordinal(), n - 1, chorus + 1});
            plan.add(new int[] {Role.ENDING.ordinal(), n - 1, chorus + 1});

            int bars = plan.size();
            barOf = new Bar[bars];
            roleOf = new Role[bars];
            formBarOf = new int[bars];
            chorusOf = new int[bars];
            var tonic = Chords.c(0, form.minor ? MIN69 : Chords.SIX9);
            for (int i = 0; i < bars; i++) {
                var entry = plan.get(i);
                roleOf[i] = Role.values()[entry[0]];
                formBarOf[i] = entry[1];
                chorusOf[i] = entry[2];
                barOf[i] = form.bars[entry[1]];
            }
            // The last three bars rest on the tonic for the whole bar, so the ending can hang there.
            barOf[bars - 3] = b(tonic);
            barOf[bars - 2] = b(tonic);
            barOf[bars - 1] = b(tonic);

            // Voice each chord once, each voicing led from the one before it, before anything
            // is laid down against them.
            voicingOf = new int[bars][2][];
            int[] previous = null;
            for (int i = 0; i < bars; i++) {
                voicingOf[i][0] = Chords.voice(barOf[i].first, key, previous);
                previous = voicingOf[i][0];
                // A bar with no second chord reuses the first voicing, so comping on the second
                // half plays the same pitches.
                voicingOf[i][1] = barOf[i].second == null
                        ? voicingOf[i][0] : Chords.voice(barOf[i].second, key, previous);
                previous = voicingOf[i][1];
            }

            for (int bar = 0; bar < bars; bar++) {
                var role = roleOf[bar];
                if (role == Role.ENDING) {
                    // ending() writes notes of length 32 starting at the first of the two ending
                    // bars, so it covers both bars. The last bar is deliberately left empty.
                    if (bar == bars - 2) ending(bar);
                    continue;
                }
                // A bar counts as a section end on the last bar of each 8-bar section and on the
                // form's last bar. That second case matters for the 12-bar blues, whose bar 11 is
                // not 7 mod 8.
                boolean sectionEnd = formBarOf[bar] % 8 == 7 || formBarOf[bar] == form.bars.length - 1;
                drums(bar, role, sectionEnd);
                // Two-feel bass is used in the intro and in the A sections of the first chorus
                // only. The blues letters are all 'A', so its first head chorus is played in two.
                boolean twoAndFour = role == Role.INTRO
                        || (chorusOf[bar] == 0 && form.letters.charAt(formBarOf[bar]) == 'A');
                bass(bar, twoAndFour);
                comp(bar, role == Role.HEAD ? 55 : 75);
                if (role == Role.HEAD) headMelody(bar, motifs);
                // soloIndex advances once per SOLO bar and stays in step with the soloists list,
                // which holds one entry per solo bar.
                if (role == Role.SOLO) soloBar(bar, soloists.get(soloIndex++));
            }
            return new Score(tempo, swing, true, key, form.minor, bars, crackle, keysTone, notes);
        }

        void add(int step, int length, Score.Part part, int pitch, int velocity) {
            notes.add(new Score.Note(step, length, part, pitch, velocity));
        }

        int jitter(int velocity) {
            return velocity + r.between(-6, 6);
        }

        Chords.Chord chordAt(int bar, int step) {
            // Looking past the end of the plan returns the last bar's first chord. This lets
            // callers ask for bar + 1 on the final bar without an index error.
            return bar < barOf.length ? barOf[bar].at(step) : barOf[barOf.length - 1].first;
        }

        // ------------------------------------------------------------------
        // Drums
        // ------------------------------------------------------------------

        void drums(int bar, Role role, boolean sectionEnd) {
            int at = bar * Score.STEPS_PER_BAR;
            for (int step : new int[] {0, 4, 6, 8, 12, 14}) {
                // Ride velocities: 47 on beats 2 and 4 (steps 4 and 12), 32 on the skip notes
                // (steps 6 and 14), and 40 on steps 0 and 8.
                add(at + step, 4, Score.Part.RIDE, 0, jitter(step == 4 || step == 12 ? 47 : step % 4 == 2 ? 32 : 40));
            }
            add(at + 4, 1, Score.Part.HAT, 0, jitter(37));
            add(at + 12, 1, Score.Part.HAT, 0, jitter(37));
            // The intro keeps only ride and hi-hat: no kick, chatter, bombs or fills.
            if (role == Role.INTRO) return;

            // Feathered kick on every quarter.
            for (int step = 0; step < Score.STEPS_PER_BAR; step += 4) {
                add(at + step, 2, Score.Part.KICK, 0, r.between(6, 10));
            }
            int chatters = role == Role.SOLO ? r.between(1, 3) : r.between(0, 1);
            for (int i = 0; i < chatters; i++) {
                add(at + r.pick(new int[] {2, 6, 10, 14}), 1, Score.Part.SNARE, 0, r.between(28, 50));
            }
            // A bomb now and then.
            if (r.chance(10)) {
                int step = r.pick(new int[] {6, 14});
                add(at + step, 2, Score.Part.KICK, 0, jitter(64));
                add(at + step, 2, Score.Part.SNARE, 0, jitter(70));
            }
            if (sectionEnd && r.chance(70)) {
                add(at + 10, 1, Score.Part.SNARE, 0, jitter(56));
                add(at + 12, 1, Score.Part.SNARE, 0, jitter(66));
                add(at + 14, 1, Score.Part.SNARE, 0, jitter(80));
            }
        }

        // ------------------------------------------------------------------
        // Bass
        // ------------------------------------------------------------------

        /** The scale over a chord, as offsets from the chord's root. */
        static int[] scaleOf(Chords.Chord chord) {
            var tones = chord.tones();
            // These are compared by reference against the shared Chords arrays, so a chord built
            // from a copied array would fall through to the later checks.
            if (tones == Chords.ALT) return new int[] {0, 1, 3, 4, 6, 8, 10}; // as altered as it gets
            if (tones == Chords.HALF_DIM) return new int[] {0, 1, 3, 5, 6, 8, 10};
            if (tones == Chords.DIM7) return new int[] {0, 2, 3, 5, 6, 8, 9, 11};
            if (chord.dominant()) return new int[] {0, 2, 4, 5, 7, 9, 10}; // mixolydian
            if (chord.minorThird()) return new int[] {0, 2, 3, 5, 7, 9, 10};
            return new int[] {0, 2, 4, 5, 7, 9, 11};
        }

        /** Every pitch in 'low..high' on the chord's scale. */
        List<Integer> scaleNotes(Chords.Chord chord, int low, int high) {
            int[] scale = scaleOf(chord);
            var out = new ArrayList<Integer>();
            for (int p = low; p <= high; p++) {
                // This is the degree of p relative to the chord root in the current key. floorMod
                // keeps it within 0..11 even when p is below key + root.
                int degree = Math.floorMod(p - key - chord.root(), 12);
                for (int s : scale) if (s == degree) {out.add(p);}
            }
            return out;
        }

        static int nearest(int pitchClass, int near, int low, int high) {
            int best = -1;
            for (int p = low; p <= high; p++) {
                // The closest p in the same pitch class wins, and ties go to the lower pitch
                // because the scan runs upward. If no p in low..high fits, the result stays -1.
                if (Math.floorMod(p - pitchClass, 12) == 0 && (best < 0 || Math.abs(p - near) < Math.abs(best - near))) {
                    best = p;
                }
            }
            return best;
        }

        void bass(int bar, boolean twoAndFour) {
            int low = 36, high = 55;
            for (int beat = 0; beat < 4; beat++) {
                int step = beat * 4;
                if (twoAndFour && beat % 2 == 1) continue; // lay out of the second and fourth
                var chord = chordAt(bar, step);
                // In two-feel each note lasts half a bar, so the next chord is looked up two beats
                // ahead rather than one.
                var next = twoAndFour ? (step + 8 < Score.STEPS_PER_BAR ? chordAt(bar, step + 8) : chordAt(bar + 1, 0))
                        : (step + 4 < Score.STEPS_PER_BAR ? chordAt(bar, step + 4) : chordAt(bar + 1, 0));
                boolean changeHere = step == 0 || chordAt(bar, step - 4) != chord;
                // The last played beat of a bar always counts as leaving, so it approaches the
                // next bar's root even when the chord stays the same.
                boolean quitting = next != chord || (twoAndFour ? step + 8 : step + 4) >= Score.STEPS_PER_BAR;
                int root = key + chord.root();

                int pitch;
                if (changeHere) {
                    // A new chord gets the root most of the time, sometimes its third instead.
                    // On the first beat of every fourth bar it is always the root.
                    int wanted = r.chance(85) || (step == 0 && bar % 4 == 0)
                            ? root : root + (chord.minorThird() ? 3 : 4);
                    pitch = nearest(wanted, lastBass, low, high);
                } else if (quitting) {
                    // Leaving: lean into the next chord's root - usually a half step below or
                    // above it, sometimes from its fifth, otherwise a step along the scale.
                    int target = nearest(key + next.root(), lastBass, low, high);
                    int how = r.nextInt(100);
                    if (how < 55) pitch = target + (r.chance(50) ? -1 : 1); // chromatic approach
                    else if (how < 75) pitch = target + 7 <= high ? target + 7 : target - 5; // from the fifth
                    else pitch = scaleStep(chord, lastBass, target > lastBass ? 1 : -1, low, high);
                } else {
                    // Mid-chord: walk toward the next chord's root along the scale.
                    int target = nearest(key + next.root(), lastBass, low, high);
                    pitch = scaleStep(chord, lastBass, target >= lastBass ? 1 : -1, low, high);
                }
                // This clamp catches a chromatic approach that steps outside 36..55, for example
                // to 35 next to a target of 36.
                pitch = Math.max(low, Math.min(high, pitch));
                add(bar * Score.STEPS_PER_BAR + step, twoAndFour ? 8 : 4, Score.Part.BASS, pitch, jitter(beat == 0 ? 74 : 66));
                lastBass = pitch;
            }
        }

        /** Steps along the scale from an arbitrary pitch, one way or the other. */
        int scaleStep(Chords.Chord chord, int from, int direction, int low, int high) {
            var scale = scaleNotes(chord, low, high);
            int index = 0;
            for (int i = 0; i < scale.size(); i++) {
                if (Math.abs(scale.get(i) - from) < Math.abs(scale.get(index) - from)) index = i;
            }
            int steps = r.chance(30) ? 2 : 1;
            index += direction * steps;
            // Running off either end reflects the move, so a two-step move down from index 0 lands
            // at index 2. The clamp below handles scales too short to reflect into.
            if (index < 0 || index >= scale.size()) index -= 2 * direction * steps; // turn it around
            return scale.get(Math.max(0, Math.min(scale.size() - 1, index)));
        }

        // ------------------------------------------------------------------
        // Comping
        // ------------------------------------------------------------------

        void comp(int bar, int busy) {
            // 'busy' is the chance of playing a rhythm; the rest of the time the empty last
            // pattern lays out. Even a random pick can land on that empty pattern.
            int[][] hits = r.chance(busy) ? r.pick(COMPING) : COMPING[COMPING.length - 1];
            // A push anticipates the next bar's first chord on the "and" of four. It is never done
            // into the ending bars, which get their own sustained chord.
            boolean rushing = r.chance(20) && bar + 1 < barOf.length && roleOf[bar + 1] != Role.ENDING;
            // The next bar's downbeat hit is dropped because the push has already sounded that
            // chord. pushedIn therefore has to be read before it is reset.
            boolean skipFirst = pushedIn; // the push played last bar already
            pushedIn = false;
            for (int[] hit : hits) {
                if (skipFirst && hit[0] == 0) continue;
                // While rushing, any hit that would run past step 14 is dropped so it does not
                // collide with the push.
                if (rushing && hit[0] + hit[1] > 14) continue;
                int[] voicing = voicingOf[bar][hit[0] < 8 ? 0 : 1];
                int vel = jitter(78);
                for (int p : voicing) add(bar * Score.STEPS_PER_BAR + hit[0], hit[1], Score.Part.KEYS, p, vel);
            }
            if (rushing) {
                int vel = jitter(82);
                for (int p : voicingOf[bar + 1][0]) add(bar * Score.STEPS_PER_BAR + 14, 3, Score.Part.KEYS, p, vel);
                pushedIn = true;
            }
        }

        // ------------------------------------------------------------------
        // The head
        // ------------------------------------------------------------------

        private record Motif(int[] onsets, int[] moves) {}

        Motif motif() {
            int[] onsets = r.pick(HEAD_RHYTHMS);
            int[] moves = new int[onsets.length];
            for (int i = 0; i < moves.length; i++) moves[i] = r.pick(HEAD_MOVES);
            return new Motif(onsets, moves);
        }

        /** The low end of the register a part plays in. */
        int low(Score.Part part) {
            return part == Score.Part.GUITAR ? 57 : part == Score.Part.FLUTE ? 64 : 62;
        }

        /** Play the head: a motif on chosen even bars of the form, varied toward the end of an A. */
        void headMelody(int bar, Motif[] motifs) {
            int here = formBarOf[bar];
            // Onsets reach up to 28 sixteenths, so a phrase spans two bars. It starts on even form
            // bars only.
            if (here % 2 == 1) return; // phrases start on even bars only

            // Which motif, and whether this pass is the varied one.
            int motif;
            boolean echoed = false;
            if (form.blues) {
                // Blues head: motif 0 in bars 0 and 4 and motif 1 in bar 8, each covering two
                // bars. Bars 2, 6 and 10 are left to the phrase already running.
                motif = here == 0 || here == 4 ? 0 : (here == 8 ? 1 : -1);
                if (motif < 0) return;
            } else {
                int inSection = here % 8;
                boolean bridge = form.letters.charAt(here) == 'B';
                // In A sections, motif 1 comes at bar 4 of the 8 and motif 0 everywhere else. The
                // bridge alternates motifs 2 and 3 every two bars.
                motif = bridge ? 2 + (inSection / 2) % 2 : (inSection == 4 ? 1 : 0);
                echoed = !bridge && inSection == 6;
            }
            phrase(bar, motifs[motif], echoed, head, 80);
        }

        /**
         * One statement of a motif: the rhythm and the scale moves are the motif's, the pitches
         * follow the chords underneath. A varied statement turns the moves of its last two notes
         * the other way.
         */
        void phrase(int bar, Motif m, boolean echoed, Score.Part part, int velocity) {
            int low = low(part);
            int high = low + 22;
            int pitch = Chords.nearestChordTone(chordAt(bar, 0), key, low + 9, low, high);
            for (int k = 0; k < m.onsets.length; k++) {
                int onset = m.onsets[k];
                // An onset of 16 or more falls in the next bar, so the chord is read from that
                // bar. The check below stops the phrase before an ending bar or the end of the
                // plan.
                int noteBar = bar + onset / Score.STEPS_PER_BAR;
                int step = onset % Score.STEPS_PER_BAR;
                if (noteBar >= barOf.length || roleOf[noteBar] == Role.ENDING) break;
                var chord = chordAt(noteBar, step);
                int move = echoed && k >= m.onsets.length - 2 ? -m.moves[k] : m.moves[k];
                pitch = moveInScale(chord, pitch, move, low, high);
                // On beats one and three and on the phrase's last note the pitch is pulled to
                // the current chord; the middle of a motif may pass through other scale tones.
                boolean strong = step % 8 == 0 || k == m.onsets.length - 1;
                if (strong) pitch = Chords.nearestChordTone(chord, key, pitch, low, high);
                // Held at most until the next note starts, short in the middle, longer at the end.
                int next = k + 1 < m.onsets.length ? m.onsets[k + 1] : onset + 10;
                // Each note is held no longer than the gap to the next onset: up to 4 sixteenths,
                // or 10 for the last note. Example: onsets 22 and 24 give a length of 2.
                int length = Math.min((next - onset), k == m.onsets.length - 1 ? 10 : 4);
                add(bar * Score.STEPS_PER_BAR + onset, length, part, pitch, jitter(k == 0 ? velocity + 6 : velocity));
            }
        }

        int moveInScale(Chords.Chord chord, int from, int steps, int low, int high) {
            var scale = scaleNotes(chord, low, high);
            int index = 0;
            for (int i = 0; i < scale.size(); i++) {
                if (Math.abs(scale.get(i) - from) < Math.abs(scale.get(index) - from)) index = i;
            }
            // Moves that would go past the edge of the register stop at the nearest end instead of
            // wrapping around.
            index = Math.max(0, Math.min(scale.size() - 1, index + steps));
            return scale.get(index);
        }

        // ------------------------------------------------------------------
        // The solo line: chord tones, chromatic approaches, and rests
        // ------------------------------------------------------------------

        int soloPitch = -1;
        int soloRest;
        int soloIndex;
        Score.Part soloist;

        void soloBar(int bar, Score.Part who) {
            int low = low(who);
            int high = low + 24;
            // When the soloist changes, the line restarts at low + 10 with no rest carried over
            // from the previous player. The same soloist continues from its last pitch across
            // bars.
            if (who != soloist) {
                soloist = who;
                soloPitch = low + 10;
                soloRest = 0;
            }
            int direction = r.chance(50) ? 1 : -1;
            for (int step = 0; step < Score.STEPS_PER_BAR; step += 2) {
                // soloRest counts eighths to sit out, and it can carry over into the next bar.
                if (soloRest > 0) {soloRest--;
                    continue;}
                var chord = chordAt(bar, step);
                var next = step + 2 < Score.STEPS_PER_BAR ? chordAt(bar, step + 2) : chordAt(bar + 1, 0);
                if (r.chance(20)) direction = -direction; // new idea
                if (soloPitch >= high - 2) direction = -1;
                if (soloPitch <= low + 2) direction = 1;
                int pitch;
                // A change coming on the next eighth is set up from an off-beat eighth with a
                // chromatic neighbour of one of the next chord's tones.
                if (next != chord && step % 4 == 2) {
                    // Set up the chord change: a half step from a tone of the next chord.
                    int target = Chords.nearestChordTone(next, key, soloPitch + direction * 2, low + 1, high - 1);
                    pitch = target + (direction > 0 ? -1 : 1);
                } else {
                    int steps = r.chance(25) ? 2 : 1; // sometimes skip a scale tone
                    pitch = moveInScale(chord, soloPitch, direction * steps, low, high);
                    if (step % 8 == 0) pitch = Chords.nearestChordTone(chord, key, pitch, low, high);
                }
                // Now and then a longer note ends the phrase and a rest follows.
                int length = r.chance(12) ? 4 : 2;
                add(bar * Score.STEPS_PER_BAR + step, length, who, pitch, jitter(step % 4 == 2 ? 78 : 70));
                soloPitch = pitch;
                if (length == 4) {
                    soloRest = r.between(2, 6);
                    // Together with the loop's own += 2, this skips the eighth the long note
                    // covers. It also means the rest starts counting after that eighth.
                    step += 2; // the long note covers the next eighth too
                }
            }
        }

        // ------------------------------------------------------------------
        // The ending: a sustained chord, one hit, and a held note
        // ------------------------------------------------------------------

        void ending(int bar) {
            int at = bar * Score.STEPS_PER_BAR;
            for (int p : voicingOf[bar][0]) add(at, 32, Score.Part.KEYS, p, jitter(80));
            // The bass holds the tonic at the pitch nearest 40 within 36..47.
            add(at, 32, Score.Part.BASS, nearest(key, 40, 36, 47), jitter(80));
            add(at, 4, Score.Part.KICK, 0, jitter(70));
            add(at, 4, Score.Part.RIDE, 0, jitter(90));
            add(at, 4, Score.Part.OPEN_HAT, 0, jitter(70));
            // The leader holds a chord tone high in its register and lets it ring
            int top = low(head) + 14;
            // The held note is a tone of the tonic nearest 14 above the leader's low end. It may
            // go up to 8 semitones higher, and it lasts through both ending bars.
            add(at, 32, head, Chords.nearestChordTone(barOf[bar].first, key, top, low(head), top + 8), jitter(84));
        }
    }
}
