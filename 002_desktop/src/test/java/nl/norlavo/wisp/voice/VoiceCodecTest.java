/*
 * Loads the native codec library, then encodes and decodes two seconds of synthetic voice in modes
 * 8 and 4. For each mode it checks the SMS count, the sample length and that the sound survives
 * the round trip.
 */
package nl.norlavo.wisp.voice;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Needs the library the build makes in target/native (or -Dwisp.codec2.lib). */
class VoiceCodecTest {

    @BeforeAll
    static void load() {
        // System.load needs an absolute path, so the default path, relative to the working
        // directory, is made absolute first.
        System.load(new File(System.getProperty("wisp.codec2.lib", "target/native/libwispcodec2.so")).getAbsolutePath());
    }

    @Test
    void voicedSpeechKeepsItsLengthAndPriceInBothModes() {
        // Two seconds of a 120 Hz voice with its harmonics, rising and falling.
        short[] pcm = new short[50 * 320];
        for (int i = 0; i < pcm.length; i++) {
            double v = 0;
            // Twenty harmonics of 120 Hz at 8000 samples a second, harmonic h at amplitude 1/h.
            for (int h = 1; h <= 20; h++) v += Math.sin(i * 2 * Math.PI * 120 * h / 8000) / h;
            // A half-sine envelope over the whole buffer, zero at both ends, so the wave rises and
            // falls; 4000 scales it into the short range.
            pcm[i] = (short) (4000 * v * Math.sin(Math.PI * i / pcm.length));
        }
        for (int mode : new int[] { 8, 4 }) {
            VoiceNote note = VoiceCodec.encode(pcm, mode, true);
            // 50 is the number of 320-sample blocks in the input.
            assertEquals(VoiceNote.smsCount(mode, 50), note.smsCount());
            short[] back = VoiceCodec.decode(VoiceNote.parse(note.serialize()));
            assertEquals(pcm.length, back.length);
            double energy = 0;
            for (short s : back) energy += Math.abs(s);
            // A mean absolute sample above 300 shows the decoded audio is not silence.
            assertTrue(energy / back.length > 300, "mode " + mode + " came back silent");
        }
        // Mode 0 is refused.
        assertThrows(IllegalArgumentException.class, () -> VoiceCodec.encode(pcm, 0, false));
    }
}
