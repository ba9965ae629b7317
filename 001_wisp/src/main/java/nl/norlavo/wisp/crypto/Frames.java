package nl.norlavo.wisp.crypto;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Wisp frame format. An SMS is "#w" + base64(frame):
 *  byte0       = version(3 bits)=1 | multipart(0x10) | type(low 4 bits)
 *  single-part: byte0 followed by the payload.
 *  multipart  : byte0, 3-byte message id, part index, part total, then the chunk payload.
 *               For TYPE_MASKED_CHUNK the total byte holds the mask variant instead.
 */
public final class Frames {

    public static final String PREFIX = "#w";
    public static final int SMS_CHARS = 160;

    /** Raw bytes per frame that fit one SMS as base64 after the prefix. */
    static final int MAX_BYTES = (SMS_CHARS - PREFIX.length()) * 3 / 4;
    /** Bytes per single-part frame payload (after the header byte). */
    public static final int SINGLE_PAYLOAD = MAX_BYTES - 1;
    /** Bytes per part of a multi-part message (1 header + 3 msgid + index + total = 6). */
    public static final int CHUNK_PAYLOAD = MAX_BYTES - 6;

    static final int VERSION = 1;
    public static final int TYPE_MESSAGE = 1;
    public static final int TYPE_HANDSHAKE_INIT = 2;
    public static final int TYPE_HANDSHAKE_RESPONSE = 3;
    public static final int TYPE_RESEND_REQUEST = 4;
    public static final int TYPE_CONFIRM = 5;
    public static final int TYPE_CODE = 6;
    public static final int TYPE_VOICE = 7;
    public static final int TYPE_MASKED_CHUNK = 8;
    public static final int TYPE_ATTACHMENT = 9;
    public static final int TYPE_SEALED = 10;
    public static final int TYPE_READABLE = 11;
    public static final int TYPE_RESUME = 12;

    /** Highest type this release parses; higher types come from a newer release. */
    static final int TYPE_LAST = TYPE_SEALED;

    public static final byte SEALED_AAD = 42;
    private static final Base64.Encoder ENCODER = Base64.getEncoder().withoutPadding();
    private static final Base64.Decoder DECODER = Base64.getDecoder();
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    /** Major version marked in the final base64 character of frames whose length is 1 mod 3. */
    public static final int MAJOR = 2;

    private Frames() {}

    /** Wraps a sealed ciphertext as a single-part sealed frame without parsing. */
    public static Frame unframed(byte[] ciphertext) {
        return new Frame(TYPE_SEALED, false, -1, 0, 1, ciphertext);
    }

    /** Build the right frame shape by size: one frame if it fits, else multi-part. */
    public static Encoded encode(int type, byte[] payload, java.security.SecureRandom random) {
        // Sealed payloads must be exactly 117 bytes or a multiple of 112 from 224 to 28560. As a
        // result, every sealed SMS is a full 160 characters.
        if (type == TYPE_SEALED && !fills(payload.length)) {
            // Refusing keeps a caller from transmitting an unpadded, size-leaky sealed frame.
            throw new IllegalArgumentException("A sealed payload fills its frames: pad the plaintext (engine.Sealed)");
        }
        // A payload of exactly 117 bytes still goes out as a single part. An empty payload yields
        // a header-only frame, which parse() rejects as too short.
        if (payload.length <= SINGLE_PAYLOAD) {
            byte[] f = new byte[1 + payload.length];
            f[0] = header(type, false);
            System.arraycopy(payload, 0, f, 1, payload.length);
            List<String> one = new java.util.ArrayList<>(1);
            one.add(text(f));
            return new Encoded(-1, one);
        }
        // Ceiling division. For example, a 300-byte payload needs (300 + 111) / 112 = 3 parts.
        int total = (payload.length + CHUNK_PAYLOAD - 1) / CHUNK_PAYLOAD;
        // The part count must fit the one-byte total field.
        if (total > 0xff) throw new IllegalArgumentException("Payload too large for SMS");
        // The random 24-bit id groups parts on the receiving side. Ids are not checked for
        // uniqueness.
        int id = random.nextInt(1 << 24);
        List<String> parts = new java.util.ArrayList<>(total);
        for (int i = 0; i < total; i++) {
            int from = i * CHUNK_PAYLOAD;
            int len = Math.min(CHUNK_PAYLOAD, payload.length - from);
            byte[] f = new byte[6 + len];
            f[0] = header(type, true);
            f[1] = (byte) (id >> 16);
            f[2] = (byte) (id >> 8);
            f[3] = (byte) id;
            f[4] = (byte) i;
            f[5] = (byte) total;
            System.arraycopy(payload, from, f, 6, len);
            parts.add(text(f));
        }
        return new Encoded(id, parts);
    }

    static String withMajor(byte[] f) {
        return text(f);
    }

    /** base64 a frame for the SMS prefix. When the frame length is 1 mod 3, the last base64
     *  character has spare low bits; one of them is set to carry the major version. */
    private static String text(byte[] f) {
        String b64 = ENCODER.encodeToString(f);
        if (f.length % 3 != 1) return PREFIX + b64;
        // One base64 character leaves 4 spare low bits after the final byte. Setting bit 1 encodes
        // MAJOR (2) there, and the decoder still yields the same bytes.
        int last = ALPHABET.indexOf(b64.charAt(b64.length() - 1)) | 2;
        return PREFIX + b64.substring(0, b64.length() - 1) + ALPHABET.charAt(last);
    }

    /** Major version an SMS declares in its final base64 character, or -1 if it doesn't parse
     *  or its base64 length leaves no spare bits. */
    public static int major(String sms) {
        if (parse(sms) == null) return -1;
        String b64 = sms.substring(PREFIX.length());
        // A frame of length 1 mod 3 gives an unpadded base64 length of 2 mod 4. Other lengths have
        // no spare bits.
        if (b64.length() % 4 != 2) return -1;
        // Reads the 4 spare bits. For a frame built by text() this gives 2.
        return ALPHABET.indexOf(b64.charAt(b64.length() - 1)) & 0x0f;
    }

    /** Whether a payload of this size exactly fills one frame or a whole number (2..255)
     *  of multipart chunks. */
    public static boolean fills(int payloadBytes) {
        // Two parts is the minimum multipart count, since a single-part frame holds 117 bytes,
        // more than one chunk's 112.
        return payloadBytes == SINGLE_PAYLOAD
            || (payloadBytes >= 2 * CHUNK_PAYLOAD
                && payloadBytes <= 255 * CHUNK_PAYLOAD
                && payloadBytes % CHUNK_PAYLOAD == 0);
    }

    /** A sealed message's cheapest filling payload size (content + 1 byte + 52 bytes overhead). */
    public static int sealedPayloadBytes(int contentBytes) {
        // For example, 10 content bytes give a minimum of 63, which pads to 117 (one SMS). 100
        // content bytes give 153, which rounds up to 224 (two parts).
        int least = contentBytes + 1 + 52;
        // Any minimum from 118 to 224 rounds up to 224. This agrees with fills(), which has no
        // one-chunk multipart size.
        if (least <= SINGLE_PAYLOAD) return SINGLE_PAYLOAD;
        return ((least + CHUNK_PAYLOAD - 1) / CHUNK_PAYLOAD) * CHUNK_PAYLOAD;
    }

    public static int sealedSmsCount(int contentBytes) {
        int payload = sealedPayloadBytes(contentBytes);
        return payload == SINGLE_PAYLOAD ? 1 : payload / CHUNK_PAYLOAD;
    }

    /** Number of SMS a plaintext of this size splits into (with 52 bytes of overhead). */
    public static int smsCount(int plaintextBytes) {
        // For example, 65 plaintext bytes give 117 (one SMS), while 66 bytes give 118, which needs
        // 2 parts.
        int payload = plaintextBytes + 52;
        if (payload <= SINGLE_PAYLOAD) return 1;
        return (payload + CHUNK_PAYLOAD - 1) / CHUNK_PAYLOAD;
    }

    /** Parse one SMS; null if it isn't a plausible current frame. */
    public static Frame parse(String sms) {
        // The length is capped at 160 characters because a frame is meant to fit a single SMS.
        if (sms == null || !sms.startsWith(PREFIX) || sms.length() > SMS_CHARS) return null;
        byte[] f;
        try {
            f = DECODER.decode(sms.substring(PREFIX.length()));
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Requires at least one byte after the header. The top 3 bits of byte 0 hold the version.
        if (f.length < 2 || ((f[0] & 0xff) >> 5) != VERSION) return null;
        int type = f[0] & 0x0f;
        if (type < 1 || type > TYPE_LAST || retired(type)) return null;
        // A sealed frame always fills a whole SMS.
        if (type == TYPE_SEALED && f.length != MAX_BYTES) return null;
        if ((f[0] & 0x10) == 0) {
            if (type == TYPE_MASKED_CHUNK) return null;   // masked chunks are multi-part only
            return new Frame(type, false, -1, 0, 1, Arrays.copyOfRange(f, 1, f.length));
        }
        // Requires at least one chunk byte after the 6-byte multipart header.
        if (f.length < 7) return null;
        int id = ((f[1] & 0xff) << 16) | ((f[2] & 0xff) << 8) | (f[3] & 0xff);
        int index = f[4] & 0xff;
        if (type == TYPE_MASKED_CHUNK) {
            // Byte 5 is the mask variant; the total stays unknown until unmasked.
            if (index == 0xff) return null;
            return new Frame(type, true, id, index, 0, f[5] & 0xff,
                    Arrays.copyOfRange(f, 6, f.length));
        }
        int total = f[5] & 0xff;
        // A multipart total of 1 is rejected, because such a payload would have gone single-part.
        if (total < 2 || index >= total) return null;
        return new Frame(type, true, id, index, total, Arrays.copyOfRange(f, 6, f.length));
    }

    /** True if this SMS is a #w frame whose version field differs from this release's. */
    public static boolean fromOtherVersion(String sms) {
        if (sms == null || !sms.startsWith(PREFIX) || sms.length() > SMS_CHARS) return false;
        // Twelve base64 characters decode to 9 bytes. Anything shorter is ignored.
        if (sms.length() < PREFIX.length() + 12) return false;   // can't be a valid frame anyway
        byte[] f;
        try {
            f = DECODER.decode(sms.substring(PREFIX.length()));
        } catch (IllegalArgumentException e) {
            return false;
        }
        return f.length >= 2 && ((f[0] & 0xff) >> 5) != VERSION;
    }

    /** A current-version frame whose type is beyond TYPE_LAST (from a newer release):
     *  its part index (0 for a single-part frame of at least 53 bytes), or -1 if this
     *  isn't such a frame. */
    public static int fromNewerWisp(String sms) {
        if (sms == null || !sms.startsWith(PREFIX) || sms.length() > SMS_CHARS) return -1;
        byte[] f;
        try {
            f = DECODER.decode(sms.substring(PREFIX.length()));
        } catch (IllegalArgumentException e) {
            return -1;
        }
        if (f.length < 2 || ((f[0] & 0xff) >> 5) != VERSION) return -1;
        if ((f[0] & 0x0f) <= TYPE_LAST) return -1;
        // 53 bytes matches the 52-byte overhead plus at least 1 content byte, as counted in
        // smsCount().
        if ((f[0] & 0x10) == 0) return f.length >= 53 ? 0 : -1;
        return f.length >= 7 ? f[4] & 0xff : -1;
    }

    /** Retired types are no longer parsed. */
    private static boolean retired(int type) {
        return type == TYPE_MESSAGE || type == TYPE_VOICE || type == TYPE_ATTACHMENT;
    }

    /** A current-version frame of a retired type (from an older release): its part index
     *  (0 for a single-part frame of at least 53 bytes), or -1 if this isn't such a frame. */
    public static int fromOlderWisp(String sms) {
        if (sms == null || !sms.startsWith(PREFIX) || sms.length() > SMS_CHARS) return -1;
        byte[] f;
        try {
            f = DECODER.decode(sms.substring(PREFIX.length()));
        } catch (IllegalArgumentException e) {
            return -1;
        }
        if (f.length < 2 || ((f[0] & 0xff) >> 5) != VERSION) return -1;
        if (!retired(f[0] & 0x0f)) return -1;
        if ((f[0] & 0x10) == 0) {
            return f.length >= 53 ? 0 : -1;
        }
        return f.length >= 7 ? f[4] & 0xff : -1;
    }

    /** Concatenate parts (any order) back into the payload; null if incomplete. */
    public static byte[] join(List<Frame> chunks) {
        if (chunks.isEmpty()) return null;
        // All parts must agree with the first part's total. Masked frames have total 0, so they
        // are always rejected here. A single-part frame (total 1, index 0) joins to its own
        // payload.
        int total = chunks.get(0).total;
        Frame[] byIndex = new Frame[total];
        for (Frame f : chunks) {
            if (f.total != total || f.index >= total) return null;
            // A duplicate index silently replaces the earlier part with the same index.
            byIndex[f.index] = f;
        }
        int size = 0;
        for (Frame f : byIndex) {
            if (f == null) return null;
            size += f.payload.length;
        }
        byte[] out = new byte[size];
        int pos = 0;
        for (Frame f : byIndex) {
            System.arraycopy(f.payload, 0, out, pos, f.payload.length);
            pos += f.payload.length;
        }
        return out;
    }

    public static final class Encoded {
        /** Message id carried by every part; -1 for a single-part message. */
        public final int messageId;
        public final List<String> parts;
        Encoded(int messageId, List<String> parts) {
            this.messageId = messageId;
            this.parts = parts;
        }
    }

    /** One parsed frame. */
    public static final class Frame {
        public final int type;
        public final boolean multipart;
        public final int messageId;   // -1 for single-part
        /** Part index (0 for single-part). */
        public final int index;
        /** For TYPE_MASKED_CHUNK frames byte 5 holds the mask variant, NOT a count, and
         *  total is 0. */
        public final int total;       // >= 2 for multi-part
        /** TYPE_MASKED_CHUNK only (0 otherwise): the mask variant (see maskedResend). */
        public final int variant;
        /** The frame's payload after its header bytes. */
        public final byte[] payload;

        Frame(int type, boolean multipart, int messageId, int index, int total, byte[] payload) {
            this(type, multipart, messageId, index, total, 0, payload);
        }
        Frame(int type, boolean multipart, int messageId, int index, int total, int variant, byte[] payload) {
            this.type = type;
            this.multipart = multipart;
            this.messageId = messageId;
            this.index = index;
            this.total = total;
            this.variant = variant;
            this.payload = payload;
        }
    }

    private static final byte[] MASK_LABEL = "wisp-resend-mask-v1".getBytes(StandardCharsets.US_ASCII);

    /** The resend request: a 3-byte message id plus as many missing part indexes as fit
     *  one frame. */
    public static byte[] resendRequest(int messageId, List<Integer> missing) {
        // Only the first 114 indexes fit (117 minus 3 id bytes). Each index is stored as a single
        // byte.
        int n = Math.min(missing.size(), SINGLE_PAYLOAD - 3);
        byte[] p = new byte[3 + n];
        p[0] = (byte) (messageId >> 16);
        p[1] = (byte) (messageId >> 8);
        p[2] = (byte) messageId;
        for (int i = 0; i < n; i++) p[3 + i] = (byte) (int) missing.get(i);
        return p;
    }

    public static int resendMessageId(byte[] payload) {
        return ((payload[0] & 0xff) << 16) | ((payload[1] & 0xff) << 8) | (payload[2] & 0xff);
    }

    public static List<Integer> resendIndexes(byte[] payload) {
        List<Integer> out = new java.util.ArrayList<>();
        // Each byte after the 3-byte id is one index, 0..255. An empty tail yields an empty list.
        for (int i = 3; i < payload.length; i++) out.add(payload[i] & 0xff);
        return out;
    }

    /** SHA-256 keystream over label, message id, index, variant and a block counter. */
    static byte[] mask(int messageId, int index, int variant, int length) {
        byte[] out = new byte[length];
        // A chunk is at most 112 bytes, which needs at most 4 SHA-256 blocks, so the one-byte
        // counter never wraps.
        for (int counter = 0, pos = 0; pos < length; counter++) {
            byte[] block = Handshake.sha256(Handshake.concat(MASK_LABEL, new byte[] {
                (byte) (messageId >> 16), (byte) (messageId >> 8), (byte) messageId,
                (byte) index, (byte) variant, (byte) counter
            }));
            int n = Math.min(block.length, length - pos);
            System.arraycopy(block, 0, out, pos, n);
            pos += n;
        }
        return out;
    }

    /** A multi-part frame re-encoded as a TYPE_MASKED_CHUNK whose payload is XORed with the
     *  mask for this variant; byte 5 carries the variant instead of the total. Null when the
     *  SMS isn't a multi-part frame or is already masked. */
    public static String maskedResend(String sms, int variant) {
        // Variant 0 is refused. The range also keeps the variant within the one byte it is stored
        // in.
        if (variant < 1 || variant > 0xff) throw new IllegalArgumentException("variant " + variant);
        Frame c = parse(sms);
        if (c == null || !c.multipart || c.type == Frames.TYPE_MASKED_CHUNK) return null;
        // Different variants give different keystreams over the same chunk, so each resend of one
        // part has a distinct ciphertext.
        byte[] mask = mask(c.messageId, c.index, variant, c.payload.length);
        byte[] f = new byte[6 + c.payload.length];
        f[0] = header(TYPE_MASKED_CHUNK, true);
        f[1] = (byte) (c.messageId >> 16);
        f[2] = (byte) (c.messageId >> 8);
        f[3] = (byte) c.messageId;
        f[4] = (byte) c.index;
        f[5] = (byte) variant;
        // XOR with the same mask reverses this; unmasked() does so.
        for (int i = 0; i < mask.length; i++) f[6 + i] = (byte) (c.payload[i] ^ mask[i]);
        return text(f);
    }

    /** Reconstruct a masked fragment under a candidate type and total; null if the
     *  candidate is not valid for it. */
    public static Frame unmasked(Frame masked, int type, int total) {
        // Byte 5 held the variant, so the receiver has to supply the type and total. A wrong guess
        // yields a frame with scrambled content rather than null.
        if (masked.type != TYPE_MASKED_CHUNK || type < 1 || type > TYPE_LAST || retired(type)
                || type == TYPE_MASKED_CHUNK || total < 2 || total > 0xff || masked.index >= total) {
            return null;
        }
        byte[] mask = mask(masked.messageId, masked.index, masked.variant, masked.payload.length);
        byte[] chunk = new byte[mask.length];
        for (int i = 0; i < mask.length; i++) chunk[i] = (byte) (masked.payload[i] ^ mask[i]);
        return new Frame(type, true, masked.messageId, masked.index, total, chunk);
    }

    private static byte header(int type, boolean multipart) {
        // Only the low 4 bits of type are kept. Type values above 15 would alias lower types.
        return (byte) ((VERSION << 5) | (multipart ? 0x10 : 0) | (type & 0x0f));
    }
}
