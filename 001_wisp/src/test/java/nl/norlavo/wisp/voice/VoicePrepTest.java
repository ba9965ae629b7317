/*
 * Builds test audio from 320-sample frames and checks three things: VoicePrep.prepare trims
 * silence down to a margin, a streaming Meter fed the same samples in odd-sized chunks reports
 * speech and the same frame count, and pure silence or a short burst yields nothing.
 */
package nl.norlavo.wisp.voice;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class VoicePrepTest {

    /** Frames of silence, then of a tone, then of silence again. */
    private static short[] take(int before, int loud, int after) {
        short[] pcm = new short[(before + loud + after) * 320];
        for (int i = before * 320; i < (before + loud) * 320; i++)
            pcm[i] = (short) (3000 * Math.sin(i * 2 * Math.PI * 200 / 8000));
        return pcm;
    }

    @Test
    void silenceIsTrimmedToAMarginAndTheMeterAgrees() {
        short[] pcm = take(25, 25, 25);
        short[] prepared = VoicePrep.prepare(pcm, VoicePrep.Options.DEFAULT);
        // The input is 25 silent, 25 loud and 25 silent frames, and the kept range is frames 20 to
        // 55, so 5 frames of margin stay on each side.
        assertArrayEquals(Arrays.copyOfRange(pcm, 20 * 320, 55 * 320), prepared);

        VoicePrep.Meter meter = new VoicePrep.Meter(VoicePrep.Options.DEFAULT);
        for (int at = 0; at < pcm.length; at += 777) {
            int n = Math.min(777, pcm.length - at);
            meter.add(Arrays.copyOfRange(pcm, at, at + n), n);
        }
        assertTrue(meter.heardSpeech());
        assertEquals(prepared.length / 320, meter.frames());
    }

    @Test
    void silenceOrAClickIsNothing() {
        assertEquals(0, VoicePrep.prepare(take(50, 0, 0), VoicePrep.Options.DEFAULT).length);
        VoicePrep.Meter meter = new VoicePrep.Meter(VoicePrep.Options.DEFAULT);
        meter.add(take(10, 2, 10), 22 * 320);
        assertFalse(meter.heardSpeech());
        assertEquals(0, meter.frames());
    }
}
