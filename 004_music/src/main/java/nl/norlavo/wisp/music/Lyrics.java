package nl.norlavo.wisp.music;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Toy lyrics for the lead voice of the styles that sing.
 *
 * <p>The melody is cut into phrases, and each phrase gets a line with one
 * word per note, built from word patterns. A phrase shape heard again
 * within one part gets a new line; after a long rest the count starts
 * over, so a repeated part repeats its lines.</p>
 */
public final class Lyrics {

    /** Parallel arrays: each word paired with the index of the score note it sings over. */
    public final int[] notes;
    public final String[] words;
    private static final long SALT = 0x6c79726963734cL;

    private Lyrics(int[] notes, String[] words) {
        this.notes = notes;
        this.words = words;
    }

    /** The lead voices of each style, or null for a style that has none. */
    static Set<Score.Part> tune(Style style) {
        if (style == null) return null;
        return switch (style) {
            case LOUNGE, LOFI_HIP_HOP -> EnumSet.of(
                    Score.Part.VIBES, Score.Part.FLUTE, Score.Part.GUITAR);
            case SYNTHWAVE, REGGAETON, DISCO, HOUSE ->
                    EnumSet.of(Score.Part.SYNTH_LEAD);
            case REGGAE -> EnumSet.of(Score.Part.ACCORDION);
            case CHIPTUNE -> EnumSet.of(Score.Part.CHIP_LEAD);
            case PUNK_ROCK -> EnumSet.of(Score.Part.LEAD_GUITAR);
            case DUBSTEP -> EnumSet.of(Score.Part.VIBES);
            default -> null;
        };
    }

    /** @return whether this genre's voice has words */
    public static boolean sings(Style style) {
        return tune(style) != null;
    }

    /**
     * Carves lyrics for a score's lead voice, or null when the genre has
     * no voice.
     */
    public static Lyrics of(Song song, Score score) {
        Set<Score.Part> parts = tune(song.style());
        if (parts == null) return null;

        // The single note stream the lyrics follow: the lead voice, where
        // guitar only counts when the score also has keys.
        boolean keys = false;
        // Guitar is lead only if some KEYS note exists anywhere in the score, so the whole score
        // is scanned before the tune is picked.
        for (Score.Note n : score.notes) keys |= (n.part == Score.Part.KEYS);
        List<Integer> tune = new ArrayList<>(); // indices into score.notes
        int lastStep = -1;
        for (int i = 0; i < score.notes.size(); i++) {
            Score.Note n = score.notes.get(i);
            if (!parts.contains(n.part)
                    || n.part == Score.Part.GUITAR && !keys) continue;
            // Notes on the same step as the previous kept note are dropped, so a chord in the lead
            // keeps only its first listed note and each word gets one onset.
            if (n.step == lastStep) continue; // one voice at a time
            tune.add(i);
            lastStep = n.step;
        }

        // group into phrases: a breath or a new two-bar window starts a new one
        final int BREATH = 4;
        List<List<Integer>> phrases = new ArrayList<>();
        List<Integer> phrase = new ArrayList<>();
        int end = Integer.MIN_VALUE;
        int window = -1;
        for (int i : tune) {
            Score.Note n = score.notes.get(i);
            // Steps are grouped in windows of 32, two bars at 16 steps each, so a phrase never
            // crosses a window edge; step 40 falls in window 1.
            int w = n.step / 32;
            boolean newWindow = (w != window);
            window = w;
            // The first note never closes a phrase, which is why end starts at MIN_VALUE and
            // window at -1.
            if (!phrase.isEmpty() && (newWindow
                    || n.step - end >= BREATH)) {
                phrases.add(phrase);
                phrase = new ArrayList<>();
            }
            phrase.add(i);
            // The breath is measured from where the previous note ends, not where it starts: a
            // note at step 0 of length 2 followed by one at step 6 gives a gap of 4 and a new
            // phrase.
            end = n.step + n.length;
        }
        if (!phrase.isEmpty()) phrases.add(phrase);

        List<Integer> notes = new ArrayList<>();
        List<String> words = new ArrayList<>();
        Map<Long, Integer> seen = new HashMap<>();
        int partEnd = Integer.MIN_VALUE;
        for (List<Integer> p : phrases) {
            Score.Note first = score.notes.get(p.get(0));
            Score.Note last = score.notes.get(p.get(p.size() - 1));
            int gap = first.step - partEnd;
            // A gap of two bars or more between phrases resets the repeat counts, so a part heard
            // again after a long rest starts from time 0 and gets the same lines as before.
            if (gap >= 32) seen.clear(); // new part, fresh memory
            partEnd = last.step + last.length;

            long shape = shape(score, p);
            // The first time a shape is seen gives 0, the second gives 1, and so on; the count
            // feeds the seed so a repeat inside one part gets new words.
            int time = seen.merge(shape, 1, Integer::sum) - 1;
            // The seed depends only on song seed, shape and repeat count, so the same phrase shape
            // with the same count always yields the same line.
            Rng rng = new Rng(song.seed ^ SALT ^ shape
                    ^ time * 0x9e3779b97f4a7c15L);
            String[] line = line(rng, p.size());
            for (int k = 0; k < p.size(); k++) {
                notes.add(p.get(k));
                words.add(line[k]);
            }
        }
        int[] n = new int[notes.size()];
        for (int i = 0; i < n.length; i++) n[i] = notes.get(i);
        return new Lyrics(n, words.toArray(new String[0]));
    }

    /** Step intervals and pitch contour of a phrase — its sung shape. */
    static long shape(Score score, List<Integer> phrase) {
        Score.Note first = score.notes.get(phrase.get(0));
        long h = 0xcbf29ce484222325L;
        for (int i : phrase) {
            Score.Note n = score.notes.get(i);
            // An FNV-1a style hash over offsets from the first note, so the same rhythm and
            // contour hash equally in any key or at any position.
            h = (h ^ (n.step - first.step)) * 0x100000001b3L;
            // The +128 keeps a falling interval from colliding with a rising one after the XOR.
            h = (h ^ (n.pitch - first.pitch + 128)) * 0x100000001b3L;
        }
        return h;
    }

    // ----- building the words

    static final String[] NOUNS = {"night", "light", "heart", "rain", "road", "sky", "star", "sea",
            "fire", "dream", "town", "moon", "sun", "street", "wind", "home", "song", "time",
            "way", "hand", "door", "wave", "car", "bay", "lights", "stars", "eyes", "dawn",
            "dusk", "beach", "coast", "glow"};
    static final String[] ADJECTIVES = {"blue", "red", "gold", "wild", "slow", "cold", "warm",
            "bright", "long", "late", "lost", "sweet", "deep", "soft", "last", "pale",
            "dark", "new", "old", "free"};
    static final String[] VERBS = {"stay", "run", "fall", "shine", "dream", "dance", "wait",
            "ride", "sing", "burn", "fly", "glow", "dive", "drift", "sway", "rise"};
    static final String[] ME_VERBS = {"take", "hold", "call", "turn", "shake", "drive", "move",
            "keep", "find", "save"};

    // Pattern words mean: N noun, A adjective, V verb, T me-verb,
    // anything else the line itself.
    private static final String[][] PATTERNS = {
            {"oh"}, {"yeah"},
            {"T", "me"}, {"hold", "on"}, {"oh", "A", "N"},
            {"V", "with", "me"}, {"V", "all", "night"}, {"in", "the", "A", "N"},
            {"we", "V", "on", "and", "on"}, {"T", "me", "to", "the", "N"},
            {"we", "V", "through", "the", "N"}, {"A", "N", "and", "A", "N"},
            {"you", "and", "I", "V", "in", "the", "N"}, {"all", "the", "A", "N", "V", "for", "you"},
            {"one", "more", "N", "on", "the", "A", "N"}, {"T", "me", "close", "in", "the", "A", "N"},
            {"I", "V", "for", "you", "in", "the", "A", "N"}, {"don't", "let", "the", "A", "N", "go"},
    };

    /** Fills a phrase with a line, matching its length. */
    static String[] line(Rng r, int length) {
        List<String> out = new ArrayList<>();
        while (out.size() < length) {
            int left = length - out.size();
            // The longest pattern that fits, and those within two words
            // of it — length follows the melody, not the other way round.
            List<String[]> fit = new ArrayList<>();
            int longest = 0;
            // Only patterns that fit the words still needed are considered; the one-word patterns
            // always fit, so longest is at least 1 when any word is left.
            for (String[] p : PATTERNS) if (p.length <= left) {
                longest = Math.max(longest, p.length);
            }
            for (String[] p : PATTERNS) {
                // One-word patterns are never picked here; a leftover single slot falls through to
                // the oh/yeah branch below.
                if (p.length <= left && p.length >= longest - 2
                        && p.length > 1) {
                    fit.add(p);
                }
            }
            if (fit.isEmpty()) {
                // A gap too small for any pattern: just sing out
                out.add(out.isEmpty() || r.chance(50) ? "oh" : "yeah");
                continue;
            }
            // Each pattern is filled slot by slot, so the line grows by exactly the pattern length
            // and never passes the note count.
            for (String slot : fit.get(r.nextInt(fit.size()))) {
                out.add(switch (slot) {
                    case "N" -> r.pick(NOUNS);
                    case "A" -> r.pick(ADJECTIVES);
                    case "V" -> r.pick(VERBS);
                    case "T" -> r.pick(ME_VERBS);
                    default -> slot;
                });
            }
        }
        return out.toArray(new String[0]);
    }
}
