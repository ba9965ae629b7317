package nl.norlavo.wisp.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Key-confirmation fingerprint computed from a contact's long-term identity public key.
 * Six 5-digit groups: each group takes 5 bytes of the final SHA-512 digest, mod 100000.
 *
 * <p>Expensive by design: the digest is iterated 5200 times over the identity key.
 */
public final class Fingerprint {

    /**
     * The chain runs 5200 SHA-512 rounds in all: one seeded with the version label, then 5199 over
     * the previous hash plus the key. Changing this changes every displayed fingerprint.
     */
    private static final int ITERATIONS = 5200;
    /**
     * Hashed first, so another digest over the same key can never yield this fingerprint.
     */
    private static final byte[] VERSION = "wisp-fingerprint-v1".getBytes(StandardCharsets.UTF_8);

    private Fingerprint() {}

    /** Six space-separated 5-digit groups. */
    public static String of(byte[] identityPublicKey) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.update(VERSION);
            md.update(identityPublicKey);
            byte[] hash = md.digest();
            // Starts at 1 because the seeding digest above counts as the first iteration.
            for (int i = 1; i < ITERATIONS; i++) {
                md.update(hash);
                md.update(identityPublicKey);
                hash = md.digest();
            }
            // The capacity is six 5-digit groups plus five separators: 30 + 5 = 35 characters.
            StringBuilder sb = new StringBuilder(35);
            for (int g = 0; g < 6; g++) {
                long v = 0;
                // Packs 5 bytes big-endian into at most 2^40 - 1, which fits a long without a sign
                // issue. The six groups use bytes 0..29 of the 64-byte digest.
                for (int b = 0; b < 5; b++) v = (v << 8) | (hash[g * 5 + b] & 0xff);
                if (g > 0) sb.append(' ');
                // Zero-padding keeps every group exactly 5 digits. For example, v % 100000 = 42
                // prints as "00042". Locale.ROOT keeps the digits ASCII.
                sb.append(String.format(Locale.ROOT, "%05d", v % 100000L));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** For display: three groups per line; anything not six groups is returned unchanged. */
    public static String twoLines(String fingerprint) {
        // Any other spacing, such as double spaces or a trailing space, yields a different group
        // count, and the input comes back as is.
        String[] g = fingerprint.split(" ");
        if (g.length != 6) return fingerprint;
        return g[0] + " " + g[1] + " " + g[2] + "\n" + g[3] + " " + g[4] + " " + g[5];
    }
}
