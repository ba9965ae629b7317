package nl.norlavo.wisp.voice;

import java.util.Arrays;

import nl.norlavo.wisp.crypto.Frames;

/**
 * A voice note: speech coded with codec2, as it is stored and sent.
 *
 * <pre>
 * mode (1 byte: codec2's mode number, 8 = 700C or 4 = 1300) | frames, each a fixed number of bytes
 * </pre>
 *
 * Every frame is 40 ms of speech (320 samples at 8 kHz), so the length gives the duration. Any
 * other first byte is a format this build can't read.
 */
public final class VoiceNote {

    /** codec2's mode numbers. */
    static final int MODE_1300 = 4, MODE_700C = 8;

    /** Samples in one frame, at 8 kHz: 40 ms. */
    static final int FRAME_SAMPLES = 320;

    static final int FRAME_MS = 40;

    final int mode;

    /** The frames back to back, as codec2 packs them. */
    final byte[] frames;

    VoiceNote(int mode, byte[] frames) {
        int per = bytesPerFrame(mode);
        // Empty or torn input is refused: 10 bytes of 700C is not a multiple of 4.
        if (frames.length == 0 || frames.length % per != 0)
            throw new IllegalArgumentException("Not whole frames");
        this.mode = mode;
        // Copied so later changes to the caller's array cannot alter what serialize sends.
        this.frames = frames.clone();
    }

    /**
     * codec2's packed frame size: 28 bits of 700C and 52 bits of 1300, each rounded up to whole
     * bytes. Kept here so the note can be read and priced without the native library.
     */
    static int bytesPerFrame(int mode) {
        return switch (mode) {
            case MODE_700C -> 4;
            case MODE_1300 -> 7;
            default -> throw new IllegalArgumentException("Unknown voice format " + mode);
        };
    }

    /** Throws IllegalArgumentException for an empty, torn or unknown note. */
    public static VoiceNote parse(byte[] data) {
        // At least the mode byte and one frame byte; the constructor checks the rest.
        if (data.length < 2) throw new IllegalArgumentException("Too short");
        // Masked so the mode byte reads as 0 to 255.
        return new VoiceNote(data[0] & 0xFF, Arrays.copyOfRange(data, 1, data.length));
    }

    public byte[] serialize() {
        byte[] out = new byte[1 + frames.length];
        out[0] = (byte) mode;
        System.arraycopy(frames, 0, out, 1, frames.length);
        return out;
    }

    int frameCount() {
        return frames.length / bytesPerFrame(mode);
    }

    public long durationMs() {
        // In long so frames times 40 cannot overflow an int.
        return (long) frameCount() * FRAME_MS;
    }

    /** "Voice message (4 s)", to the nearest second but never 0. */
    public String label() {
        // Rounds half up: 37 frames of 40 ms is 1480 ms, 1 s; 38 frames is 1520 ms, 2 s. Under 500
        // ms rounds to 0 and shows as 1.
        return "Voice message (" + Math.max(1, (durationMs() + 500) / 1000) + " s)";
    }

    /** Texts this note takes sent, with its kind byte in front as the engine seals it. */
    public int smsCount() {
        // 1 kind byte plus the serialized note.
        return Frames.sealedSmsCount(1 + serialize().length);
    }

    /** What {@link #smsCount()} will be for a note of this many frames in this mode. */
    public static int smsCount(int mode, int frames) {
        // Kind byte, mode byte, then the frames: 50 frames of 700C is 200 bytes, 202 in all.
        return Frames.sealedSmsCount(1 + 1 + frames * bytesPerFrame(mode));
    }
}
