package nl.norlavo.wisp.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encrypted backup file: a header, then the content under AES-256-GCM
 * with the whole header as associated data.
 *
 * <p>Layout: the magic "HIBBEMBK", the version byte, the length of the
 * YubiKey challenge (0 when no YubiKey is needed), the challenge, a 12-byte
 * IV, then the ciphertext with its 16-byte tag at the end.
 */
public final class BackupFormat {
    /**
     * open rejects any other value as UNSUPPORTED_VERSION. The byte is also in the associated
     * data, so altering it in a file breaks the tag.
     */
    public static final byte VERSION = 1;

    private static final byte[] MAGIC = "HIBBEMBK".getBytes(StandardCharsets.US_ASCII);
    /**
     * This is the HKDF info string. Changing it changes every derived key, and existing files with
     * a challenge stop opening.
     */
    private static final byte[] INFO_YUBIKEY = "backup-yubikey-v1".getBytes(StandardCharsets.UTF_8);
    private static final int IV = 12;
    /**
     * 16 bytes is the 128-bit tag length passed to GCMParameterSpec in both seal and open.
     */
    private static final int TAG = 16;

    private BackupFormat() { }

    /**
     * Seals content under the backup key. With a YubiKey challenge and its
     * response the key also needs the response; without, pass null for both.
     */
    public static byte[] seal(byte[] backupKey, byte[] content, byte[] yubiKeyChallenge,
                              byte[] yubiKeyResponse, SecureRandom random) throws GeneralSecurityException {
        int n = yubiKeyChallenge == null ? 0 : yubiKeyChallenge.length;
        // The challenge length is one byte, and an empty challenge would mean "no YubiKey".
        if (n > 255 || (n > 0) != (yubiKeyResponse != null)) {
            throw new IllegalArgumentException("A YubiKey needs a challenge of 1 to 255 bytes and its response");
        }
        // Example: 8 magic bytes, version, length byte, a 20-byte challenge and a 12-byte IV give
        // a 42-byte header.
        byte[] header = new byte[MAGIC.length + 2 + n + IV];
        System.arraycopy(MAGIC, 0, header, 0, MAGIC.length);
        header[MAGIC.length] = VERSION;
        // n is at most 255, so the byte holds it unsigned. Readers mask it back with 0xFF.
        header[MAGIC.length + 1] = (byte) n;
        if (n > 0) {
            System.arraycopy(yubiKeyChallenge, 0, header, MAGIC.length + 2, n);
        }
        // A fresh random IV for every backup, at the end of the header.
        byte[] iv = new byte[IV];
        random.nextBytes(iv);
        System.arraycopy(iv, 0, header, header.length - IV, IV);
        byte[] key = key(backupKey, yubiKeyChallenge, yubiKeyResponse);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            // The magic, version, challenge and IV are not encrypted, but they are authenticated.
            // Changing any of them makes open fail.
            cipher.updateAAD(header);
            // doFinal appends the 16-byte tag, so the file is the header, then the ciphertext,
            // then the tag.
            return concat(header, cipher.doFinal(content));
        } finally {
            // The derived key is zeroed even when the cipher throws. The caller's backupKey is
            // left as it is.
            Arrays.fill(key, (byte) 0);
        }
    }

    /** The challenge to send to the YubiKey when the file needs one; else null. */
    public static byte[] yubiKeyChallenge(byte[] file) {
        // A file that isn't ours, or of another version, needs no YubiKey here; open says why it fails.
        if (!ours(file) || file[MAGIC.length] != VERSION) {
            return null;
        }
        // The mask reads the length byte as 0 to 255, not as a negative number.
        int n = file[MAGIC.length + 1] & 0xFF;
        // A file too short to hold its challenge gets null here, and open then reports
        // NOT_A_BACKUP.
        return n == 0 || file.length < MAGIC.length + 2 + n
                ? null : Arrays.copyOfRange(file, MAGIC.length + 2, MAGIC.length + 2 + n);
    }

    /** Opens a backup file; the response is null for a file without a YubiKey. */
    public static byte[] open(byte[] backupKey, byte[] file, byte[] yubiKeyResponse) throws BackupException {
        if (!ours(file)) {
            throw new BackupException(BackupException.Reason.NOT_A_BACKUP);
        }
        if (file[MAGIC.length] != VERSION) {
            throw new BackupException(BackupException.Reason.UNSUPPORTED_VERSION);
        }
        int n = file[MAGIC.length + 1] & 0xFF;
        int header = MAGIC.length + 2 + n + IV;
        // This is the smallest possible file: header plus tag. Empty content sealed gives exactly
        // this length.
        if (file.length < header + TAG) {
            throw new BackupException(BackupException.Reason.NOT_A_BACKUP);
        }
        // This check comes after the length check, so a truncated file reports NOT_A_BACKUP rather
        // than NEEDS_YUBIKEY.
        if (n > 0 && yubiKeyResponse == null) {
            throw new BackupException(BackupException.Reason.NEEDS_YUBIKEY);
        }
        byte[] challenge = n == 0 ? null : Arrays.copyOfRange(file, MAGIC.length + 2, MAGIC.length + 2 + n);
        byte[] key = key(backupKey, challenge, yubiKeyResponse);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is the last 12 bytes of the header, where seal put it.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, file, header - IV, IV));
            cipher.updateAAD(file, 0, header);
            // Throws if the tag, the header, the key or the YubiKey response does not match.
            return cipher.doFinal(file, header, file.length - header);
        } catch (GeneralSecurityException e) {
            // GCM cannot tell a wrong key from damaged bytes, so both give the same reason.
            throw new BackupException(BackupException.Reason.WRONG_KEY_OR_DAMAGED);
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    /** Whether the file starts with our magic and has room for the version and challenge length. */
    private static boolean ours(byte[] file) {
        // The length check here lets callers index the version byte and the length byte without
        // further checks.
        return file != null && file.length >= MAGIC.length + 2
                && Arrays.equals(file, 0, MAGIC.length, MAGIC, 0, MAGIC.length);
    }

    /**
     * The AES key: a copy of the backup key, or with a YubiKey the backup key
     * and response through HKDF salted with the challenge. Wipe after use.
     */
    private static byte[] key(byte[] backupKey, byte[] challenge, byte[] response) {
        if (challenge == null) {
            // The key is a copy, so the wipe in seal and open zeroes it and not the caller's key.
            return backupKey.clone();
        }
        byte[] ikm = concat(backupKey, response);
        try {
            // 32 bytes is an AES-256 key. The challenge stored in the header is the salt, so open
            // derives the same key from the file.
            return Hkdf.derive(ikm, challenge, INFO_YUBIKEY, 32);
        } finally {
            Arrays.fill(ikm, (byte) 0);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
