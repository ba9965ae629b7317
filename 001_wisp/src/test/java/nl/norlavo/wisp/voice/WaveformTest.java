/*
 * Checks that Waveform.bars scales each bar to the loudest one and that clock shows minutes and
 * seconds.
 */
package nl.norlavo.wisp.voice;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WaveformTest {

    @Test
    void barsAreScaledToTheLoudestAndClockIsMinutesAndSeconds() {
        short[] pcm = { 100, -100, 100, -100, 400, -400, 400, -400 };
        // Two samples go to each bar, so 100 against the loudest 400 gives .25.
        assertArrayEquals(new float[] { .25f, .25f, 1, 1 }, Waveform.bars(pcm, 4), 1e-6f);
        assertEquals("2:05", Waveform.clock(125000));
        assertEquals("0:00", Waveform.clock(999));
        assertEquals("10:00", Waveform.clock(600000));
    }
}
