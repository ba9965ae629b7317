package nl.norlavo.wisp.engine;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

/**
 * Replies: a reply carries a short reference to the quoted message, a hash of
 * who sent it and its content, found again by searching the recent log.
 */
public final class Reply {
    /**
     * Holds only static helpers and constants; never instantiated.
     */
    private Reply() {}

    /** The length of a reference. */
    public static final int REF_BYTES = 3;

    private static final byte[] LABEL = "wisp-ref-v1".getBytes(StandardCharsets.UTF_8);

    public static final int SEARCH_ROWS = 1000;

    /** Which message this is: by whom, and what it is. */
    public static byte[] ref(boolean fromSender, byte[] content) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(LABEL);
            sha.update((byte) (fromSender ? 0 : 1));
            sha.update(content);
            return Arrays.copyOf(sha.digest(), REF_BYTES);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The content a message is referenced by: its attachment unless that is a
     * reply marker, else its voice, else its text.
     */
    public static byte[] content(String text, byte[] voice, byte[] attachment) {
        if (attachment != null && refOf(attachment) == null) {
            return attachment;
        }
        if (voice != null) {
            return Sealed.content(Sealed.KIND_VOICE, voice);
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** The reply kind byte followed by the reference. */
    public static byte[] marker(byte[] ref) {
        byte[] out = new byte[1 + REF_BYTES];
        out[0] = Sealed.KIND_REPLY;
        System.arraycopy(ref, 0, out, 1, REF_BYTES);
        return out;
    }

    /** The ref the attachment is, or null if it isn't a reply marker. */
    public static byte[] refOf(byte[] attachment) {
        if (attachment != null && attachment.length == 1 + REF_BYTES && attachment[0] == Sealed.KIND_REPLY) {
            return Arrays.copyOfRange(attachment, 1, attachment.length);
        }
        return null;
    }

    /** A stored message: its direction and its content. */
    public static final class Row {
        public final boolean outgoing;
        public final byte[] content;

        public Row(boolean outgoing, byte[] content) {
            this.outgoing = outgoing;
            this.content = content;
        }
    }

    /**
     * The stored message a reference is, or -1. Only the recent ones: the ref
     * is three bytes, and a search that can see everything finds something.
     */
    public static int find(List<Row> rows, byte[] ref, boolean carrierOutgoing) {
        int stop = Math.max(0, rows.size() - SEARCH_ROWS);
        for (int i = rows.size() - 1; i >= stop; i--) {
            Row r = rows.get(i);
            if (Arrays.equals(ref(r.outgoing == carrierOutgoing, r.content), ref)) {
                return i;
            }
        }
        return -1;
    }
}
