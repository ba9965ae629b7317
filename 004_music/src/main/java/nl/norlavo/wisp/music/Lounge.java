package nl.norlavo.wisp.music;

import java.util.ArrayList;
import java.util.List;

/**
 * Arranges a piece of lounge / jazz-club music as a {@link Score}.
 *
 * <p>Sequences whole sections rather than short loops: an intro, A and B
 * sections with their own harmony, comping and bass patterns, an optional
 * interlude without drums, and a fading outro. The A and B sections repeat
 * until the piece is long enough. Lead lines are built from short motifs
 * chosen by the letters of a song form, with repeated letters sometimes
 * varying the last note.
 */
final class Lounge {
	private Lounge() {
	}

	static Score compose(long seed) {
		return new Tune(seed).compose();
	}

	/** Chord progressions, grouped by mode. */
	private static final Chords.Progression[] PROGRESSIONS = {
			new Chords.Progression(false, new Chords.Chord[] { Chords.c(2, Chords.MIN9), Chords.c(7, Chords.DOM13),
					Chords.c(0, Chords.MAJ9), Chords.c(0, Chords.SIX9) }),
			new Chords.Progression(false, new Chords.Chord[] { Chords.c(0, Chords.MAJ9), Chords.c(9, Chords.MIN9),
					Chords.c(2, Chords.MIN9), Chords.c(7, Chords.DOM9) }),
			new Chords.Progression(false, new Chords.Chord[] { Chords.c(0, Chords.MAJ9), Chords.c(5, Chords.MAJ9) }),
			new Chords.Progression(false, new Chords.Chord[] { Chords.c(4, Chords.MIN7), Chords.c(9, Chords.MIN9),
					Chords.c(2, Chords.MIN9), Chords.c(7, Chords.DOM13) }),
			new Chords.Progression(false, new Chords.Chord[] { Chords.c(5, Chords.MAJ9), Chords.c(4, Chords.MIN7),
					Chords.c(2, Chords.MIN9), Chords.c(0, Chords.MAJ9) }),
			new Chords.Progression(true, new Chords.Chord[] { Chords.c(0, Chords.MIN9), Chords.c(5, Chords.MIN9) }),
			new Chords.Progression(true, new Chords.Chord[] { Chords.c(0, Chords.MIN9), Chords.c(8, Chords.MAJ9),
					Chords.c(5, Chords.MIN9), Chords.c(7, Chords.DOM9) }),
			new Chords.Progression(true, new Chords.Chord[] { Chords.c(0, Chords.MIN11), Chords.c(10, Chords.DOM9),
					Chords.c(8, Chords.MAJ9), Chords.c(7, Chords.MIN7) }),
			new Chords.Progression(true, new Chords.Chord[] { Chords.c(0, Chords.MIN9), Chords.c(2, Chords.MIN7),
					Chords.c(3, Chords.MAJ9), Chords.c(5, Chords.DOM9) }),
	};

	/** Kick variations: every entry starts on the downbeat. */
	private static final int[][] KICKS = {
			{ 0, 10 },
			{ 0, 7, 10 },
			{ 0, 8, 10 },
			{ 0, 3, 10 },
			{ 0, 6, 10, 13 },
	};

	/** Plain four-on-the-floor. */
	private static final int[] FOUR_ON_THE_FLOOR = { 0, 4, 8, 12 };

	/** Latin feel: a bossa kick, with the rim walking its own pattern. */
	private static final int[] BOSSA_KICK = { 0, 6, 8, 14 };
	private static final int[] BOSSA_RIM = { 0, 3, 6, 10, 13 };

	// Bass pattern kinds, resolved against the chord each onset lands on at play time.
	private static final int R = 0; // chord root
	private static final int F = 1; // fifth of the root
	private static final int O = 2; // octave up
	private static final int T = 3; // the chord's third
	private static final int A = 4; // half step next to the next bar's root

	/** Bass patterns, as { onset step, length in 16ths, kind } triples within one bar. */
	private static final int[][][] BASS = {
			{ { 0, 8, R }, { 8, 6, F }, { 14, 2, A } },
			{ { 0, 6, R }, { 6, 2, R }, { 10, 2, F }, { 12, 2, O }, { 14, 2, A } },
			{ { 0, 3, R }, { 3, 5, R }, { 10, 4, F }, { 14, 2, A } },
			{ { 0, 4, R }, { 4, 4, T }, { 8, 4, F }, { 12, 4, A } },
			{ { 0, 10, R }, { 10, 2, R }, { 12, 4, F } },
			{ { 0, 7, R }, { 7, 3, O }, { 10, 6, F } },
	};

	/** Latin bass: root and fifth, each a dotted eighth followed by a sixteenth. */
	private static final int[][] BOSSA_BASS = {
			{ 0, 6, R }, { 6, 2, R }, { 8, 6, F }, { 14, 2, F },
	};

	/** Comping patterns, as { onset step, length in 16ths } keying the whole voicing. */
	private static final int[][][] COMP = {
			{ { 0, 15 } },
			{ { 0, 6 }, { 6, 10 } },
			{ { 2, 3 }, { 10, 5 } },
			{ { 0, 3 }, { 6, 4 }, { 10, 6 } },
			{ { 0, 8 }, { 8, 8 } },
			{ { 0, 2 }, { 3, 3 }, { 10, 6 } },
	};

	/** Comping for the Latin feel: short stabs. */
	private static final int[][] BOSSA_COMP = {
			{ 0, 2 }, { 3, 2 }, { 6, 3 }, { 10, 2 }, { 13, 3 },
	};

	/** Rhythm-melody candidates: onsets within the two-bar phrase, 16th steps. */
	private static final int[][] RHYTHMS = {
			{ 0, 3, 6, 10, 16, 22 },
			{ 2, 4, 6, 12, 18, 20, 24 },
			{ 0, 6, 8, 14, 16, 19, 22, 28 },
			{ 4, 6, 10, 20, 22, 26, 28 },
			{ 0, 2, 4, 8, 16, 24 },
			{ 6, 8, 10, 12, 14, 22, 24 },
	};

	/** Moves in scale-step index space. */
	private static final int[] MELODY_MOVES = { -2, -1, -1, 0, 1, 1, 2, 3, -3 };

	/** Song forms, as sequences of section letters. */
	private static final String[] FORMS = { "AABA", "ABAB", "AABC", "ABAC" };

	private enum Role {
		INTRO, A, B, BREAK, OUTRO
	}

	/**
	 * One tune's harmony: a progression in a key, each chord held for
	 * {@code barsPerChord} bars.
	 */
	private static final class Harmony {
		final Chords.Progression prog;
		final int key;
		final int barsPerChord;
		final int loop;
		final int[][] voicings;

		Harmony(Chords.Progression prog, int key, int barsPerChord) {
			this.prog = prog;
			this.key = key;
			this.barsPerChord = barsPerChord;
			this.loop = prog.chords().length * barsPerChord;
			this.voicings = Chords.voiceLoop(prog, key);
		}

		Chords.Chord chord(int local) {
			// The bar index wraps around the loop before being divided into chord slots. With 4
			// chords at 2 bars each, local bar 11 gives 11 % 8 = 3, then 3 / 2 = 1, the second
			// chord.
			return prog.chords()[local % loop / barsPerChord];
		}

		int[] voicing(int local) {
			return voicings[local % loop / barsPerChord];
		}

		boolean starts(int local) {
			return local % barsPerChord == 0;
		}
	}

	/** A block of bars: which tracks play and what they play. */
	private static final class Section {
		final Role role;
		final int bars;
		final Harmony h;
		boolean drums;
		boolean bass;
		boolean pad;
		boolean lead;
		boolean ride;
		boolean hats = true;
		int hatsFrom;
		int bassFrom;
		int[][] comp = COMP[0];
		int[][] bassPattern;

		Section(Role role, int bars, Harmony h) {
			this.role = role;
			this.bars = bars;
			this.h = h;
		}
	}

	private static final class Tune {
		final Rng r;
		final List<Score.Note> notes = new ArrayList<>();

		int bpm;
		int swing;
		int hatStyle;
		int[] kick;
		Score.Part snare;
		Score.Part lead;
		Score.Part comp;
		boolean bossa;
		boolean ghosts;
		boolean openHats;
		boolean push;
		/** Set by {@link #compBar}, consumed by the next: a chord stab pushed over from the previous bar. */
		boolean pushedIntoNextBar;

		Motif[] motifs; // A, B and C
		String form;
		/** Per-bar lookup so every later layer can ask where it is. */
		Section[] sectionOf;
		int[] localOf;

		Tune(long seed) {
			this.r = new Rng(seed);
		}

		Score compose() {
			bpm = r.between(78, 98);
			swing = r.pick(new int[] { 0, 10, 16, 22, 28 });
			int key = r.nextInt(12);
			Chords.Progression progA = r.pick(PROGRESSIONS);
			Chords.Progression progB = other(progA);
			// Two-chord progressions always hold each chord for two bars.
			int barsA = progA.chords().length == 2 ? 2 : r.pick(new int[] { 1, 2 });
			int barsB = progB.chords().length == 2 ? 2 : r.pick(new int[] { 1, 2 });

			boolean crackle = r.chance(40);
			int keysTone = r.nextInt(3);
			bossa = r.chance(25); // a Latin tune changes kick, snare, bass and comping
			// Guitar sometimes comps, most often in the Latin pieces.
			comp = (bossa ? r.chance(70) : r.chance(15)) ? Score.Part.GUITAR : Score.Part.KEYS;
			// The lead is vibraphone or flute; guitar takes the lead only when it isn't comping.
			lead = comp == Score.Part.GUITAR ? r.pick(new Score.Part[] { Score.Part.VIBES, Score.Part.FLUTE })
					: r.pick(new Score.Part[] { Score.Part.VIBES, Score.Part.FLUTE, Score.Part.GUITAR });
			// A Latin tune always uses the bossa kick. Otherwise there is a 15% chance of
			// four-on-the-floor, else one of KICKS.
			kick = bossa ? BOSSA_KICK : r.chance(15) ? FOUR_ON_THE_FLOOR : r.pick(KICKS);
			// The Latin feel always uses the rim; other tunes pick snare or rim at even odds.
			snare = (!bossa && !r.chance(50)) ? Score.Part.SNARE : Score.Part.RIM;
			ghosts = r.chance(50);
			openHats = r.chance(50);
			hatStyle = bossa && r.chance(60) ? 2 : r.nextInt(3);
			int bassIndex = r.nextInt(BASS.length);
			int[][] bassA = bossa ? BOSSA_BASS : BASS[bassIndex];
			// The B section always gets a different bass pattern than A.
			int[][] bassB = bossa ? BOSSA_BASS
					: BASS[(bassIndex + r.between(1, BASS.length - 1)) % BASS.length];
			int compIndex = r.nextInt(COMP.length);
			int[][] compA = bossa ? BOSSA_COMP : COMP[compIndex];
			// The offset runs from 1 to length - 1, so B's comping always differs from A's index.
			// A Latin tune still uses this for B, while A uses the bossa comping.
			int[][] compB = COMP[(compIndex + r.between(1, COMP.length - 1)) % COMP.length];
			push = r.chance(50);
			boolean stops = r.chance(35);
			boolean rideInB = !bossa && r.chance(50);

			form = r.pick(FORMS);
			motifs = new Motif[] { motif(), motif(), motif() };

			int arrangement = r.nextInt(3);
			int shift = r.chance(30) ? r.pick(new int[] { 1, 2 }) : 0;
			Harmony a = new Harmony(progA, key, barsA);
			Harmony b = new Harmony(progB, key, barsB);
			// A nonzero shift raises the key of the later sections by one or two semitones. The
			// original A and B harmonies stay in the home key.
			Harmony aLast = shift == 0 ? a : new Harmony(progA, key + shift, barsA);
			Harmony bLast = shift == 0 ? b : new Harmony(progB, key + shift, barsB);

			List<Section> sections = new ArrayList<>();
			switch (arrangement) {
			case 0 -> {
				// Intro, A, B, an optional interlude, then the final A in the shifted key.
				sections.add(intro(4, a, r.chance(50) ? 2 : 99, 99));
				sections.add(main(Role.A, a, compA, bassA, r.chance(30), false, false));
				sections.add(main(Role.B, b, compB, bassB, true, true, rideInB));
				if (r.chance(70))
					sections.add(interlude(a));
				sections.add(main(Role.A, aLast, compA, bassA, r.chance(50), true, false));
			}
			case 1 -> {
				// A long intro, two A sections, then B in the shifted key.
				sections.add(intro(8, a, 4, 6));
				sections.add(main(Role.A, a, compA, bassA, false, false, false));
				sections.add(main(Role.A, a, compA, bassA, true, true, false));
				sections.add(main(Role.B, bLast, compB, bassB, true, true, rideInB));
			}
			default -> {
				// Intro, then A B A B.
				sections.add(intro(4, a, 2, 99));
				sections.add(main(Role.A, a, compA, bassA, false, true, false));
				sections.add(main(Role.B, b, compB, bassB, true, false, false));
				sections.add(main(Role.A, a, compA, bassA, r.chance(50), true, false));
				sections.add(main(Role.B, bLast, compB, bassB, true, true, rideInB));
			}
			}
			// Alternate A and B sections until the piece is long enough.
			boolean nextIsB = sections.get(sections.size() - 1).role != Role.B;
			// Four bars are added ahead of time for the outro appended after this loop. Sections
			// are added until the whole piece reaches at least 140 seconds.
			while (Composer.seconds(barsOf(sections) + 4, bpm) < Composer.LONG_ENOUGH_SECONDS) {
				sections.add(nextIsB ? main(Role.B, bLast, compB, bassB, true, true, rideInB)
						: main(Role.A, aLast, compA, bassA, r.chance(50), true, false));
				nextIsB = !nextIsB;
			}
			// Outro: no drums, everything fading out.
			Section outro = new Section(Role.OUTRO, 4, aLast);
			outro.bass = true;
			outro.pad = true;
			sections.add(outro);

			int bars = 0;
			for (Section s : sections)
				bars += s.bars;
			sectionOf = new Section[bars];
			localOf = new int[bars];
			int bar = 0;
			for (Section s : sections)
				for (int i = 0; i < s.bars; i++, bar++) {
					sectionOf[bar] = s;
					localOf[bar] = i;
				}

			for (bar = 0; bar < bars; bar++) {
				Section s = sectionOf[bar];
				int i = localOf[bar];
				// Outro velocity falls linearly from 100 to 55 over its bars; with 4 bars that is
				// 100, 85, 70, 55. The outro always has 4 bars, so the divisor s.bars - 1 is never
				// zero here.
				int gain = s.role == Role.OUTRO ? 100 - 45 * i / (s.bars - 1) : 100;
				boolean last = i == s.bars - 1;
				boolean finalBar = bar == bars - 1;
				boolean phraseEnd = i % 4 == 3;
				// A stop lands only on the last bar of a section that leads straight into a B
				// section, and never on the piece's final bar.
				boolean stop = stops && last && bar + 1 < bars && sectionOf[bar + 1].role == Role.B;

				if (s.drums) {
					kickBar(bar, last && !stop, phraseEnd, stop, gain);
					snareBar(bar, last && !stop, stop, gain);
				}
				if (s.ride)
					rideBar(bar, stop, gain);
				else if (s.hats && i >= s.hatsFrom && !finalBar)
					hatBar(bar, last && s.drums, phraseEnd, stop, gain);
				if (s.bass && i >= s.bassFrom)
					bassBar(bar, s.drums ? s.bassPattern : null, finalBar, stop, gain);
				compBar(bar, s.comp, finalBar, stop, gain);
				if (s.pad)
					padBar(bar, gain);
				// A two-bar lead phrase starts on every other bar.
				if (s.lead && i % 2 == 0 && i + 1 < s.bars)
					phrase(bar, i / 2);
			}

			// Whether the piece is minor is taken from progression A. B always shares that mode,
			// because other() only picks progressions of the same mode.
			return new Score(bpm, swing, key, progA.minor(), bars, crackle, keysTone, notes);
		}

		static int barsOf(List<Section> sections) {
			int bars = 0;
			for (Section s : sections)
				bars += s.bars;
			return bars;
		}

		/** A second chart in the same mode. */
		Chords.Progression other(Chords.Progression a) {
			List<Chords.Progression> options = new ArrayList<>();
			for (Chords.Progression p : PROGRESSIONS)
				if (p != a && p.minor() == a.minor())
					options.add(p);
			// Every mode in PROGRESSIONS has at least two charts, so the option list is never
			// empty.
			return options.get(r.nextInt(options.size()));
		}

		Section intro(int bars, Harmony h, int hatsFrom, int bassFrom) {
			Section s = new Section(Role.INTRO, bars, h);
			s.pad = true;
			s.hatsFrom = hatsFrom;
			// Bass plays only if its entry bar falls inside the intro.
			s.bass = bassFrom < bars;
			s.bassFrom = bassFrom;
			return s;
		}

		Section main(Role role, Harmony h, int[][] comp, int[][] bass, boolean pad, boolean lead, boolean ride) {
			Section s = new Section(role, 8, h);
			s.drums = true;
			s.bass = true;
			s.comp = comp;
			s.bassPattern = bass;
			s.pad = pad;
			s.lead = lead;
			s.ride = ride;
			return s;
		}

		/** A four-bar break without drums over the given harmony. */
		Section interlude(Harmony h) {
			Section s = new Section(Role.BREAK, 4, h);
			s.bass = true;
			s.pad = true;
			return s;
		}

		void add(int step, int length, Score.Part part, int pitch, int velocity, int gain) {
			notes.add(new Score.Note(step, length, part, pitch, velocity * gain / 100));
		}

		int jitter(int velocity) {
			return velocity + r.between(-6, 6);
		}

		Harmony harmony(int bar) {
			return sectionOf[bar].h;
		}

		Chords.Chord chordAt(int bar) {
			return harmony(bar).chord(localOf[bar]);
		}

		int[] voicingAt(int bar) {
			return harmony(bar).voicing(localOf[bar]);
		}

		void kickBar(int bar, boolean fill, boolean phraseEnd, boolean stop, int gain) {
			for (int step : kick) {
				if (stop && step >= 8)
					continue; // the second half drops out for the stop
				// On a section's last bar, the step-10 kick is dropped half the time.
				if (fill && step == 10 && r.chance(50))
					continue; // the pickup sometimes gives way to the fill
				add(bar * Score.STEPS_PER_BAR + step, 2, Score.Part.KICK, 0, jitter(step == 0 ? 105 : 88), gain);
			}
			// The extra lift kick on step 15 never lands on a fill bar or a stop bar.
			if (phraseEnd && !fill && !stop && r.chance(40))
				add(bar * Score.STEPS_PER_BAR + 15, 1, Score.Part.KICK, 0, jitter(70), gain); // lifting into the next phrase
		}

		/** Snare on the backbeat plus ghosts; with a fill, a short roll at the end of the bar. */
		void snareBar(int bar, boolean fill, boolean stop, int gain) {
			if (bossa) {
				for (int step : BOSSA_RIM)
					if (!stop || step < 8)
						add(bar * Score.STEPS_PER_BAR + step, 1, Score.Part.RIM, 0, jitter(step == 0 ? 80 : 70), gain);
				return;
			}
			add(bar * Score.STEPS_PER_BAR + 4, 2, snare, 0, jitter(92), gain);
			if (stop)
				return;
			add(bar * Score.STEPS_PER_BAR + 12, 2, snare, 0, jitter(92), gain);
			if (ghosts && r.chance(35))
				add(bar * Score.STEPS_PER_BAR + r.pick(new int[] { 7, 9, 15 }), 1, snare, 0, jitter(34), gain);
			if (fill && r.chance(60)) { // a short crescendo roll
				add(bar * Score.STEPS_PER_BAR + 13, 1, snare, 0, jitter(48), gain);
				add(bar * Score.STEPS_PER_BAR + 14, 1, snare, 0, jitter(60), gain);
				add(bar * Score.STEPS_PER_BAR + 15, 1, snare, 0, jitter(72), gain);
			}
		}

		/** Closed hats across the bar in the chosen style, with an occasional open hat closing a phrase. */
		void hatBar(int bar, boolean fill, boolean phraseEnd, boolean stop, int gain) {
			for (int step = 0; step < (stop ? 8 : Score.STEPS_PER_BAR); step++) {
				// The open hat replaces the closed hat at step 14 and only closes a four-bar
				// phrase that has no fill.
				if (openHats && step == 14 && phraseEnd && !fill) {
					add(bar * Score.STEPS_PER_BAR + step, 2, Score.Part.OPEN_HAT, 0, jitter(62), gain);
					continue;
				}
				switch (hatStyle) {
					case 0 -> { // eighths
						if (step % 2 == 0)
							add(bar * Score.STEPS_PER_BAR + step, 1, Score.Part.HAT, 0, jitter(step % 4 == 0 ? 72 : 52), gain);
					}
					case 1 -> add(bar * Score.STEPS_PER_BAR + step, 1, Score.Part.HAT, 0, jitter(step % 4 == 0 ? 68 : (step % 2 == 0 ? 52 : 32)), gain);
					default -> { // shaker sixteenths with a hat tick on the beats
						add(bar * Score.STEPS_PER_BAR + step, 1, Score.Part.SHAKER, 0, jitter(step % 4 == 2 ? 70 : 42), gain);
						if (step % 4 == 0)
							add(bar * Score.STEPS_PER_BAR + step, 1, Score.Part.HAT, 0, jitter(50), gain);
					}
				}
			}
		}

		/** The ride taking over from closed hats, laying the swing pulse for the body of a tune. */
		void rideBar(int bar, boolean stop, int gain) {
			for (int step : new int[] { 0, 4, 6, 8, 12, 14 })
				if (!stop || step < 8)
					add(bar * Score.STEPS_PER_BAR + step, 4, Score.Part.RIDE, 0, jitter(step % 4 == 0 ? 72 : 52), gain);
		}

		/** Keep bass notes within one octave upward from MIDI note 40, regardless of chord root. */
		static int bassNote(int pitchClass) {
			// This maps any pitch class into the range 40 to 51. For a pitch class of 2, it gives
			// 40 + floorMod(-38, 12) = 40 + 10 = 50.
			return 40 + Math.floorMod(pitchClass - 40, 12);
		}

		void bassBar(int bar, int[][] pattern, boolean finalBar, boolean stop, int gain) {
			Chords.Chord chord = chordAt(bar);
			int root = bassNote(harmony(bar).key + chord.root());
			// Sections without drums, and the song's final bar, get one held root instead of the
			// pattern.
			if (pattern == null || finalBar) {
				add(bar * Score.STEPS_PER_BAR, stop ? 8 : 16, Score.Part.BASS, root, jitter(84), gain);
				return;
			}
			int nextRoot = bar + 1 < sectionOf.length
					? bassNote(harmony(bar + 1).key + chordAt(bar + 1).root()) : root;
			for (int[] p : pattern) {
				if (stop && p[0] >= 8)
					continue; // the second half drops out for the stop
				int pitch = switch (p[2]) {
					case R -> root;
					// A fifth above would exceed the bass ceiling of 52, one octave over 40, so it
					// drops to the fifth below instead. For root 47, 47 + 7 = 54, so 42 is played.
					case F -> root + 7 > 52 ? root - 5 : root + 7;
					case O -> root + 12;
					case T -> root + chord.third();
					// Kind A approaches the next bar's root by a random half step from below or
					// above. On the song's last bar, the approach falls back to the current root.
					default -> nextRoot + (r.chance(50) ? -1 : 1);
				};
				add(bar * Score.STEPS_PER_BAR + p[0], p[1], Score.Part.BASS, pitch, jitter(p[0] == 0 ? 96 : 82), gain);
			}
		}

		/**
		 * Comp the current voicing per the pattern. Sometimes the next bar's chord is
		 * anticipated on the last eighth of this bar, and the next bar then skips its
		 * downbeat hit.
		 */
		void compBar(int bar, int[][] pattern, boolean finalBar, boolean stop, int gain) {
			int[] v = voicingAt(bar);
			// The flag is read and cleared before any early return, so a push never leaks past the
			// bar right after it.
			boolean pushedIn = pushedIntoNextBar;
			pushedIntoNextBar = false;
			if (finalBar) {
				for (int pitch : v)
					add(bar * Score.STEPS_PER_BAR, 16, comp, pitch, jitter(70), gain);
				return;
			}
			// Only push within a section, when the next bar starts a different chord.
			boolean pushNext = push && !stop && bar + 1 < sectionOf.length
					&& sectionOf[bar + 1] == sectionOf[bar]
					&& harmony(bar).starts(localOf[bar + 1])
					&& chordAt(bar + 1) != chordAt(bar) && r.chance(50);
			for (int[] hit : pattern) {
				if (pushedIn && hit[0] == 0)
					continue; // the downbeat is already covered by the push
				if (pushNext && hit[0] >= 12)
					continue; // leave room for the push
				if (stop && hit[0] >= 8)
					continue;
				int velocity = jitter(hit[0] == 0 ? 74 : 66);
				// Lengths are trimmed so notes do not overrun the stop at step 8 or collide with
				// the push at step 14.
				int length = stop ? Math.min(hit[1], 8 - hit[0]) : (pushNext ? Math.min(hit[1], 14 - hit[0]) : hit[1]);
				for (int pitch : v)
					add(bar * Score.STEPS_PER_BAR + hit[0], length, comp, pitch, velocity, gain);
			}
			if (pushNext) {
				int velocity = jitter(76);
				for (int pitch : voicingAt(bar + 1))
					add(bar * Score.STEPS_PER_BAR + 14, 8, comp, pitch, velocity, gain);
				pushedIntoNextBar = true;
			}
		}

		/** One long chord per harmony change: the top three voices an octave up. */
		void padBar(int bar, int gain) {
			Harmony h = harmony(bar);
			int local = localOf[bar];
			if (!h.starts(local))
				return;
			int[] v = h.voicing(local);
			// The pad is cut at the section's end, so a two-bar chord that starts on a section's
			// last bar lasts only 16 steps.
			int length = Math.min(h.barsPerChord, sectionOf[bar].bars - local) * Score.STEPS_PER_BAR;
			// Voicings with fewer than three notes are sounded whole.
			for (int k = Math.max(0, v.length - 3); k < v.length; k++)
				add(bar * Score.STEPS_PER_BAR, length, Score.Part.PAD, v[k] + 12, jitter(56), gain);
		}

		/** A motif's bones: onsets within the two-bar phrase and moves in scale-step space. */
		private record Motif(int[] onsets, int[] moves) {
		}

		/** A fresh motif: a random rhythm with random melodic moves. */
		Motif motif() {
			int[] onsets = r.pick(RHYTHMS);
			int[] moves = new int[onsets.length];
			for (int i = 0; i < moves.length; i++)
				moves[i] = r.pick(MELODY_MOVES);
			return new Motif(onsets, moves);
		}

		/**
		 * One two-bar phrase of the lead. The form letter for the slot picks the motif;
		 * every second repeat of a letter turns the last move around.
		 */
		void phrase(int bar, int slot) {
			// Slots past four wrap onto the form again, so slot 5 reuses the letter at slot 1.
			char letter = form.charAt(slot % 4);
			int seen = 0;
			// Counts earlier uses of this letter within the form. In "AABA", slot 1 sees one
			// earlier A and becomes varied, while slot 3 sees two and plays the motif unchanged.
			for (int k = 0; k < slot % 4; k++)
				if (form.charAt(k) == letter)
					seen++;
			// Form letters run only from A to C, so this index stays within the three motifs.
			Motif m = motifs[letter - 'A'];
			boolean varied = seen % 2 == 1;

			int low = lead == Score.Part.VIBES ? 64 : (lead == Score.Part.FLUTE ? 67 : 62);
			int high = low + 20;
			int key = harmony(bar).key;
			int[] scale = harmony(bar).prog.minor()
					? new int[] { 0, 3, 5, 7, 10 } : new int[] { 0, 2, 4, 7, 9 };
			List<Integer> allowed = new ArrayList<>();
			for (int p = low; p <= high; p++)
				for (int s : scale)
					if (Math.floorMod(p - key, 12) == s)
						allowed.add(p);

			// The phrase starts from the middle of the pentatonic notes between low and low + 20.
			int index = allowed.size() / 2;
			for (int k = 0; k < m.onsets.length; k++) {
				// The variation mirrors only the final move, so a repeated letter keeps its
				// contour but ends elsewhere.
				int move = varied && k == m.onsets.length - 1 ? -m.moves[k] : m.moves[k];
				// The index is clamped to the allowed pitch list, so a run of moves in one
				// direction flattens at the range edge instead of failing.
				index = Math.max(0, Math.min(allowed.size() - 1, index + move));
				int onset = m.onsets[k];
				int pitch = allowed.get(index);
				// Strong beats and the resting note belong inside the chord.
				boolean strong = onset % 8 == 0 || k == m.onsets.length - 1;
				if (strong) {
					// Onsets of 16 and above fall in the phrase's second bar, so the chord is
					// looked up there. The lead only starts when i + 1 < s.bars, so that bar
					// always exists.
					int noteBar = bar + onset / Score.STEPS_PER_BAR;
					pitch = Chords.nearestChordTone(chordAt(noteBar), harmony(noteBar).key, pitch, low, high);
				}
				// The last note may ring up to the phrase end at step 32, capped at 8 sixteenths;
				// earlier notes are capped at 6.
				int next = k + 1 < m.onsets.length ? m.onsets[k + 1] : 32;
				int length = Math.min(next - onset, k == m.onsets.length - 1 ? 8 : 6);
				// Lead notes take full gain, since the lead never plays in the fading outro.
				add(bar * Score.STEPS_PER_BAR + onset, length, lead, pitch, jitter(k == 0 ? 84 : 74), 100);
			}
		}
	}
}
