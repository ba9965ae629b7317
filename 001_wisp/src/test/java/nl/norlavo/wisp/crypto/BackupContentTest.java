package nl.norlavo.wisp.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class BackupContentTest {
    @Test
    void malformedOrNewerContentIsABackupException() {
        byte[] bytes = new BackupContent(1L, List.of(), List.of(), List.of(), List.of()).serialize();
        assertEquals(BackupException.Reason.NOT_A_BACKUP, assertThrows(BackupException.class,
                () -> BackupContent.deserialize(Arrays.copyOf(bytes, 5))).reason);
        bytes[0] = 2;
        assertEquals(BackupException.Reason.UNSUPPORTED_VERSION, assertThrows(BackupException.class,
                () -> BackupContent.deserialize(bytes)).reason);
    }
}
