package nl.norlavo.wisp.voice;

/**
 * codec2 through the native library libwispcodec2.so, which the caller loads first (the desktop's
 * Voice does).
 */
public final class VoiceCodec {

    private VoiceCodec() {}

    /**
     * Codes 8 kHz mono speech in a codec2 mode (8 = 700C, 4 = 1300). The last frame is filled out
     * with silence, so the note is the length rounded up to whole 40 ms frames.
     *
     * @param equalise turns on codec2's 700C equaliser, which evens out the spectrum of the speech
     *                 before it is quantised; it has no effect in 1300. It works in the encoder
     *                 only, so the note does not record it and {@link #decode} needs nothing of it.
     */
    public static VoiceNote encode(short[] pcm8kMono, int mode, boolean equalise) {
        // Called only for its throw; the size is not needed here.
        VoiceNote.bytesPerFrame(mode); // refuses a mode the note can't carry
        // Refused here, before the native call.
        if (pcm8kMono.length == 0) throw new IllegalArgumentException("No speech");
        return new VoiceNote(mode, nativeEncode(pcm8kMono, mode, equalise));
    }

    /** 8 kHz mono, {@link VoiceNote#FRAME_SAMPLES} samples for every frame of the note. */
    public static short[] decode(VoiceNote note) {
        // The note's constructor has already checked the mode and that the frames are whole.
        return nativeDecode(note.frames, note.mode);
    }

    private static native byte[] nativeEncode(short[] pcm, int mode, boolean equalise);

    private static native short[] nativeDecode(byte[] frames, int mode);
}
