package nl.norlavo.wisp.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Continuing encryption after a restore, one text each way. The restored side sends a resume;
 * the other side answers it, and both make a new session from an X25519 secret and the link
 * key they still share.
 *
 * <p>Each text is a single-part "#w" frame of type {@link Frames#TYPE_RESUME}. After the
 * header byte, the body is: kind (1 a resume, 2 an answer), the resume's time (4 bytes,
 * seconds), the sender's X25519 public key (32) and an HMAC-SHA256 with the link key (32).
 * A resume's MAC covers its own fields; an answer's covers its fields and the resume.
 */
public final class Resume {

    private static final byte KIND_RESUME = 1;
    private static final byte KIND_ANSWER = 2;
    /** Kind, time and public key: the fields a MAC covers. */
    private static final int SIGNED = 1 + 4 + Dh.KEY_BYTES;
    /**
     * With the 32-byte key of the layout, the signed part is 1 + 4 + 32 = 37 bytes, and 69 with
     * the MAC.
     */
    private static final int BODY = SIGNED + 32;
    /**
     * The version is shifted left by 5 and ORed with the type. parse accepts only this exact byte.
     */
    private static final byte HEADER = (byte) ((Frames.VERSION << 5) | Frames.TYPE_RESUME);

    /**
     * A resume is sent again as it is for two days (the engine's RESUME_REUSE_MS), so it is
     * taken for three, and up to a day ahead for clock skew.
     */
    static final long MAX_AGE_SECONDS = 3 * 24 * 3600;
    static final long MAX_AHEAD_SECONDS = 24 * 3600;

    /**
     * Separate labels for resume and answer keep one from passing as the other under the same link
     * key. Changing any label breaks exchange with phones that use the old one.
     */
    private static final byte[] LABEL_RESUME = Handshake.utf8("wisp-resume-v1");
    private static final byte[] LABEL_ANSWER = Handshake.utf8("wisp-resume-answer-v1");
    private static final byte[] LABEL_TRANSCRIPT = Handshake.utf8("wisp-resume-transcript-v1");
    private static final byte[] INFO_SESSION = Handshake.utf8("wisp-resume-session-v1");

    private static final Base64.Decoder DECODER = Base64.getDecoder();

    private Resume() {}

    /** Our resume between sending it and the answer; kept in handshake slot 5. */
    public static final class Started {
        /** The resume's body, as {@link #parse} gives it on the other side. */
        public final byte[] resume;
        public final String sms;
        private final byte[] privateKey;

        private Started(byte[] resume, byte[] privateKey) {
            this.resume = resume;
            // The text is rebuilt from the resume, so serialize does not store it.
            this.sms = text(resume);
            this.privateKey = privateKey;
        }

        /**
         * Format byte 1, then the resume and the private key, each prefixed by its 4-byte
         * length. The output holds the private key in the clear.
         */
        public byte[] serialize() {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bos);
                out.writeByte(1);
                Handshake.writeBytes(out, resume);
                Handshake.writeBytes(out, privateKey);
                return bos.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        public static Started deserialize(byte[] b) throws IOException {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
            if (in.readByte() != 1) {
                throw new IOException("Unknown resume format");
            }
            // Arguments are evaluated left to right, so the resume is read before the key, in the
            // order serialize wrote them.
            return new Started(Handshake.readBytes(in), Handshake.readBytes(in));
        }

        /** Zeroes the private key. */
        public void wipe() {
            Handshake.wipe(privateKey);
        }
    }

    /** A new session; on the answering side also the answer to send. */
    public static final class Result {
        public final Session session;
        /** The answer text; null from {@link #finish}. */
        public final String sms;

        private Result(Session session, String sms) {
            this.session = session;
            this.sms = sms;
        }
    }

    /** The body of a resume or an answer, or null for any other text. */
    public static byte[] parse(String sms) {
        // The length is checked before decoding, so oversized text is not decoded at all.
        if (sms == null || !sms.startsWith(Frames.PREFIX) || sms.length() > Frames.SMS_CHARS) return null;
        byte[] f;
        try {
            f = DECODER.decode(sms.substring(Frames.PREFIX.length()));
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Only the shape is checked here. The MAC is checked by madeWith for a resume and by
        // finish for an answer.
        if (f.length != 1 + BODY || f[0] != HEADER || (f[1] != KIND_RESUME && f[1] != KIND_ANSWER)) return null;
        return Arrays.copyOfRange(f, 1, f.length);
    }

    /** A resume, not an answer. */
    public static boolean isResume(byte[] body) {
        return body[0] == KIND_RESUME;
    }

    /** When the resume was made, in seconds. */
    public static long time(byte[] resume) {
        // The first byte is widened with 0xFFL, so times of 2^31 seconds and above stay positive.
        return ((resume[1] & 0xFFL) << 24) | ((resume[2] & 0xFF) << 16)
                | ((resume[3] & 0xFF) << 8) | (resume[4] & 0xFF);
    }

    public static boolean inTime(byte[] resume, long nowSeconds) {
        long t = time(resume);
        // Both ends are inclusive: from 3 days before now to 1 day after.
        return t >= nowSeconds - MAX_AGE_SECONDS && t <= nowSeconds + MAX_AHEAD_SECONDS;
    }

    /** Whether the resume's MAC is made with this link key. */
    public static boolean madeWith(byte[] resume, byte[] link) {
        // MessageDigest.isEqual does not return at the first differing byte.
        return MessageDigest.isEqual(mac(link, LABEL_RESUME, resume, null), Arrays.copyOfRange(resume, SIGNED, BODY));
    }

    /**
     * Of two crossing resumes the lower one is answered; this is whether theirs is it. Both
     * phones compare the same two, so exactly one answers.
     */
    public static boolean theirsWins(byte[] ours, byte[] theirs) {
        // This compares the whole bodies as unsigned bytes. Equal bodies give false on both sides.
        return Arrays.compareUnsigned(theirs, ours) < 0;
    }

    public static Started start(byte[] link, long nowSeconds, SecureRandom random) {
        Dh.KeyPair eph = Dh.generate(random);
        byte[] resume = body(KIND_RESUME, nowSeconds, eph.publicKey);
        byte[] mac = mac(link, LABEL_RESUME, resume, null);
        // The MAC goes into the last 32 bytes after being computed over the first 37, so it never
        // covers itself.
        System.arraycopy(mac, 0, resume, SIGNED, mac.length);
        return new Started(resume, eph.privateKey);
    }

    /** Answers a resume already checked with {@link #madeWith}: the answering side's session. */
    public static Result answer(byte[] link, byte[] resume, SecureRandom random) throws GeneralSecurityException {
        Dh.KeyPair eph = Dh.generate(random);
        // The answer repeats the resume's time rather than the current time.
        byte[] answer = body(KIND_ANSWER, time(resume), eph.publicKey);
        // The answer's MAC covers the whole resume, so finish rejects an answer made for any other
        // resume.
        byte[] mac = mac(link, LABEL_ANSWER, answer, resume);
        System.arraycopy(mac, 0, answer, SIGNED, mac.length);
        byte[] dh = Dh.agree(eph.privateKey, publicKey(resume));
        // The transcript covers both full bodies, MACs included. Both sides hash the same bytes in
        // the same order.
        byte[] th = transcript(resume, answer);
        byte[] sk = sessionKey(dh, link, th);
        try {
            Session session = Session.initResponder(sk, th, eph);
            session.setLinkKey(link);
            return new Result(session, text(answer));
        } finally {
            Handshake.wipe(dh, sk, eph.privateKey);
        }
    }

    /** Takes their answer to our resume: our session. Throws for an answer that isn't one. */
    public static Result finish(byte[] link, Started ours, byte[] answer) throws GeneralSecurityException {
        // Length, kind and MAC are checked before any key agreement.
        if (answer == null || answer.length != BODY || answer[0] != KIND_ANSWER
                || !MessageDigest.isEqual(mac(link, LABEL_ANSWER, answer, ours.resume),
                        Arrays.copyOfRange(answer, SIGNED, BODY))) {
            throw new GeneralSecurityException("Not an answer to our resume");
        }
        byte[] dh = Dh.agree(ours.privateKey, publicKey(answer));
        byte[] th = transcript(ours.resume, answer);
        byte[] sk = sessionKey(dh, link, th);
        try {
            Session session = Session.initInitiator(sk, th, publicKey(answer), new SecureRandom());
            session.setLinkKey(link);
            return new Result(session, null);
        } finally {
            // Our resume's private key is not wiped here. Started.wipe does that.
            Handshake.wipe(dh, sk);
        }
    }

    /** Kind, time and public key, with room for the MAC. */
    private static byte[] body(byte kind, long time, byte[] publicKey) {
        byte[] b = new byte[BODY];
        b[0] = kind;
        // The low 32 bits go in big-endian order. Example: 0x12345678 becomes 12 34 56 78.
        b[1] = (byte) (time >> 24);
        b[2] = (byte) (time >> 16);
        b[3] = (byte) (time >> 8);
        b[4] = (byte) time;
        System.arraycopy(publicKey, 0, b, 5, Dh.KEY_BYTES);
        return b;
    }

    private static byte[] publicKey(byte[] body) {
        return Arrays.copyOfRange(body, 5, SIGNED);
    }

    /** HMAC-SHA256 with the link key over the label, the body's signed fields and the resume. */
    private static byte[] mac(byte[] link, byte[] label, byte[] body, byte[] resume) {
        HMac mac = new HMac(new SHA256Digest());
        mac.init(new KeyParameter(link));
        mac.update(label, 0, label.length);
        mac.update(body, 0, SIGNED);
        // resume is null for a resume's own MAC and the full resume for an answer's.
        if (resume != null) mac.update(resume, 0, resume.length);
        byte[] out = new byte[32];
        mac.doFinal(out, 0);
        return out;
    }

    private static byte[] transcript(byte[] resume, byte[] answer) {
        // The label comes first, so this hash differs from any other SHA-256 over the same two
        // bodies.
        return Handshake.sha256(Handshake.concat(LABEL_TRANSCRIPT, resume, answer));
    }

    /** HKDF over the X25519 secret and the link key, salted with the transcript. */
    private static byte[] sessionKey(byte[] dh, byte[] link, byte[] th) {
        // Both sides must join the two in this order, or their session keys differ.
        byte[] ikm = Handshake.concat(dh, link);
        try {
            return Hkdf.derive(ikm, th, INFO_SESSION, 32);
        } finally {
            Handshake.wipe(ikm);
        }
    }

    /** The frame as one SMS: header byte, then the body. */
    private static String text(byte[] body) {
        byte[] f = new byte[1 + BODY];
        f[0] = HEADER;
        System.arraycopy(body, 0, f, 1, BODY);
        return Frames.withMajor(f);
    }
}
