/*
 * Encrypts and decrypts byte values with AES-GCM under one 256-bit key, which the constructor
 * loads from the Secrets store or, on first use, generates and stores under "data-key". Each seal
 * draws a fresh random 12-byte nonce and returns it followed by the ciphertext and 16-byte tag;
 * open reads that layout back. Both feed the label in as associated data, so a blob opens only
 * under the label it was sealed with.
 */
package nl.norlavo.wisp.desktop;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES-GCM with a key held in the keyring. */
public final class LocalCipher {
    private static final String KEY_NAME = "data-key";
    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    public LocalCipher(Secrets secrets) throws IOException {
        byte[] raw = secrets.get(KEY_NAME);
        if (raw == null) {
            raw = new byte[32];
            random.nextBytes(raw);
            secrets.put(KEY_NAME, raw);
        }
        // A stored key of any other length, such as 16 bytes, is refused rather than used as a
        // shorter AES key.
        if (raw.length != 32) throw new IOException("Bad data key in keyring");
        this.key = new SecretKeySpec(raw, "AES");
        java.util.Arrays.fill(raw, (byte) 0);
    }

    /** Seal a value; it is bound to the label it is filed under. */
    public byte[] seal(String label, byte[] plaintext) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        cipher.updateAAD(label.getBytes(StandardCharsets.UTF_8));
        byte[] ct = cipher.doFinal(plaintext);
        byte[] out = java.util.Arrays.copyOf(iv, 12 + ct.length);
        System.arraycopy(ct, 0, out, 12, ct.length);
        return out;
    }

    public byte[] open(String label, byte[] blob) throws GeneralSecurityException {
        // 12 + 16 is the nonce plus the tag, so a shorter blob cannot hold a tag even for an empty
        // plaintext.
        if (blob == null || blob.length < 12 + 16) throw new GeneralSecurityException("Bad blob");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, blob, 0, 12));
        cipher.updateAAD(label.getBytes(StandardCharsets.UTF_8));
        return cipher.doFinal(blob, 12, blob.length - 12);
    }
}
