package nl.norlavo.wisp.engine;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * A secret: a label and a secret text, such as a password or key.
 * <p>
 * Data: one version byte, label length, label, the secret to the end.
 * <p>
 * The copy expires seven days after it was sent.
 */
public final class Secret {
    /**
     * Only version 1 is parsed; any other first byte makes parse return null.
     */
    public static final int VERSION = 1;

    /** Bounds the label's bytes, not its characters. */
    public static final int MAX_LABEL_BYTES = 40;

    public static final int MAX_SECRET_BYTES = 1000;

    public static final long EXPIRES_AFTER_MS = 7L * 24 * 3600 * 1000L;

    /** The secret kind followed by a zero byte: the secret has been spent. */
    public static final byte[] SPENT = {Attachment.KIND_SECRET, 0};

    public final String label, secret;

    /**
     * A null label becomes empty and labels are trimmed. The secret must be 1 to 1000 UTF-8 bytes;
     * a null secret counts as 0 bytes and is rejected.
     */
    public Secret(String label, String secret) {
        this.label = label == null ? "" : label.trim();
        this.secret = secret;
        if (this.label.getBytes(StandardCharsets.UTF_8).length > MAX_LABEL_BYTES) {
            throw new IllegalArgumentException("Label too long");
        }
        int bytes = secret == null ? 0 : secret.getBytes(StandardCharsets.UTF_8).length;
        if (bytes == 0 || bytes > MAX_SECRET_BYTES) {
            throw new IllegalArgumentException("Secret empty or too long");
        }
    }

    public byte[] serialize() {
        byte[] l = label.getBytes(StandardCharsets.UTF_8);
        byte[] s = secret.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[2 + l.length + s.length];
        out[0] = VERSION;
        // Fits one byte because the label is capped at 40 bytes.
        out[1] = (byte) l.length;
        System.arraycopy(l, 0, out, 2, l.length);
        System.arraycopy(s, 0, out, 2 + l.length, s.length);
        return out;
    }

    /**
     * Returns null, never throws, on a wrong version, an oversized label, no secret bytes, invalid
     * UTF-8 or a secret over the limit.
     */
    public static Secret parse(byte[] data) {
        if (data.length < 3 || data[0] != VERSION) {
            return null;
        }
        int l = data[1] & 0xFF;
        // Requires at least one byte of secret after the label.
        if (l > MAX_LABEL_BYTES || 2 + l >= data.length) {
            return null;
        }
        try {
            return new Secret(utf8(data, 2, l), utf8(data, 2 + l, data.length - 2 - l));
        } catch (IllegalArgumentException | CharacterCodingException tornOrTooLong) {
            return null;
        }
    }

    /** The spent marker followed by the moment it was spent. */
    public static byte[] spentAt(long goneAt) {
        return java.nio.ByteBuffer.allocate(10).put(SPENT).putLong(goneAt).array();
    }

    public static boolean isSpent(byte[] data) {
        return (data.length == 1 || data.length == 9) && data[0] == 0x00;
    }

    /** The label as shown for a received secret. */
    public String label() {
        return receivedLabel(label);
    }

    public static String receivedLabel(String label) {
        return label.isEmpty() ? "🔑 Secret" : "🔑 Secret · " + label;
    }

    /** The left-behind record, in the first person. */
    public static String openedLabel(String label) {
        return label.isEmpty() ? "🔑 You opened a secret"
                : "🔑 You opened the secret “" + label + "”";
    }

    public static String expiredLabel(String label) {
        return label.isEmpty() ? "🔑 A secret expired unopened"
                : "🔑 The secret “" + label + "” expired unopened";
    }

    public static String sentLabel(String label) {
        return label.isEmpty() ? "🔑 Secret sent" : "🔑 Secret sent · " + label;
    }

    /**
     * Strict decoding: malformed bytes throw instead of turning into replacement characters.
     */
    private static String utf8(byte[] b, int from, int length) throws CharacterCodingException {
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(java.nio.ByteBuffer.wrap(b, from, length))
                .toString();
    }
}
