package nl.norlavo.wisp.crypto;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;

/** HKDF of RFC 5869 with HMAC-SHA256. */
public final class Hkdf {
    private Hkdf() {}

    /** Extracts with the salt and expands to length bytes for info. */
    public static byte[] derive(byte[] ikm, byte[] salt, byte[] info, int length) {
        // Each call builds its own generator, so concurrent calls share no state.
        HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
        hkdf.init(new HKDFParameters(ikm, salt, info));
        byte[] out = new byte[length];
        // RFC 5869 caps the output at 255 × 32 = 8160 bytes with SHA-256.
        hkdf.generateBytes(out, 0, length);
        return out;
    }
}
