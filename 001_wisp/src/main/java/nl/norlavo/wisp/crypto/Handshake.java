package nl.norlavo.wisp.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The WISP v3 establishment handshake: one Init from the initiator, one
 * Response from the responder, then encrypted frames.
 *
 * <p>Pure functions over bytes; state lives in the caller. The initiator
 * keeps a {@link Pending} until the Response arrives; {@link #complete}
 * then yields the {@link Session}. A remote that cannot be placed uses
 * {@link #unknownTo()}, recognizable as such.
 */
public final class Handshake {
    public static final byte VERSION = 0x03;
    public static final byte TYPE_INIT = 0x02;
    public static final byte TYPE_RESPONSE = 0x03;

    /**
     * ID must equal IdentityKeys.PUBLIC_KEY_BYTES, and SIG must equal
     * IdentityKeys.SIGNATURE_BYTES, because every field offset below is built from them.
     */
    private static final int ID = 32;
    private static final int SIG = 64;
    /** Size of one code. */
    public static final int CODE_BYTES = 8;
    /**
     * checkHeader allows at most fixed + 24 bytes, which is this times CODE_BYTES, so the three
     * values change together.
     */
    public static final int MAX_CODES = 3;
    /** The {@code to} span: a phone's E.164 digits nibble-packed. */
    public static final int TO_BYTES = 8;

    // The Init and Response without codes; each code adds CODE_BYTES.
    public static final int INIT_BYTES =
            2 + ID + Dh.KEY_BYTES + Kem.PUBLIC_KEY_BYTES + 4 + TO_BYTES + 1 + SIG;
    /**
     * With a 1184-byte KEM key an Init is 1327 bytes, and with a 1088-byte ciphertext a Response
     * is 1227, plus 8 per code.
     */
    public static final int RESPONSE_BYTES =
            2 + ID + Dh.KEY_BYTES + Kem.CIPHERTEXT_BYTES + TO_BYTES + 1 + SIG;

    /** How old an Init's timestamp may be: three days. */
    public static final long MAX_AGE_SECONDS = 3 * 24 * 3600;
    /** How far in the future an Init's timestamp may lie. */
    public static final long MAX_AHEAD_SECONDS = 24 * 3600;

    static final byte[] LABEL_INIT = utf8("wisp-handshake-init-v3");
    static final byte[] LABEL_RESPONSE = utf8("wisp-handshake-response-v3");
    static final byte[] LABEL_TRANSCRIPT = utf8("wisp-transcript-v3");
    static final byte[] INFO_SESSION = utf8("wisp-session-v3");
    static final byte[] INFO_LINK = utf8("wisp-link-v2");

    /** Local state of an Init awaiting its Response. Secrets are plain fields. */
    public static final class Pending {
        /**
         * These are the signed Init bytes exactly as sent; complete hashes them for both the
         * signature check and the transcript.
         */
        public final byte[] initBytes;

        final byte[] ephPrivate;
        final byte[] kemPrivate;

        Pending(byte[] i, byte[] e, byte[] k) { initBytes = i; ephPrivate = e; kemPrivate = k; }

        /**
         * Format byte 1, then initBytes, ephPrivate and kemPrivate, each prefixed by its 4-byte
         * length; deserialize reads them in this order. The output holds both private keys in the
         * clear.
         */
        public byte[] serialize() {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bos);
                out.writeByte(1);
                writeBytes(out, initBytes);
                writeBytes(out, ephPrivate);
                writeBytes(out, kemPrivate);
                return bos.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        public static Pending deserialize(byte[] b) throws IOException {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
            if (in.readByte() != 1) {
                throw new IOException("Unknown pending format");
            }
            return new Pending(readBytes(in), readBytes(in), readBytes(in));
        }
    }

    /** A parsed, signature-checked Init, ready for {@link #respond} or {@link #checkTime}. */
    public static final class Init {
        public final byte[] bytes; // the exact wire bytes, for hashing
        public final byte[] identityKey;
        final byte[] ephPublic;
        final byte[] kemPublic;
        public final long time;
        /** The destination span: the phone's digits, or {@link #unknownTo()}. */
        public final byte[] to;
        public final List<byte[]> codes;

        Init(byte[] b, byte[] id, byte[] eph, byte[] kem, long time,
             byte[] to, List<byte[]> codes) {
            bytes = b; identityKey = id; ephPublic = eph; kemPublic = kem;
            this.time = time; this.to = to; this.codes = codes;
        }
    }

    /** A completed handshake: the peer, its session, and on the responder the Response to send. */
    public static final class Result {
        public final byte[] peerIdentityKey;
        public final Session session;
        public final byte[] responseBytes; // responder only; null on the initiator
        public final List<byte[]> peerCodes; // the peer's disclosed codes (initiator only)
        public final byte[] peerTo;    // the peer's disclosed destination (initiator only)

        Result(byte[] p, Session s, byte[] r, List<byte[]> c, byte[] t) {
            peerIdentityKey = p; session = s; responseBytes = r; peerCodes = c; peerTo = t;
        }
    }

    private Handshake() { }

    /** Creates Init bytes and the local state awaiting the Response. */
    public static Pending createInit(IdentityKeys me, List<byte[]> codes, byte[] to,
                                     long nowSeconds, SecureRandom random) {
        checkCodes(codes);
        checkTo(to);
        Dh.KeyPair eph = Dh.generate(random);
        Kem.KeyPair kem = Kem.generate(random);
        // This field order is the wire layout parseInit reads back. uint32 rejects a time outside
        // 0 to 0xFFFFFFFF.
        byte[] body = concat(
                new byte[] { VERSION, TYPE_INIT },
                me.publicKey(), eph.publicKey, kem.publicKey, uint32(nowSeconds), to, codesField(codes));
        byte[] sig = me.sign(concat(LABEL_INIT, body));
        return new Pending(concat(body, sig), eph.privateKey, kem.privateKey);
    }

    /**
     * Completes the handshake: establishes the session. Throws on a
     * malformed or unauthenticated Response — and on a Response to a
     * different Init (substitution breaks the signature).
     */
    public static Result complete(IdentityKeys me, Pending pending, byte[] responseBytes)
            throws GeneralSecurityException {
        // checkHeader guarantees at least RESPONSE_BYTES, so the fixed-offset copies below stay
        // inside the array.
        checkHeader(responseBytes, TYPE_RESPONSE);
        int at = 2;
        byte[] responderIk = Arrays.copyOfRange(responseBytes, at, at += ID);
        byte[] responderE = Arrays.copyOfRange(responseBytes, at, at += Dh.KEY_BYTES);
        byte[] ct = Arrays.copyOfRange(responseBytes, at, at += Kem.CIPHERTEXT_BYTES);
        byte[] to = Arrays.copyOfRange(responseBytes, at, at += TO_BYTES);
        // Throws MALFORMED unless the length is exactly RESPONSE_BYTES plus eight bytes per
        // counted code.
        List<byte[]> peerCodes = readCodes(responseBytes, at, RESPONSE_BYTES);
        at += 1 + CODE_BYTES * peerCodes.size();
        byte[] signature = Arrays.copyOfRange(responseBytes, at, at + SIG);
        // Binding in the hash of this Pending's Init makes a Response signed for any other Init
        // fail here.
        byte[] signed = concat(LABEL_RESPONSE, sha256(pending.initBytes),
                Arrays.copyOf(responseBytes, at));
        if (!IdentityKeys.verify(responderIk, signed, signature)) {
            throw new HandshakeException(HandshakeException.Reason.BAD_SIGNATURE);
        }
        // This runs after the signature check, so OWN_KEY is only reported for a Response really
        // signed by our key.
        if (Arrays.equals(responderIk, me.publicKey())) {
            throw new HandshakeException(HandshakeException.Reason.OWN_KEY);
        }

        // The session key needs both secrets: the DH output, then the ML-KEM secret, salted with
        // the transcript hash. respond uses the same order.
        byte[] dh = Dh.agree(pending.ephPrivate, responderE);
        byte[] pq = Kem.decapsulate(pending.kemPrivate, ct);
        byte[] th = transcript(pending.initBytes, responseBytes);
        byte[] ikm = concat(dh, pq);
        byte[] sk = Hkdf.derive(ikm, th, INFO_SESSION, 32);
        wipe(dh, pq, ikm);
        byte[] link = Hkdf.derive(sk, th, INFO_LINK, 32);
        try {
            Session session = Session.initInitiator(sk, th, responderE, new SecureRandom());
            session.setLinkKey(link);
            Result result = new Result(responderIk, session, null, peerCodes, to);
            // This is reached only on success; an earlier throw leaves the Pending's keys intact
            // for another Response.
            wipe(pending.ephPrivate, pending.kemPrivate);
            return result;
        } finally {
            // sk and link are zeroed even on success, so the session must not keep these very
            // arrays.
            wipe(sk, link);
        }
    }

    /** Parses and authenticates an Init. Generic failure by design. */
    public static Init parseInit(byte[] b) throws HandshakeException {
        checkHeader(b, TYPE_INIT);
        int at = 2;
        byte[] ik = Arrays.copyOfRange(b, at, at += ID);
        byte[] eph = Arrays.copyOfRange(b, at, at += Dh.KEY_BYTES);
        byte[] kem = Arrays.copyOfRange(b, at, at += Kem.PUBLIC_KEY_BYTES);
        // The top byte is widened with 0xFFL so it stays unsigned: bytes 80 00 00 00 give
        // 2147483648, not a negative value.
        long time = ((b[at] & 0xFFL) << 24) | ((b[at + 1] & 0xFF) << 16)
                | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
        at += 4;
        byte[] to = Arrays.copyOfRange(b, at, at += TO_BYTES);
        List<byte[]> codes = readCodes(b, at, INIT_BYTES);
        at += 1 + CODE_BYTES * codes.size();
        byte[] sig = Arrays.copyOfRange(b, at, at + SIG);
        if (!IdentityKeys.verify(ik, concat(LABEL_INIT, Arrays.copyOf(b, at)), sig)) {
            throw new HandshakeException(HandshakeException.Reason.BAD_SIGNATURE);
        }
        // respond encapsulates to this key, so it is validated here as well as inside encapsulate.
        if (!Kem.validPublicKey(kem)) {
            throw new HandshakeException(HandshakeException.Reason.MALFORMED);
        }
        // Cloned so that reusing b cannot change the bytes later hashed into the transcript and
        // the Response signature.
        return new Init(b.clone(), ik, eph, kem, time, to, codes);
    }

    /**
     * Accepts an Init: returns the Response bytes to send and the
     * responder's session. Only an Init from our own identity key is
     * refused here.
     */
    public static Result respond(IdentityKeys me, Init init, List<byte[]> codes,
                                 byte[] to, SecureRandom random)
            throws GeneralSecurityException {
        checkCodes(codes);
        checkTo(to);
        if (Arrays.equals(init.identityKey, me.publicKey())) {
            throw new HandshakeException(HandshakeException.Reason.OWN_KEY);
        }
        Dh.KeyPair eph = Dh.generate(random);
        Kem.Encapsulation kem = Kem.encapsulate(init.kemPublic, random);
        byte[] unsigned = concat(
                new byte[] { VERSION, TYPE_RESPONSE },
                me.publicKey(), eph.publicKey, kem.ciphertext, to, codesField(codes));
        // This is the same construction complete verifies: label, hash of the exact Init bytes,
        // then the unsigned Response.
        byte[] signature = me.sign(concat(LABEL_RESPONSE, sha256(init.bytes), unsigned));
        byte[] response = concat(unsigned, signature);

        byte[] dh = Dh.agree(eph.privateKey, init.ephPublic);
        byte[] th = transcript(init.bytes, response);
        byte[] ikm = concat(dh, kem.secret);
        byte[] sk = Hkdf.derive(ikm, th, INFO_SESSION, 32);
        wipe(dh, kem.secret, ikm);
        byte[] link = Hkdf.derive(sk, th, INFO_LINK, 32);
        try {
            Session session = Session.initResponder(sk, th, eph);
            session.setLinkKey(link);
            return new Result(init.identityKey, session, response, Collections.emptyList(), null);
        } finally {
            // The ephemeral private key is zeroed too, so Session.initResponder must take what it
            // needs before this runs.
            wipe(sk, link, eph.privateKey);
        }
    }

    /** Replay window: an Init must be recent, within clock skew. */
    public static void checkTime(Init init, long nowSeconds) throws HandshakeException {
        // Both bounds are inclusive: with now = 1,000,000, a time from 740,800 through 1,086,400
        // passes.
        if (init.time < nowSeconds - MAX_AGE_SECONDS) {
            throw new HandshakeException(HandshakeException.Reason.TOO_OLD);
        }
        if (init.time > nowSeconds + MAX_AHEAD_SECONDS) {
            throw new HandshakeException(HandshakeException.Reason.FROM_THE_FUTURE);
        }
    }

    /** The sender identity claimed by an Init at the fixed offset. */
    public static byte[] initIdentity(byte[] initBytes) {
        return Arrays.copyOfRange(initBytes, 2, 2 + ID);
    }

    /**
     * The destination span of an Init: the phone's nibble-packed digits,
     * or {@link #unknownTo()}. Read without checking the signature; treat
     * it as routing advice only.
     */
    public static byte[] initTo(byte[] initBytes) {
        int at = 2 + ID + Dh.KEY_BYTES + Kem.PUBLIC_KEY_BYTES + 4;
        // Only the version byte and minimum length are checked; null, short or other-version input
        // yields the unknown span.
        return initBytes != null && initBytes.length >= INIT_BYTES && initBytes[0] == VERSION
                ? Arrays.copyOfRange(initBytes, at, at + TO_BYTES) : unknownTo();
    }

    /** The {@code to} span of a Response, or {@link #unknownTo()}. */
    public static byte[] responseTo(byte[] responseBytes) {
        int at = 2 + ID + Dh.KEY_BYTES + Kem.CIPHERTEXT_BYTES;
        return responseBytes != null && responseBytes.length >= RESPONSE_BYTES
                && responseBytes[0] == VERSION
                ? Arrays.copyOfRange(responseBytes, at, at + TO_BYTES) : unknownTo();
    }

    /** SHA-256, for correlating an Init with its Response. */
    public static byte[] hash(byte[] b) { return sha256(b); }

    /** The placeholder span for an unknown destination — recognizable as such. */
    public static byte[] unknownTo() {
        byte[] span = new byte[TO_BYTES];
        Arrays.fill(span, (byte) 0xFF);
        return span;
    }

    /**
     * Packs an E.164 number ("+1234567890") into its fixed span, as
     * nibbles 0-9 with 0xF filling the rest. Null or invalid input,
     * including a number longer than 15 digits, yields the unknown span.
     */
    public static byte[] toBytes(String e164) {
        // At most 15 digits, so at least one 0xF nibble always remains as a terminator in the
        // 16-nibble span.
        if (e164 == null || !e164.matches("\\+[0-9]{1,15}")) {
            return unknownTo();
        }
        byte[] span = unknownTo(); // 0xF fill = terminator
        String digits = e164.substring(1);
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(i) - '0';
            // Even-indexed digits fill the high nibble and odd-indexed digits the low one:
            // "+31612345678" packs to 31 61 23 45 67 8F FF FF.
            span[i / 2] = (byte) (i % 2 == 0 ? (d << 4) | (span[i / 2] & 0x0F)
                    : (span[i / 2] & 0xF0) | d);
        }
        return span;
    }

    /** Unpacks a {@code to} span into "+digits", or null for the unknown span. */
    public static String toNumber(byte[] span) {
        if (span == null || span.length != TO_BYTES) {
            return null;
        }
        StringBuilder number = new StringBuilder("+");
        boolean ended = false;
        for (int i = 0; i < TO_BYTES * 2; i++) {
            int nibble = i % 2 == 0 ? (span[i / 2] & 0xF0) >> 4 : span[i / 2] & 0x0F;
            // After the first 0xF nibble only further 0xF nibbles may follow; a digit after it, or
            // a nibble from A to E, is malformed.
            if (nibble == 0xF) {
                ended = true;
            } else if (nibble > 9 || ended) {
                return null; // malformed span
            } else {
                number.append((char) ('0' + nibble));
            }
        }
        // An all-terminator span leaves just "+", which is returned as null.
        return number.length() > 1 ? number.toString() : null;
    }

    private static void checkCodes(List<byte[]> codes) {
        if (codes == null || codes.size() > MAX_CODES) {
            throw new IllegalArgumentException("0 to " + MAX_CODES + " codes");
        }
        for (byte[] code : codes) {
            if (code == null || code.length != CODE_BYTES) {
                throw new IllegalArgumentException("Codes are " + CODE_BYTES + " bytes");
            }
        }
    }

    private static void checkTo(byte[] to) {
        if (to == null || to.length != TO_BYTES) {
            throw new IllegalArgumentException("to is " + TO_BYTES + " bytes");
        }
    }

    /** Code field: count byte, then the codes. */
    private static byte[] codesField(List<byte[]> codes) {
        byte[] field = new byte[1 + CODE_BYTES * codes.size()];
        field[0] = (byte) codes.size();
        for (int i = 0; i < codes.size(); i++) {
            System.arraycopy(codes.get(i), 0, field, 1 + i * CODE_BYTES, CODE_BYTES);
        }
        return field;
    }

    private static List<byte[]> readCodes(byte[] b, int at, int fixedSize)
            throws HandshakeException {
        // The count is read as unsigned, so a byte of 0xFF is 255 and is rejected rather than
        // negative.
        int count = b[at] & 0xFF;
        // The message must be exactly the fixed size plus the counted codes.
        if (count > MAX_CODES || b.length != fixedSize + CODE_BYTES * count) {
            throw new HandshakeException(HandshakeException.Reason.MALFORMED);
        }
        List<byte[]> codes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            codes.add(Arrays.copyOfRange(b, at + 1 + i * CODE_BYTES, at + 1 + (i + 1) * CODE_BYTES));
        }
        // Each code is a copy in an unmodifiable list, so holders of an Init or Result cannot
        // alter each other's codes.
        return Collections.unmodifiableList(codes);
    }

    private static byte[] uint32(long v) {
        // The wire time is 4 unsigned bytes; an out-of-range value throws instead of wrapping.
        if (v < 0 || v > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("time out of range");
        }
        return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
    }

    private static void checkHeader(byte[] b, byte type) throws HandshakeException {
        if (b == null || b.length < 2) {
            throw new HandshakeException(HandshakeException.Reason.MALFORMED);
        }
        if (b[0] != VERSION) {
            throw new HandshakeException(HandshakeException.Reason.UNSUPPORTED_VERSION);
        }
        if (b[1] != type) {
            throw new HandshakeException(HandshakeException.Reason.WRONG_TYPE);
        }
        // Fixed size plus room for up to MAX_CODES codes.
        int fixed = type == TYPE_INIT ? INIT_BYTES : RESPONSE_BYTES;
        // The size is bounded before any field is read; readCodes later demands the exact size for
        // the count.
        if (b.length < fixed || b.length > fixed + 24) {
            throw new HandshakeException(HandshakeException.Reason.MALFORMED);
        }
    }

    private static byte[] transcript(byte[] initBytes, byte[] responseBytes) {
        // The label keeps this hash distinct from the plain SHA-256 of the Init used in the
        // signatures.
        return sha256(concat(LABEL_TRANSCRIPT, initBytes, responseBytes));
    }

    static byte[] sha256(byte[] b) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(b);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e); // the platform always has SHA-256
        }
    }

    static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] out = new byte[n];
        int at = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, at, p.length);
            at += p.length;
        }
        return out;
    }

    static void wipe(byte[]... arrays) {
        for (byte[] a : arrays) {
            // Null entries are skipped, so callers may pass keys that were never set.
            if (a != null) {
                Arrays.fill(a, (byte) 0);
            }
        }
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    static byte[] readBytes(DataInputStream in) throws IOException {
        int len = in.readInt();
        // A corrupt length is capped at 1 MiB (1,048,576 bytes) before allocating.
        if (len < 0 || len > 1 << 20) {
            throw new IOException("Bad length");
        }
        byte[] b = new byte[len];
        in.readFully(b);
        return b;
    }
}
