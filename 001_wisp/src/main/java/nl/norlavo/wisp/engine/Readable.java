package nl.norlavo.wisp.engine;

import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import nl.norlavo.wisp.compress.TextCompression;
import nl.norlavo.wisp.compress.TextModel;
import nl.norlavo.wisp.crypto.Frames;

/**
 * A message sent as ordinary SMS: each part is framed as "#w", then Base64 of
 * the header byte, the text model's number and the compressed text.
 */
public final class Readable {
    /**
     * Holds only static helpers and constants; never instantiated.
     */
    private Readable() {}

    /** The frame's first byte, identifying the text. */
    static final int HEADER = 0x2B;

    /**
     * How much a part may weigh once compressed, leaving room for the two
     * frame bytes within one SMS.
     */
    static final int MAX_CODED = (Frames.SMS_CHARS - "#w".length()) * 3 / 4 - 2;

    private static final Base64.Encoder ENCODER = Base64.getEncoder().withoutPadding();
    private static final Base64.Decoder DECODER = Base64.getDecoder();

    /** Each part as its own framed SMS. */
    public static List<String> frames(String text) {
        List<String> out = new ArrayList<>();
        for (String part : parts(text)) {
            out.add(frame(part));
        }
        return out;
    }

    /**
     * The SMS-sized parts: as much as fits, cut back to the last space when
     * that space lies past the middle of the part.
     */
    public static List<String> parts(String text) {
        List<String> out = new ArrayList<>();
        String rest = text.strip();
        while (!rest.isEmpty()) {
            int[] cps = rest.codePoints().toArray();
            int n = fitting(cps);
            String part = new String(cps, 0, n);
            if (n < cps.length) {
                int space = part.lastIndexOf(' ');
                // Only cut back to a space past the middle, so that a long word near the start
                // can't leave a part half empty.
                if (space > part.length() / 2) {
                    part = part.substring(0, space);
                }
            }
            out.add(part.strip());
            rest = rest.substring(part.length()).strip();
        }
        return out;
    }

    public static int smsCount(String text) {
        return parts(text).size();
    }

    /**
     * Characters still to be typed before the message needs another SMS,
     * estimated by extending the last part with its own characters.
     */
    public static int charsLeft(String text) {
        List<String> parts = parts(text);
        if (parts.isEmpty()) {
            return 0;
        }
        String last = parts.get(parts.size() - 1);
        int[] chars = last.codePoints().toArray();
        int lo = 0, hi = 1;
        while (hi < 1024 && coded(extended(last, chars, hi)).length <= MAX_CODED) {
            lo = hi;
            hi *= 2;
        }
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (coded(extended(last, chars, mid)).length <= MAX_CODED) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /** Null if the sms isn't one of ours. */
    public static String open(String sms) {
        if (sms == null || !sms.startsWith("#w") || sms.length() > Frames.SMS_CHARS) {
            return null;
        }
        byte[] f;
        try {
            f = DECODER.decode(sms.substring("#w".length()));
        } catch (IllegalArgumentException notOurs) {
            return null;
        }
        // At least the header byte, the model number and one byte of compressed text.
        if (f.length < 3 || (f[0] & 0xFF) != HEADER) {
            return null;
        }
        TextModel model = TextModel.byNumber(f[1] & 0xFF);
        if (model == null) {
            return null;
        }
        try {
            String text = TextCompression.decompress(model, Arrays.copyOfRange(f, 2, f.length));
            return text.isBlank() ? null : text;
        } catch (CharacterCodingException ruined) {
            return null;
        }
    }

    /**
     * Throws if the compressed part exceeds MAX_CODED. Parts from parts() always fit, unless a
     * single code point alone is too large.
     */
    public static String frame(String part) {
        byte[] coded = coded(part);
        if (coded.length > MAX_CODED) {
            throw new IllegalArgumentException("A part doesn't fit one SMS");
        }
        byte[] f = new byte[2 + coded.length];
        f[0] = HEADER;
        f[1] = (byte) TextModel.one().number;
        System.arraycopy(coded, 0, f, 2, coded.length);
        return "#w" + ENCODER.encodeToString(f);
    }

    private static byte[] coded(String text) {
        return TextCompression.compress(TextModel.one(), text);
    }

    /**
     * Returns the most code points whose compression fits, never less than 1, so parts() always
     * makes progress. The final loop steps back when the binary search lands on a length that
     * doesn't fit.
     */
    private static int fitting(int[] cps) {
        if (coded(new String(cps, 0, cps.length)).length <= MAX_CODED) {
            return cps.length;
        }
        int lo = 1, hi = cps.length;
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (coded(new String(cps, 0, mid)).length <= MAX_CODED) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        while (lo > 1 && coded(new String(cps, 0, lo)).length > MAX_CODED) {
            lo--;
        }
        return lo;
    }

    /**
     * Appends more code points, cycling through chars. Callers pass non-empty chars, since parts()
     * never returns an empty part.
     */
    private static String extended(String text, int[] chars, int more) {
        StringBuilder b = new StringBuilder(text.length() + more * 2).append(text);
        for (int i = 0; i < more; i++) {
            b.appendCodePoint(chars[i % chars.length]);
        }
        return b.toString();
    }
}
