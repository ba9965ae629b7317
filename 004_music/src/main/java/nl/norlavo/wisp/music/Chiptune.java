package nl.norlavo.wisp.music;

import java.util.List;

import nl.norlavo.wisp.music.Chords.Chord;

/**
 * Chiptune. Square-wave lead and arpeggio, drums with fills and a closing
 * power ending.
 */
final class Chiptune {

	private Chiptune() {
	}

	/**
	 * Same seed gives the same score, since every random choice comes from the track's seeded
	 * source in a fixed order.
	 */
	static Score compose(long seed) {
		return new Tune(seed).compose();
	}

	private static final int[] MAJOR = {0, 4, 7};
	private static final int[] MINOR = {0, 3, 7};

	/** Chord progressions as semitone offsets from the key, one chord per bar. */
	private static final int[][] MAJOR_PROGRESSIONS = {
			{0, 7, 9, 5},   // I-V-vi-IV
			{9, 5, 0, 7},   // vi-IV-I-V
			{0, 9, 5, 7},   // I-vi-IV-V
			{0, 5, 7, 7},   // I-IV-V-V
	};

	private static final int[][] MINOR_PROGRESSIONS = {
			{0, 8, 10, 0},  // i-VI-VII-i
			{0, 10, 8, 7},  // i-VII-VI-V
			{0, 5, 8, 7},   // i-iv-VI-V
	};

	/** Lead rhythm-motifs (sixteenth-note steps). */
	private static final int[][] RHYTHMS = {
			{0, 2, 4, 6, 8, 12, 16, 18, 20, 24},
			{0, 3, 6, 8, 10, 12, 14, 16, 24},
			{0, 2, 3, 4, 8, 10, 12, 16, 20, 22, 24, 28},
			{0, 4, 6, 8, 12, 14, 16, 18, 20, 22, 24},
	};

	/** Lead motion in scale degrees. */
	private static final int[] MOVES = {-2, -1, -1, 1, 1, 2, -1, 1, 3, -3, 0};

	/** Song parts. */
	private enum Part {
		INTRO, A, B, BRIDGE, END
	}

	private static final class Tune extends Track {

		boolean minor;
		int[] prog;
		int[] degrees;
		int[][] tunes, moves;
		Part[] partOf;
		int[] localOf;
		int[] shiftOf;
		int home;

		Tune(long seed) {
			super(seed);
		}

		Score compose() {
			int bpm = r.between(140, 168);
			home = r.nextInt(12);
			minor = r.chance(35);
			// Entries are semitone offsets from the key, read one per bar by chordAt.
			prog = r.pick(minor ? MINOR_PROGRESSIONS : MAJOR_PROGRESSIONS);
			degrees = minor ? new int[]{0, 2, 3, 5, 7, 8, 10} : new int[]{0, 2, 4, 5, 7, 9, 11};

			tunes = new int[4][];
			moves = new int[4][];
			for (int i = 0; i < 4; i++) {
				tunes[i] = r.pick(RHYTHMS);
				moves[i] = new int[tunes[i].length];
				for (int k = 0; k < moves[i].length; k++) {
					moves[i][k] = r.pick(MOVES);
				}
			}
			// Optionally modulate for the second half of the arrangement.
			int shift = r.chance(40) ? 2 : 0;

			// Lengthening may repeat A and B to reach a long enough song; the returned plan order
			// decides bar numbering below.
			Part[] plan = lengthen(List.of(Part.INTRO, Part.A, Part.B, Part.A, Part.BRIDGE, Part.A, Part.B, Part.END),
					1, List.of(Part.A, Part.B), this::length, bpm).toArray(new Part[0]);

			int bars = 0;
			for (Part p : plan) {
				bars += length(p);
			}
			partOf = new Part[bars];
			localOf = new int[bars];
			shiftOf = new int[bars];
			int bar = 0;
			for (int s = 0; s < plan.length; s++) {
				for (int i = 0; i < length(plan[s]); i++) {
					partOf[bar] = plan[s];
					localOf[bar] = i;
					// Sections from index 5 on get the key shift, so with the base plan the
					// modulation starts at the second-to-last A.
					shiftOf[bar] = s >= 5 ? shift : 0;
					bar++;
				}
			}

			for (bar = 0; bar < bars; bar++) {
				Part p = partOf[bar];
				int i = localOf[bar];
				// Sixteen sixteenth steps per bar, so bar 3 starts at step 48.
				int at = bar * Score.STEPS_PER_BAR;
				// Key is set per bar before chordAt and the note helpers read it; it is reset to
				// home after the loop.
				key = home + shiftOf[bar];
				Chord chord = chordAt(at);
				if (p == Part.END) {
					if (i == 0) {
						ending(at, chord);
					}
					continue;
				}

				arpeggio(at, chord, p == Part.BRIDGE ? 2 : 1);
				// The first two intro bars carry only the arpeggio; bass and drums enter at intro
				// bar 2.
				if (p != Part.INTRO || i >= 2) {
					bass(at, chord);
					// A fill falls on a part's last bar, for example local bar 7 of an eight-bar
					// A.
					drums(at, p, i == length(p) - 1);
					if ((p == Part.A || p == Part.B) && i % 2 == 0) {
						// A uses motifs 0 and 1, B alternates motifs 2 and 3.
						int m = p == Part.A ? (i == 4 ? 1 : 0) : 2 + (i / 2) % 2;
						line(at, tunes[m], moves[m], degrees, this::chordAt,
								Score.Part.CHIP_LEAD, 67, 88, 4, 100, 76);
					}
				}
			}
			key = home;

			return new Score(bpm, 0, false, home, minor, bars, false, Score.KEYS_TINE, notes);
		}

		int length(Part p) {
			return switch (p) {
				case INTRO -> 4;
				case END -> 2;
				default -> 8;
			};
		}

		Chord chordAt(int step) {
			// Clamped so a step past the last bar, as from a two-bar motif near the end, still
			// finds a chord.
			int bar = Math.min(partOf.length - 1, step / Score.STEPS_PER_BAR);
			// END bars always sit on the tonic; other bars cycle the four-bar progression by local
			// bar.
			int interval = partOf[bar] == Part.END ? 0 : prog[localOf[bar] % prog.length];
			// Diatonic quality: in minor, offsets 0 and 5 (i, iv) are minor; in major, 2, 4 and 9
			// (ii, iii, vi) are minor.
			boolean minorChord = minor ? (interval == 0 || interval == 5) : (interval == 2 || interval == 4 || interval == 9);
			return Chords.c(interval, minorChord ? MINOR : MAJOR);
		}

		/** Arpeggio over root, third, fifth and octave. */
		void arpeggio(int at, Chord chord, int every) {
			int root = inOctave(key + chord.root(), 60);
			int[] tones = {root, root + chord.tones()[1], root + chord.tones()[2], root + 12};
			// With every = 2 the bar gets 8 notes of two steps, with 1 it gets 16; k walks the
			// four tones in turn.
			for (int s = 0, k = 0; s < Score.STEPS_PER_BAR; s += every, k++) {
				add(at + s, every, Score.Part.CHIP_ARP, tones[k % 4], s % 4 == 0 ? 96 : 80);
			}
		}

		/** Bass in eighths, alternating root and octave. */
		void bass(int at, Chord chord) {
			int root = inOctave(key + chord.root(), 36);
			for (int s = 0; s < Score.STEPS_PER_BAR; s += 2) {
				add(at + s, 2, Score.Part.CHIP_BASS, s % 4 == 0 ? root : root + 12, 110);
			}
		}

		/** One bar of drums: kicks, backbeat snare, hats and an optional fill. */
		void drums(int at, Part p, boolean fill) {
			// kick on beats one and three, sometimes a push before beat three
			add(at, 2, Score.Part.CHIP_KICK, 0, 120);
			add(at + 8, 2, Score.Part.CHIP_KICK, 0, 110);
			if (p != Part.BRIDGE && r.chance(30)) {
				add(at + 6, 2, Score.Part.CHIP_KICK, 0, 100);
			}
			add(at + 4, 2, Score.Part.CHIP_SNARE, 0, 110);
			add(at + 12, 2, Score.Part.CHIP_SNARE, 0, 110);
			// fill on the bar's last steps
			if (fill) {
				for (int s = 13; s < Score.STEPS_PER_BAR; s++) {
					add(at + s, 1, Score.Part.CHIP_SNARE, 0, 90 + 8 * (s - 13));
				}
			}
			// hats: eighths, sixteenths in the B part
			int every = p == Part.B ? 1 : 2;
			for (int s = 0; s < Score.STEPS_PER_BAR; s += every) {
				add(at + s, 1, Score.Part.CHIP_HAT, 0, s % 4 == 0 ? 100 : 76);
			}
		}

		/** Ending: a rising arpeggio and a long final hit. */
		void ending(int at, Chord chord) {
			int root = inOctave(key, 60);
			// Thirds drop a semitone in minor: 4 becomes 3 and 16 becomes 15.
			int[] up = {root, root + 4 - (minor ? 1 : 0), root + 7, root + 12, root + 16 - (minor ? 1 : 0), root + 19};
			for (int k = 0; k < up.length; k++) {
				add(at + k, 1, Score.Part.CHIP_ARP, up[k], 100);
			}
			// The final hit starts after the six-step run and lasts 26 steps, through the end of
			// the two-bar END part; the lead pitch is kept at 67 or above.
			add(at + 6, 26, Score.Part.CHIP_LEAD, Math.max(67, root + 12), 110);
			add(at + 6, 26, Score.Part.CHIP_BASS, inOctave(key, 36), 110);
			add(at + 6, 2, Score.Part.CHIP_KICK, 0, 120);
			add(at + 6, 2, Score.Part.CHIP_SNARE, 0, 110);
		}
	}
}
