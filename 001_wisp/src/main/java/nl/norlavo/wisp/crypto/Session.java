package nl.norlavo.wisp.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The per-contact double ratchet. Every encrypt advances the sending chain; a
 * new ratchet key pair is taken when the other side's ratchet key changes.
 *
 * <p>A ciphertext is a clear header (ratchet public key 32, previous-chain
 * count 2, message number 2) then AES-256-GCM of the plaintext with a 16-byte
 * tag: always 52 bytes longer than the plaintext.
 *
 * <p>Both sides derive a first responder-to-initiator chain from the session
 * key and transcript hash, so the responder may send before it has heard
 * anything. A failed decrypt leaves the state as it was.
 */
public final class Session {
    /** Header (32 + 2 + 2) plus the GCM tag (16); Frames and Sealed count on it. */
    private static final int OVERHEAD = 52;
    /**
     * Ratchet key 32 bytes, previous count at offset 32, message number at offset 34.
     */
    private static final int HEADER = 36;
    private static final int TAG_BITS = 128;
    /** The most message keys one message may make us skip. */
    private static final int MAX_SKIP = 100;
    /** The most skipped message keys kept; the oldest go first. */
    private static final int MAX_KEPT = 100;
    /** Counters are 2 bytes on the wire. */
    private static final int MAX_NUMBER = 0xFFFF;

    /**
     * Distinct info strings keep the root, first chain, root step and message key derivations
     * apart when their inputs match.
     */
    private static final byte[] INFO_ROOT = Handshake.utf8("wisp-ratchet-root-v1");
    private static final byte[] INFO_FIRST = Handshake.utf8("wisp-ratchet-first-v1");
    private static final byte[] INFO_STEP = Handshake.utf8("wisp-ratchet-step-v1");
    private static final byte[] INFO_MESSAGE = Handshake.utf8("wisp-ratchet-message-v1");
    /**
     * Used by the responder and by restored sessions; only the initiator is given its own source.
     */
    private static final SecureRandom SHARED_RANDOM = new SecureRandom();

    /** A message key kept for a message that has not arrived yet. */
    private static final class Skipped {
        final byte[] ratchetKey;
        final int number;
        final byte[] messageKey;

        Skipped(byte[] r, int n, byte[] k) { ratchetKey = r; number = n; messageKey = k; }
    }

    private final SecureRandom random;
    private byte[] rootKey;
    private byte[] ownPrivate;
    private byte[] ownPublic;
    private byte[] theirPublic;   // null until the responder hears from the initiator
    private byte[] sendChain;
    private byte[] receiveChain;  // null while theirPublic is
    private int sent;
    private int received;
    private int previous;
    private byte[] link;
    /**
     * Oldest first: skipTo appends and trims from index 0.
     */
    private List<Skipped> skipped = new ArrayList<>();

    private Session(SecureRandom random) { this.random = random; }

    /**
     * The initiator's side: takes a fresh ratchet key pair and steps once
     * against the responder's; receives the first chain. Copies its inputs.
     */
    public static Session initInitiator(byte[] sk, byte[] th, byte[] responderRatchetPublic,
                                        SecureRandom random) throws GeneralSecurityException {
        Session s = new Session(random);
        s.theirPublic = responderRatchetPublic.clone();
        s.receiveChain = Hkdf.derive(sk, th, INFO_FIRST, 32);
        s.rootKey = Hkdf.derive(sk, th, INFO_ROOT, 32);
        Dh.KeyPair own = Dh.generate(random);
        s.ownPrivate = own.privateKey;
        s.ownPublic = own.publicKey;
        // step replaces the root key, so the root key must be set before this line.
        s.sendChain = s.step(Dh.agree(s.ownPrivate, s.theirPublic));
        return s;
    }

    /**
     * The responder's side: keeps a copy of its ratchet key pair (the
     * handshake's ephemeral) and sends on the first chain.
     */
    public static Session initResponder(byte[] sk, byte[] th, Dh.KeyPair ownRatchet) {
        // theirPublic stays null, so the first decrypt always ratchets on the initiator's key.
        Session s = new Session(SHARED_RANDOM);
        s.ownPrivate = ownRatchet.privateKey.clone();
        s.ownPublic = ownRatchet.publicKey.clone();
        s.sendChain = Hkdf.derive(sk, th, INFO_FIRST, 32);
        s.rootKey = Hkdf.derive(sk, th, INFO_ROOT, 32);
        return s;
    }

    /** The 32-byte link key, set once by whoever creates the session. */
    public void setLinkKey(byte[] link) {
        this.link = link.clone();
    }

    /** A copy of the link key, or null when none was set. */
    public byte[] linkKey() {
        return link == null ? null : link.clone();
    }

    /** Seals the next message of the sending chain; aad is bound but not sent. */
    public byte[] encrypt(byte[] plain, byte aad) {
        // The number must fit its 2 header bytes, and so must the count sent as the previous chain's.
        if (sent >= MAX_NUMBER) throw new IllegalStateException("Sending chain exhausted");
        byte[] header = new byte[HEADER];
        System.arraycopy(ownPublic, 0, header, 0, Dh.KEY_BYTES);
        // previous is the length of our last sending chain, so the other side can keep that
        // chain's missing keys.
        putShort(header, 32, previous);
        putShort(header, 34, sent);
        // The message key is taken before the chain moves; the chain and count move before
        // sealing, so a number is not used twice even if sealing throws.
        byte[] key = nextKey(sendChain);
        sendChain = advance(sendChain);
        sent++;
        try {
            // The clear header is bound as associated data, so a changed key or counter fails the
            // tag.
            byte[] body = aead(Cipher.ENCRYPT_MODE, key, header, aad, plain, 0, plain.length);
            return Handshake.concat(header, body);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            Handshake.wipe(key);
        }
    }

    /**
     * Opens a message of this session: out of order within the bounds, each
     * message once. Throws on anything else and then leaves the state alone.
     */
    public byte[] decrypt(byte[] ciphertext, byte aad) throws GeneralSecurityException {
        // Fewer than 52 bytes cannot hold the header and tag; exactly 52 is an empty message.
        if (ciphertext == null || ciphertext.length < OVERHEAD) {
            throw new GeneralSecurityException("Too short");
        }
        byte[] header = Arrays.copyOf(ciphertext, HEADER);
        byte[] ratchetKey = Arrays.copyOf(header, Dh.KEY_BYTES);
        int prev = getShort(header, 32);
        int number = getShort(header, 34);
        // Worked on a copy, taken over only when the tag checks out.
        Session t = copy();
        // Removes from the copy's list only, so the entry survives a failed tag.
        byte[] key = t.takeSkipped(ratchetKey, number);
        if (key == null) {
            // A new ratchet key, or the responder's first message: first keep the rest of the old
            // chain up to prev, then ratchet.
            if (t.theirPublic == null || !Arrays.equals(ratchetKey, t.theirPublic)) {
                t.skipTo(prev);
                t.ratchet(ratchetKey);
            }
            // Below received on the current chain and not among the skipped keys: already read, or
            // its key was dropped.
            if (number < t.received) throw new GeneralSecurityException("Replayed or expired");
            // Throws more than MAX_SKIP ahead: received 5 and number 106 is 101 keys.
            t.skipTo(number);
            key = nextKey(t.receiveChain);
            t.receiveChain = advance(t.receiveChain);
            t.received++;
        }
        byte[] plain;
        try {
            plain = aead(Cipher.DECRYPT_MODE, key, header, aad,
                    ciphertext, HEADER, ciphertext.length - HEADER);
        } finally {
            Handshake.wipe(key);
        }
        // Reached only when the tag checked out; on any throw above, t is discarded.
        take(t);
        return plain;
    }

    /**
     * Format byte 1, then root key, own private and public ratchet keys, their
     * ratchet key, sending and receiving chains and the link key, each with its
     * 4-byte length (0 for none); the three counters; the skipped keys as a
     * count and (ratchet key, number, message key) each. Holds every secret in
     * the clear.
     */
    public byte[] serialize() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeByte(1);
            for (byte[] b : new byte[][] {
                    rootKey, ownPrivate, ownPublic, theirPublic, sendChain, receiveChain, link }) {
                // A missing key is written as length 0, which deserialize reads back as null where
                // the field may be absent.
                Handshake.writeBytes(out, b == null ? new byte[0] : b);
            }
            out.writeInt(sent);
            out.writeInt(received);
            out.writeInt(previous);
            out.writeInt(skipped.size());
            for (Skipped k : skipped) {
                Handshake.writeBytes(out, k.ratchetKey);
                out.writeInt(k.number);
                Handshake.writeBytes(out, k.messageKey);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads exactly what {@link #serialize} wrote; anything else is an IOException. */
    public static Session deserialize(byte[] b) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        if (in.readByte() != 1) {
            throw new IOException("Unknown session format");
        }
        Session s = new Session(SHARED_RANDOM);
        s.rootKey = key(in, false);
        s.ownPrivate = key(in, false);
        s.ownPublic = key(in, false);
        s.theirPublic = key(in, true);
        s.sendChain = key(in, false);
        s.receiveChain = key(in, true);
        s.link = key(in, true);
        s.sent = number(in);
        s.received = number(in);
        s.previous = number(in);
        int count = in.readInt();
        // theirPublic and receiveChain are both set or both absent.
        if ((s.theirPublic == null) != (s.receiveChain == null) || count < 0 || count > MAX_KEPT) {
            throw new IOException("Bad session");
        }
        for (int i = 0; i < count; i++) {
            s.skipped.add(new Skipped(key(in, false), number(in), key(in, false)));
        }
        // For a ByteArrayInputStream this is the count of unread bytes.
        if (in.available() != 0) {
            throw new IOException("Trailing bytes");
        }
        return s;
    }

    /** The root step: new root key, and the chain key it returns. */
    private byte[] step(byte[] dh) {
        // 64 bytes: the first 32 are the new root key, the last 32 the chain key.
        byte[] out = Hkdf.derive(dh, rootKey, INFO_STEP, 64);
        // The old root key is not wiped: a decrypt that fails still holds it.
        Handshake.wipe(dh);
        rootKey = Arrays.copyOf(out, 32);
        byte[] chain = Arrays.copyOfRange(out, 32, 64);
        Handshake.wipe(out);
        return chain;
    }

    /** Their new ratchet key: a receiving chain for it, then a new pair and sending chain. */
    private void ratchet(byte[] their) throws GeneralSecurityException {
        // The sending chain ends here, and its length goes out as previous in the next headers.
        previous = sent;
        sent = 0;
        received = 0;
        theirPublic = their;
        // Our old private key with their new key gives the receiving chain; only then is our pair
        // replaced, and the second step, chained through the new root key, gives the sending
        // chain.
        receiveChain = step(Dh.agree(ownPrivate, theirPublic));
        Dh.KeyPair own = Dh.generate(random);
        ownPrivate = own.privateKey;
        ownPublic = own.publicKey;
        sendChain = step(Dh.agree(ownPrivate, theirPublic));
    }

    /** Keeps the keys of the receiving chain's messages before number. */
    private void skipTo(int number) throws GeneralSecurityException {
        if (receiveChain == null) return;
        // Checked before any key is made; a number at or below received skips nothing.
        if (number - received > MAX_SKIP) throw new GeneralSecurityException("Too far ahead");
        while (received < number) {
            // Tagged with the chain's ratchet key, so an entry matches only a message of that
            // chain.
            skipped.add(new Skipped(theirPublic, received, nextKey(receiveChain)));
            receiveChain = advance(receiveChain);
            received++;
        }
        while (skipped.size() > MAX_KEPT) skipped.remove(0);
    }

    private byte[] takeSkipped(byte[] ratchetKey, int number) {
        for (int i = 0; i < skipped.size(); i++) {
            Skipped k = skipped.get(i);
            if (k.number == number && Arrays.equals(k.ratchetKey, ratchetKey)) {
                skipped.remove(i);
                // A copy, since a failed decrypt wipes it but keeps the entry.
                return k.messageKey.clone();
            }
        }
        return null;
    }

    /**
     * Shares the key arrays: the methods replace those arrays rather than write into them, so
     * nothing done to t reaches this session until take. The skipped list is copied because
     * takeSkipped and skipTo change it.
     */
    private Session copy() {
        Session t = new Session(random);
        t.rootKey = rootKey;
        t.ownPrivate = ownPrivate;
        t.ownPublic = ownPublic;
        t.theirPublic = theirPublic;
        t.sendChain = sendChain;
        t.receiveChain = receiveChain;
        t.sent = sent;
        t.received = received;
        t.previous = previous;
        t.link = link;
        t.skipped = new ArrayList<>(skipped);
        return t;
    }

    private void take(Session t) {
        rootKey = t.rootKey;
        ownPrivate = t.ownPrivate;
        ownPublic = t.ownPublic;
        theirPublic = t.theirPublic;
        sendChain = t.sendChain;
        receiveChain = t.receiveChain;
        sent = t.sent;
        received = t.received;
        previous = t.previous;
        skipped = t.skipped;
    }

    /**
     * Input 1 gives the message key, input 2 the next chain key, so the two never coincide.
     */
    private static byte[] nextKey(byte[] chain) { return hmac(chain, (byte) 1); }

    private static byte[] advance(byte[] chain) { return hmac(chain, (byte) 2); }

    private static byte[] hmac(byte[] key, byte input) {
        HMac mac = new HMac(new SHA256Digest());
        mac.init(new KeyParameter(key));
        mac.update(input);
        byte[] out = new byte[32];
        mac.doFinal(out, 0);
        return out;
    }

    /** AES-256-GCM with key and nonce from the message key; the aad byte and header are bound. */
    private static byte[] aead(int mode, byte[] messageKey, byte[] header, byte aad,
                               byte[] in, int off, int len) throws GeneralSecurityException {
        // 44 bytes: a 32-byte AES key and a 12-byte nonce. Each message key seals one message, so
        // a nonce is not used twice under its key.
        byte[] keyNonce = Hkdf.derive(messageKey, null, INFO_MESSAGE, 44);
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(mode, new SecretKeySpec(keyNonce, 0, 32, "AES"),
                    new GCMParameterSpec(TAG_BITS, keyNonce, 32, 12));
            // The aad byte, then the header; both sides must feed them in this order.
            c.updateAAD(new byte[] { aad });
            c.updateAAD(header);
            return c.doFinal(in, off, len);
        } finally {
            Handshake.wipe(keyNonce);
        }
    }

    private static byte[] key(DataInputStream in, boolean optional) throws IOException {
        byte[] b = Handshake.readBytes(in);
        // An empty field reads as null only where the field may be absent.
        if (b.length == 0 && optional) return null;
        if (b.length != 32) throw new IOException("Bad key length");
        return b;
    }

    private static int number(DataInputStream in) throws IOException {
        int n = in.readInt();
        // Counters must fit the 2 header bytes: 0 to 65535.
        if (n < 0 || n > MAX_NUMBER) throw new IOException("Bad counter");
        return n;
    }

    /**
     * Big-endian, as getShort reads it.
     */
    private static void putShort(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 8);
        b[at + 1] = (byte) v;
    }

    private static int getShort(byte[] b, int at) {
        return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
    }
}
