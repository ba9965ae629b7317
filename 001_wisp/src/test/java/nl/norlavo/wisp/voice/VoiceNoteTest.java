/*
 * Checks that VoiceNote.parse reads a note's duration and label and prices it like an attachment
 * of the same size, and that it refuses arrays that are too short or have the wrong lead byte.
 */
package nl.norlavo.wisp.voice;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import nl.norlavo.wisp.engine.Attachment;

class VoiceNoteTest {

    @Test
    void labelAndPrice() {
        // One lead byte, then 50 blocks of 4 bytes; the expected 2000 ms works out to 40 ms a
        // block.
        byte[] bytes = new byte[1 + 50 * 4];
        bytes[0] = 8;
        for (int i = 1; i < bytes.length; i++) bytes[i] = (byte) (i * 37);
        VoiceNote note = VoiceNote.parse(bytes);
        assertEquals(2000, note.durationMs());
        assertEquals("Voice message (2 s)", note.label());
        // Priced as the engine seals it: a kind byte ahead of the note, like an attachment.
        assertEquals(Attachment.smsCount(bytes.length), note.smsCount());
        assertEquals(note.smsCount(), VoiceNote.smsCount(8, 50));
    }

    @Test
    void malformedOrUnknownNotesAreRefused() {
        for (byte[] bad : new byte[][] { {}, { 8 }, { 8, 1, 2, 3 }, { 4, 1, 2, 3, 4 }, { 9, 1, 2, 3, 4 } })
            assertThrows(IllegalArgumentException.class, () -> VoiceNote.parse(bad));
    }
}
