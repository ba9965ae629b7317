/*
 * Builds a sound bank in memory with DataOutputStream, in the order SoundBank.read expects: a
 * header, two instruments with their zones, then two coded samples. The test reads the bank back
 * and checks the decoded PCM, the zone fields, and which zone each instrument and key gets. It
 * also checks that a changed header byte is refused with an IOException.
 */
package nl.norlavo.wisp.music;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class SoundBankTest {
    private static void zone(DataOutputStream o, int low, int high, int root, int cents, int sample, int loops,
            float release) throws IOException {
        // Writes one zone in the reader's order: low, high and root as bytes, cents and sample
        // index as shorts, loops as a byte, then seven floats where the fifth is release and the
        // rest are 0.5.
        o.write(new byte[] {(byte) low, (byte) high, (byte) root});
        o.writeShort(cents);
        o.writeShort(sample);
        o.write(loops);
        for (int k = 0; k < 7; k++) o.writeFloat(k == 4 ? release : 0.5f);
    }

    @Test
    void readsInstrumentsAndDecodesSamplesAndPicksZones() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeBytes("HBNK");
        o.write(1);
        o.writeShort(2);
        o.writeShort(0); // piano: two zones
        o.write(2);
        zone(o, 0, 59, 48, -20, 0, 1, 0.25f);
        zone(o, 60, 80, 72, 0, 1, 0, 1f);
        o.writeShort(SoundBank.DRUMS);
        o.write(1);
        // The drum set holds one zone, on key 36 only.
        zone(o, 36, 36, 36, 0, 1, 0, 1f);
        o.writeShort(2);
        // 100 110 then Rice residuals 0, -3, 6 at shift 2: 0|00 10|01 1110|00
        o.writeInt(22050); o.writeInt(5); o.writeInt(1); o.writeInt(4);
        o.write(new byte[] {0, 100, 0, 110, 2, 0, 0, 0, 2, 0x13, (byte) 0xC0});
        // A ramp over one whole block (residuals 0 at shift 0), then a raw block of two frames.
        o.writeInt(44100); o.writeInt(SoundBank.BLOCK + 2); o.writeInt(0); o.writeInt(0);
        o.write(new byte[] {0, 0, 0, 1, 0, 0, 0, 2, 0});
        // Writes BLOCK - 2 zero bits, rounded up to whole bytes by the + 7, so 8 bits take 1 byte
        // and 9 bits take 2.
        o.write(new byte[(SoundBank.BLOCK - 2 + 7) / 8]);
        o.write(new byte[] {0, 7, (byte) 0xFF, (byte) 0xF9});
        SoundBank bank = SoundBank.read(new ByteArrayInputStream(bytes.toByteArray()));

        SoundBank.Zone low = bank.zone(0, 59);
        // The Rice-coded sample decodes to five frames, while cents, loops and release come from
        // the first zone.
        assertArrayEquals(new short[] {100, 110, 120, 127, 140}, low.sample.pcm);
        assertEquals(-20, low.cents);
        assertTrue(low.loops);
        assertEquals(0.25f, low.release);
        assertEquals(4, low.sample.loopEnd);
        short[] ramp = bank.zone(0, 60).sample.pcm;
        // In the ramp, the last frame of the block equals its index, and the two raw frames follow
        // as 7 and -7.
        assertEquals(SoundBank.BLOCK - 1, ramp[SoundBank.BLOCK - 1]);
        assertEquals(7, ramp[SoundBank.BLOCK]);
        assertEquals(-7, ramp[SoundBank.BLOCK + 1]);
        // Key 127 lies above every piano zone yet gets the same zone as key 60, and key 0 gets the
        // low zone.
        assertSame(bank.zone(0, 60), bank.zone(0, 127));
        assertSame(low, bank.zone(0, 0));
        assertNotNull(bank.zone(SoundBank.DRUMS, 36));
        // No zone is expected for an unmapped drum key or for an unknown instrument.
        assertNull(bank.zone(SoundBank.DRUMS, 37));
        assertNull(bank.zone(5, 60));

        byte[] bad = bytes.toByteArray();
        // Byte 4 is the one written right after "HBNK", and setting it to 2 makes read throw.
        bad[4] = 2;
        assertThrows(IOException.class, () -> SoundBank.read(new ByteArrayInputStream(bad)));
    }
}
