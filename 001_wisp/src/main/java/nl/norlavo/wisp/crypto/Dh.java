/*
 * Wraps Bouncy Castle X25519 to create key pairs, rederive a public key from a stored private key,
 * and compute a shared secret. Keys travel as raw 32-byte arrays; agree checks their lengths,
 * turns library runtime failures into GeneralSecurityException, and rejects an all-zero shared
 * secret.
 */
package nl.norlavo.wisp.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import org.bouncycastle.crypto.agreement.X25519Agreement;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;

/** X25519 Diffie-Hellman key agreement (Bouncy Castle). */
public final class Dh {
    public static final int KEY_BYTES = 32;

    private Dh() {}

    /**
     * Fields hold the arrays passed in as they are; no copy is made here.
     */
    public static final class KeyPair {
        public final byte[] privateKey;
        public final byte[] publicKey;

        KeyPair(byte[] privateKey, byte[] publicKey) {
            this.privateKey = privateKey;
            this.publicKey = publicKey;
        }
    }

    public static KeyPair generate(SecureRandom random) {
        X25519PrivateKeyParameters priv = new X25519PrivateKeyParameters(random);
        return new KeyPair(priv.getEncoded(), priv.generatePublicKey().getEncoded());
    }

    /** Recompute the public key from a stored private key. */
    public static byte[] publicFromPrivate(byte[] privateKey) {
        // Reads 32 bytes from offset 0; unlike agree, no length check is done here.
        return new X25519PrivateKeyParameters(privateKey, 0).generatePublicKey().getEncoded();
    }

    /** X25519(privateKey, publicKey); rejects all-zero results (low-order points). */
    public static byte[] agree(byte[] privateKey, byte[] publicKey) throws GeneralSecurityException {
        if (privateKey == null || privateKey.length != KEY_BYTES
                || publicKey == null || publicKey.length != KEY_BYTES) {
            throw new GeneralSecurityException("Bad X25519 key length");
        }
        byte[] out = new byte[KEY_BYTES];
        try {
            X25519Agreement agreement = new X25519Agreement();
            agreement.init(new X25519PrivateKeyParameters(privateKey, 0));
            agreement.calculateAgreement(new X25519PublicKeyParameters(publicKey, 0), out, 0);
        } catch (RuntimeException e) {
            // Unchecked library failures are rewrapped so callers handle one checked exception
            // type.
            throw new GeneralSecurityException("X25519 agreement failed", e);
        }
        // OR-folding every byte leaves acc zero only when all 32 bytes are zero, with no early
        // exit.
        int acc = 0;
        for (byte b : out) acc |= b;
        if (acc == 0) throw new GeneralSecurityException("Low-order X25519 public key");
        return out;
    }
}
