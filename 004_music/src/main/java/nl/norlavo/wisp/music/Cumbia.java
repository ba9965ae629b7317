package nl.norlavo.wisp.music;

import static nl.norlavo.wisp.music.Chords.c;
import static nl.norlavo.wisp.music.Chords.nearestChordTone;

import java.util.List;

import nl.norlavo.wisp.music.Chords.Chord;

/**
 * Cumbia. Major or minor key, accordion melody doubled in thirds over guiro,
 * congas and bass.
 */
final class Cumbia {

	private Cumbia() {
	}

	static Score compose(long seed) {
		return new Tune(seed).compose();
	}

	private static final int[] MAJOR = {0, 4, 7};
	private static final int[] MINOR = {0, 3, 7};
	private static final int[] DOM7 = {0, 4, 7, 10};

	/**
	 * Chord progressions, one chord per bar.
	 */
	private static final Chord[][] MAJOR_PROGRESSIONS = {
			{c(0, MAJOR), c(0, MAJOR), c(7, DOM7), c(7, DOM7)},   // I    I    V7   V7
			{c(0, MAJOR), c(5, MAJOR), c(7, DOM7), c(0, MAJOR)},
			{c(0, MAJOR), c(7, DOM7), c(7, DOM7), c(0, MAJOR)},
	};

	private static final Chord[][] MINOR_PROGRESSIONS = {
			{c(0, MINOR), c(0, MINOR), c(7, DOM7), c(7, DOM7)},        // i    i    V7   V7
			{c(0, MINOR), c(5, MINOR), c(7, DOM7), c(0, MINOR)},       // i    iv   V7   i
			{c(0, MINOR), c(10, MAJOR), c(8, MAJOR), c(7, DOM7)},      // i    bVII bVI  V7
	};

	/**
	 * Tone selectors in the third field of each bass entry.
	 */
	private static final int R = 0;
	private static final int F = 1;

	/**
	 * Bass patterns per bar: start, length and tone (R = root, F = fifth).
	 */
	private static final int[][][] BASS = {
			{{0, 4, R}, {6, 2, F}, {8, 4, F}, {14, 2, R}},
			{{0, 6, R}, {8, 4, F}, {12, 4, F}}
	};

	/** Melody rhythms in sixteenth steps over two bars. */
	private static final int[][] RHYTHMS = {
			{0, 2, 4, 6, 8, 12, 16, 18, 20, 24},
			{0, 3, 6, 8, 12, 14, 16, 20, 24},
			{2, 4, 6, 8, 10, 12, 18, 20, 22, 24},
			{0, 4, 6, 8, 10, 12, 16, 24}
	};

	/** Busy run rhythm for the solo. */
	private static final int[] RUN = {0, 2, 3, 4, 6, 8, 10, 11, 12, 14, 16, 18, 19, 20, 22, 24, 26, 28};

	/** Beweging in schaal-graden: trappen, kleine huppen en de gelegenheids-herhaling. */
	private static final int[] MOVES = {-1, -1, 1, 1, 2, -2, 1, -1, 0, 3};

	/** Song parts. */
	private enum Part {
		INTRO, A, B, SOLO, END
	}

	private static final class Tune extends Track {
		boolean minor;
		Chord[] prog;
		int[] degrees;
		int[][] bass;
		int[][] tunes, moves;
		Part[] partOf;
		int[] localOf;

		Tune(long seed) {
			super(seed);
		}

		Score compose() {
			int bpm = r.between(88, 104);
			key = r.nextInt(12);
			minor = r.chance(35);
			prog = r.pick(minor ? MINOR_PROGRESSIONS : MAJOR_PROGRESSIONS);
			// The minor scale uses a raised seventh (11), matching the V7 chords.
			degrees = minor ? new int[]{0, 2, 3, 5, 7, 8, 11} : new int[]{0, 2, 4, 5, 7, 9, 11};
			bass = r.pick(BASS);

			tunes = new int[3][];
			moves = new int[3][];
			for (int i = 0; i < 3; i++) {
				// Motif 2 is always the busy run, used by the solo.
				tunes[i] = i == 2 ? RUN : r.pick(RHYTHMS);
				moves[i] = new int[tunes[i].length];
				for (int k = 0; k < moves[i].length; k++) {
					moves[i][k] = r.pick(MOVES);
				}
			}

			Part[] plan = lengthen(List.of(Part.INTRO, Part.A, Part.B, Part.A, Part.SOLO, Part.B, Part.END),
					1, List.of(Part.A, Part.B), this::length, bpm).toArray(new Part[0]);
			int bars = 0;
			for (Part p : plan) {
				bars += length(p);
			}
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
				Chord chord = chordAt(at);
				// Null previous voicing, so each bar's chord is centered on its own, with no voice
				// leading between bars.
				int[] voicing = Chords.voice(chord, key, null);
				if (p == Part.END) {
					if (i == 0) {
						ending(at, voicing, chord);
					}
					continue;
				}

				guiro(at);
				if (p != Part.INTRO || i >= 2) {
					drums(at, i == length(p) - 1);
					bassBar(at, chord);
				}

				// accordion chords on the off-beats
				for (int s = 2; s < Score.STEPS_PER_BAR; s += 4) {
					int v = jitter(58);
					for (int pitch : voicing) {
						add(at + s, 1, Score.Part.ACCORDION, pitch, v);
					}
				}

				if (i % 2 == 0) {
					int m = switch (p) {
						case B -> 1;
						case SOLO -> 2;
						default -> 0;
					};
					tuneInThirds(at, m);
				}
			}

			// The second argument is a random value from 0 to 8; its meaning lies with Score.
			return new Score(bpm, r.between(0, 8), false, key, minor, bars, false, Score.KEYS_TINE, notes);
		}

		/** Part duration in bars. */
		int length(Part p) {
			return switch (p) {
				case END -> 2;
				case INTRO -> 4;
				default -> 8;
			};
		}

		/** The chord in effect at a step of the song. */
		Chord chordAt(int step) {
			int bar = Math.min(partOf.length - 1, step / Score.STEPS_PER_BAR);
			// END bars use the first chord of the progression.
			return partOf[bar] == Part.END ? prog[0] : prog[localOf[bar] % prog.length];
		}

		/** Guiro: a long scrape on each beat followed by two short ones. */
		void guiro(int at) {

			for (int beat = 0; beat < Score.STEPS_PER_BAR; beat += 4) {
				add(at + beat, 2, Score.Part.GUIRO, 0, jitter(84));
				add(at + beat + 2, 1, Score.Part.GUIRO, 0, jitter(60));
				add(at + beat + 3, 1, Score.Part.GUIRO, 0, jitter(66));
			}
		}

		/** Drums: kick on one and three, rim clicks, congas and a fill at the end of a part. */
		void drums(int at, boolean fill) {
			add(at, 2, Score.Part.KICK, 0, jitter(104));
			add(at + 8, 2, Score.Part.KICK, 0, jitter(96));
			for (int s = 2; s < Score.STEPS_PER_BAR; s += 4) {
				add(at + s, 1, Score.Part.RIM, 0, jitter(70));
			}
			add(at + 4, 2, Score.Part.CONGA, 2, jitter(90));
			add(at + 12, 2, Score.Part.CONGA, 2, jitter(90));
			add(at + 6, 2, Score.Part.CONGA, 1, jitter(76));
			add(at + 7, 1, Score.Part.CONGA, 1, jitter(66));
			add(at + 14, 2, Score.Part.CONGA, 0, jitter(80));
			add(at + 15, 1, Score.Part.CONGA, 0, jitter(70));
			if (fill) {
				for (int s = 12; s < Score.STEPS_PER_BAR; s++) {
					// Alternates conga tones 0 and 1 with velocity rising 70, 76, 82, 88.
					add(at + s, 1, Score.Part.CONGA, s % 2, 70 + 6 * (s - 12));
				}
			}
		}

		/** Bass pattern over the chord's root and fifth. */
		void bassBar(int at, Chord chord) {

			int root = inOctave(key + chord.root(), 40);
			for (int[] b : bass) {
				// The fifth goes up unless that passes pitch 52, then drops to the fourth below
				// the root.
				int pitch = b[2] == R ? root : (root + 7 > 52 ? root - 5 : root + 7);
				add(at + b[0], b[1], Score.Part.BASS, pitch, jitter(b[0] == 0 ? 100 : 88));
			}
		}

		/** Melodie met daaronder een tweede stem in terts: de typische cumbia-klank. */
		void tuneInThirds(int at, int m) {
			// Records where this motif's notes begin so only they get a second voice.
			int from = notes.size();
			line(at, tunes[m], moves[m], degrees, this::chordAt, Score.Part.ACCORDION, 64, 81, 4, 92, 72);
			List<Integer> scale = scale(degrees, 55, 81);
			int end = notes.size();
			for (int k = from; k < end; k++) {
				Score.Note n = notes.get(k);
				// Lead pitches outside the scale list give -1 and get no harmony.
				int index = scale.indexOf(n.pitch);
				if (index >= 2) {
					// Two scale steps down is a diatonic third; notes in the lowest two scale
					// positions get no harmony.
					add(n.step, n.length, Score.Part.ACCORDION, scale.get(index - 2), Math.max(1, n.velocity - 10));
				}
			}
		}

		/** Eind: drie slotakkoorden met bas, kick en conga, en een lange slottoon.*/
		void ending(int at, int[] voicing, Chord chord) {
			int root = inOctave(key + chord.root(), 40);
			// Start step and length of each hit; the last hit rings 16 steps to the end of END.
			int[][] hits = {{0, 2}, {4, 2}, {8, 16}};
			for (int[] h : hits) {

				for (int pitch : voicing) {
					add(at + h[0], h[1], Score.Part.ACCORDION, pitch, 100);
				}

				add(at + h[0], h[1], Score.Part.BASS, root, 104);
				add(at + h[0], 2, Score.Part.KICK, 0, 110);
				add(at + h[0], 2, Score.Part.CONGA, 2, 100);
			}
			// Final accordion note is the chord tone nearest 76 within 64 to 81.
			add(at + 8, 16, Score.Part.ACCORDION, nearestChordTone(chord, key, 76, 64, 81), 104);
		}
	}
}
