/*
 * Renders a Score to interleaved 16-bit stereo frames in blocks of at most 256. For each block,
 * block starts every note that has fallen due, steps each active Voice into dry, reverb-send and
 * wide buses, and adds the sung takes. It then runs the doubler, an 18 ms predelay and the reverb.
 * render then adds crackle and passes each frame through bus compression, the low and high
 * shelves, the style trim, a warmth low-pass, a peak limiter, optional tape, the end fade and a
 * soft clip to shorts. A note plays from a SoundBank zone when one matches, level-matched against
 * its synthesized voice; otherwise it uses a synthesized voice class, with seeded timing and
 * velocity jitter so repeated renders of a score match. The position, next-note index, voice list
 * and filter states persist between render calls, so seek must reset them to jump, and sung takes
 * and mutes are swapped in as whole arrays through volatile fields.
 */
package nl.norlavo.wisp.music;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Renders a {@link Score} to interleaved 16-bit stereo PCM. Every part is synthesized in code, or
 * played from a {@link SoundBank} where one is given and holds a matching zone.
 */
public final class Synth {
    /** Frames mixed per block. */
    private static final int BLOCK = 256;

    /** How long the render runs on after the last bar. */
    private static final double TAIL_SECONDS = 3.0;
    /** Notes are started this far ahead of the block they fall in. */
    private static final double FEEL_AHEAD = 0.010;

    /**
     * Output rate in frames per second. Every time constant, delay length and filter coefficient
     * in this class is derived from it, and each frame is one left and one right sample.
     */
    public final int sampleRate;
    /**
     * Source of notes, per-bar tempo, swing and the crackle, dusty and keys-tone flags. Its note
     * list is walked in order by index.
     */
    private final Score score;
    /** Recorded instruments; null means everything is synthesized. */
    private final SoundBank bank;
    /**
     * Selects per-style trims, part balances and bank programs. Null gives unity trim and the
     * default branch of every style test.
     */
    private final Style style;

    /** Frame at which each bar begins. */
    private final double[] barStart;
    /**
     * End of the render in frames: the frame where the last bar ends plus three seconds of tail,
     * truncated to a whole frame.
     */
    private final long totalFrames;

    /**
     * Voices sounding or waiting for their start frame. block adds new ones and removes each voice
     * whose step reports that it has finished.
     */
    private final List<Voice> active = new ArrayList<>();

    /**
     * Not final because seek replaces it, so that no tail from before the jump leaks into the new
     * position.
     */
    private Reverb reverb;

    /**
     * Mixing buffers sized for the largest block. A call to block only clears and uses the first n
     * entries.
     */
    private final float[] dryL = new float[BLOCK];
    private final float[] dryR = new float[BLOCK];
    /**
     * Sum of every voice's and take's reverb send for the block; predelay delays it in place
     * before the reverb reads it.
     */
    private final float[] send = new float[BLOCK];
    /**
     * Reverb output, overwritten by Reverb.process for each block and added to the dry mix in
     * render.
     */
    private final float[] wetL = new float[BLOCK];
    private final float[] wetR = new float[BLOCK];

    /**
     * Fixed seed, reused by seek, so the crackle sequence restarts identically after a jump.
     */
    private Noise crackleNoise = new Noise(24301);
    private final float warmth;  // one-pole coefficient of the final low-pass
    /**
     * True when any note in the score is a KEYS note; Guitar then scales velocity by 1.3 instead
     * of 0.5.
     */
    private final boolean guitarLeads;

    /** Current render position, in frames. */
    private long now;
    /**
     * Index into score.notes of the first note not yet started or passed over. The start loops in
     * block and seek stop at the first note that begins after their window, so they depend on
     * score.notes being ordered by start step.
     */
    private int nextNote;
    /** Start frame of the previous keys/guitar note, so notes of one chord can be strummed apart. */
    private long lastKeysStart = -1;
    /**
     * Count of earlier notes sharing the current strum start frame; 0 for the first note of a
     * chord.
     */
    private int keysInChord;
    /**
     * crackle is the current pop amplitude, decaying every frame; hiss is a low-passed noise
     * level.
     */
    private float crackle, hiss;
    /**
     * Per-channel state of the final warmth low-pass.
     */
    private float warmL, warmR;

    /** Bus compression and the final limiter. */
    private static final float BUS_THRESHOLD = 0.30f;
    /**
     * A ratio of 2.5 gives a gain exponent of -0.6 above threshold. An envelope of 0.6 is twice
     * the threshold, so the gain is 2^-0.6 ≈ 0.66, and output there grows only as the 0.4 power of
     * input.
     */
    private static final float BUS_RATIO = 2.5f;
    /**
     * Makeup applies whether or not the compressor is reducing gain, so quiet passages are raised
     * by 1.35 as well.
     */
    private static final float BUS_MAKEUP = 1.35f;
    /**
     * Peak ceiling the limiter holds the warmth-filtered signal to, ahead of tape, fade and the
     * PCM soft clip.
     */
    private static final float LIMIT = 0.80f;
    /**
     * Peak envelope shared by both channels, moved by busAttack when rising and busRelease when
     * falling.
     */
    private float busEnv;
    /**
     * One-pole low-pass states at 120 Hz feeding the low shelf.
     */
    private float lowL, lowR;
    /**
     * One-pole low-pass states at 6.5 kHz; the signal minus these is the band the high shelf
     * boosts.
     */
    private float airL, airR;
    /**
     * Limiter gain, 1 when idle. It drops at once on a peak and recovers towards 1 at
     * limitRelease.
     */
    private float limit = 1;

    /**
     * Per-frame one-pole coefficients, computed once from the sample rate in the constructor.
     */
    private final float busAttack, busRelease, lowCut, airCut, limitRelease;
    /**
     * Linear style trim from styleLevel. It is applied after the shelves and before warmth and
     * limiting.
     */
    private final float level;

    /**
     * Output trim per style, in dB, indexed by {@link Style} ordinal: one table for fully synthesized
     * playback, one for playback with a sound bank. A style beyond the tables gets no trim.
     */
    private static final float[] LEVEL_CODE = {
            -0.8f, 1.6f, -1.2f, -1.8f, -1.5f, -1.4f, -1.0f, 1.4f, 0.1f, -1.0f, -1.7f, -1.6f, -1.1f, 0.2f, -2.3f,
    };
    /**
     * Same ordinal order as LEVEL_CODE. Both tables hold 15 entries, so the single length check in
     * styleLevel covers both.
     */
    private static final float[] LEVEL_RECORDED = {
            3.0f, 4.4f, 0.5f, -0.7f, 0.7f, 0.6f, 3.5f, 1.4f, 3.6f, 2.3f, 0.7f, 1.2f, 3.6f, 4.1f, 0.6f,
    };

    /**
     * Converts the table entry from decibels to a linear factor, 10^(dB/20): 3.0 dB gives about
     * 1.41 and -0.8 dB about 0.91. A null style or an ordinal past the tables gives 1.
     */
    private static float styleLevel(Style style, boolean recorded) {
        if (style == null || style.ordinal() >= LEVEL_CODE.length) return 1f;
        float db = (recorded ? LEVEL_RECORDED : LEVEL_CODE)[style.ordinal()];
        return (float) Math.pow(10, db / 20f);
    }

    /**
     * No sound bank and no style, so every part is synthesized and no style trim or balance
     * applies.
     */
    public Synth(Score score, int sampleRate) {
        this(score, sampleRate, null);
    }

    /**
     * A bank but no style: bank voices are used where a zone matches, and every style-dependent
     * program takes its default.
     */
    public Synth(Score score, int sampleRate, SoundBank bank) {
        this(score, sampleRate, bank, null);
    }

    /**
     * Builds the bar timeline and total length, then precomputes every coefficient that depends
     * only on the sample rate.
     */
    public Synth(Score score, int sampleRate, SoundBank bank, Style style) {
        this.style = style;
        this.bank = bank;
        level = styleLevel(style, bank != null);
        this.score = score;
        this.sampleRate = sampleRate;

        // One more entry than bars, so barStart[bars] is the frame where the last bar ends.
        barStart = new double[score.bars + 1];
        // Each bar starts where the previous one ends, measured at the previous bar's own tempo,
        // so tempo changes accumulate. At 120 bpm and 44100 Hz a step is 5512.5 frames; values
        // stay fractional until a note start is rounded.
        for (int b = 0; b < score.bars; b++) barStart[b + 1] = barStart[b] + Score.STEPS_PER_BAR * samplesPerStep(b);
        // The cast truncates the tail end to a whole frame.
        totalFrames = (long) (barStart[score.bars] + TAIL_SECONDS * sampleRate);

        reverb = new Reverb(sampleRate);

        // Dusty scores get a darker final low-pass at 9.7 kHz instead of 14 kHz.
        warmth = onePole(score.dusty ? 9700 : 14000, sampleRate);
        // Bus envelope attack and release coefficients; attack uses the higher cutoff, so the
        // envelope rises faster than it falls.
        busAttack = onePole(19.894367886486915, sampleRate);
        busRelease = onePole(0.8841941282883075, sampleRate);
        // Low shelf corner at 120 Hz and high shelf corner at 6.5 kHz.
        lowCut = onePole(120, sampleRate);
        airCut = onePole(6500, sampleRate);
        // Speed at which the limiter gain climbs back towards 1.
        limitRelease = onePole(1.9894367886486917, sampleRate);
        // Tape low-pass at 3.2 kHz, assigned here although the field is declared beside tape.
        dull = onePole(3200, sampleRate);
        // A score with keys gets the louder guitar voice.
        guitarLeads = score.notes.stream().anyMatch(n -> n.part == Score.Part.KEYS);
    }

    /**
     * Frames render produces from frame 0, tail included.
     */
    public long totalFrames() {
        return totalFrames;
    }

    /**
     * Next frame render will write; advanced by render and set by seek.
     */
    public long position() {
        return now;
    }

    /**
     * Length of the whole render in seconds, tail included; this is not the current position.
     */
    public double seconds() {
        return totalFrames / (double) sampleRate;
    }

    /**
     * Renders into {@code out} as interleaved stereo samples. Returns the number of frames written,
     * which is less than the array holds once the end of the piece is reached.
     */
    public int render(short[] out) {
        // Frames written in this call. render continues from now, so successive calls produce one
        // continuous stream.
        int frames = 0;
        // One frame takes two shorts; an odd trailing element of out is left untouched.
        int capacity = out.length / 2;

        while (frames < capacity && now < totalFrames) {
            // Block size is capped by BLOCK, by the room left in out and by the frames left in the
            // piece. A 1000-frame buffer fills as 256, 256, 256 and 232.
            int n = (int) Math.min(Math.min(BLOCK, capacity - frames), totalFrames - now);

            // Starts notes due in this window and fills dryL/dryR and wetL/wetR for its first n
            // frames.
            block(n);

            for (int i = 0; i < n; i++) {
                // Dry mix plus reverb return, before any bus processing.
                float l = dryL[i] + wetL[i];
                float r = dryR[i] + wetR[i];

                if (score.crackle) {
                    // Crackle draws noise on every frame it runs, so its sequence continues across
                    // blocks and calls.
                    float c = crackle();
                    // The same crackle in both channels.
                    l += c;
                    r += c;
                }

                // The bus: one envelope, linked across both channels.
                float amplitude = Math.max(Math.abs(l), Math.abs(r));

                // One-pole follower: while the peak is above the envelope it moves by the attack
                // coefficient, otherwise by the release coefficient.
                busEnv += (amplitude > busEnv ? busAttack : busRelease) * (amplitude - busEnv);

                // How many times the threshold the envelope stands; 1 or less means no reduction.
                float over = busEnv / BUS_THRESHOLD;
                // Above threshold the gain is over^-0.6, as worked out for BUS_RATIO.
                float g = over > 1 ? (float) Math.pow(over, -(1 - 1 / BUS_RATIO)) : 1;

                l *= g * BUS_MAKEUP;
                r *= g * BUS_MAKEUP;

                // Low shelf boost.
                lowL += lowCut * (l - lowL);
                lowR += lowCut * (r - lowR);
                // Adding a third of the 120 Hz low-passed signal lifts the lowest band by up to
                // 1.33 times, about 2.5 dB, while higher content passes unchanged.
                l += 0.33f * lowL;
                r += 0.33f * lowR;
                // The 6.5 kHz low-pass runs for every score, so its state stays current even when
                // the high shelf is skipped; l minus airL is the content above it.
                airL += airCut * (l - airL);
                airR += airCut * (r - airR);
                if (!score.dusty) {
                    // High shelf boost, only for clean scores.
                    l += 0.25f * (l - airL);
                    r += 0.25f * (r - airR);
                }

                // The style trim sits after the shelves, so it changes what the warmth filter and
                // limiter receive.
                l *= level;
                r *= level;

                // Final warmth low-pass at 9.7 or 14 kHz, as chosen in the constructor.
                warmL += warmth * (l - warmL);
                warmR += warmth * (r - warmR);

                // Peak limiter.
                float peak = Math.max(Math.abs(warmL), Math.abs(warmR));

                // If the current gain would let the louder channel exceed 0.8, the gain jumps to
                // exactly 0.8/peak for this frame; otherwise it creeps back towards 1. Example: a
                // peak of 1.0 with limit 1 sets limit to 0.8. A following peak of 0.5 gives 0.4,
                // under the ceiling, so the gain starts rising again.
                limit = peak * limit > LIMIT ? LIMIT / peak : limit + limitRelease * (1 - limit);

                // Kept in fields rather than locals because tape reads and overwrites them.
                outL = warmL * limit;
                outR = warmR * limit;

                if (score.dusty) tape(now + i); // reads and rewrites outL/outR

                // Fade out over the last second and a half.
                float fade = fade(now + i);

                // Left at even indices and right at odd ones; frames + i places this block after
                // the earlier blocks of the same call.
                out[2 * (frames + i)] = toPcm(outL * fade);
                out[2 * (frames + i) + 1] = toPcm(outR * fade);
            }

            // Advances the render position and the output count together.
            now += n;
            frames += n;
        }

        return frames;
    }

    /** Tape emulation for dusty scores: low-pass, soft saturation and a slowly wandering delay. */
    private final float[] tapeL = new float[2048], tapeR = new float[2048];
    /**
     * Write position in the tape ring; seek resets it to 0.
     */
    private int tapeAt;
    /**
     * dullL/dullR hold the tape low-pass state; outL/outR carry the current frame from render into
     * tape and back.
     */
    private float dullL, dullR, outL, outR;
    private final float dull;

    /**
     * For each frame this darkens the signal with the 3.2 kHz low-pass and saturates it with
     * tanh(1.3x)/1.1. It writes the result into a 2048-frame ring and reads it back through a
     * delay that drifts over time.
     */
    private void tape(long frame) {
        dullL += dull * (outL - dullL);
        dullR += dull * (outR - dullR);
        // Dividing by 1.1 keeps the saturated value under about 0.91 in magnitude, since tanh
        // stays below 1.
        tapeL[tapeAt] = (float) Math.tanh(1.3 * dullL) / 1.1f;
        tapeR[tapeAt] = (float) Math.tanh(1.3 * dullR) / 1.1f;
        // Wow: a 10 ms delay wandering by 1.5 ms.
        double delay = (0.010 + 0.0015 * sin(frame * 0.67 / sampleRate)) * sampleRate;
        // sin takes a phase in cycles, so the delay wanders at 0.67 Hz; at 44100 Hz it swings
        // between about 375 and 507 frames. The ring has to stay longer than the largest delay,
        // which holds while 0.0115 × sampleRate is under 2048.
        double read = tapeAt - delay;
        // Wraps a negative read position back into the ring.
        if (read < 0) read += tapeL.length;
        int i = (int) read;
        // Fractional part used to interpolate between neighbouring stored frames.
        float f = (float) (read - i);
        // j wraps to 0 when i is the last slot.
        int j = (i + 1) % tapeL.length;

        outL = tapeL[i] + f * (tapeL[j] - tapeL[i]);
        outR = tapeR[i] + f * (tapeR[j] - tapeR[i]);
        // Advanced after reading, so the value written in this call is only read once the delay
        // has passed.
        if (++tapeAt == tapeL.length) tapeAt = 0;
    }

    /**
     * How far before a seek target seek looks for notes to restart. A note that began earlier is
     * never restored, however long it rings.
     */
    private static final double LOOKBACK_SECONDS = 6.0;

    /**
     * Linear fade over the last 1.5 s: with 0.75 s left the gain is 0.5, and it reaches 0 at
     * totalFrames. Earlier frames get 1.
     */
    private float fade(long frame) {
        double left = (totalFrames - frame) / (double) sampleRate;
        return left < 1.5 ? (float) (left / 1.5) : 1;
    }

    /**
     * Scales by 0.95, then above 0.6 replaces the linear part with a tanh curve. The curve meets
     * the line smoothly and approaches 1 without reaching it. Example: input 1.0 becomes 0.95,
     * then 0.6 + 0.4·tanh(0.875) ≈ 0.882, which is 28887 after scaling by 32767.
     */
    private static short toPcm(float x) {
        x *= 0.95f;

        float a = Math.abs(x);

        if (a > 0.6f) x = Math.signum(x) * (0.6f + 0.4f * (float) Math.tanh((a - 0.6f) / 0.4f));

        // The knee output already stays below 1 in magnitude, so the clamp is only a guard;
        // rounding then maps ±1 to ±32767.
        return (short) Math.round(Math.max(-1, Math.min(1, x)) * 32767);
    }

    /** Vinyl noise: rare pops over a quiet hiss. */
    private float crackle() {
        // If noise values spread evenly over [-1, 1), a pop triggers on about 0.015% of frames,
        // roughly 6.6 per second at 44100 Hz. Each pop peaks between 0.04 and 0.12.
        if (crackleNoise.next() > 0.9997f) crackle = 0.04f + 0.08f * Math.abs(crackleNoise.next());

        // Multiplying by fresh noise turns the pop into a burst of random sign rather than a DC
        // step.
        float c = crackle * crackleNoise.next();

        // The pop shrinks to 0.85 of itself every frame, so it fades within a few dozen frames.
        crackle *= 0.85f;
        // One-pole smoothing of noise scaled to ±0.004 gives a faint, slightly dull hiss under the
        // pops.
        hiss += 0.1f * (crackleNoise.next() * 0.004f - hiss);

        return c + hiss;
    }

    // Where the step grid is in time.

    private double samplesPerStep(int bar) {
        // A step lasts 15/bpm seconds, a quarter of a 60/bpm beat; 120 bpm at 44100 Hz gives
        // 5512.5 frames.
        return sampleRate * 15.0 / score.bpmAt(bar);
    }

    /** Frame at a (possibly fractional) step, using the tempo of the bar it falls in. */
    private double frame(double step) {
        // The bar index is clamped to the score. A step before 0 or past the last bar is therefore
        // extrapolated with the first or last bar's tempo.
        int bar = Math.max(0, Math.min(score.bars - 1, (int) Math.floor(step / Score.STEPS_PER_BAR)));

        // Offset inside the bar times that bar's step length, added to the bar's start; a
        // fractional step lands between grid frames.
        return barStart[bar] + (step - bar * Score.STEPS_PER_BAR) * samplesPerStep(bar);
    }

    /** Where a note begins: its step, swung late when it sits on an off-beat. */
    private long startFrame(int step) {
        // Which steps are off-beats: with swingEighths, step 2 of every 4; otherwise every odd
        // step.
        boolean late = score.swingEighths ? step % 4 == 2 : step % 2 == 1;

        // score.swing is a percentage of one step. Swing 30 delays an off-beat by 0.3 step,
        // 1653.75 frames at 120 bpm and 44100 Hz, rounded below to 1654.
        double swung = late ? step + score.swing / 100.0 : step;

        return Math.round(frame(swung));
    }

    // The notes themselves.

    private Voice start(Score.Note note, long start, int index) {
        // Notes of one keys or guitar chord are spread out like a strum.
        if (note.part == Score.Part.KEYS || note.part == Score.Part.GUITAR) {
            // A KEYS or GUITAR note whose grid start equals the previous one's continues the chord
            // count; any other start resets it to 0. The two parts share this counter, so a keys
            // note and a guitar note on the same frame count as one chord.
            keysInChord = start == lastKeysStart ? keysInChord + 1 : 0;
            lastKeysStart = start;
            // Each later chord note is delayed by its count times 12 ms for guitar or 6 ms for
            // keys. At 44100 Hz the third guitar note of a chord comes 1058 frames after the
            // first.
            start += Math.round(keysInChord * (note.part == Score.Part.GUITAR ? 0.012 : 0.006) * sampleRate);
        }

        // Length is measured on the unswung grid through frame, so it follows tempo changes inside
        // the note and ignores strum and jitter.
        long length = Math.round(frame(note.step + note.length) - frame(note.step));

        // Feel: deterministic per-note jitter in timing and velocity.
        double[] feel = feel(note.part);

        // Hash of note index, tempo and key. The same note of the same score always gets the same
        // jitter, including when seek restarts it.
        long h = mix(-6884282663029611473L * (index + 1) ^ score.bpm * -1800455987208640293L ^ score.key);
        // The top 53 bits of the hash scaled by 2^-53 give a value in [0, 1), mapped here to [-1,
        // 1).
        double u1 = ((h >>> 11) * 0x1.0p-53) * 2 - 1;
        // Mixing the hash again gives a second, independent value for velocity.
        double u2 = ((mix(h) >>> 11) * 0x1.0p-53) * 2 - 1;

        // Timing jitter of up to ±feel[0] seconds; the default 7 ms is up to about 309 frames at
        // 44100 Hz.
        start += Math.round(u1 * feel[0] * sampleRate);

        // Velocity is scaled by 1 ± feel[1]; voice clamps the product at 1.
        Voice v = voice(note, start, length, index, (float) (1 + u2 * feel[1]));

        // Applied to recorded and synthesized voices alike.
        v.gain *= styleGain(note.part);
        v.wide = width(note.part);

        // Brightness by velocity: a harder hit opens the filter higher; it then closes with time.
        double[] tone = brightness(note.part);
        // Only synthesized voices get the velocity sweep; a bank sample keeps its own tone.
        if (tone != null && !(v instanceof Sampled)) {
            // Equal-tempered frequency with MIDI note 69 at 440 Hz.
            double f = 440.0 * Math.pow(2.0, (note.pitch - 69) / 12.0);
            float velocity = note.velocity / 127f;
            // The open cutoff scales with velocity, from 0.55 to 1.45 times the table value.
            // Example: KEYS at MIDI 60 (261.6 Hz) and velocity 127 opens at 261.6·14·1.45 ≈ 5311
            // Hz. It closes toward 261.6·4.5 ≈ 1177 Hz with a 0.45 s time constant.
            v.tone = new Brightness(f * tone[0] * (0.55 + 0.90 * velocity), f * tone[1], tone[2]);
        }

        return v;
    }

    /**
     * Rounds of xor-shift and multiply that spread every input bit over all 64 output bits, so
     * adjacent note indices get unrelated jitter.
     */
    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * -4658895280553007687L;
        z = (z ^ (z >>> 27)) * -7723592293110705685L;

        return z ^ (z >>> 31);
    }

    /** Per-style balance for a few parts. */
    private float styleGain(Score.Part part) {
        // Hats play 2.5 times louder in the two punk styles, violin 1.8 times in gypsy punk and
        // guitar 1.7 times in disco; every other combination gets 1.
        if ((part == Score.Part.HAT || part == Score.Part.OPEN_HAT)
                && (style == Style.PUNK_ROCK || style == Style.GYPSY_PUNK)) return 2.5f;
        if (part == Score.Part.VIOLIN && style == Style.GYPSY_PUNK) return 1.8f;
        if (part == Score.Part.GUITAR && style == Style.DISCO) return 1.7f;
        return 1;
    }

    /** { arrival jitter in seconds, loudness variance as a fraction } by voice. */
    private static double[] feel(Score.Part part) {
        // Kicks and all chip parts get no jitter. Snares and claps are slightly loose, hand
        // percussion looser and basses tight; every other part gets the default 7 ms and 10%.
        return switch (part) {
            case KICK, PUNCH_KICK, CHIP_LEAD, CHIP_ARP, CHIP_BASS, CHIP_KICK, CHIP_SNARE, CHIP_HAT ->
                    new double[]{0.000, 0.00};
            case SNARE, BIG_SNARE, CLAP, CRACK, RIM -> new double[]{0.002, 0.06};
            case HAT, OPEN_HAT, SHAKER, RIDE, GUIRO, CONGA -> new double[]{0.004, 0.12};
            case BASS, SUB, ROCK_BASS, SYNTH_BASS, EIGHT_OH_EIGHT, REESE, WOBBLE ->
                    new double[]{0.003, 0.06};
            default -> new double[]{0.007, 0.10};
        };
    }

    /** How much of a part feeds the stereo doubler (0 = none). */
    private static float width(Score.Part part) {
        // Parts not listed stay out of the doubler entirely.
        return switch (part) {
            case POWER_CHORD, PALM_MUTE -> 0.75f;
            case SAW_PAD -> 0.55f;
            case GUITAR, VIOLIN, SYNTH_PLUCK -> 0.45f;
            case KEYS, VIBES, ACCORDION -> 0.35f;
            case LEAD_GUITAR, SYNTH_LEAD, FLUTE -> 0.20f;
            default -> 0f;
        };
    }

    /**
     * { open, closed, tau }: the open and closed cutoffs of the brightness filter as multiples of the
     * note's frequency, and the time constant of the sweep in seconds (null = no sweep).
     */
    private static double[] brightness(Score.Part part) {
        // Only these parts get the velocity brightness filter; for all others start leaves tone
        // null.
        return switch (part) {
            case BASS, ROCK_BASS -> new double[]{9.0, 3.5, 0.18};
            case SYNTH_BASS -> new double[]{12.0, 3.0, 0.12};
            case VIOLIN, ACCORDION -> new double[]{12.0, 7.0, 0.50};
            case SYNTH_PLUCK -> new double[]{18.0, 3.0, 0.09};
            case KEYS -> new double[]{14.0, 4.5, 0.45};
            case VIBES -> new double[]{16.0, 6.0, 0.60};
            case SYNTH_LEAD -> new double[]{14.0, 6.0, 0.35};
            case STAB -> new double[]{14.0, 3.5, 0.12};
            default -> null;
        };
    }

    /** Seconds a part may keep sounding past its written end, for deciding what a seek restarts. */
    private static double ringsOn(Score.Part part) {
        // Added to a note's written end when seek decides whether the note can still be heard; 1.5
        // s for any part not listed.
        return switch (part) {
            case KICK, PUNCH_KICK, SNARE, CRACK, OPEN_HAT, RIDE, VIBES -> 2.0;
            case SAW_PAD, PAD -> 5.0;
            case GUITAR, CRASH -> 4.0;
            default -> 1.5;
        };
    }

    /** Jumps to a frame, restarting the notes that would still be sounding there. */
    public void seek(long frame) {
        // Clamps the target to the piece, clears all running state, then replays from the score
        // every recent note that may still be audible there.
        frame = Math.max(0, Math.min(totalFrames, frame));

        // Dropping the voices and building a new reverb discards every tail from before the jump.
        active.clear();
        reverb = new Reverb(sampleRate);

        // Same seed as at construction, so crackle after a seek starts the same sequence as at the
        // start of the piece.
        crackleNoise = new Noise(24301);
        lastKeysStart = -1;
        keysInChord = 0;
        // Each of these filter, envelope and limiter states returns to the value it had in a newly
        // built Synth.
        dullR = 0; dullL = 0; warmR = 0; warmL = 0; hiss = 0; crackle = 0; airR = 0; airL = 0; lowR = 0; lowL = 0; busEnv = 0; limit = 1;
        // Zeroing the delay lines stops audio from before the jump from leaking out of the
        // doubler, predelay and tape.
        Arrays.fill(wideLine, 0);
        Arrays.fill(preLine, 0);
        Arrays.fill(tapeL, 0);
        Arrays.fill(tapeR, 0);
        tapeAt = 0;

        now = frame;

        // Earliest start frame considered: 6 s before the target, 264600 frames at 44100 Hz.
        long from = frame - (long) (LOOKBACK_SECONDS * sampleRate);
        // The walk restarts from the first note because an earlier render may have moved nextNote
        // past the target.
        nextNote = 0;
        // Read once, so a concurrent mute cannot swap the array in the middle of the walk.
        boolean[] skip = muted;

        while (nextNote < score.notes.size()) {
            Score.Note note = score.notes.get(nextNote);
            long start = startFrame(note.step);
            // Notes at or after the target are left for block to start in the normal way.
            if (start >= frame) break;

            // A recent note that may still ring is started and run up to the seek point.
            if (start >= from && frame(note.step + note.length) + ringsOn(note.part) * sampleRate > frame
                    && (skip == null || !skip[nextNote])) {
                // The condition above keeps only a note that started within the lookback, is not
                // muted, and whose written end plus ringsOn passes the target. A PAD ending 3 s
                // before the target still has 5 s to ring and is restarted; a hat that ended 2 s
                // before has only 1.5 s and is not. start also advances the strum counter for
                // these notes.
                Voice v = start(note, start, nextNote);

                boolean alive = true;

                // Steps the voice frame by frame from its start to the target and discards the
                // output. This leaves its phase, envelope and filters where live playback would
                // have them; a voice jittered past the target is not stepped at all.
                for (long f = v.start; f < frame && alive; f++) alive = v.step();

                // A voice that finished before the target is dropped.
                if (alive) active.add(v);
            }

            // Every note before the target is passed, restarted or not, so block continues with
            // the first note at or after it.
            nextNote++;
        }
    }

    /** A sung take for one note: where it starts, its samples, and its gain. */
    private record Sung(long start, float[] samples, float gain) {
    }

    /**
     * Sung takes sorted by start frame. Writers replace the whole array under sungLock, and the
     * field is volatile, so addSinging takes one reference and iterates a complete array without
     * locking.
     */
    private volatile Sung[] sung = new Sung[0];
    /**
     * Guards only the copy-and-replace in sing and clearSinging, so two concurrent writers cannot
     * lose each other's insert.
     */
    private final Object sungLock = new Object();

    /**
     * One flag per note index, or null when nothing is muted. It is checked only when a note
     * starts, so muting a note that is already sounding does not stop it.
     */
    private volatile boolean[] muted;

    /** Silences the given notes; null unmutes all. */
    public void mute(int[] noteIndices) {
        // Builds a new array and publishes it in one write, so readers never see it half filled.
        if (noteIndices == null) {
            muted = null;
            return;
        }

        boolean[] m = new boolean[score.notes.size()];

        // Out-of-range indices are ignored, and a duplicate just sets the same flag again.
        for (int i : noteIndices) if (i >= 0 && i < m.length) m[i] = true;

        muted = m;
    }

    /**
     * Adds a recorded take for a note. It is placed preroll frames before the note's swung start
     * and gets no timing jitter or strum.
     */
    public void sing(int noteIndex, float[] samples, int preroll) {
        Score.Note note = score.notes.get(noteIndex);

        // Level the take to a fixed RMS over its non-silent samples, scaled by the note's velocity.
        double sum = 0;
        int n = 0;
        // RMS is taken only over samples above 1e-4 in magnitude, so silence around the take does
        // not lower it.
        for (float s : samples) if (Math.abs(s) > 1e-4f) { sum += s * s; n++; }
        // Example: an RMS of 0.1 at velocity 127 gives a gain of 1.84, and at velocity 0 the same
        // take gets 0.55 of that. A take with no sample above the threshold gets gain 0.
        float gain = n == 0 ? 0 : (float) (0.184 / Math.sqrt(sum / n) * (0.55 + 0.45 * note.velocity / 127.0));

        Sung s = new Sung(startFrame(note.step) - preroll, samples, gain);

        // Insert sorted by start frame.
        synchronized (sungLock) {
            // Copies with one extra slot, then shifts every entry that starts later one place to
            // the right. An entry with an equal start stays ahead of the new one, so takes with
            // the same start keep insertion order.
            Sung[] old = sung;
            Sung[] next = Arrays.copyOf(old, old.length + 1);
            int i = next.length - 1;
            while (i > 0 && next[i - 1].start > s.start) {
                next[i] = next[i - 1];
                i--;
            }
            next[i] = s;
            sung = next;
        }
    }

    /**
     * Replaces the array under the lock; a block already iterating the old array finishes with it.
     */
    public void clearSinging() {
        synchronized (sungLock) {
            sung = new Sung[0];
        }
    }

    /**
     * Mixes every take that overlaps [now, now + n) into the dry and send buffers, with its own
     * stereo doubling. Takes do not feed the wide bus.
     */
    private void addSinging(int n) {
        Sung[] words = sung;
        long end = now + n;

        for (Sung s : words) {
            // Takes are sorted by start, so the first one starting at or after the block end ends
            // the scan.
            if (s.start >= end) break;

            long last = s.start + s.samples.length;
            // This take ended before the block.
            if (last <= now) continue;

            // Overlap with the block in block-relative frames: a take starting 100 frames into the
            // block and 50 frames long covers indices 100 to 149.
            int from = (int) Math.max(0, s.start - now);
            int to = (int) Math.min(n, last - now);

            for (int i = from; i < to; i++) {
                // Index into the take; from keeps it non-negative.
                long at = now + i - s.start;
                float v = s.samples[(int) at] * s.gain;

                // Two delayed, slightly detuned copies, one leaning to each side.
                float dL = read(s.samples, (at - 0.021 * sampleRate) * 1.0035) * s.gain * 0.4f;
                // The left copy lags 21 ms and reads 0.35% fast; the right lags 33 ms and reads
                // 0.35% slow. Because the scale multiplies the lagged index, the left lag shrinks
                // by 3.5 ms per second of take and the right grows by as much. read returns 0
                // before the take's start and past its end.
                float dR = read(s.samples, (at - 0.033 * sampleRate) * 0.9965) * s.gain * 0.4f;

                // The centre sits at 0.62 on both sides, and each copy is louder on its own side
                // (0.8) than on the other (0.35).
                dryL[i] += v * 0.62f + dL * 0.8f + dR * 0.35f;
                dryR[i] += v * 0.62f + dL * 0.35f + dR * 0.8f;
                // The dry take and both copies feed the reverb send at 0.4.
                send[i] += (v + dL + dR) * 0.40f;
            }
        }
    }

    /** Linear interpolation at a fractional index; 0 outside the array. */
    private static float read(float[] x, double p) {
        // Negative positions give silence, as for the delayed copies early in a take.
        if (p < 0) return 0;

        int k = (int) p;

        // The last sample has no right neighbour, so it also reads as 0.
        if (k + 1 >= x.length) return 0;

        float f = (float) (p - k);

        return x[k] * (1 - f) + x[k + 1] * f;
    }

    // One block of n frames.

    private void block(int n) {
        // Starts due notes and renders every active voice into the dry, send and wide buses. It
        // then adds the sung takes and runs the doubler, the predelay and the reverb, in that
        // order.
        long blockEnd = now + n;
        // One read of the volatile field serves the whole block.
        boolean[] skip = muted;

        while (nextNote < score.notes.size()) {
            Score.Note note = score.notes.get(nextNote);
            long start = startFrame(note.step);
            // A note starts once its grid start is less than 10 ms (441 frames at 44100 Hz) past
            // the block end. This leaves room for jitter of up to 7 ms earlier, so in steady
            // playback a shifted note is still created before its shifted start. A voice created
            // ahead of its frame waits in active without rendering until its block arrives.
            if (start - FEEL_AHEAD * sampleRate >= blockEnd) break;

            // A muted note is still passed over, so unmuting later does not bring it back.
            if (skip == null || !skip[nextNote]) active.add(start(note, start, nextNote));
            nextNote++;
        }

        // Only the first n entries are cleared, since nothing past n is read for this block.
        Arrays.fill(dryL, 0, n, 0);
        Arrays.fill(dryR, 0, n, 0);
        Arrays.fill(send, 0, n, 0);
        Arrays.fill(wideBus, 0, n, 0);

        Iterator<Voice> it = active.iterator();

        while (it.hasNext()) {
            Voice v = it.next();
            // Frame within the block where the voice begins; 0 when it began in an earlier block.
            int from = (int) Math.max(0, v.start - now);
            boolean alive = true;

            // A voice whose start lies beyond this block gets from ≥ n, is not stepped and stays
            // active.
            for (int i = from; i < n && alive; i++) {
                // On the frame where a voice finishes, step sets l and r to 0, so accumulating
                // them is harmless.
                alive = v.step();

                dryL[i] += v.l;
                dryR[i] += v.r;

                // The send takes the sum of both channels times the voice's send amount.
                send[i] += (v.l + v.r) * v.send;
                // The wide bus takes the average of both channels, weighted by the voice's width.
                wideBus[i] += (v.l + v.r) * 0.5f * v.wide;
            }

            // Removed through the iterator, which is how an ArrayList allows removal while
            // iterating.
            if (!alive) it.remove();
        }

        // Added before predelay and reverb, so the takes' send is delayed and reverberated like
        // the voices'.
        addSinging(n);

        doubler(n);

        predelay(n);

        // Consumes the delayed send and overwrites wetL/wetR for the first n frames.
        reverb.process(send, wetL, wetR, n);
    }

    /**
     * Mono input of the doubler, rebuilt for each block.
     */
    private final float[] wideBus = new float[BLOCK];
    /**
     * Ring of 4096 frames indexed with & 4095, so its length must stay a power of two. Masking
     * also keeps indices in range once the counter wraps past the int range.
     */
    private final float[] wideLine = new float[4096];
    /**
     * Write counter that is never reset; only its low 12 bits address the ring.
     */
    private int wideAt;

    /**
     * Stereo doubler: two slowly modulated taps (around 9 and 12 ms) of the wide bus, the first
     * added to the two sides with opposite signs.
     */
    private void doubler(int n) {
        // Frames per millisecond.
        double base = sampleRate / 1000.0;
        for (int i = 0; i < n; i++) {
            wideLine[wideAt & 4095] = wideBus[i];
            double s = (double) (now + i) / sampleRate;
            // The left tap swings between 7 and 11 ms and the right between 9.5 and 14.5 ms, at
            // slow and different rates. At 44100 Hz the longest is about 640 frames, well inside
            // the ring.
            double dl = base * (9 + 2.0 * Math.sin(1.9477874452256718 * s));
            double dr = base * (12 + 2.5 * Math.sin(1.4451326206513049 * s + 1.7));
            float l = tap(wideLine, wideAt, dl);
            float r = tap(wideLine, wideAt, dr);
            // The first tap goes to the two sides with opposite signs, so it cancels in a mono sum
            // and only widens the image. The second tap adds equally to both sides.
            dryL[i] += 0.85f * l + 0.200f * r;
            dryR[i] += -0.850f * l + 0.200f * r;
            wideAt++;
        }
    }

    /**
     * Reads the ring at a fractional delay behind at, interpolating linearly between the two
     * nearest frames.
     */
    private static float tap(float[] line, int at, double delay) {
        double p = at - delay;
        // floor rather than a cast, so a negative position rounds down and the mask still picks
        // the right slot.
        int k = (int) Math.floor(p);
        float f = (float) (p - k);
        return line[k & 4095] * (1 - f) + line[(k + 1) & 4095] * f;
    }

    /**
     * Same ring layout and masking rule as wideLine.
     */
    private final float[] preLine = new float[4096];
    private int preAt;

    /** 18 ms predelay on the reverb send. */
    private void predelay(int n) {
        // 18 ms is 794 frames at 44100 Hz. The ring holds the delay while it stays under 4096
        // frames.
        int d = Math.round(0.018f * sampleRate);
        for (int i = 0; i < n; i++) {
            // Writes before reading, so a delay of d returns the sample written d frames earlier.
            preLine[preAt & 4095] = send[i];
            send[i] = preLine[(preAt - d) & 4095];
            preAt++;
        }
    }

    // The wiring: which note plays which voice.

    private Voice voice(Score.Note note, long start, long length, int index, float feel) {
        // Feel can push velocity past 1, and the clamp stops it there: velocity 127 with a feel of
        // 1.1 plays at 1.
        float velocity = Math.min(1, (note.velocity / 127f) * feel);

        // A recorded voice from the bank is preferred where there is one.
        if (bank != null) {
            // A part with no program or drum key, or no zone for it in the bank, gives null and
            // falls through to the synthesized voice below.
            Voice sampled = sampled(note, start, length, velocity);
            if (sampled != null) return sampled;
        }

        double f = 440.0 * Math.pow(2.0, (note.pitch - 69) / 12.0);
        // The seed differs per note index, so each hit of a noise-based voice gets its own noise.
        long seed = -7046029254386353131L * (index + 1);

        // This switch expression has no default, so every Part constant needs a case and a new
        // part must be added here.
        return switch (note.part) {
            case KICK -> new Kick(start, velocity, seed);
            case PUNCH_KICK -> new PunchKick(start, velocity, seed);
            // The lead pulse has a 25% duty and vibrato; the arpeggio pulse has 12.5% and no
            // vibrato.
            case CHIP_LEAD -> new ChipPulse(start, length, velocity, f, 0.25, true);
            case CHIP_ARP -> new ChipPulse(start, length, velocity, f, 0.125, false);
            case CHIP_BASS -> new ChipBass(start, length, velocity, f);
            case CHIP_KICK -> new ChipKick(start, velocity);
            // The snare holds each noise value for 4 frames (scaled from 44.1 kHz) and decays more
            // slowly; the hat changes value every frame.
            case CHIP_SNARE -> new ChipNoise(start, velocity, seed, 4, 0.080, 0.32f);
            case CHIP_HAT -> new ChipNoise(start, velocity, seed, 1, 0.020, 0.16f);
            case SNARE -> new Snare(start, velocity, seed);
            case BIG_SNARE -> new BigSnare(start, velocity, seed);
            case CLAP -> new Clap(start, velocity, seed);
            case CRACK -> new Crack(start, velocity, seed);
            case RIM -> new Rim(start, velocity, seed);
            // The closed hat decays with 22 ms and stops at 0.4 s; the open hat decays with 160 ms
            // and stops at 0.6 s.
            case HAT -> new Hat(start, velocity, seed, 0.022, 0.4);
            case OPEN_HAT -> new Hat(start, velocity, seed, 0.16, 0.6);
            case SHAKER -> new Shaker(start, velocity, seed);
            case RIDE -> new Ride(start, velocity, seed);
            case GUIRO -> new Guiro(start, length, velocity, seed);
            // The note's pitch selects the conga kind rather than a frequency.
            case CONGA -> new Conga(start, velocity, note.pitch, seed);
            case BASS -> new Bass(start, length, velocity, f);
            case SUB -> new Sub(start, length, velocity, f);
            case ROCK_BASS -> new RockBass(start, length, velocity, f);
            case SYNTH_BASS -> new SynthBass(start, length, velocity, f);
            case EIGHT_OH_EIGHT -> new EightOhEight(start, length, velocity, f);
            case REESE -> new Reese(start, length, velocity, f);
            case WOBBLE -> new Wobble(start, length, velocity, f);
            case POWER_CHORD -> new PowerChord(start, length, velocity, f, false);
            case PALM_MUTE -> new PowerChord(start, length, velocity, f, true);
            case SAW_PAD -> new SawPad(start, length, velocity, f);
            case GUITAR -> new Guitar(start, length, velocity, f, seed);
            case VIOLIN -> new Violin(start, length, velocity, f, seed);
            case SYNTH_PLUCK -> new SynthPluck(start, length, velocity, f);
            case KEYS -> new Keys(start, length, velocity, f);
            case VIBES -> new Vibes(start, length, velocity, f);
            case ACCORDION -> new Accordion(start, length, velocity, f);
            case FLUTE -> new Flute(start, length, velocity, f, seed);
            case SYNTH_LEAD -> new SynthLead(start, length, velocity, f);
            case LEAD_GUITAR -> new LeadGuitar(start, length, velocity, f);
            case STAB -> new Stab(start, length, velocity, f);
            case PAD -> new Pad(start, length, velocity, f);
            case CRASH -> new Crash(start, velocity, seed);
            case RISER -> new Riser(start, length, velocity, seed);
        };
    }

    /** General MIDI program for a pitched part, or -1 when the part has none in the bank. */
    private int program(Score.Part part) {
        // These are General MIDI program numbers, some chosen by style; the bank is searched for
        // the program together with the note's pitch.
        return switch (part) {
            case BASS -> 32;
            case ROCK_BASS -> style == Style.REGGAE ? 33 : 34;
            case SYNTH_BASS -> 38;
            case POWER_CHORD -> 30;
            case PALM_MUTE -> style == Style.PUNK_ROCK ? 30 : 28;
            case SAW_PAD -> 90;
            case GUITAR -> style == Style.JAZZ ? 26
                    : style == Style.DISCO || style == Style.SURF_ROCK || style == Style.REGGAE ? 27 : 24;
            case VIOLIN -> 40;
            case SYNTH_PLUCK, SYNTH_LEAD -> 81;
            case KEYS -> style == Style.JAZZ || style == Style.HOUSE ? 0 : style == Style.REGGAE ? 16 : 4;
            case VIBES -> 11;
            case ACCORDION -> 21;
            case FLUTE -> style == Style.JAZZ ? 65 : 73;
            case LEAD_GUITAR -> style == Style.SURF_ROCK ? 27 : 29;
            case STAB -> 61;
            case PAD -> 89;
            default -> -1;
        };
    }

    /** General MIDI percussion key for a drum part, or -1 when the part is not a drum. */
    private static int drumKey(Score.Note note) {
        // These are General MIDI percussion keys, looked up in the drum bank.
        return switch (note.part) {
            case KICK, PUNCH_KICK -> 36;
            case SNARE -> 38;
            case BIG_SNARE -> 40;
            case CLAP -> 39;
            case CRACK -> 40;
            case RIM -> 37;
            case HAT -> 42;
            case OPEN_HAT -> 46;
            case SHAKER -> 70;
            case RIDE -> 51;
            // A guiro longer than 2 steps uses key 74, otherwise 73.
            case GUIRO -> note.length > 2 ? 74 : 73;
            // Conga kind 0 maps to 64, kind 1 to 63 and any other pitch to 62.
            case CONGA -> note.pitch == 0 ? 64 : note.pitch == 1 ? 63 : 62;
            case CRASH -> 49;
            default -> -1;
        };
    }

    /**
     * Scales a found zone by its cached level match, so switching a part to a recording keeps the
     * mix balance.
     */
    private Voice sampled(Score.Note note, long start, long length, float velocity) {
        Sampled s = sampledAsIs(note, start, length, velocity);
        if (s != null) s.gain *= levelMatch(note);
        return s;
    }

    /** Level matches already measured, by part (and drum key). */
    private final Map<String, Float> levels = new HashMap<>();
    /**
     * Samples per cycle in the wave tables; wave reads one entry past it.
     */
    private static final int TABLE = 4096;

    /**
     * Gain that brings a recorded part to the level of its synthesized voice: both are rendered once
     * for half a second and their RMS compared.
     */
    private float levelMatch(Score.Note note) {
        // Drum parts are matched per key, since different conga kinds map to different keys.
        int key = drumKey(note);
        String id = note.part + (key >= 0 ? ":" + key : "");
        Float known = levels.get(id);
        if (known != null) return known;

        // Drum probes keep the note's pitch so the conga kind matches; basses probe at MIDI 40 and
        // every other part at 64.
        int pitch = key >= 0 ? note.pitch : switch (note.part) {
            case BASS, ROCK_BASS, SYNTH_BASS -> 40;
            default -> 64;
        };
        Score.Note probe = new Score.Note(0, 8, note.part, pitch, 100);
        // Half a second at the output rate.
        long length = sampleRate / 2;
        // voiceInCode builds a separate Synth without a bank, so the probe gets the synthesized
        // voice even though this Synth has a bank.
        double coded = rms(voiceInCode(probe, length), length);
        double recorded = rms(sampledAsIs(probe, 0, length, 100 / 127f), length);
        // The ratio is clamped to 0.25..8, and if either side is essentially silent the match is
        // 1. Example: a coded RMS of 0.2 against a recorded 0.05 gives 4.
        float match = !(recorded <= 1e-9) && !(coded <= 1e-9)
                ? (float) Math.max(0.25, Math.min(8.0, coded / recorded)) : 1f;
        // The trim applies on top of the measured match and is cached with it.
        match *= trim(note.part);
        levels.put(id, match);
        return match;
    }

    /** Extra balance for recorded parts on top of the level match. */
    private static float trim(Score.Part part) {
        // Applied once per cache entry in levelMatch and stored with the match.
        return switch (part) {
            case CLAP -> 0.7f;
            case HAT, OPEN_HAT -> 1.4f;
            case POWER_CHORD, PALM_MUTE, LEAD_GUITAR -> 1.06f;
            case SYNTH_LEAD -> 1.4f;
            default -> 1f;
        };
    }

    /** The synthesized voice for a note, from a synth without a sound bank. */
    private Voice voiceInCode(Score.Note note, long length) {
        // Start 0, index 0 and feel 1, so the probe has no jitter and its velocity comes only from
        // the probe note.
        return new Synth(score, sampleRate, null, style).voice(note, 0, length, 0, 1);
    }

    /**
     * Averages over the full frame count even when the voice ends sooner, so a short hit counts
     * its silence. A null voice counts as silence.
     */
    private static double rms(Voice v, long frames) {
        if (v == null) return 0;

        double sum = 0;

        for (long i = 0; i < frames && v.step(); i++) sum += v.l * v.l + v.r * v.r;

        return Math.sqrt(sum / frames);
    }

    /** The recorded voice for a note without level matching, or null when the bank has none. */
    private Sampled sampledAsIs(Score.Note note, long start, long length, float velocity) {
        int key = drumKey(note);
        // Any drum part with a zone becomes a one-shot with length -1, no chord and a fixed send
        // of 0.12.
        if (key >= 0) {
            // Bank 128 holds the drum kit.
            SoundBank.Zone z = bank.zone(SoundBank.DRUMS, key);
            return z == null ? null : new Sampled(start, -1, velocity, z, key, new int[]{0}, 0.12f, true);
        }

        int program = program(note.part);
        // A part without a program is synthesized.
        if (program < 0) return null;

        // Program 65 is played an octave down.
        int pitch = program == 65 ? note.pitch - 12 : note.pitch;
        // null when the bank lacks the program or has no zone covering the pitch.
        SoundBank.Zone z = bank.zone(program, pitch);
        if (z == null) return null;

        // Power chords stack root, fifth and octave, 0, 7 and 12 semitones, over one sampled note.
        int[] chord = note.part == Score.Part.POWER_CHORD || note.part == Score.Part.PALM_MUTE
                ? new int[]{0, 7, 12} : new int[]{0};
        // Pads send 0.45 to the reverb; every other pitched part sends 0.22.
        float send = note.part == Score.Part.PAD || note.part == Score.Part.SAW_PAD ? 0.45f : 0.22f;
        Sampled s = new Sampled(start, length, velocity, z, pitch, chord, send, false);

        // Only a palm mute played on program 30, which program picks for punk rock, gets the extra
        // mute filter.
        if (note.part == Score.Part.PALM_MUTE && program == 30) s.mute();

        return s;
    }

    // One sounding note. Each voice says when it is finished by returning NaN.

    private abstract class Voice {
        final long start;  // frame it starts at
        /**
         * Set by each subclass from velocity. start then multiplies in the style gain, and sampled
         * multiplies in the level match.
         */
        float gain;
        /** How much of this note goes to the reverb. */
        float send;
        float pan = 0.5f;  // 0 left .. 1 right
        /** How much of this note feeds the stereo doubler. */
        float wide;
        Brightness tone;   // velocity brightness filter (null = none)
        float l, r;  // output of the current frame
        /**
         * Frames rendered so far, counted from 0. step advances it after mono, so mono sees 0 on
         * the first frame.
         */
        long t;

        Voice(long start) {
            this.start = start;
        }

        abstract float mono();   // one frame of signal before gain and pan, or NaN when done

        /**
         * Time since the voice's own start, taken from t.
         */
        double seconds() {
            return t / (double) sampleRate;
        }

        /**
         * Produces l and r for one frame. Once mono returns NaN it outputs silence and returns
         * false.
         */
        boolean step() {
            float s = mono();

            t++;

            if (Float.isNaN(s)) {
                l = r = 0;
                return false;
            }

            if (tone != null) s = tone.next(s);

            s *= gain;
            // Each side gets s times 1.414 times its pan share: at pan 0.5 both get 0.707·s, and
            // at pan 0 the left gets 1.414·s and the right nothing.
            l = s * (1 - pan) * 2f * 0.7071f;
            r = s * pan * 2f * 0.7071f;
            return true;
        }
    }

    /**
     * Velocity brightness: a two-pole low-pass whose cutoff falls from open to closed with time
     * constant tau; the coefficient is refreshed every 16 samples.
     */
    private final class Brightness {
        private final double open, closed, tau;
        private float a, y1, y2;
        private int n;

        Brightness(double open, double closed, double tau) {
            // Capped below Nyquist at 0.45 of the sample rate, and the closed cutoff never exceeds
            // the open one.
            this.open = Math.min(open, sampleRate * 0.45);
            this.closed = Math.min(closed, this.open);
            this.tau = tau;
        }

        float next(float x) {
            // Recomputed on the first sample and every 16th after. n has already been incremented,
            // so the first cutoff uses n = 1.
            if ((n++ & 15) == 0) {
                // Example: the KEYS sweep from 5311 Hz toward 1177 Hz reaches about 1177 +
                // 4134·e^-1 ≈ 2698 Hz after 0.45 s.
                double fc = closed + (open - closed) * Math.exp(-n / (tau * sampleRate));

                // The cutoff never falls below 120 Hz.
                a = onePole(Math.max(120, fc), sampleRate);
            }

            // Two cascaded one-poles (-12 dB/oct).
            y1 += a * (x - y1);
            y2 += a * (y1 - y2);

            return y2;
        }
    }

    /**
     * Coefficient a for y += a·(x − y) at cutoff fc: 120 Hz at 44100 Hz gives about 0.0170.
     */
    private static float onePole(double fc, int sampleRate) {
        return (float) (1 - Math.exp(-2 * Math.PI * fc / sampleRate));
    }

    /**
     * Per-frame multiplier that falls to 1/e after tau seconds: tau 0.24 at 44100 Hz gives about
     * 0.999906.
     */
    private static float decay(double tau, int sampleRate) {
        return (float) Math.exp(-1.0 / (tau * sampleRate));
    }

    /** A note with attack, an exponential decay while held, and an exponential release after its length. */
    private abstract class Tone extends Voice {
        final long length;
        final float attack, holdDecay, releaseDecay;
        float level = 1, release = 1;

        Tone(long start, long length, double attackSeconds, double holdTau, double releaseTau) {
            super(start);

            this.length = length;
            // At least one frame, so the ramp t/attack never divides by zero.
            this.attack = (float) Math.max(1, attackSeconds * sampleRate);
            this.holdDecay = decay(holdTau, sampleRate);
            this.releaseDecay = decay(releaseTau, sampleRate);
        }

        /** Envelope for this frame, or NaN once it has finished. */
        float envelope() {
            // The hold decay runs from the first frame, during the attack too.
            level *= holdDecay;

            // Once past the note's length the release multiplies in as well. The voice ends when
            // the release falls below 5e-4, about -66 dB; with a 50 ms release that takes about
            // 0.38 s.
            if (t >= length) {
                release *= releaseDecay;
                if (release < 5e-4f) return Float.NaN;
            }

            // Linear attack from 0 to 1 over attack frames, times the two decays.
            return Math.min(1f, t / attack) * level * release;
        }
    }

    // -- Kick: a pitched thump over a noise click ---------------------------

    private final class Kick extends Voice {
        private final Noise noise;
        private final float bodyDecay = decay(0.24, sampleRate);
        private final float clickDecay = decay(0.002, sampleRate);
        private float body = 1, click = 1;
        private double phase;

        Kick(long start, float velocity, long seed) {
            super(start);

            gain = 0.7f * velocity;
            noise = new Noise(seed);
        }

        @Override
        float mono() {
            double s = seconds();
            // Hard stop at 0.6 s, whatever the level.
            if (s > 0.6) return Float.NaN;

            // Pitch starts at 118 Hz and falls toward 48 Hz with a 35 ms time constant. Phase is
            // in cycles, so each frame adds frequency / sampleRate.
            phase += (48 + 70 * Math.exp(-s / 0.035)) / sampleRate;   // fast pitch drop

            body *= bodyDecay;
            click *= clickDecay;

            // The noise click dies within a few milliseconds and leaves the sine body.
            float x = sin(phase) * body + 0.15f * noise.next() * click;

            // tanh(1.6x) rounds off the peaks of the thump.
            return (float) Math.tanh(1.6 * x);
        }
    }

    // -- Punch kick: shorter and harder than the kick -----------------------

    private final class PunchKick extends Voice {
        private final Noise noise;
        private final float bodyDecay = decay(0.16, sampleRate);
        private final float clickDecay = decay(0.003, sampleRate);
        private float body = 1, click = 1;
        private double phase;

        PunchKick(long start, float velocity, long seed) {
            super(start);

            gain = 0.6f * velocity;
            noise = new Noise(seed);
        }

        @Override
        float mono() {
            double s = seconds();
            if (s > 0.45) return Float.NaN;

            // Pitch starts at 160 Hz and falls toward 50 Hz with 18 ms, faster than the kick.
            phase += (50 + 110 * Math.exp(-s / 0.018)) / sampleRate;

            body *= bodyDecay;
            click *= clickDecay;

            // Drives harder than the kick, with tanh(2.2x) and a louder click.
            return (float) Math.tanh(2.2 * (sin(phase) * body + 0.4f * noise.next() * click));
        }
    }

    // -- Snare: band-passed noise over a body tone --------------------------

    private final class Snare extends Voice {
        private final Noise noise;
        /**
         * Band-pass at 3 kHz with q 0.8, applied to the noise.
         */
        private final Svf filter = new Svf(3000, 0.8, sampleRate);
        private final float noiseDecay = decay(0.11, sampleRate);
        private final float bodyDecay = decay(0.04, sampleRate);
        private float noiseLevel = 1, bodyLevel = 1;
        private double phase;

        Snare(long start, float velocity, long seed) {
            super(start);

            gain = 0.55f * velocity;
            pan = 0.45f;
            send = 0.25f;
            noise = new Noise(seed);
        }

        @Override
        float mono() {
            double s = seconds();
            if (s > 0.45) return Float.NaN;

            noiseLevel *= noiseDecay;
            bodyLevel *= bodyDecay;

            // Fixed 185 Hz body tone.
            phase += 185.0 / sampleRate;

            // A 4 ms ramp keeps the onset from clicking.
            float attack = (float) Math.min(1, s / 0.004);

            return attack * (filter.band(noise.next()) * 1.4f * noiseLevel
                    + 0.4f * sin(phase) * bodyLevel);
        }
    }

    // -- Crack: a brighter snare with a falling body ------------------------

    private final class Crack extends Voice {
        private final Noise noise;
        private final Svf filter = new Svf(1800, 0.6, sampleRate);
        private final float noiseDecay = decay(0.13, sampleRate);
        private final float bodyDecay = decay(0.06, sampleRate);
        private float noiseLevel = 1, bodyLevel = 1;
        private float previous;
        private double phase;

        Crack(long start, float velocity, long seed) {
            super(start);

            gain = 0.5f * velocity;
            send = 0.22f;
            noise = new Noise(seed);
        }

        @Override
        float mono() {
            double s = seconds();
            if (s > 0.5) return Float.NaN;

            noiseLevel *= noiseDecay;
            bodyLevel *= bodyDecay;

            // The body falls from 210 Hz toward 180 Hz within a few tens of milliseconds.
            phase += (180 + 30 * Math.exp(-s / 0.02)) / sampleRate;

            float n = noise.next();

            // The difference of successive noise values acts as a first-order high-pass that adds
            // brightness.
            float bright = n - previous;
            previous = n;

            float x = (1.2f * filter.band(n) + 0.5f * bright) * noiseLevel + 0.6f * sin(phase) * bodyLevel;

            return (float) Math.tanh(1.6 * x);
        }
    }

    // -- Rim: two inharmonic tones and a high-passed click ------------------

    private final class Rim extends Voice {
        private final Noise noise;
        private final float hiDecay = decay(0.012, sampleRate);
        private final float loDecay = decay(0.028, sampleRate);
        private final float clickDecay = decay(0.004, sampleRate);
        private float hi = 1, lo = 1, click = 1;
        private float previous;
        private double phaseHi, phaseLo;

        Rim(long start, float velocity, long seed) {
            super(start);

            gain = 0.45f * velocity;
            pan = 0.55f;
            send = 0.30f;
            noise = new Noise(seed);
        }

        @Override
        float mono() {
            if (seconds() > 0.2) return Float.NaN;

            hi *= hiDecay;
            lo *= loDecay;
            click *= clickDecay;

            // Two fixed tones at 1720 and 830 Hz, each with its own decay.
            phaseHi += 1720.0 / sampleRate;
            phaseLo += 830.0 / sampleRate;

            float n = noise.next();

            // The same first-difference high-pass as Crack, gated by the fast click decay.
            float highPassed = n - previous;
            previous = n;

            return 0.6f * sin(phaseHi) * hi + 0.55f * sin(phaseLo) * lo
                    + 0.3f * highPassed * click;
        }
    }

    // -- Hat: high-passed noise (closed) or its ring-out (open) -------------

    private final class Hat extends Voice {
        private final Noise noise;
        private final float levelDecay;
        private final double maxSeconds;
        /**
         * One 6.4 kHz coefficient serves both high-pass stages.
         */
        private final float cut = onePole(6400, sampleRate);
        private float level = 1, lp1, lp2;

        Hat(long start, float velocity, long seed, double tau, double maxSeconds) {
            super(start);

            gain = 0.45f * velocity;
            pan = 0.62f;
            send = 0.08f;
            noise = new Noise(seed);
            levelDecay = decay(tau, sampleRate);
            this.maxSeconds = maxSeconds;
        }

        @Override
        float mono() {
            // Hard stop at the closed or open length passed in by voice.
            if (seconds() > maxSeconds) return Float.NaN;

            level *= levelDecay;

            // Two cascaded one-poles high-pass the noise (-12 dB/oct at 6.4 kHz).
            float n = noise.next();

            lp1 += cut * (n - lp1);
            // Subtracting the low-passed signal leaves the high part; the second stage does the
            // same to h1.
            float h1 = n - lp1;
            lp2 += cut * (h1 - lp2);

            return (h1 - lp2) * 1.8f * level;
        }
    }

    // -- Shaker: band-passed noise with a fast decay ------------------------

    private final class Shaker extends Voice {
        private final Noise noise;
        /**
         * Band-pass at 5.5 kHz with q 1.2.
         */
        private final Svf filter = new Svf(5500, 1.2, sampleRate);
        private final float levelDecay = decay(0.035, sampleRate);
        private float level = 1;

        Shaker(long start, float velocity, long seed) {
            super(start);

            gain = 0.30f * velocity;
            pan = 0.36f;
            send = 0.10f;
            noise = new Noise(seed);
        }

        @Override
        float mono() {
            double s = seconds();
            if (s > 0.25) return Float.NaN;

            level *= levelDecay;

            // A 6 ms ramp softens the onset.
            float attack = (float) Math.min(1, s / 0.006);

            return attack * filter.band(noise.next()) * 1.5f * level;
        }
    }

    // -- Bass: a sine with two harmonics, low-passed and softly clipped -----

    private final class Bass extends Tone {
        private final double increment;
        private final float pluckDecay = decay(0.25, sampleRate);
        private final float cut = onePole(2000, sampleRate);
        private double phase;
        private float pluck = 1, smooth;

        Bass(long start, long length, float velocity, double frequency) {
            // 6 ms attack, a slow 2.5 s decay while held and a 50 ms release.
            super(start, length, 0.006, 2.5, 0.05);

            gain = 0.42f * velocity;
            send = 0.04f;
            increment = frequency / sampleRate;
        }

        @Override
        float mono() {
            float env = envelope();
            if (Float.isNaN(env)) return env;

            phase += increment;
            pluck *= pluckDecay;

            float x = sin(phase) + 0.45f * sin(2 * phase) + 0.20f * sin(3 * phase);

            // A 2 kHz low-pass tames the upper harmonics before saturation.
            smooth += cut * (x - smooth);

            // pluck lifts the drive by up to 40% at the start and decays with 0.25 s, so a held
            // note settles at 60% of its initial drive.
            return (float) Math.tanh(1.3 * smooth * env * (0.6f + 0.4f * pluck));
        }
    }

    // -- Keys: FM piano; the modulation index decays on its own, so harder
    //    hits start brighter -------------------------------------------------

    private final class Keys extends Tone {
        private final double increment;
        private final double wobbleRate;
        private final float indexDecay;
        private final float brightness;
        private final float floor;     // modulation index left once the decay has run out
        private final float panDepth;  // auto-pan depth
        private final float tremolo;   // tremolo depth
        private final float drive;     // saturation, 0 = none
        private double phase;
        private float index = 1;

        Keys(long start, long length, float velocity, double frequency) {
            // The hold decay depends on the keys tone: 2 s for soft, 1 s for reed and 1.4 s
            // otherwise.
            super(start, length, 0.003,
                    score.keysTone == Score.KEYS_SOFT ? 2 : (score.keysTone == Score.KEYS_REED ? 1 : 1.4), 0.12);

            // Gain grows as velocity^1.3, so soft notes fall off faster than linearly: velocity
            // 0.5 gives 0.41 of full.
            gain = (score.keysTone == Score.KEYS_SOFT ? 0.12f : 0.16f) * (float) Math.pow(velocity, 1.3);
            send = 0.30f;
            increment = frequency / sampleRate;

            // brightness and floor set the FM index range; panDepth, tremolo and drive give each
            // keys tone its character.
            switch (score.keysTone) {
                case Score.KEYS_REED -> {   // electric piano: tremolo and drive
                    brightness = 0.8f + 1.6f * velocity;
                    floor = 0.9f;
                    panDepth = 0;
                    tremolo = 0.18f;
                    drive = 1.8f;
                    indexDecay = decay(0.50, sampleRate);
                    wobbleRate = 5.5 / sampleRate;
                }
                case 2 -> {   // dry and short
                    brightness = 0.3f + 0.8f * velocity;
                    floor = 0.1f;
                    panDepth = 0;
                    tremolo = 0;
                    drive = 0;
                    indexDecay = decay(0.25, sampleRate);
                    wobbleRate = 0;
                }
                default -> {   // FM piano with auto-pan at the tempo
                    brightness = 0.6f + 2.2f * velocity;
                    floor = 0.25f;
                    panDepth = 0.3f;
                    tremolo = 0;
                    drive = 0;
                    indexDecay = decay(0.30, sampleRate);
                    // In cycles per frame this is bpm/30 Hz, two cycles per beat, so 4 Hz at 120
                    // bpm.
                    wobbleRate = score.bpm / 30.0 / sampleRate;
                }
            }
        }

        @Override
        float mono() {
            float env = envelope();
            if (Float.isNaN(env)) return env;

            phase += increment;
            index *= indexDecay;

            // The FM index starts at brightness + floor and decays toward floor; it is divided by
            // 2π because sin takes cycles. At velocity 1 the default tone starts at 3.05 radians
            // and settles at 0.25.
            float modulation = (brightness * index + floor) / (2 * (float) Math.PI);
            // Uses the absolute frame, so the pan and tremolo of overlapping notes stay in step.
            float wobble = sin((start + t) * wobbleRate);
            // Overwrites pan on every frame; Voice.step uses it right after mono returns.
            pan = 0.5f + panDepth * wobble;

            float x = sin(phase + modulation * sin(phase));

            // Normalised by tanh(drive), so a full-scale sine still peaks at 1.
            if (drive > 0) x = (float) Math.tanh(drive * x) / (float) Math.tanh(drive);

            // The level dips by up to the tremolo depth: the reed tone swings between 1 and 0.82.
            return x * env * (1 - tremolo * (0.5f + 0.5f * wobble));
        }
    }

    // -- Guitar: Karplus-Strong plucked string, with a little lowpass on ----
    //    the feedback so it dies realistically --------------------------

    private final class Guitar extends Voice {
        private final float[] line;
        private final double delay;
        private final long length;
        private final float releaseDecay = decay(0.08, sampleRate);
        private int write;
        private float previous, release = 1;

        Guitar(long start, long length, float velocity, double frequency, long seed) {
            super(start);

            this.length = length;
            // Velocity scaled by 1.3 when the score has keys, otherwise by 0.5.
            gain = (guitarLeads ? 1.3f : 0.5f) * velocity;
            pan = 0.4f;
            send = 0.30f;

            // The damping average adds half a frame of delay per pass, so half a frame is taken
            // off the loop: 110 Hz at 44100 Hz gives 400.4 frames.
            delay = sampleRate / frequency - 0.5;
            // Two spare slots so the fractional read position and its neighbour fit in the ring.
            line = new float[(int) delay + 2];

            // Fill the loop with low-passed noise; a harder hit lets more of the top through.
            Noise noise = new Noise(seed);

            float smooth = 0;
            // Velocity 1 gives a cut of 0.8 and velocity 0 gives 0.3, so soft plucks start duller.
            float cut = 0.3f + 0.5f * velocity;

            for (int i = 0; i < line.length; i++) {
                smooth += cut * (noise.next() - smooth);
                line[i] = smooth;
            }
        }

        @Override
        float mono() {
            // Past the note's length an 80 ms release fades the string.
            if (t >= length) {
                release *= releaseDecay;
                if (release < 5e-4f) return Float.NaN;
            }

            // Hard stop at 4 s even while the note is held.
            if (seconds() > 4) return Float.NaN;

            // Fractional tap for in-tune pitches.
            double read = write - delay;
            if (read < 0) read += line.length;

            int i = (int) read;
            float f = (float) (read - i);
            float s0 = line[i], s1 = line[(i + 1) % line.length];
            float out = s0 + f * (s1 - s0);

            // Average with the neighbour to damp the string.
            line[write] = 0.498f * (out + previous);
            previous = out;

            if (++write == line.length) write = 0;

            return out * release;
        }
    }

    // -- Ride: detuned square partials, high-passed, with a ping ------------

    private final class Ride extends Voice {
        /**
         * Six fixed partials, each played at three times its listed frequency.
         */
        private static final double[] PITCHES = {205.3, 304.4, 369.6, 522.7, 540.0, 800.0};
        private final double[] phases = new double[PITCHES.length];
        private final Noise noise;
        private final float washDecay = decay(0.5, sampleRate);
        private final float pingDecay = decay(0.03, sampleRate);
        private final float cut = onePole(5000, sampleRate);
        private float wash = 1, ping = 1, lp1, lp2;
        private double pingPhase;

        Ride(long start, float velocity, long seed) {
            super(start);

            gain = 0.6f * velocity;
            pan = 0.66f;
            send = 0.15f;
            noise = new Noise(seed);
        }

        @Override
        float mono() {
            if (seconds() > 1.5) return Float.NaN;

            wash *= washDecay;
            ping *= pingDecay;

            float metal = 0;

            for (int k = 0; k < PITCHES.length; k++) {
                phases[k] += PITCHES[k] * 3 / sampleRate;
                // Each partial is a naive square: +1 for the first half of its cycle and -1 for
                // the second.
                metal += phases[k] - Math.floor(phases[k]) < 0.5 ? 1 : -1;
            }

            metal = metal / PITCHES.length + 0.3f * noise.next();

            // Two-stage high-pass at 5 kHz, built as in Hat.
            lp1 += cut * (metal - lp1);
            float h1 = metal - lp1;
            lp2 += cut * (h1 - lp2);

            // A 3.2 kHz sine ping that dies within the first tens of milliseconds.
            pingPhase += 3200.0 / sampleRate;

            return (h1 - lp2) * wash + 0.25f * sin(pingPhase) * ping;
        }
    }

    // -- Pad: two slightly detuned waves, one per channel -------------------

    private final class Pad extends Tone {
        private final double incrementL, incrementR;
        private final float cut = onePole(2500, sampleRate);
        private double phaseL, phaseR;
        private float smoothL, smoothR;

        Pad(long start, long length, float velocity, double frequency) {
            // 0.9 s attack; the 30 s hold decay keeps the level nearly flat while held; 0.6 s
            // release.
            super(start, length, 0.9, 30, 0.6);

            gain = 0.15f * velocity;
            send = 0.50f;
            // Left and right are detuned 7 cents down and up, so they beat against each other.
            incrementL = frequency * Math.pow(2, -0.005833333333333334) / sampleRate;
            incrementR = frequency * Math.pow(2, 0.005833333333333334) / sampleRate;
        }

        @Override
        float mono() {
            return Float.NaN;
        }

        // Stereo pad: left and right beat against each other.
        @Override
        boolean step() {
            // Follows Voice.step's order of envelope, then t++, but computes each channel itself;
            // pan, tone and the mono path are not used.
            float env = envelope();
            t++;

            if (Float.isNaN(env)) {
                l = r = 0;
                return false;
            }

            phaseL += incrementL;
            phaseR += incrementR;

            // Each channel reads the seven-partial table and low-passes it at 2.5 kHz.
            smoothL += cut * (wave(PAD_WAVE, phaseL) - smoothL);
            smoothR += cut * (wave(PAD_WAVE, phaseR) - smoothR);

            l = smoothL * env * gain;
            r = smoothR * env * gain;

            return true;
        }
    }

    // -- Vibraphone: FM bell with a slow tremolo motor (amplitude, not pitch) --

    private final class Vibes extends Tone {
        private final double increment;
        private final double motor;
        private final float indexDecay = decay(0.15, sampleRate);
        private double phase;
        private float index = 1;

        Vibes(long start, long length, float velocity, double frequency) {
            super(start, length, 0.002, 1.0, 0.25);

            gain = 0.20f * velocity;
            pan = 0.6f;
            send = 0.4f;
            increment = frequency / sampleRate;
            // In cycles per frame, so the motor turns at 5 Hz.
            motor = 5.0 / sampleRate;     // 5 Hz tremolo motor
        }

        @Override
        float mono() {
            float env = envelope();
            if (Float.isNaN(env)) return env;

            phase += increment;
            index *= indexDecay;

            // The strike: a decaying modulation at four times the fundamental.
            float bell = sin(phase + (1.2f * index) / (2 * (float) Math.PI) * sin(4 * phase));

            // Tremolo between 1 and 0.75 at 5 Hz, phased from each note's own start.
            float tremolo = 1 - 0.25f * (0.5f + 0.5f * sin(t * motor));

            return bell * env * tremolo;
        }
    }

    // -- Flute: a sine with breath noise an octave up, and a delayed vibrato --

    private final class Flute extends Tone {
        private final double increment;
        private final Noise noise;
        private final Svf breathFilter;
        private double phase;

        Flute(long start, long length, float velocity, double frequency, long seed) {
            super(start, length, 0.06, 6.0, 0.08);

            gain = 0.18f * velocity;
            pan = 0.42f;
            send = 0.45f;
            increment = frequency / sampleRate;
            noise = new Noise(seed);
            // Breath noise is band-passed at twice the note's frequency with q 2.
            breathFilter = new Svf(frequency * 2, 2.0, sampleRate);
        }

        @Override
        float mono() {
            float env = envelope();
            if (Float.isNaN(env)) return env;

            double s = seconds();

            // Vibrato fades in after a quarter of a second.
            double depth = 0.004 * Math.min(1.0, Math.max(0.0, (s - 0.25) / 0.3));

            // Vibrato at 5 Hz whose depth is 0 until 0.25 s and reaches the full 0.4% at 0.55 s.
            phase += increment * (1 + depth * sin(5 * s));

            float tone = sin(phase) + 0.12f * sin(2 * phase) + 0.04f * sin(3 * phase);

            // Breath is mixed at 8% of the band-passed noise.
            return (tone + 0.08f * breathFilter.band(noise.next())) * env;
        }
    }

    // -- Band-limited oscillators and the resonant filter ---------------------

    /** PolyBLEP correction for a discontinuity at phase 0. */
    private static float blep(double t, double dt) {
        // Within one increment after the wrap, t is rescaled to [0, 1) and the correction runs
        // from -1 up to 0.
        if (t < dt) {
            t /= dt;

            return (float) (t + t - t * t - 1);
        } else if (t > 1 - dt) {
            t = (t - 1) / dt;

            return (float) (t * t + t + t + 1);
        }

        // Elsewhere no correction is needed.
        return 0;
    }

    /**
     * The naive 2p − 1 ramp minus the PolyBLEP term, which smooths the drop at the wrap. With an
     * increment of 0.01 at p 0.005 the ramp is −0.99, the correction −0.25 and the result −0.74.
     */
    private static float saw(double phase, double increment) {
        double p = phase - Math.floor(phase);

        return (float) (2 * p - 1) - blep(p, increment);
    }

    /**
     * Two saws half a cycle apart differ by −1 in the first half of the cycle and +1 in the
     * second, so this is a square of ±0.5.
     */
    private static float square(double phase, double increment) {
        return 0.5f * (saw(phase, increment) - saw(phase + 0.5, increment));
    }

    /**
     * Chamberlin state-variable filter that takes its coefficient and damping on every call, so
     * the cutoff can move every sample.
     */
    private static final class Sweep {
        float low;
        float band;

        float lowPass(float in, float f, float damping) {
            // Low is updated from the previous band value before high and band are, the usual
            // Chamberlin order.
            low += f * band;

            float high = in - low - damping * band;

            band += f * high;

            return low;
        }

        /**
         * Runs the same update and returns the band output instead of the low one.
         */
        float bandPass(float in, float f, float damping) {
            lowPass(in, f, damping);

            return band;
        }
    }

    /** Chamberlin filter coefficient for a cutoff, capped at a seventh of the sample rate for stability. */
    private float coefficient(double cutoff) {
        // sin takes cycles, so cutoff/(2·sampleRate) cycles is π·cutoff/sampleRate radians, giving
        // the usual 2·sin(π·fc/fs). At 44100 Hz the cap is 6300 Hz.
        return 2 * sin(Math.min(cutoff, sampleRate / 7.0) / (2 * sampleRate));
    }

    /** Sub bass: a sine with a little second harmonic. */
    private final class Sub extends Tone {
        private final double increment;
        private double phase;

        Sub(long start, long length, float velocity, double frequency) {
            // 4 ms attack, a nearly flat hold and a 30 ms release.
            super(start, length, 0.004, 30, 0.03);

            gain = 0.30f * velocity;

            increment = frequency / sampleRate;
        }

        @Override
        float mono() {
            float env = envelope();
            if (Float.isNaN(env)) return env;

            phase += increment;

            return (sin(phase) + 0.15f * sin(2 * phase)) * env;
        }
    }

    /** Reese bass: two detuned saws through a slowly sweeping low-pass. */
    private final class Reese extends Tone {
        private final double incrementA;
        private final double incrementB;
        private final double sweepRate;
        private final Sweep filter = new Sweep();
        private double phaseA, phaseB;

        Reese(long start, long length, float velocity, double frequency) {
            super(start, length, 0.01, 30, 0.08);

            gain = 0.30f * velocity;
            send = 0.04f;
            // The two saws sit a hundredth of an octave, 12 cents, above and below the note.
            incrementA = frequency * Math.pow(2, 0.010) / sampleRate;
            incrementB = frequency * Math.pow(2, -0.010) / sampleRate;
            // 0.25 Hz in cycles per frame.
            sweepRate = 0.25 / sampleRate;
        }

        @Override
        float mono() {
            float env = envelope();
            if (Float.isNaN(env)) return env;

            phaseA += incrementA;
            phaseB += incrementB;

            float x = 0.5f * (saw(phaseA, incrementA) + saw(phaseB, incrementB));

            // The cutoff swings between 350 and 950 Hz. It is read from the absolute frame, so
            // consecutive notes continue the same sweep.
            double cutoff = 650 + 300 * sin((start + t) * sweepRate);
            float y = filter.lowPass(x, coefficient(cutoff), 0.7f);

            return (float) Math.tanh(2 * y) * env;
        }
    }

    /** Wobble bass: saws and a square through a resonant low-pass that opens and closes over the note. */
    private final class Wobble extends Tone {
        private final double increment;
        private final float open;
        private final Sweep filter = new Sweep();
        private double phaseA, phaseB;

        Wobble(long start, long length, float velocity, double frequency) {
            super(start, length, 0.003, 30, 0.03);

            // The gain ignores velocity; velocity instead sets how far the filter opens.
            gain = 0.30f;
            send = 0.05f;
            increment = frequency / sampleRate;
            // Velocity 1 opens by 3500 Hz and velocity 0 by 500 Hz.
            open = 500 + 3000 * velocity;
        }

        @Override
        float mono() {
            float env = envelope();
            if (Float.isNaN(env)) return env;

            phaseA += increment;
            phaseB += increment * 1.005;

            float x = saw(phaseA, increment) + square(phaseA, increment) + 0.6f * saw(phaseB, increment);

            // The filter follows the note's own progress, so the sweep fits any tempo.
            double progress = Math.min(1, t / (double) Math.max(1, length));
            // sin takes cycles, so progress/2 covers half a cycle. shape rises from 0 to 1 at the
            // note's midpoint and falls back to 0 at its end.
            float shape = sin(progress / 2);
            // The cutoff runs from 110 Hz up to 110 + open at the midpoint, which is 3610 Hz at
            // velocity 1 and is capped by coefficient at a seventh of the sample rate.
            double cutoff = 110 + open * shape * shape;
            float y = filter.lowPass(x * 0.4f, coefficient(cutoff), 0.35f);

            return (float) Math.tanh(2.5 * y) * env;
        }
    }

    /** 808 bass: a saturated sine with a short pitch drop at the start. */
    private final class EightOhEight extends Tone {
        private final double increment;
        private double phase;

        EightOhEight(long start, long length, float velocity, double frequency) {
            super(start, length, 0.002, 1.2, 0.06);

            gain = 0.34f * velocity;
            increment = frequency / sampleRate;
        }

        @Override
        float mono() {
            float env = envelope();
            if (Float.isNaN(env)) return env;

            double s = seconds();

            // Pitch starts 1.5 times higher and drops to the note with a 30 ms time constant.
            phase += increment * (1 + 0.5 * Math.exp(-s / 0.03));

            return (float) Math.tanh(2.5 * sin(phase)) * env;
        }
    }

    /** Rock bass: saw and square through a low-pass that closes after the pluck. */
    private final class RockBass extends Tone {
        private final double increment;
        private final Sweep filter = new Sweep();
        private final float brightDecay = decay(0.06, sampleRate);
        private double phase;
        private float bright = 1;

        RockBass(long start, long length, float velocity, double frequency) {
            super(start, length, 0.003, 1.2, 0.04);

            gain = 0.27f * velocity;
            send = 0.03f;
            increment = frequency / sampleRate;
        }

        @Override
        float mono() {
            float env = envelope();
            if (Float.isNaN(env)) return env;

            phase += increment;
            bright *= brightDecay;

            float x = saw(phase, increment) + 0.5f * square(phase, increment);
            // The cutoff starts at 2800 Hz on the pluck and closes toward 600 Hz with 60 ms.
            float y = filter.lowPass(x, coefficient(600 + 2200 * bright), 1.2f);

            return (float) Math.tanh(1.8 * y) * env;
        }
    }

    /** Synth bass: two detuned saws through a low-pass that closes after the attack. */
    private final class SynthBass extends Tone {
        private final double increment;
        private final Sweep filter = new Sweep();
        private final float brightDecay = decay(0.08, sampleRate);
        private double phaseA, phaseB;
        private float bright = 1;

        SynthBass(long start, long length, float velocity, double frequency) {
            super(start, length, 0.003, 0.4, 0.04);

            gain = 0.3f * velocity;
            send = 0.05f;
            increment = frequency / sampleRate;
        }

        @Override
        float mono() {
            float env = envelope();
            if (Float.isNaN(env)) return env;

            phaseA += increment;
            // The second saw runs 0.3% sharp.
            phaseB += increment * 1.003;
            bright *= brightDecay;

            float x = 0.5f * (saw(phaseA, increment) + saw(phaseB, increment));

            // The cutoff falls from 2100 Hz toward 300 Hz with 80 ms.
            return filter.lowPass(x, coefficient(300 + 1800 * bright), 0.8f) * env;
        }
    }

    // -- Drum extras ------------------------------------------------------------

    /** A clap: three quick bursts of band-passed noise, then a tail. */
    private final class Clap extends Voice {
        private final Noise noise;
        private final Svf filter = new Svf(1200, 1.0, sampleRate);

        Clap(long start, float velocity, long seed) {
            super(start);
            gain = 0.55f * velocity;
            pan = 0.5f;
            send = 0.3f;
            noise = new Noise(seed);
        }

        @Override
        float mono() {
            double s = seconds();
            if (s > 0.3) return Float.NaN;
            double sinceSlap = s < 0.02 ? (s % 0.01) : s - 0.02; // slaps 10 ms apart, then a tail
            // Each 10 ms slap decays with 4 ms. The segment from 20 ms restarts at full level and
            // decays with 60 ms, giving the third burst and the tail.
            float env = (float) Math.exp(-sinceSlap / (s < 0.02 ? 0.004 : 0.060));
            return filter.band(noise.next()) * 2.2f * env;
        }
    }

    /** A gated snare: noise and body held, then cut off over the last 80 ms. */
    private final class BigSnare extends Voice {
        private final Noise noise;
        private final Svf filter = new Svf(2000, 0.5, sampleRate);
        private double phase;

        BigSnare(long start, float velocity, long seed) {
            super(start);
            gain = 0.5f * velocity;
            send = 0.35f;
            noise = new Noise(seed);
        }

        @Override
        float mono() {
            double s = seconds();
            if (s > 0.30) return Float.NaN;
            // Full level until 0.22 s, then a linear gate down to 0 at 0.30 s.
            float gate = s < 0.22 ? 1 : (float) ((0.30 - s) / 0.08);
            phase += 190.0 / sampleRate;
            float body = 0.6f * sin(phase) * (float) Math.exp(-s / 0.050);
            float hiss = filter.band(noise.next()) * (0.55f + 0.45f * (float) Math.exp(-s / 0.040));
            return (float) Math.tanh(1.5 * (body + hiss)) * gate;
        }
    }

    /** Guiro: band-passed noise scraped over ridges. */
    private final class Guiro extends Voice {
        private final Noise noise;
        private final Svf filter = new Svf(2800, 0.6, sampleRate);
        private final long length;
        private final double ridges;

        Guiro(long start, long length, float velocity, long seed) {
            super(start);
            // The length is clamped between one frame and 0.25 s.
            this.length = Math.max(1, Math.min(length, (long) (0.25 * sampleRate)));
            gain = 0.1f * velocity;
            pan = 0.66f;
            send = 0.1f;
            noise = new Noise(seed);
            ridges = 55.0 / sampleRate;
        }

        @Override
        float mono() {
            // Plays on for 20 ms past its length.
            if (t >= length + sampleRate / 50) return Float.NaN;
            // Position within a 55 Hz ridge cycle; each ridge starts loud and eases down to 0.55
            // of full.
            double ridge = t * ridges - Math.floor(t * ridges);
            float click = (float) (0.55 + 0.45 * (1 - ridge) * (1 - ridge));
            float env = (float) Math.min(1, t / (0.005 * sampleRate));
            // Fades linearly to 0 over those 20 ms.
            if (t > length) env *= 1 - (float) (t - length) / (sampleRate / 50);
            return filter.band(noise.next()) * 1.6f * click * env;
        }
    }

    /** Conga: a pitched skin; kind 0 is low, 1 high, 2 a slap. */
    private final class Conga extends Voice {
        private final Noise noise;
        private final double frequency;
        private final boolean slap;
        private final float skinDecay;
        private final float slapDecay = decay(0.012, sampleRate);
        private float skin = 1, crack = 1;
        private double phase;

        Conga(long start, float velocity, int kind, long seed) {
            super(start);
            gain = 0.42f * velocity;
            // Kind 0 sits left of centre and every other kind right of centre.
            pan = kind == 0 ? 0.42f : 0.56f;
            send = 0.18f;
            noise = new Noise(seed);
            // Any kind but 0 uses 270 Hz; only kind 2 is a slap with the shorter skin decay.
            frequency = kind == 0 ? 190 : 270;
            slap = kind == 2;
            skinDecay = decay(slap ? 0.05 : 0.14, sampleRate);
        }

        @Override
        float mono() {
            double s = seconds();
            if (s > 0.6) return Float.NaN;
            skin *= skinDecay;
            crack *= slapDecay;
            // Pitch starts 12% high and settles within about 10 ms.
            phase += frequency * (1 + 0.12 * Math.exp(-s / 0.01)) / sampleRate;
            float x = sin(phase) * skin + (slap ? 0.8f : 0.2f) * noise.next() * crack;
            return (float) Math.tanh(1.3 * x);
        }
    }

    /** Riser: band-passed noise sweeping up over the note and growing louder. */
    private final class Riser extends Voice {
        private final Noise noise;
        private final long length;
        private final Sweep filter = new Sweep();

        Riser(long start, long length, float velocity, long seed) {
            super(start);
            this.length = Math.max(1, length);
            gain = 0.22f * velocity;
            send = 0.35f;
            noise = new Noise(seed);
        }

        @Override
        float mono() {
            if (t >= length) return Float.NaN;
            double p = t / (double) length;
            double centre = 300 * Math.pow(26.666666666666668, p);    // 300 Hz up to 8 kHz
            // Fades out over the last 400 frames so the cut-off does not click.
            float fade = t > length - 400 ? (length - t) / 400f : 1;
            // The level rises as p², so the riser starts quiet. The coefficient cap holds the top
            // of the sweep at a seventh of the sample rate.
            return filter.bandPass(noise.next(), coefficient(centre), 0.5f)
                    * (float) (p * p) * fade;
        }
    }

    /** Crash: detuned square partials and noise, high-passed, with a long wash. */
    private final class Crash extends Voice {
        private static final double[] PITCHES = {205.3, 304.4, 369.6, 522.7, 540.0, 800.0};
        private final double[] phases = new double[PITCHES.length];
        private final Noise noise;
        private final float washDecay = decay(1.3, sampleRate);
        private final float cut = onePole(3000, sampleRate);
        private float wash = 1, lp1, lp2;

        Crash(long start, float velocity, long seed) {
            super(start);
            gain = 0.45f * velocity;
            pan = 0.4f;
            send = 0.25f;
            noise = new Noise(seed);
        }

        @Override
        float mono() {
            if (seconds() > 3.5) return Float.NaN;
            wash *= washDecay;
            float metal = 0;
            for (int k = 0; k < PITCHES.length; k++) {
                // The same partials as Ride, scaled by 2.3 instead of 3.
                phases[k] += PITCHES[k] * 2.3 / sampleRate;
                metal += phases[k] - Math.floor(phases[k]) < 0.5 ? 1 : -1;
            }
            // Metal and noise are mixed at equal weight before the 3 kHz high-pass.
            metal = 0.6f * metal / PITCHES.length + 0.6f * noise.next();
            lp1 += cut * (metal - lp1);
            float h1 = metal - lp1;
            lp2 += cut * (h1 - lp2);
            // A 2 ms ramp at the onset.
            return (h1 - lp2) * wash * (float) Math.min(1, seconds() / 0.002);
        }
    }

    // -- Guitars, strings and reeds ---------------------------------------------

    /** Power chord: root, fifth and octave saws, detuned per channel, distorted and through a cabinet filter. */
    private final class PowerChord extends Tone {
        private static final double[] RATIOS = {1, 1.4983070768766815, 2.0};
        private final double[] incL = new double[RATIOS.length];
        private final double[] incR = new double[RATIOS.length];
        private final double[] phaseL = new double[RATIOS.length];
        private final double[] phaseR = new double[RATIOS.length];
        private final float pick, cab;
        private float pickL, pickR, l1, l2, r1, r2;

        PowerChord(long start, long length, float velocity, double frequency, boolean mute) {
            // The palm mute chokes quickly with a 90 ms hold decay and a 25 ms release; an open
            // chord uses 1.6 s and 50 ms.
            super(start, length, 0.002, mute ? 0.09 : 1.6, mute ? 0.025 : 0.05);

            // Velocity only moves the level between 0.6 and 1 of the base gain.
            gain = (mute ? 0.20f : 0.15f) * (0.6f + 0.4f * velocity);
            send = 0.10f;

            for (int k = 0; k < RATIOS.length; k++) {
                // Each channel is detuned 5 cents, left up and right down.
                incL[k] = frequency * RATIOS[k] * Math.pow(2, 0.004166666666666667) / sampleRate;
                incR[k] = frequency * RATIOS[k] * Math.pow(2, -0.004166666666666667) / sampleRate;
                // The right-channel phases are offset so the two channels do not start identical.
                phaseR[k] = 0.31 * k + 0.17;
            }

            // The pick low-pass sits at 650 Hz when muted and 5 kHz when open.
            pick = onePole(mute ? 650 : 5000, sampleRate);
            cab = onePole(4500, sampleRate);
        }

        @Override
        float mono() {
            return Float.NaN;
        }

        @Override
        boolean step() {
            float env = envelope();
            t++;
            if (Float.isNaN(env)) { l = r = 0; return false; }

            float xl = 0, xr = 0;
            for (int k = 0; k < RATIOS.length; k++) { phaseL[k] += incL[k]; phaseR[k] += incR[k]; xl += saw(phaseL[k], incL[k]); xr += saw(phaseR[k], incR[k]); }
            pickL += pick * (xl - pickL);
            pickR += pick * (xr - pickR);
            // tanh(5x) is heavy distortion, close to a square for loud input.
            float yl = (float) Math.tanh(5 * pickL);
            float yr = (float) Math.tanh(5 * pickR);
            // A two-pole low-pass at 4.5 kHz stands in for the cabinet.
            l1 += cab * (yl - l1); l2 += cab * (l1 - l2);
            r1 += cab * (yr - r1); r2 += cab * (r1 - r2);
            l = l2 * env * gain; r = r2 * env * gain;
            return true;
        }
    }

    /** Lead guitar: two detuned saws, distorted, through a cabinet filter, with a delayed vibrato. */
    private final class LeadGuitar extends Tone {
        private final double increment;
        private final float pick, cab;
        private double phaseA, phaseB = 0.4;
        private float picked, c1, c2;

        LeadGuitar(long start, long length, float velocity, double frequency) {
            super(start, length, 0.004, 2.5, 0.08);
            gain = 0.17f * (0.6f + 0.4f * velocity);
            pan = 0.55f;
            send = 0.25f;
            increment = frequency / sampleRate;
            pick = onePole(3000, sampleRate);
            cab = onePole(3500, sampleRate);
        }

        @Override
        float mono() {
            float env = envelope();
            if (Float.isNaN(env)) return env;
            double s = seconds();
            // Vibrato depth ramps from 0 at 0.18 s to 0.5% at 0.38 s, at 5.5 Hz.
            double depth = 0.005 * Math.min(1.0, Math.max(0.0, (s - 0.18) / 0.2));
            double inc = increment * (1.0 + depth * sin(5.5 * s));
            // The two saws are detuned by 0.23% either way.
            phaseA += inc * 1.0023; phaseB += inc * 0.9977;
            float x = 0.5f * (saw(phaseA, inc) + saw(phaseB, inc));
            picked += pick * (x - picked);
            // tanh(6x) drives harder than the power chord.
            float y = (float) Math.tanh(6 * picked);
            c1 += cab * (y - c1); c2 += cab * (c1 - c2);
            return c2 * env;
        }
    }

    /** Violin: a bowed saw with a little noise through three body resonances, and a delayed vibrato. */
    private final class Violin extends Tone {
        private final double increment;
        private final Noise noise;
        private final Svf low, mid, high;
        private double phase;

        Violin(long start, long length, float velocity, double frequency, long seed) {
            // Notes shorter than 0.15 s get a 15 ms bow attack, longer notes 60 ms.
            super(start, length, length < 0.15 * sampleRate ? 0.015 : 0.06, 30, 0.09);
            gain = 0.19f * (0.5f + 0.5f * velocity);
            pan = 0.6f;
            send = 0.4f;
            increment = frequency / sampleRate;
            noise = new Noise(seed);
            low = new Svf(300, 1.5, sampleRate);
            mid = new Svf(1000, 1.5, sampleRate);
            high = new Svf(2700, 2.0, sampleRate);
        }

        @Override
        float mono() {
            float env = envelope();
            if (Float.isNaN(env)) return env;
            double s = seconds();
            // Vibrato depth ramps from 0 at 0.12 s to 0.6% at 0.32 s, at 5.8 Hz.
            double depth = 0.006 * Math.min(1.0, Math.max(0.0, (s - 0.12) / 0.2));
            double inc = increment * (1 + depth * sin(5.8 * s));
            phase += inc;
            float x = saw(phase, inc) + 0.04f * noise.next();
            // Three band-passes at 300, 1000 and 2700 Hz shape the body.
            float body = 0.8f * low.band(x) + 1.0f * mid.band(x) + 0.7f * high.band(x);
            return body * env;
        }
    }

    /** Accordion: three reeds, one slightly sharp and one an octave down, low-passed. */
    private final class Accordion extends Tone {
        private final double increment;
        private final float cut = onePole(3200, sampleRate);
        private double phaseA, phaseB, phaseLow;
        private float c1, c2;

        Accordion(long start, long length, float velocity, double frequency) {
            super(start, length, 0.025, 30, 0.05);
            gain = 0.065f * velocity;
            pan = 0.4f;
            send = 0.25f;
            increment = frequency / sampleRate;
        }

        /** A pulse wave made of two saws out of phase. */
        private float reed(double phase, double inc) {
            // A saw minus a copy 0.3 cycle ahead is a pulse with 30% duty.
            return saw(phase, inc) - saw(phase + 0.3, inc);
        }

        @Override
        float mono() {
            float env = envelope();
            if (Float.isNaN(env)) return env;
            phaseA += increment;
            // The second reed runs 0.45% sharp and the third an octave down.
            phaseB += increment * 1.0045;
            phaseLow += increment * 0.5;
            float x = reed(phaseA, increment) + reed(phaseB, increment * 1.0045)
                    + 0.35f * reed(phaseLow, increment * 0.5);
            // Two-pole low-pass at 3.2 kHz.
            c1 += cut * (x - c1);
            c2 += cut * (c1 - c2);
            return c2 * env;
        }
    }

    // -- Synths -------------------------------------------------------------------

    /** Synth lead: saw and square, low-passed, with a delayed vibrato. */
    private final class SynthLead extends Tone {
        private final double increment;
        private final float cut = onePole(4500, sampleRate);
        private double phase;
        private float c1, c2;

        SynthLead(long start, long length, float velocity, double frequency) {
            super(start, length, 0.010, 3.0, 0.25);
            gain = 0.20f * velocity;
            send = 0.45f;
            increment = frequency / sampleRate;
        }

        @Override
        float mono() {
            float env = envelope();
            if (Float.isNaN(env)) return env;
            double s = seconds();
            // Vibrato of 0.5% at 5.5 Hz, fading in between 0.2 and 0.5 s.
            double inc = increment * (1 + 0.005 * Math.min(1, Math.max(0, (s - 0.2) / 0.3)) * sin(5.5 * s));
            phase += inc;
            float x = 0.6f * saw(phase, inc) + 0.4f * square(phase, inc);
            c1 += cut * (x - c1);
            c2 += cut * (c1 - c2);
            return c2 * env;
        }
    }

    /** Synth pluck: a saw through a low-pass that closes fast. */
    private final class SynthPluck extends Tone {
        private final double increment;
        private final Sweep filter = new Sweep();
        private final float brightDecay = decay(0.05, sampleRate);
        private double phase;
        private float bright = 1;

        SynthPluck(long start, long length, float velocity, double frequency) {
            super(start, length, 0.002, 0.18, 0.05);
            gain = 0.10f * velocity;
            pan = 0.36f;
            send = 0.4f;
            increment = frequency / sampleRate;
        }

        @Override
        float mono() {
            float env = envelope();
            if (Float.isNaN(env)) return env;
            phase += increment;
            bright *= brightDecay;
            float x = saw(phase, increment);
            // The cutoff falls from 5400 Hz toward 400 Hz with 50 ms.
            float y = filter.lowPass(x, coefficient(400 + 5000 * bright), 1);
            return y * env;
        }
    }

    /** Stab: two detuned saws through a fast-closing low-pass. */
    private final class Stab extends Tone {
        private final double incrementA, incrementB;
        private final float filterDecay = decay(0.12, sampleRate);
        private final Sweep filter = new Sweep();
        private double phaseA, phaseB;
        private float brightness = 1;

        Stab(long start, long length, float velocity, double frequency) {
            super(start, length, 0.002, 0.35, 0.08);
            gain = 0.09f * velocity;
            send = 0.35f;
            // The two saws are detuned 8 cents up and down.
            incrementA = frequency * Math.pow(2, 0.006666666666666667) / sampleRate;
            incrementB = frequency * Math.pow(2, -0.006666666666666667) / sampleRate;
        }

        @Override
        float mono() {
            float env = envelope();
            if (Float.isNaN(env)) return env;
            phaseA += incrementA;
            phaseB += incrementB;
            brightness *= filterDecay;
            float x = 0.5f * (saw(phaseA, incrementA) + saw(phaseB, incrementB));
            // The cutoff falls from 3800 Hz toward 300 Hz with 120 ms.
            float y = filter.lowPass(x, coefficient(300 + 3500 * brightness), 0.8f);
            return y * env;
        }
    }

    /** Saw pad: three detuned saws, the outer two panned left and right, low-passed. */
    private final class SawPad extends Tone {
        private final double increment;
        private final float cut = onePole(2200, sampleRate);
        private double pl, pc, pr;
        private float l1, l2, r1, r2;

        SawPad(long start, long length, float velocity, double frequency) {
            super(start, length, 0.6, 30, 0.8);
            gain = 0.07f * velocity;
            send = 0.5f;
            increment = frequency / sampleRate;
            // The centre and right saws start a third and two thirds into the cycle, so the three
            // do not line up at the onset.
            pc = 0.33;
            pr = 0.66;
        }

        @Override
        float mono() {
            return Float.NaN;
        }

        @Override
        boolean step() {
            float env = envelope();
            t++;
            if (Float.isNaN(env)) { l = r = 0; return false; }

            // The outer saws sit 12 cents below and above the note.
            double down = increment * Math.pow(2, -0.01);
            double up = increment * Math.pow(2, 0.01);
            pl += down;
            pc += increment;
            pr += up;
            float centre = 0.5f * saw(pc, increment);
            float xl = saw(pl, down) + centre;
            float xr = saw(pr, up) + centre;
            l1 += cut * (xl - l1); l2 += cut * (l1 - l2);
            r1 += cut * (xr - r1); r2 += cut * (r1 - r2);
            l = l2 * env * gain; r = r2 * env * gain;
            return true;
        }
    }

    // -- Chip voices: 16 volume steps, stepped triangle, pulse and noise ----------

    /** Quantizes a level to 16 steps. */
    private static float steps16(float level) {
        // Example: 0.5 becomes round(7.5) = 8, so 8/15 ≈ 0.533.
        return Math.round(level * 15) / 15f;
    }

    /** Pulse wave with a given duty cycle; the lead variant gets a delayed vibrato. */
    private final class ChipPulse extends Tone {
        private final double increment, duty;
        private final boolean vibrato;
        private double phase;

        ChipPulse(long start, long length, float velocity, double frequency, double duty, boolean vibrato) {
            // The lead holds with a 1.5 s decay and the arpeggio with 0.25 s; both release in 15
            // ms.
            super(start, length, 0.001, vibrato ? 1.5 : 0.25, 0.015);
            gain = (vibrato ? 0.3f : 0.14f) * velocity;
            pan = vibrato ? 0.5f : 0.62f;
            send = 0.03f;
            increment = frequency / sampleRate;
            this.duty = duty;
            this.vibrato = vibrato;
        }

        @Override
        float mono() {
            float env = envelope();
            if (Float.isNaN(env)) return env;
            double s = seconds();
            double inc = increment;
            // The lead's vibrato of 0.8% at 6 Hz switches on abruptly after 0.15 s.
            if (vibrato && s > 0.15) inc *= 1 + 0.008 * sin(6 * s);
            phase += inc;
            // Two saws duty apart give a pulse of that duty, and the envelope is quantized to 16
            // levels.
            return (saw(phase, inc) - saw(phase + duty, inc)) * 0.5f * steps16(env);
        }
    }

    /** Stepped triangle bass. */
    private final class ChipBass extends Tone {
        private final double increment;
        private double phase;

        ChipBass(long start, long length, float velocity, double frequency) {
            super(start, length, 0.001, 30, 0.01);
            gain = 0.22f * velocity;
            increment = frequency / sampleRate;
        }

        @Override
        float mono() {
            float env = envelope();
            if (Float.isNaN(env)) return env;
            phase += increment;
            double p = phase - Math.floor(phase);
            // A triangle from -1 to 1 over each cycle.
            float tri = (float) (4 * Math.abs(p - 0.5) - 1);
            // Rounding to multiples of 1/7.5 gives the stepped shape.
            return Math.round(tri * 7.5f) / 7.5f * env;
        }
    }

    /** Stepped triangle with a falling pitch. */
    private final class ChipKick extends Voice {
        private double phase;

        ChipKick(long start, float velocity) {
            super(start);
            gain = 0.6f * velocity;
        }

        @Override
        float mono() {
            double s = seconds();
            if (s > 0.15) return Float.NaN;
            // Pitch falls from 220 Hz toward 50 Hz with 20 ms.
            phase += (50 + 170 * Math.exp(-s / 0.02)) / sampleRate;
            double p = phase - Math.floor(phase);
            float tri = (float) (4 * Math.abs(p - 0.5) - 1);
            return Math.round(tri * 7.5f) / 7.5f * steps16((float) Math.exp(-s / 0.06));
        }
    }

    /** One-bit noise, each value held for a number of samples (scaled from 44.1 kHz). */
    private final class ChipNoise extends Voice {
        private final Noise noise;
        private final int hold;
        private final double tau;
        private float value;

        ChipNoise(long start, float velocity, long seed, int hold, double tau, float level) {
            super(start);
            gain = level * velocity;
            pan = hold == 1 ? 0.6f : 0.45f;
            noise = new Noise(seed);
            // Scaled with integer division and kept at 1 or more: a hold of 4 at 44100 Hz is still
            // 4 at 48000 Hz.
            this.hold = Math.max(1, hold * sampleRate / 44100);
            this.tau = tau;
        }

        @Override
        float mono() {
            double s = seconds();
            // Ends after five time constants.
            if (s > tau * 5) return Float.NaN;
            // A new ±1 value every hold frames.
            if (t % hold == 0) value = noise.next() > 0 ? 1 : -1;
            return value * steps16((float) Math.exp(-s / tau));
        }
    }

    /**
     * A zone from the sound bank, resampled to the note's pitch and optionally stacked as a chord,
     * with the zone's attack, hold, decay and sustain, and a release once the note's length is past.
     */
    private final class Sampled extends Voice {
        private final SoundBank.Zone zone;
        private final double[] increments;
        private final double[] positions;
        private final long length;
        private final boolean oneShot;   // a percussion hit plays out; a note is released at its end
        private final float attack, hold, decayPerSample;
        private float releasePerSample;
        private float level;
        private float release = 1;
        private boolean done;
        private float muteCut;             // > 0 turns on the palm-mute low-pass
        private float muted1, muted2;      // its two poles

        /**
         * Replaces the zone's release with 12 ms and turns on a 1.8 kHz two-pole low-pass;
         * sampledAsIs calls it right after construction.
         */
        void mute() {   // palm mute: fast release and a two-pole low-pass
            releasePerSample = decay(0.012, sampleRate);
            muteCut = onePole(1800, sampleRate);
        }

        Sampled(long start, long length, float velocity, SoundBank.Zone zone,
                int key, int[] chord, float send, boolean oneShot) {
            super(start);

            this.zone = zone;
            this.length = length;
            this.oneShot = oneShot;

            this.send = send;
            // Gain grows as velocity^1.6 and is divided by the square root of the chord size: a
            // three-note power chord divides by about 1.73.
            gain = (float) (0.55 * zone.gain * Math.pow(velocity, 1.6))
                    / (float) Math.sqrt(chord.length);   // a stacked chord is not louder
            // The zone's pan is scaled by 0.4 around the centre and clamped into 0..1.
            pan = Math.max(0, Math.min(1, 0.5f + 0.4f * zone.pan));

            increments = new double[chord.length];
            positions = new double[chord.length];

            for (int i = 0; i < chord.length; i++) {
                double semis = key + chord[i] - zone.rootKey + zone.cents / 100.0;

                // Resampling ratio: the sample's own rate relative to the output rate, times
                // 2^(semitones/12). A sample recorded at 44100 Hz and played at 44100 Hz one
                // octave above its root key, with no cents, steps by 2.
                increments[i] = zone.sample.rate / (double) sampleRate * Math.pow(2, semis / 12);
            }

            attack = Math.max(1, zone.attack * sampleRate);
            hold = zone.hold * sampleRate;
            // Dividing the zone's decay time by 5 makes the level reach e^-5, about 0.7% of the
            // way, at that time; the time constant is at least 5 ms.
            decayPerSample = decay(Math.max(0.005, zone.decay / 5), sampleRate);
            // The release is capped at 2.5 s, a 0.5 s time constant, with a floor of 30 ms.
            releasePerSample = decay(Math.max(0.03, Math.min(zone.release, 2.5) / 5), sampleRate);
        }

        @Override
        float mono() {
            if (done) return Float.NaN;

            // Linear attack, flat hold, then an exponential approach to the sustain level.
            if (t < attack) level = t / attack;
            else if (t < attack + hold) level = 1;
            else level = zone.sustain + (level - zone.sustain) * decayPerSample;

            // Drum one-shots are built with length -1, so without the oneShot test they would
            // start releasing on the first frame.
            if (!oneShot && t >= length) {
                release *= releasePerSample;
                if (release < 5e-4f) return Float.NaN;
            }

            SoundBank.Sample s = zone.sample;
            float sum = 0;
            boolean alive = false;

            for (int i = 0; i < positions.length; i++) {
                double p = positions[i];

                // Jumps back one loop length once the position passes loopEnd; one subtraction
                // suffices while the increment is shorter than the loop.
                if (zone.loops && p >= s.loopEnd) p -= s.loopEnd - s.loopStart;

                int k = (int) p;

                // A chord note past the end of the sample adds nothing but keeps advancing.
                if (k + 1 < s.pcm.length) {
                    float f = (float) (p - k);

                    // Linear interpolation between neighbouring sample values; dividing by 32768
                    // maps 16-bit values to about ±1.
                    sum += (s.pcm[k] * (1 - f) + s.pcm[k + 1] * f) / 32768f;
                    alive = true;
                }

                positions[i] = p + increments[i];
            }

            // Once every chord note has run past the end, the voice stays done.
            if (!alive) {
                done = true;
                return Float.NaN;
            }

            float out = sum * level * release;

            if (muteCut > 0) {
                muted1 += muteCut * (out - muted1);
                muted2 += muteCut * (muted1 - muted2);
                return muted2 * 1.4f;   // make up for the level the filter takes
            }

            return out;
        }
    }

    /** Additive wave tables with 1/h^1.3 partials: a plain sine, and a seven-partial pad wave. */
    private static final float[] SINE = table(1), PAD_WAVE = table(7);

    /**
     * Builds TABLE + 1 entries so wave can read index i + 1 at the last position without wrapping;
     * the extra entry equals the first. Partials fall as h^-1.3, and dividing by the total weight
     * keeps the peak within ±1.
     */
    private static float[] table(int harmonics) {
        float[] table = new float[TABLE + 1];
        double norm = 0;

        for (int h = 1; h <= harmonics; h++) norm += Math.pow(h, -1.3);

        for (int i = 0; i <= TABLE; i++) {
            double x = 2 * Math.PI * i / TABLE;
            double s = 0;

            for (int h = 1; h <= harmonics; h++) s += Math.pow(h, -1.3) * Math.sin(h * x);

            table[i] = (float) (s / norm);
        }

        return table;
    }

    /**
     * The fractional part of the phase times TABLE picks two neighbours to interpolate: phase 1.25
     * lands at 1024, a quarter cycle, where SINE is 1.
     */
    private static float wave(float[] table, double phase) {
        double p = (phase - Math.floor(phase)) * TABLE;
        int i = (int) p;
        float f = (float) (p - i);

        return table[i] + f * (table[i + 1] - table[i]);
    }

    /** Sine of a phase in cycles. */
    private static float sin(double phase) {
        // Takes the phase in cycles, not radians.
        return wave(SINE, phase);
    }

    /** Xorshift noise in [-1, 1), deterministic for a seed. */
    private static final class Noise {
        private long s;

        Noise(long seed) {
            // A zero state would stay zero under xorshift, so a zero seed is replaced by 1.
            s = seed == 0 ? 1 : seed;
        }

        float next() {
            // Xorshift with shifts 13, 7 and 17.
            s ^= s << 13;
            s ^= s >>> 7;
            s ^= s << 17;
            // The top 24 bits divided by 2^23 give 0 to just under 2, shifted down to [-1, 1).
            return (s >>> 40) / (float) (1 << 23) - 1;
        }
    }

    /** Chamberlin state-variable filter. */
    private static final class Svf {
        private final float f, damping;
        private float low, band;
        float high;

        Svf(double cutoff, double q, int sampleRate) {
            // Coefficient 2·sin(π·fc/fs), with the cutoff capped at a sixth of the sample rate;
            // damping is 1/q, so a higher q rings longer.
            this.f = (float) (2 * Math.sin(Math.PI * Math.min(cutoff, sampleRate / 6.0) / sampleRate));
            this.damping = (float) (1 / q);
        }

        float band(float in) {
            low += f * band;
            // high stays readable as a field after each call.
            high = in - low - damping * band;
            band += f * high;

            return band;
        }

        /**
         * Runs one update and returns the low-pass output.
         */
        float low(float in) {
            band(in);

            return low;
        }
    }

    /** Small stereo reverb: four damped combs and two all-passes per channel. */
    private static final class Reverb {
        private final Comb[] left, right;
        private final AllPass[] leftPass, rightPass;

        Reverb(int sampleRate) {
            // Comb lengths in frames at 44.1 kHz, rescaled to the output rate by scale.
            int[] combs = {1116, 1188, 1277, 1356};
            int[] passes = {556, 441};

            left = new Comb[combs.length];
            right = new Comb[combs.length];

            for (int i = 0; i < combs.length; i++) {
                left[i] = new Comb(scale(combs[i], sampleRate));
                right[i] = new Comb(scale(combs[i] + 23, sampleRate));  // stereo spread
            }

            leftPass = new AllPass[passes.length];
            rightPass = new AllPass[passes.length];

            for (int i = 0; i < passes.length; i++) {
                leftPass[i] = new AllPass(scale(passes[i], sampleRate));
                rightPass[i] = new AllPass(scale(passes[i] + 23, sampleRate));
            }
        }

        /**
         * Example: 1116 frames at 48000 Hz become 1214.
         */
        private static int scale(int samplesAt44k, int sampleRate) {
            return Math.max(1, samplesAt44k * sampleRate / 44100);
        }

        void process(float[] in, float[] outL, float[] outR, int n) {
            for (int i = 0; i < n; i++) {
                // The input is scaled by 0.12, and both channels get the same input; they differ
                // only through their delay lengths.
                float x = in[i] * 0.12f;
                float l = 0, r = 0;

                // The combs run in parallel and are summed; the all-passes then run in series on
                // the sum.
                for (Comb c : left) l += c.process(x);
                for (Comb c : right) r += c.process(x);
                for (AllPass a : leftPass) l = a.process(l);
                for (AllPass a : rightPass) r = a.process(r);

                outL[i] = l;
                outR[i] = r;
            }
        }
    }

    private static final class Comb {
        private final float[] buffer;
        private int index;
        private float store;

        Comb(int size) {
            buffer = new float[size];
        }

        float process(float in) {
            float out = buffer[index];

            store = out * 0.65f + store * 0.35f;  // the damping low-pass inside the loop
            buffer[index] = in + store * 0.82f;   // feedback

            if (++index == buffer.length) index = 0;

            // Returns the value written one buffer length ago.
            return out;
        }
    }

    private static final class AllPass {
        private final float[] buffer;
        private int index;

        AllPass(int size) {
            buffer = new float[size];
        }

        float process(float in) {
            float delayed = buffer[index];

            // Stores the input plus half the delayed value, and outputs the delayed value minus
            // the input.
            buffer[index] = in + delayed * 0.5f;

            if (++index == buffer.length) index = 0;

            return delayed - in;
        }
    }
}
