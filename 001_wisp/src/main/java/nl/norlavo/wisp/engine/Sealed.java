package nl.norlavo.wisp.engine;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import nl.norlavo.wisp.crypto.Frames;

/**
 * What a message is, on the inside of every encrypted frame.
 * <p>
 * A text's content is its UTF-8 when its first byte can't be a kind, so plain
 * text usually takes no extra byte; otherwise a zero byte leads it. Anything
 * else is a kind byte followed by its data. A padding marker ends the content.
 */
public final class Sealed {
    /**
     * Holds only static helpers and constants; never instantiated.
     */
    private Sealed() {}

    /** A text's content with no kind byte in it. */
    public static final int TEXT = 0x00;
    public static final int KIND_DRAWING = 0x01;
    /** A note song. */
    public static final int KIND_SONG = 0x02;
    /** A timer. */
    public static final int KIND_TIMER = 0x03;
    /** Long text. */
    public static final int KIND_TEXT = 0x04;
    public static final int KIND_SECRET = 0x05;
    /** A new number. */
    public static final int KIND_NEW_NUMBER = 0x06;
    public static final int KIND_VOICE = 0x07;
    /** A request to send. */
    public static final int KIND_REQUEST = 0x08;
    /** Several things as one. Its items are never tagged with it. */
    public static final int KIND_SEVERAL = 0x09;
    public static final int KIND_LIST = 0x0A;
    /** A reply-reference: a ref naming the quoted message. */
    public static final int KIND_REPLY = 0x0B;
    /** Reactions: refs and emoji. */
    public static final int KIND_REACTIONS = 0x0C;
    /** What version an address speaks. */
    public static final int KIND_VERSION = 0x0D;

    public static final int KIND_EXTENDED = 0x1F;

    /** The highest kind a valid kind byte holds. */
    public static final int LAST_KIND = KIND_EXTENDED;

    private static final int MARK = 0x80;

    /** A text's content, for anything that knows only wire plaintext. */
    public static byte[] textContent(String text) {
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        if (utf8.length > 0 && (utf8[0] & 0xFF) > KIND_EXTENDED) {
            return utf8;
        }
        byte[] out = new byte[1 + utf8.length];
        System.arraycopy(utf8, 0, out, 1, utf8.length);
        return out;
    }

    /** Any thing's content. */
    public static byte[] content(int kind, byte[] data) {
        if (kind < KIND_DRAWING || kind > LAST_KIND) {
            throw new IllegalArgumentException("Not a kind: " + kind);
        }
        return new Content(kind, data).attachmentBytes();
    }

    /**
     * Pads a content to its frames: the content, the mark, then zeros up to
     * the payload the frames hold, less the 52 bytes they add themselves.
     */
    public static byte[] pad(byte[] content) {
        byte[] out = new byte[Frames.sealedPayloadBytes(content.length)
                - 52];
        System.arraycopy(content, 0, out, 0, content.length);
        out[content.length] = (byte) MARK;
        return out;
    }

    /** Just the mark, no filling: one byte more than its content. */
    public static byte[] unpadded(byte[] content) {
        byte[] out = Arrays.copyOf(content, content.length + 1);
        out[content.length] = (byte) MARK;
        return out;
    }

    /** SMS frames a content takes sealed. */
    public static int smsCount(byte[] content) {
        return Frames.sealedSmsCount(content.length);
    }

    /** Strips and classifies padded plaintext. */
    public static Content open(byte[] plain) {
        // Only what fills its frames exactly can be padded plaintext.
        if (!Frames.fills(plain.length + 52)) {
            throw new IllegalArgumentException("Not padded to its frames");
        }
        int end = plain.length - 1;
        // Zero bytes in the content itself stay, because the search stops at the last nonzero
        // byte, which must be the mark.
        while (end >= 0 && plain[end] == 0) {
            end--;
        }
        if (end < 0 || (plain[end] & 0xFF) != MARK) {
            throw new IllegalArgumentException("No padding marker");
        }
        return content(Arrays.copyOf(plain, end));
    }

    /** A marked content without padding. */
    public static Content openUnpadded(byte[] plain) {
        if (plain.length == 0 || (plain[plain.length - 1] & 0xFF) != MARK) {
            throw new IllegalArgumentException("Not an unpadded plaintext");
        }
        return content(Arrays.copyOf(plain, plain.length - 1));
    }

    /**
     * A first byte between LAST_KIND + 1 and 0xFF is bare text. Zero means escaped text. Any other
     * value is a kind, including values with no constant defined.
     */
    private static Content content(byte[] content) {
        if (content.length == 0) {
            throw new IllegalArgumentException("Empty");
        }
        int first = content[0] & 0xFF;
        if (first > LAST_KIND) {
            return new Content(TEXT, content);
        }
        if (first == TEXT) {
            // A text whose first byte could be read as a kind: drop the leading zero.
            return new Content(TEXT, Arrays.copyOfRange(content, 1, content.length));
        }
        return new Content(first, Arrays.copyOfRange(content, 1, content.length));
    }

    public static final class Content {
        public final int kind;
        public final byte[] data;

        public Content(int kind, byte[] data) {
            this.kind = kind;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }

        /** The kind byte followed by the data. */
        public byte[] attachmentBytes() {
            byte[] out = new byte[1 + data.length];
            out[0] = (byte) kind;
            System.arraycopy(data, 0, out, 1, data.length);
            return out;
        }
    }
}
