package nl.norlavo.wisp.voice;

import java.util.Arrays;

/**
 * Cuts a recording down to what is sent: the silence before the first speech and after the last
 * is dropped, keeping a short margin on either side. The recording is judged in codec2's 40 ms
 * frames, so what is left is whole frames.
 */
public final class VoicePrep {

    private VoicePrep() {}

    /** What counts as speech. */
    public static final class Options {
        public static final Options DEFAULT = new Options(400, 3, 5);

        /** The loudness, as RMS of a frame's samples, from which a frame is speech. */
        private final int speechLevel;

        /** Speech frames it takes to have heard speech, so a lone click is not a recording. */
        private final int speechFrames;

        /** Frames kept before the first speech frame and after the last. */
        private final int margin;

        private Options(int speechLevel, int speechFrames, int margin) {
            this.speechLevel = speechLevel;
            this.speechFrames = speechFrames;
            this.margin = margin;
        }
    }

    /** The speech in a recording with its margins; empty when no speech was heard. */
    public static short[] prepare(short[] pcm, Options options) {
        Meter meter = new Meter(options);
        meter.add(pcm, pcm.length);
        if (!meter.heardSpeech()) return new short[0];
        int from = meter.first() * VoiceNote.FRAME_SAMPLES;
        return Arrays.copyOfRange(pcm, from, from + meter.frames() * VoiceNote.FRAME_SAMPLES);
    }

    /**
     * {@link #prepare} as the samples come in: after each {@link #add}, {@link #frames()} is the
     * number of frames prepare would give for everything added so far.
     */
    public static final class Meter {
        private final Options options;
        private final short[] frame = new short[VoiceNote.FRAME_SAMPLES];
        private int filled;

        /** Whole frames seen, speech frames among them, and the first and last of those. */
        private int seen, speech, firstSpeech = -1, lastSpeech = -1;

        public Meter(Options options) {
            this.options = options;
        }

        public void add(short[] chunk, int count) {
            for (int i = 0; i < count; i++) {
                frame[filled++] = chunk[i];
                if (filled < frame.length) continue;
                filled = 0;
                if (rms(frame) >= options.speechLevel) {
                    if (firstSpeech < 0) firstSpeech = seen;
                    lastSpeech = seen;
                    speech++;
                }
                seen++;
            }
        }

        public boolean heardSpeech() {
            return speech >= options.speechFrames;
        }

        /** The frames prepare keeps; 0 until speech is heard. */
        public int frames() {
            if (!heardSpeech()) return 0;
            // The margin after the last speech frame counts only as far as frames have come in.
            return Math.min(seen, lastSpeech + 1 + options.margin) - first();
        }

        private int first() {
            return Math.max(0, firstSpeech - options.margin);
        }

        private static double rms(short[] samples) {
            double sum = 0;
            for (short s : samples) sum += (double) s * s;
            return Math.sqrt(sum / samples.length);
        }
    }
}
