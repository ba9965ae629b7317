package nl.norlavo.wisp.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/**
 * Identity keys derived deterministically from a seed. Two independent
 * keys from one lifetime secret:
 *
 * <ul>
 *   <li>a signing keypair (Ed25519): the public half IS the identity on
 *       the wire (ID = 32 bytes)</li>
 *   <li>a backup key (32 bytes) for backup encryption</li>
 * </ul>
 *
 * No X25519 identity key: session handshakes use fresh ephemeral keys.
 */
public final class IdentityKeys {
    /**
     * Changing the salt or either info label changes every derived key, so the same seed would
     * give a different identity.
     */
    private static final byte[] SALT = "wisp/v1".getBytes(StandardCharsets.UTF_8);
    private static final byte[] INFO_SIGNING = "identity-signing-ed25519".getBytes(StandardCharsets.UTF_8);
    private static final byte[] INFO_BACKUP = "backup-encryption-aes256".getBytes(StandardCharsets.UTF_8);

    public static final int PUBLIC_KEY_BYTES = 32;
    public static final int SIGNATURE_BYTES = 64;

    private final Ed25519PrivateKeyParameters signingKey;
    private final byte[] publicKey;
    private final byte[] backupKey;
    /**
     * Volatile so a fingerprint cached by one thread is seen by others; two threads may still both
     * compute it.
     */
    private volatile String fingerprint;

    private IdentityKeys(Ed25519PrivateKeyParameters signingKey, byte[] backupKey) {
        this.signingKey = signingKey;
        this.publicKey = signingKey.generatePublicKey().getEncoded();
        this.backupKey = backupKey;
    }

    /** Derives the complete key set from the 32-byte master secret. */
    public static IdentityKeys fromSeed(byte[] seed) {
        // The seed must be exactly 32 bytes; a null seed throws NullPointerException.
        if (seed.length != 32) {
            throw new IllegalArgumentException("seed");
        }
        // The signing and backup keys come from one seed under different info labels, which keeps
        // them independent.
        byte[] signing = Hkdf.derive(seed, SALT, INFO_SIGNING, 32);
        try {
            return new IdentityKeys(
                    new Ed25519PrivateKeyParameters(signing, 0),
                    Hkdf.derive(seed, SALT, INFO_BACKUP, 32));
        } finally {
            // This is zeroed whether or not construction succeeds.
            Arrays.fill(signing, (byte) 0);
        }
    }

    /** 32-byte Ed25519 public key. This IS the wire-visible identity. */
    public byte[] publicKey() {
        // A copy is returned, so callers cannot alter the stored identity.
        return publicKey.clone();
    }

    /** Fingerprint of the public key, computed once and cached. */
    public String fingerprint() {
        if (fingerprint == null) {
            fingerprint = Fingerprint.of(publicKey);
        }
        return fingerprint;
    }

    /** Signs with the identity key. */
    public byte[] sign(byte[] message) {
        // A fresh signer per call means concurrent signing shares no state.
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, signingKey);
        signer.update(message, 0, message.length);
        return signer.generateSignature();
    }

    /** True if {@code signature} is valid for {@code message} under {@code publicKey}. */
    public static boolean verify(byte[] publicKey, byte[] message, byte[] signature) {
        if (publicKey == null || publicKey.length != PUBLIC_KEY_BYTES
                || signature == null || signature.length != SIGNATURE_BYTES) {
            return false; // malformed keys are a normal input, not a crash
        }
        try {
            Ed25519Signer verifier = new Ed25519Signer();
            verifier.init(false, new Ed25519PublicKeyParameters(publicKey, 0));
            verifier.update(message, 0, message.length);
            return verifier.verifySignature(signature);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Backup encryption key. Wipe when no longer needed. */
    public byte[] backupKey() {
        // A fresh copy each call; wiping it leaves the stored key intact.
        return backupKey.clone();
    }
}
