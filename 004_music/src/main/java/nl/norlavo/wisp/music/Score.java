package nl.norlavo.wisp.music;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A piece of music as plain data: tempo, key, bars and notes.
 *
 * Steps are sixteenth notes, STEPS_PER_BAR per bar. When a tempo is given per bar,
 * {@link #seconds()} and {@link #bpmAt(int)} give the real timeline.
 */
public final class Score {

    public static final int STEPS_PER_BAR = 16;

    public final int bpm;
    /** swing amount for the offbeat steps */
    public final int swing;
    /** swing applies to offbeat eighths instead of sixteenths */
    public final boolean swingEighths;
    public final int key;
    public final boolean minor;
    public final int bars;
    /** record crackle on or off */
    public final boolean crackle;
    /** keys timbre: {@link #KEYS_TINE}, {@link #KEYS_REED} or {@link #KEYS_SOFT} */
    public final int keysTone;
    /** worn tape texture */
    public final boolean dusty;
    public final List<Note> notes;
    /** bpm per bar, or null for a constant {@link #bpm} */
    private final int[] barBpm;

    public static final int KEYS_TINE = 0;
    public static final int KEYS_REED = 1;
    public static final int KEYS_SOFT = 2;

    public enum Part {
        KICK, SNARE, RIM, HAT, OPEN_HAT, SHAKER,     // drums
        BASS, KEYS, PAD, VIBES, FLUTE, GUITAR, RIDE, // melodic
        SUB, REESE, WOBBLE, STAB,
        PUNCH_KICK, CRACK, RISER, CRASH,             // kick + impacts
        POWER_CHORD, PALM_MUTE, LEAD_GUITAR, ROCK_BASS, // the rock palette
        ACCORDION, VIOLIN,
        CHIP_LEAD, CHIP_ARP, CHIP_BASS, CHIP_KICK, CHIP_SNARE, CHIP_HAT, // the 8-bit palette
        SYNTH_BASS, SAW_PAD, SYNTH_LEAD, SYNTH_PLUCK, // electro
        BIG_SNARE, GUIRO, CONGA, EIGHT_OH_EIGHT, CLAP // reggaeton
    }

    public static final class Note {
        public final int step;
        /** duration in steps, at least 1 */
        public final int length;
        public final Part part;
        /** MIDI note, 0 for drums */
        public final int pitch;
        /** 1..127 */
        public final int velocity;

        Note(int step, int length, Part part, int pitch, int velocity) {
            this.step = step;
            // Lengths of zero or less become 1.
            this.length = Math.max(1, length);
            this.part = part;
            this.pitch = pitch;
            // Velocity is clamped to 1..127, so callers may pass out-of-range gains.
            this.velocity = Math.max(1, Math.min(127, velocity));
        }

        @Override public String toString() {
            return part + "@" + step + "+" + length + " p" + pitch + " v" + velocity;
        }
    }

    Score(int bpm, int swing, int key, boolean minor, int bars, boolean crackle, int keysTone, List<Note> notes) {
        this(bpm, swing, false, key, minor, bars, crackle, keysTone, notes);
    }

    Score(int bpm, int swing, boolean swingEighths, int key, boolean minor, int bars, boolean crackle,
          int keysTone, List<Note> notes) {
        this(bpm, swing, swingEighths, key, minor, bars, crackle, keysTone, notes, null);
    }

    Score(int bpm, int swing, boolean swingEighths, int key, boolean minor, int bars, boolean crackle,
          int keysTone, List<Note> notes, int[] barBpm) {
        this(bpm, swing, swingEighths, key, minor, bars, crackle, keysTone, notes, barBpm, false);
    }

    Score(int bpm, int swing, boolean swingEighths, int key, boolean minor, int bars, boolean crackle,
          int keysTone, List<Note> notes, int[] barBpm, boolean dusty) {
        // A tempo map must give exactly one tempo per bar.
        if (barBpm != null && barBpm.length != bars) throw new IllegalArgumentException("a tempo per bar");
        this.dusty = dusty;
        // Cloned so later changes to the caller's array cannot alter the timeline.
        this.barBpm = barBpm == null ? null : barBpm.clone();
        this.bpm = bpm;
        this.swing = swing;
        this.swingEighths = swingEighths;
        this.key = key;
        this.minor = minor;
        this.bars = bars;
        this.crackle = crackle;
        this.keysTone = keysTone;
        List<Note> sorted = new ArrayList<>(notes);
        // Sorted by step, then part, then pitch, so equal notes in any input order hash and play
        // the same.
        sorted.sort(Comparator.comparingInt((Note n) -> n.step).thenComparing(n -> n.part)
                .thenComparingInt(n -> n.pitch));
        this.notes = Collections.unmodifiableList(sorted);
    }

    /** length in seconds */
    public double seconds() {
        // A sixteenth lasts 15/bpm seconds: 16 bars at 90 bpm give 16 * 16 * 15 / 90 = about 42.7
        // s.
        if (barBpm == null) return bars * STEPS_PER_BAR * 15.0 / bpm;
        double s = 0;
        for (int b : barBpm) s += 4 * 60.0 / b;   // a bar is four beats at that bar's tempo
        return s;
    }

    /** the tempo at {@code bar}, clamped to the known bars */
    public int bpmAt(int bar) {
        // An empty tempo map falls back to bpm; any other bar is clamped into range, so bar -1
        // reads bar 0.
        return barBpm == null || barBpm.length == 0 ? bpm
                : barBpm[Math.max(0, Math.min(barBpm.length - 1, bar))];
    }

    /** SHA-256 over everything that affects the sound */
    public byte[] fingerprint() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(bpm);
            out.writeInt(swing);
            out.writeInt(key);
            out.writeBoolean(minor);
            out.writeInt(bars);
            out.writeBoolean(crackle);
            out.writeInt(keysTone);
            // These optional fields are written only when set, so scores without them hash the
            // same as before they were added.
            if (swingEighths) out.writeBoolean(true);   // only hashed when set
            if (dusty) out.writeBytes("dusty");
            // The marker text sets the tempo map apart from the note count that follows.
            if (barBpm != null) { out.writeBytes("tempo"); for (int b : barBpm) out.writeInt(b); }
            out.writeInt(notes.size());
            for (Note n : notes) {
                out.writeInt(n.step);
                out.writeInt(n.length);
                // The part is hashed by ordinal, so reordering the Part enum changes every
                // fingerprint.
                out.writeInt(n.part.ordinal());
                out.writeInt(n.pitch);
                out.writeInt(n.velocity);
            }
            return MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray());
        } catch (IOException | NoSuchAlgorithmException e) {
            // IOException cannot come from an in-memory stream, and SHA-256 is a required
            // algorithm on every Java platform.
            throw new IllegalStateException(e);
        }
    }
}
