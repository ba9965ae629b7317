package nl.norlavo.wisp.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.security.SecureRandom;

import org.junit.jupiter.api.Test;

class BackupFormatTest {
    private static final byte[] KEY = new byte[32], OTHER = new byte[32];
    private static final byte[] CONTENT = "contacts and texts".getBytes();

    static {
        OTHER[0] = 1;
    }

    @Test
    void sealedOpensUnderItsKeyAndYubiKey() throws Exception {
        byte[] file = BackupFormat.seal(KEY, CONTENT, null, null, new SecureRandom());
        assertNull(BackupFormat.yubiKeyChallenge(file));
        assertArrayEquals(CONTENT, BackupFormat.open(KEY, file, null));
        byte[] challenge = {9, 8, 7}, response = {1, 2};
        byte[] yubi = BackupFormat.seal(KEY, CONTENT, challenge, response, new SecureRandom());
        assertArrayEquals(challenge, BackupFormat.yubiKeyChallenge(yubi));
        assertArrayEquals(CONTENT, BackupFormat.open(KEY, yubi, response));
    }

    @Test
    void eachFailureHasItsReason() throws Exception {
        byte[] file = BackupFormat.seal(KEY, CONTENT, null, null, new SecureRandom());
        byte[] yubi = BackupFormat.seal(KEY, CONTENT, new byte[] {9}, new byte[] {1}, new SecureRandom());
        assertReason(BackupException.Reason.NOT_A_BACKUP, "not a backup at all".getBytes(), null);
        assertReason(BackupException.Reason.NOT_A_BACKUP, java.util.Arrays.copyOf(file, 30), null);
        byte[] newer = file.clone();
        newer[8] = 2;
        assertReason(BackupException.Reason.UNSUPPORTED_VERSION, newer, null);
        assertReason(BackupException.Reason.NEEDS_YUBIKEY, yubi, null);
        assertReason(BackupException.Reason.WRONG_KEY_OR_DAMAGED, yubi, new byte[] {2});
        byte[] damaged = file.clone();
        damaged[damaged.length - 1] ^= 1;
        assertReason(BackupException.Reason.WRONG_KEY_OR_DAMAGED, damaged, null);
        assertEquals(BackupException.Reason.WRONG_KEY_OR_DAMAGED,
                assertThrows(BackupException.class, () -> BackupFormat.open(OTHER, file, null)).reason);
    }

    private static void assertReason(BackupException.Reason reason, byte[] file, byte[] response) {
        assertEquals(reason, assertThrows(BackupException.class,
                () -> BackupFormat.open(KEY, file, response)).reason);
    }
}
