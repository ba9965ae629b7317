package nl.norlavo.wisp.crypto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The text inside a QR code for a handshake message.
 *
 * <p>A whole code is "WISP" + format version + ":" + base64(message). A part of a message
 * shown as several smaller codes is "WISP" + version + "." + id + "." + index + "." + total
 * + ":" + base64(chunk), where the id is taken from the message's hash, so every part of one
 * message carries the same id.
 */
public final class QrCodec {

    private static final String MARK = "WISP";
    /** The format version; a code with another one is recognised but not read. */
    static final int VERSION = 1;

    /** Mark, version, then ":" for a whole code or "." for a part. */
    private static final Pattern OURS = Pattern.compile("WISP([0-9]{1,3})([:.])(.*)", Pattern.DOTALL);
    /** The rest of a part after its "WISP1.": id, index, total, then the chunk. */
    private static final Pattern PART = Pattern.compile("([0-9a-f]{8})\\.([0-9]{1,3})\\.([0-9]{1,3}):(.*)", Pattern.DOTALL);

    /**
     * The codes are written without padding. The basic decoder also accepts unpadded input, so
     * both padded and unpadded text decode.
     */
    private static final Base64.Encoder ENCODER = Base64.getEncoder().withoutPadding();
    private static final Base64.Decoder DECODER = Base64.getDecoder();

    private QrCodec() {}

    public static String encode(byte[] message) {
        return MARK + VERSION + ":" + ENCODER.encodeToString(message);
    }

    /** The message of one whole code of ours; null for anything else, parts included. */
    public static byte[] decode(String scanned) {
        Matcher m = ours(scanned);
        if (m == null || !m.group(2).equals(":")) return null;
        byte[] message = base64(m.group(3));
        // An empty message is no handshake.
        return message == null || message.length == 0 ? null : message;
    }

    /** A whole code or a part that is ours, but of another format version. */
    public static boolean fromOtherVersion(String scanned) {
        if (scanned == null) return false;
        Matcher m = OURS.matcher(scanned);
        // The version group is 1 to 3 digits, so parseInt cannot overflow.
        return m.matches() && Integer.parseInt(m.group(1)) != VERSION;
    }

    /** The message as n parts of about equal size, each the text of a smaller code. */
    public static List<String> encodeParts(byte[] message, int n) {
        if (n < 1 || n > 255) throw new IllegalArgumentException("1 to 255 parts");
        String id = idOf(message);
        // Ceiling division: 1327 bytes in 4 parts gives three of 332 bytes and one of 331.
        int size = (message.length + n - 1) / n;
        List<String> parts = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // With more parts than bytes the last parts are empty. Example: 3 bytes in 5 parts
            // gives size 1, and parts 3 and 4 are empty. The min calls keep from and to within
            // range.
            int from = Math.min(message.length, i * size);
            int to = Math.min(message.length, from + size);
            byte[] chunk = Arrays.copyOfRange(message, from, to);
            // The index counts from 0. The total equals n on every part.
            parts.add(MARK + VERSION + "." + id + "." + i + "." + n + ":" + ENCODER.encodeToString(chunk));
        }
        return parts;
    }

    /** One part of ours; null when the text is not a part of this version. */
    public static Part parsePart(String scanned) {
        Matcher m = ours(scanned);
        if (m == null || !m.group(2).equals(".")) return null;
        Matcher p = PART.matcher(m.group(3));
        if (!p.matches()) return null;
        int index = Integer.parseInt(p.group(2));
        int total = Integer.parseInt(p.group(3));
        // These bounds keep the index inside the array Assembler allocates from total. The regex
        // alone allows indexes up to 999.
        if (total < 1 || total > 255 || index >= total) return null;
        byte[] chunk = base64(p.group(4));
        // An empty chunk is accepted, because encodeParts can produce empty trailing parts.
        return chunk == null ? null : new Part(p.group(1), index, total, chunk);
    }

    /** One part of a message shown as several codes. */
    public static final class Part {
        /** The same for all parts of one message. */
        public final String id;
        /** From 0 to total - 1. */
        public final int index;
        public final int total;
        final byte[] chunk;

        Part(String id, int index, int total, byte[] chunk) {
            this.id = id;
            this.index = index;
            this.total = total;
            this.chunk = chunk;
        }
    }

    /** Collects the parts of one message in any order; a part of another message starts over. */
    public static final class Assembler {
        private String id;
        private byte[][] chunks = new byte[0][];

        public void add(Part part) {
            // A different total also starts over. That keeps the array at part.total slots, so
            // part.index always fits.
            if (!part.id.equals(id) || part.total != chunks.length) {
                id = part.id;
                chunks = new byte[part.total][];
            }
            // A part scanned twice overwrites its own slot, so have() does not count it twice.
            chunks[part.index] = part.chunk;
        }

        /** Parts in hand. */
        public int have() {
            int n = 0;
            for (byte[] c : chunks) if (c != null) n++;
            return n;
        }

        /** Parts expected; 0 before any part. */
        public int total() {
            return chunks.length;
        }

        /** The whole message, or null until every part is in. */
        public byte[] message() {
            if (chunks.length == 0 || have() < chunks.length) return null;
            // Chunks are joined in index order, whatever order they were scanned in.
            return Handshake.concat(chunks);
        }
    }

    /** Mark, version and separator matched for this version; null otherwise. */
    private static Matcher ours(String scanned) {
        if (scanned == null) return null;
        Matcher m = OURS.matcher(scanned);
        return m.matches() && Integer.parseInt(m.group(1)) == VERSION ? m : null;
    }

    private static byte[] base64(String text) {
        try {
            return DECODER.decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Eight hex digits of the message's SHA-256. */
    private static String idOf(byte[] message) {
        // 4 bytes give 8 lower-case hex digits, which is the form PART accepts.
        return HexFormat.of().formatHex(Handshake.sha256(message), 0, 4);
    }
}
