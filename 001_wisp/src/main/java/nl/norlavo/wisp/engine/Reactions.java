/*
 * Packs a list of reactions into one byte string and reads it back, where each reaction is a
 * fixed-size ref (Reply.REF_BYTES, three bytes) plus one UTF-8 emoji. The Reaction constructor is
 * the single gate: both data() and parse() go through it, so every encoded emoji fits the single
 * length byte. Stored is a separate record kept per reaction, holding a direction flag, a waiting
 * flag and a long alongside the ref and emoji.
 */
package nl.norlavo.wisp.engine;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reactions: each names a message by its ref and carries one emoji.
 */
public final class Reactions {
    private Reactions() {}

    /**
     * Room for the heavy emoji (flag sequences, combining marks, skin tones)
     * without letting one weigh too much.
     */
    public static final int MAX_EMOJI_BYTES = 32;

    /** Quick reactions: thumbs up, heart, laugh, wow, cry, pray. */
    public static final List<String> QUICK = List.of("👍", "❤️", "😂", "😮", "😢", "🙏");

    /** What one reaction commits to: the reacted message, and the emoji. */
    public static final class Reaction {
        public final byte[] ref;
        public final String emoji;

        /**
         * A ref of any other length throws, as does an emoji over 32 UTF-8 bytes. The ref is
         * cloned, so later changes to the caller's array don't reach this reaction.
         */
        public Reaction(byte[] ref, String emoji) {
            if (ref.length != Reply.REF_BYTES) {
                throw new IllegalArgumentException("ref " + ref.length);
            }
            if (emoji.getBytes(StandardCharsets.UTF_8).length > MAX_EMOJI_BYTES) {
                throw new IllegalArgumentException("emoji");
            }
            this.ref = ref.clone();
            this.emoji = emoji;
        }

        /**
         * The encoded length in data(): for example "👍" is 4 UTF-8 bytes, so 3 + 1 + 4 = 8.
         */
        public int size() {
            return Reply.REF_BYTES + 1 + emoji.getBytes(StandardCharsets.UTF_8).length;
        }

        @Override
        public boolean equals(Object o) {
            // Compares ref contents rather than array identity, so a reaction parsed from bytes
            // equals the one that was encoded.
            return o instanceof Reaction r && Arrays.equals(r.ref, ref) && r.emoji.equals(emoji);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(ref) * 31 + emoji.hashCode();
        }
    }

    /** ref, emoji length, emoji — repeated for every reaction. */
    public static byte[] data(List<Reaction> reactions) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Reaction r : reactions) {
            byte[] e = r.emoji.getBytes(StandardCharsets.UTF_8);
            out.write(r.ref, 0, Reply.REF_BYTES);
            // write(int) keeps only the low 8 bits, which is enough because the constructor caps
            // the emoji at 32 bytes. An empty list yields an empty array, which parse() rejects.
            out.write(e.length);
            out.write(e, 0, e.length);
        }
        return out.toByteArray();
    }

    public static List<Reaction> parse(byte[] data) {
        List<Reaction> out = new ArrayList<>();
        int at = 0;
        while (at < data.length) {
            // Each entry needs at least its ref and its length byte; fewer remaining bytes means
            // the data was cut off.
            if (data.length - at < Reply.REF_BYTES + 1) {
                throw new IllegalArgumentException("Cut off");
            }
            byte[] ref = Arrays.copyOfRange(data, at, at + Reply.REF_BYTES);
            int n = data[at + Reply.REF_BYTES] & 0xFF;
            at += Reply.REF_BYTES + 1;
            // The length is checked against the cap and against what remains before decoding.
            // Malformed UTF-8 turns into replacement characters, which can grow past 32 bytes and
            // then make the constructor throw.
            if (n > MAX_EMOJI_BYTES || n > data.length - at) {
                throw new IllegalArgumentException("Emoji");
            }
            out.add(new Reaction(ref, new String(data, at, n, StandardCharsets.UTF_8)));
            at += n;
        }
        // Non-empty input always yields at least one reaction, so this rejects only an empty
        // array.
        if (out.isEmpty()) {
            throw new IllegalArgumentException("No reactions");
        }
        return out;
    }

    /** A stored reaction to a message. */
    public static final class Stored {
        public final byte[] ref;
        public final boolean mine;
        public final String emoji;
        public final boolean waiting;
        public final long at;

        /**
         * Unlike Reaction, this checks neither the ref length nor the emoji size. Only the ref is
         * cloned.
         */
        public Stored(byte[] ref, boolean mine, String emoji, boolean waiting, long at) {
            this.ref = ref.clone();
            this.mine = mine;
            this.emoji = emoji;
            this.waiting = waiting;
            this.at = at;
        }
    }
}
