package nl.norlavo.wisp.music;

/**
 * Entry point of the music generators: a {@link Style}, a generator and a
 * seed give one reproducible {@link Score}.
 */
public final class Composer {

	public static final int GENERATOR_1 = 1;
	static final double LONG_ENOUGH_SECONDS = 140.0;

	/** Duration in seconds of a number of bars of sixteen sixteenth steps. */
	static double seconds(int bars, int bpm) {
		// A sixteenth lasts 15/bpm seconds; 8 bars at 120 bpm is 8 * 16 * 15 / 120 = 16 seconds.
		return bars * Score.STEPS_PER_BAR * 15.0 / bpm;
	}

	private Composer() {
	}

	/**
	 * The newest generator for a style.
	 */
	public static int latest(Style style) {
		return GENERATOR_1;
	}

	/**
	 * Whether this code can compose for a style and generator.
	 */
	public static boolean knows(Style style, int generator) {
		// Only generator 1 is accepted, for any non-null style.
		return style != null && generator == GENERATOR_1;
	}

	/**
	 * Compose the score for a style, a generator and a seed.
	 *
	 * @throws IllegalArgumentException for a style/generator pair this code
	 *                                  does not know
	 */
	public static Score compose(Style style, int generator, long seed) {
		if (!knows(style, generator)) {
			// Thrown before the switch, so a null style never reaches it.
			throw new IllegalArgumentException("Unknown generator " + style + " " + generator);
		}
		// The switch must list every style, or this method no longer compiles.
		return switch (style) {
			case LOUNGE -> Lounge.compose(seed);
			case JAZZ -> Jazz.compose(seed);
			case DRUM_AND_BASS -> DrumAndBass.compose(seed);
			case DUBSTEP -> Dubstep.compose(seed);
			case PUNK_ROCK -> PunkRock.compose(seed);
			case GYPSY_PUNK -> GypsyPunk.compose(seed);
			case LOFI_HIP_HOP -> LofiHipHop.compose(seed);
			case CHIPTUNE -> Chiptune.compose(seed);
			case SYNTHWAVE -> Synthwave.compose(seed);
			case CUMBIA -> Cumbia.compose(seed);
			case REGGAETON -> Reggaeton.compose(seed);
			case DISCO -> Disco.compose(seed);
			case HOUSE -> House.compose(seed);
			case REGGAE -> Reggae.compose(seed);
			case SURF_ROCK -> SurfRock.compose(seed);
		};
	}

}
