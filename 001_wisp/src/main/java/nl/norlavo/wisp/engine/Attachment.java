package nl.norlavo.wisp.engine;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import nl.norlavo.wisp.compress.TextCompression;
import nl.norlavo.wisp.compress.TextModel;
import nl.norlavo.wisp.crypto.Frames;
import nl.norlavo.wisp.drawing.Drawing;
import nl.norlavo.wisp.lists.ListText;
import nl.norlavo.wisp.music.Song;

/**
 * What a sent message carries besides plain text: a kind byte, then the body of that kind.
 */
public final class Attachment {

    /** A drawing. */
    public static final int KIND_DRAWING = 1;

    /** A song. */
    public static final int KIND_SONG = 2;

    /** A change to the disappearing-messages timer. */
    public static final int KIND_TIMER = 3;

    /** Text compressed with a {@link TextModel}, the model's number first. */
    public static final int KIND_TEXT = 4;

    /** A secret note. */
    public static final int KIND_SECRET = 5;

    /** A list. */
    public static final int KIND_LIST = 10;

    /** A notice; see {@link #notice(int)}. */
    public static final int KIND_NOTICE = 240;

    /** What a {@link #KIND_NOTICE} can say. */
    public static final int NOTICE_DISGUISED = 1;

    public static final int NOTICE_IN_PERSON = 2;

    public static final int NOTICE_SHARED_SETUP = 3;

    /** Shown for an attachment this build can't read. */
    public static final String NEWER_LABEL =
            "This message needs a newer version of Hibbem. It's kept here and appears after you update.";

    public static final String NEWER_UNKEPT_LABEL =
            "Sent with a newer version of Hibbem. Update Hibbem, then ask them to send it again.";

    public final int kind;
    public final byte[] data;

    /** A notice with no body. */
    public static byte[] notice() {
        return new byte[]{ (byte) KIND_NOTICE };
    }

    public static byte[] notice(int what) {
        return new byte[]{ (byte) KIND_NOTICE, (byte) what };
    }

    /**
     * Matches only the two-byte form; the bodiless notice() never matches any value.
     */
    public static boolean isNotice(byte[] stored, int what) {
        return stored != null && stored.length == 2 && (stored[0] & 0xFF) == KIND_NOTICE
                && (stored[1] & 0xFF) == what;
    }

    public Attachment(int kind, byte[] data) {
        if (kind < 1 || kind > 255) throw new IllegalArgumentException("kind " + kind);
        this.kind = kind;
        // Copied so later changes to the caller's array don't alter what serialize sends.
        this.data = data.clone();
    }

    /** What gets sealed: a kind byte in front, then the body. */
    public byte[] serialize() {
        byte[] out = new byte[1 + data.length];
        out[0] = (byte) kind;
        System.arraycopy(data, 0, out, 1, data.length);
        return out;
    }

    public static Attachment parse(byte[] plain) {
        // A zero kind byte is refused; kinds above 255 can't occur since the byte is read
        // unsigned.
        if (plain.length < 1 || plain[0] == 0) throw new IllegalArgumentException("Not an attachment");
        return new Attachment(plain[0] & 0xFF, Arrays.copyOfRange(plain, 1, plain.length));
    }

    /** The drawing it carries, or null. */
    public Drawing drawing() {
        if (kind != KIND_DRAWING) return null;
        try {
            return Drawing.parse(data);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The song it carries, or null. */
    public Song song() {
        if (kind != KIND_SONG) return null;
        try {
            var song = Song.parse(data);
            return song.playable() ? song : null; // only a playable song counts
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The timer change it carries, or null. */
    public Disappearing.Message timer() {
        return kind == KIND_TIMER ? Disappearing.parse(data) : null;
    }

    /** The secret note it carries, or null. */
    public Secret secret() {
        return kind == KIND_SECRET ? Secret.parse(data) : null;
    }

    public static boolean isSecret(byte[] stored) {
        return stored != null && stored.length > 0 && (stored[0] & 0xFF) == KIND_SECRET;
    }

    /** Whether the stored content shows as a system line rather than as a message. */
    public static boolean systemLine(byte[] stored, boolean outgoing) {
        if (stored == null || stored.length == 0) return false;
        int kind = stored[0] & 0xFF;
        // Timer changes and notices are always system lines, whoever sent them.
        if (kind == KIND_TIMER || kind == KIND_NOTICE) return true;
        // a list is a line unless it's a snapshot or carries a note
        if (kind == KIND_LIST) {
            byte[] bytes = Arrays.copyOfRange(stored, 1, stored.length);
            return !ListText.isSnapshot(bytes)
                    && !ListText.hasNote(bytes);
        }
        // Only a received secret that's been spent turns into a line; our own sent secrets stay
        // messages.
        return kind == KIND_SECRET && !outgoing
                && Secret.isSpent(Arrays.copyOfRange(stored, 1, stored.length));
    }

    /** When a spent secret went, stored as a long after the kind byte and a zero byte; zero otherwise. */
    public static long secretGoneAt(byte[] stored) {
        // Exactly ten bytes: kind, a zero marker, then an 8-byte big-endian time; any other shape
        // gives zero.
        return stored != null && stored.length == 10 && (stored[0] & 0xFF) == KIND_SECRET
                && stored[1] == 0
                ? ByteBuffer.wrap(stored, 2, 8).getLong() : 0;
    }

    /** Whether this is a secret note that has already been opened. */
    public boolean spentSecret() {
        return kind == KIND_SECRET && Secret.isSpent(data);
    }

    /**
     * The text compressed, or null when that wouldn't take fewer SMS than sending it plain.
     */
    public static Attachment compressedText(String text) {
        int plain = text.getBytes(StandardCharsets.UTF_8).length;
        int asText = Frames.sealedSmsCount(Sealed.textContent(text).length);
        // A text that already fits one SMS can't get smaller, and texts over 4096 UTF-8 bytes skip
        // the compression pass.
        if (asText == 1 || plain > TextCompression.MAX_BYTES) return null; // one segment can't be beaten, long texts stay plain

        TextModel model = TextModel.one();
        byte[] coded = TextCompression.compress(model, text);
        byte[] data = new byte[1 + coded.length];
        data[0] = (byte) model.number; // the model's number first
        System.arraycopy(coded, 0, data, 1, coded.length);
        // Compression must save a whole SMS; merely fewer bytes within the same count still sends
        // plain.
        return smsCount(data.length) < asText ? new Attachment(KIND_TEXT, data) : null;
    }

    /** Whether this is compressed text in a model this build has. */
    public boolean textModelKnown() {
        return kind == KIND_TEXT && data.length >= 1 && TextModel.byNumber(data[0] & 0xFF) != null;
    }

    /** The words carried, or null when no model this build has decodes them. */
    public String text() {
        if (!textModelKnown()) return null;
        try {
            return TextCompression.decompress(TextModel.byNumber(data[0] & 0xFF),
                    Arrays.copyOfRange(data, 1, data.length));
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    /** A line describing the attachment, falling back to {@link #NEWER_LABEL}. */
    public String label() {
        // Tried in this order; each accessor returns null for other kinds, so at most one matches.
        String text = text();
        if (text != null) return text;
        Drawing drawing = drawing();
        if (drawing != null) return drawing.label();
        Song song = song();
        if (song != null) return song.label();
        Secret secret = secret();
        if (secret != null) return secret.label();
        if (kind == KIND_LIST) {
            String label = ListText.labelOf(data);
            if (label != null) return label;
        }
        Disappearing.Message timer = timer();
        if (timer != null) return Disappearing.label(timer);
        // Also reached for a known kind whose body failed to parse, or whose text model is
        // unknown.
        return NEWER_LABEL; // a kind this build can't read
    }

    /** How many SMS a sealed attachment with this many body bytes takes. */
    public static int smsCount(int dataBytes) {
        // The extra byte is the kind byte serialize puts in front.
        return Frames.sealedSmsCount(1 + dataBytes);
    }
}
