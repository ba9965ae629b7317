package nl.norlavo.wisp.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class BackupContentTest {
    @Test
    void everyFieldAndSettingTypeRoundTrips() throws Exception {
        BackupContent c = BackupContent.deserialize(new BackupContent(42L,
                List.of(new BackupContent.Contact("+3161", new byte[] {1}, true, null, 7L),
                        new BackupContent.Contact("+3162", new byte[] {2}, false, new byte[] {3}, 8L)),
                List.of(new BackupContent.Message("+3161", 5L, true, "hé", 1, new byte[] {4}, 25),
                        new BackupContent.Message("+3162", 6L, false, null, 0, null, 6)),
                List.of(new BackupContent.Setting("games", true),
                        new BackupContent.Setting("allowed_numbers", "contacts"),
                        new BackupContent.Setting("music_styles", new LinkedHashSet<>(List.of("jazz", "reggae")))),
                List.of(new BackupContent.Song(new byte[] {5, 6}, 9L))).serialize());
        assertEquals(42L, c.createdAt);
        BackupContent.Contact a = c.contacts.get(0), b = c.contacts.get(1);
        assertEquals("+3161", a.address);
        assertArrayEquals(new byte[] {1}, a.identityKey);
        assertTrue(a.verified && !b.verified);
        assertNull(a.linkKey);
        assertArrayEquals(new byte[] {3}, b.linkKey);
        assertEquals(8L, b.updatedAt);
        BackupContent.Message m = c.messages.get(0), n = c.messages.get(1);
        assertEquals("+3161", m.address);
        assertEquals(5L, m.date);
        assertTrue(m.outgoing && !n.outgoing);
        assertEquals("hé", m.body);
        assertNull(n.body);
        assertEquals(1, m.attachmentType);
        assertArrayEquals(new byte[] {4}, m.attachment);
        assertNull(n.attachment);
        assertEquals(25, m.flags);
        assertEquals(true, c.setting("games"));
        assertEquals("contacts", c.setting("allowed_numbers"));
        assertEquals(List.of("jazz", "reggae"), List.copyOf((java.util.Set<?>) c.setting("music_styles")));
        assertNull(c.setting("spam_filter"));
        assertArrayEquals(new byte[] {5, 6}, c.songs.get(0).song);
        assertEquals(9L, c.songs.get(0).likedAt);
    }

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
