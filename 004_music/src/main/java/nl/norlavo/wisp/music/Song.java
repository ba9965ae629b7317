package nl.norlavo.wisp.music;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

/**
 * A song stored as its style, generator and seed.
 **/
public final class Song
{
	/** Song format version; {@code parse} refuses others. */
	public static final int FORMAT = 1;
	
	/** Number of bytes in the song. (Fixed layout with no count bytes).*/
	public static final int BYTES = 11;

	/** {@link Style}. */
	public final int styleCode;
	/** Generator id. */
	public final int generator;
	/**The generators RNG seed.*/
	public final long seed;

	/**
	 * Constructs new song with {@code styleCode} as its {@link Style} and uses {@code generator} as the generator.
	 * @param styleCode {@link Style} index.
	 * @param generator generator id.
	 * @param seed song seed.
	 */
	public Song(int styleCode, int generator, long seed)
	{
		// Each of style and generator is stored in one byte.
		if (styleCode < 0 || styleCode > 0xFF || generator < 0 || generator > 0xFF)
		{
			throw new IllegalArgumentException("style " + styleCode + " generator " + generator);
		}
		this.styleCode = styleCode;
		this.generator = generator;
		this.seed = seed;
	}

	/** A new song in {@code style} with the latest generator and a random seed.*/
	public static Song random(Style style, SecureRandom random)
	{
		return new Song(style.code, Composer.latest(style), random.nextLong());
	}

	/** Serialized song with: [FORMAT, STYLE, GEN, SEED(64 bit)] */
	public byte[] serialize()
	{
		// Big-endian, ByteBuffer's default; 1 + 1 + 1 + 8 bytes makes BYTES.
		return ByteBuffer.allocate(BYTES).put((byte) FORMAT).put((byte) styleCode).put((byte) generator).putLong(seed).array();
	}

	/** Parses a single serialized song. Rejects other formats. */
	public static Song parse(byte[] data)
	{
		// Longer input is accepted and bytes past BYTES are ignored.
		if (data.length < BYTES || data[0] != FORMAT)
		{
			throw new IllegalArgumentException("Not a song this version reads");
		}
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.get();
		// Masked to read the bytes as 0..255, matching the constructor's range.
		return new Song(buffer.get() & 0xFF, buffer.get() & 0xFF, buffer.getLong());
	}

	/** @return this song in style object form.*/
	public Style style()
	{
		return Style.of(styleCode);
	}

	/* Whether the composer knows this song's generator for its style. */
	public boolean playable()
	{
		return Composer.knows(style(), generator);
	}

	/**
	 * Composes this song's score from its style, generator and seed.
	 */
	public Score score()
	{
		return Composer.compose(style(), generator, seed);
	}

	/** A printable title derived from the seed. */
	public String title()
	{
		// The seed is mixed with a constant first so the title does not use the same stream as
		// composition.
		long h = new Rng(seed ^ 0x7469746c65L).nextLong();
		// Bits 8..13 pick the adjective and bits 20..25 the noun, from the same hash.
		return ADJECTIVES[(int) (h >>> 8 & 63)] + " " + NOUNS[(int) (h >>> 20 & 63)];
	}

	/** A short human label with an emoji. */
	public String label()
	{
		Style style = style();
		String h = "\uD83C\uDFB5 " + title();
		// Style.of may return null for an unknown code; the label then omits the style.
		return h + (style != null ? " · " + style.label : "");
	}

	/* Equal when style, generator and seed match. */
	@Override
	public boolean equals(Object o)
	{
		return o instanceof Song s && s.styleCode == styleCode && s.generator == generator && s.seed == seed;
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals, which compares the same three fields.
		return Long.hashCode(seed) * 31 + styleCode * 7 + generator;
	}

	// 64 words each, picked by six bits of a hash of the seed.
	private static final String[] ADJECTIVES =
	{
			"Velvet", "Midnight", "Golden", "Silver", "Quiet", "Electric",
			"Lazy", "Hidden", "Amber", "Crimson", "Blue", "Paper", "Neon", "Slow",
			"Distant", "Warm", "Copper", "Misty", "Sunday", "Late", "Soft", "Wild",
			"Hollow", "Bright", "Salty", "Faded", "Little", "Secret", "Rainy",
			"Northern", "Open", "Last", "Lunar", "Cedar", "Indigo", "Brass",
			"Gentle", "Restless", "Silent", "Velour", "Dusky", "Honey", "Glass",
			"Marble", "Cloudy", "Early", "Second", "Easy", "Coral", "Smoky",
			"Tidal", "Vintage", "Hazy", "Linen", "Mellow", "Lucky", "Frozen",
			"Sleepy", "Rusty", "Woven", "Ivory", "Purple", "Summer", "Winter"
	};

	/**
	 * Must hold exactly 64 entries, as must ADJECTIVES, since the index is six bits.
	 */
	private static final String[] NOUNS =
	{
			"Harbour", "Avenue", "Lounge", "Garden", "Rooftop", "Window",
			"Station", "Bridge", "Lantern", "Ocean", "Balcony", "Motel", "Orchard",
			"Corner", "Signal", "River", "Postcard", "Hotel", "Boulevard", "Island",
			"Tram", "Café", "Mirror", "Engine", "Satellite", "Highway", "Arcade",
			"Garage", "Canal", "Skyline", "Pier", "Terrace", "Comet", "Fountain",
			"Cassette", "Echo", "Horizon", "Lighthouse", "Market", "Meadow", "Moon",
			"Neighbour", "Parade", "Platform", "Radio", "Rain", "Ribbon", "Season",
			"Shadow", "Shore", "Sparrow", "Staircase", "Street", "Telegram", "Theatre",
			"Tide", "Tower", "Valley", "Voyage", "Waltz", "Weekend", "Whisper",
			"Window Seat", "Tango"
	};
}
