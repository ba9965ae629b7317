/*
 * Wraps ML-KEM-768 from Bouncy Castle as plain byte arrays. generate makes a key pair whose
 * encoded public half travels in an Init. encapsulate turns a peer's public key into a shared
 * secret plus the ciphertext carried in the Response, and decapsulate recovers the same secret
 * from that ciphertext with the private key. validPublicKey gates encapsulate and is also applied
 * by Handshake to a received Init. Runtime exceptions from the library are rethrown as
 * GeneralSecurityException, so callers handle one checked type.
 */
package nl.norlavo.wisp.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.SecretWithEncapsulation;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMExtractor;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMGenerator;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyGenerationParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyPairGenerator;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters;

/**
 * ML-KEM-768 (FIPS 203) via Bouncy Castle. The post-quantum half of the
 * hybrid key exchange: the session key derives from the X25519 AND the
 * ML-KEM shared secret.
 */
public final class Kem {
    private static final MLKEMParameters PARAMS = MLKEMParameters.ml_kem_768;

    /**
     * Fixed ML-KEM-768 encodings; Handshake sizes the Init with PUBLIC_KEY_BYTES and the Response
     * with CIPHERTEXT_BYTES.
     */
    public static final int PUBLIC_KEY_BYTES = 1184;
    public static final int CIPHERTEXT_BYTES = 1088;
    public static final int SECRET_BYTES = 32;

    private Kem() { }

    public static final class KeyPair {
        public final byte[] privateKey;
        public final byte[] publicKey;

        KeyPair(byte[] priv, byte[] pub) { privateKey = priv; publicKey = pub; }
    }

    public static final class Encapsulation {
        public final byte[] secret;
        public final byte[] ciphertext;

        Encapsulation(byte[] secret, byte[] ciphertext) {
            this.secret = secret;
            this.ciphertext = ciphertext;
        }
    }

    public static KeyPair generate(SecureRandom random) {
        MLKEMKeyPairGenerator generator = new MLKEMKeyPairGenerator();
        generator.init(new MLKEMKeyGenerationParameters(random, PARAMS));
        AsymmetricCipherKeyPair kp = generator.generateKeyPair();
        return new KeyPair(
                ((MLKEMPrivateKeyParameters) kp.getPrivate()).getEncoded(),
                ((MLKEMPublicKeyParameters) kp.getPublic()).getEncoded());
    }

    /**
     * The ML-KEM public-key check of FIPS 203 section 7.2: every
     * 12-bit coefficient of the embedded vector must be fully reduced
     * (below q = 3329). The key inside a peer's Init is checked with this.
     */
    public static boolean validPublicKey(byte[] key) {
        // A null or wrong-length key is refused before the loop indexes into it.
        if (key == null || key.length != PUBLIC_KEY_BYTES) {
            return false;
        }
        // Three bytes hold two 12-bit coefficients.
        int q = 3329;
        // The first 1152 bytes pack 768 coefficients of 12 bits each; the remaining 32 bytes of
        // the key are not range-checked.
        for (int i = 0; i < 1152; i += 3) {
            // Packing is little-endian: c0 is the first byte plus the low nibble of the second,
            // and c1 is the high nibble of the second plus the third byte shifted up four. Bytes
            // 01 02 03 give c0 = 0x201 = 513 and c1 = 0x030 = 48, both accepted; bytes FF FF FF
            // give 4095 and are rejected.
            int c0 = (key[i] & 0xFF) | ((key[i + 1] & 0x0F) << 8);
            int c1 = ((key[i + 1] & 0xFF) >> 4) | ((key[i + 2] & 0xFF) << 4);
            if (c0 >= q || c1 >= q) {
                return false;
            }
        }
        return true;
    }

    public static Encapsulation encapsulate(byte[] publicKey, SecureRandom random)
            throws GeneralSecurityException {
        // Refuse a malformed key outright.
        if (!validPublicKey(publicKey)) {
            throw new GeneralSecurityException("Bad ML-KEM public key");
        }
        // Library failures surface as checked exceptions, never unchecked ones.
        try {
            SecretWithEncapsulation encapsulation = new MLKEMGenerator(random)
                    .generateEncapsulated(new MLKEMPublicKeyParameters(PARAMS, publicKey));
            // The secret goes to the caller; Handshake.respond mixes it with the X25519 result and
            // then wipes it.
            return new Encapsulation(encapsulation.getSecret(), encapsulation.getEncapsulation());
        } catch (RuntimeException e) {
            throw new GeneralSecurityException("ML-KEM encapsulation failed", e);
        }
    }

    public static byte[] decapsulate(byte[] privateKey, byte[] ciphertext)
            throws GeneralSecurityException {
        // Only the ciphertext length is checked here, so a wrong-length array never reaches the
        // library.
        if (ciphertext == null || ciphertext.length != CIPHERTEXT_BYTES) {
            throw new GeneralSecurityException("Bad ML-KEM ciphertext length");
        }
        try {
            return new MLKEMExtractor(new MLKEMPrivateKeyParameters(PARAMS, privateKey))
                    .extractSecret(ciphertext);
        } catch (RuntimeException e) {
            throw new GeneralSecurityException("ML-KEM decapsulation failed", e);
        }
    }
}
