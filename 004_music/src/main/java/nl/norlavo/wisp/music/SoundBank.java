package nl.norlavo.wisp.music;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The instruments songs are played with, read from a sound bank file.
 *
 * <p>An instrument is a list of zones: a sample with the range of keys it covers, the key it was recorded at, and its envelope. Drums are keyed
 * instead of pitched, so a drum note only plays a zone whose range holds its key.
 */
public final class SoundBank {
    /**
     * Instrument id that marks the drum kit; for it, zone() never falls back to the nearest root
     * key, so a key outside every range plays nothing.
     */
    public static final int DRUMS = 128;

    /** One recording of an instrument, decoded back to PCM. */
    public static final class Sample {
        final short[] pcm;
        final int     rate;
        final int     loopStart;
        final int     loopEnd;

        Sample(short[] pcm, int rate, int loopStart, int loopEnd) {
            this.pcm       = pcm;
            this.rate      = rate;
            this.loopStart = loopStart;
            this.loopEnd   = loopEnd;
        }
    }

    /** One key range of an instrument: the keys a sample covers. */
    public static final class Zone {
        final int     lowKey;
        final int     highKey;
        final int     rootKey;
        final int     cents;
        final Sample  sample;
        final boolean loops;
        final float   attack;
        final float   hold;
        final float   decay;
        final float   sustain;
        final float   release;
        final float   gain;
        final float   pan;

        Zone(int lowKey, int highKey, int rootKey, int cents, Sample sample, boolean loops, float attack, float hold, float decay, float sustain, float release, float gain, float pan) {
            this.lowKey  = lowKey;
            this.highKey = highKey;
            this.rootKey = rootKey;
            this.cents   = cents;
            this.sample  = sample;
            this.loops   = loops;
            this.attack  = attack;
            this.hold    = hold;
            this.decay   = decay;
            this.sustain = sustain;
            this.release = release;
            this.gain    = gain;
            this.pan     = pan;
        }
    }

    private final Map<Integer, List<Zone>> instruments = new HashMap<>();

    private SoundBank() {
    }

    /** Reads a sound bank. */
    public static SoundBank read(InputStream raw) throws IOException {
        // The buffer holds at least sixteen coded blocks of frames, never less than 8192 bytes.
        DataInputStream in = new DataInputStream(new BufferedInputStream(raw, Math.max(8192, BLOCK * 16)));
        byte[] magic = new byte[4];
        in.readFully(magic);
        if (!"HBNK".equals(new String(magic, java.nio.charset.StandardCharsets.US_ASCII))
                || in.readUnsignedByte() != 1) {
            throw new IOException("Not a Hibbem sound bank (version 1)");
        }
        // Instruments are read in full before any sample, since a zone names its sample by index
        // and the samples come later in the file.
        int count = in.readUnsignedShort();
        int[] ids = new int[count];
        List<List<int[]>>   zoneInts   = new ArrayList<>();
        List<List<float[]>> zoneFloats = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Ids are signed 16-bit here; a duplicate id replaces the earlier instrument when the
            // map is filled.
            ids[i] = in.readShort();
            int zones = in.readUnsignedByte();
            List<int[]>   ints   = new ArrayList<>();
            List<float[]> floats = new ArrayList<>();
            for (int z = 0; z < zones; z++) {
                // low, high, root, cents, sample, loops
                ints.add(new int[] {in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte(), in.readShort(), in.readUnsignedShort(), in.readUnsignedByte()});
                // attack, hold, decay, sustain, release, gain, pan
                float[] envelope = new float[7];
                for (int k = 0; k < envelope.length; k++) {
                    envelope[k] = in.readFloat();
                }
                floats.add(envelope);
            }
            zoneInts.add(ints);
            zoneFloats.add(floats);
        }
        // Sample count; a zone whose sample index is at or past this count fails with an array
        // index exception when zones are built.
        Sample[] samples = new Sample[in.readUnsignedShort()];
        for (int s = 0; s < samples.length; s++) {
            int rate       = in.readInt();
            int length     = in.readInt();
            int loopStart  = in.readInt();
            int loopEnd    = in.readInt();
            // Caps a sample at 2^24 frames (16,777,216) so a corrupt length cannot allocate an
            // outsized array; zero frames gives an empty sample.
            if (length < 0 || length > (1 << 24)) {
                throw new IOException("A sample of " + length + " frames");
            }
            short[] pcm = new short[length];
            // Frames are coded in blocks of BLOCK; the last block holds the remainder, e.g. 10,000
            // frames give blocks of 4096, 4096 and 1808.
            for (int at = 0; at < length; at += BLOCK) {
                readBlock(in, pcm, at, Math.min(BLOCK, length - at));
            }
            samples[s] = new Sample(pcm, rate, loopStart, loopEnd);
        }
        SoundBank bank = new SoundBank();
        for (int i = 0; i < count; i++) {
            List<Zone> zones = new ArrayList<>();
            for (int z = 0; z < zoneInts.get(i).size(); z++) {
                int[]   zi = zoneInts.get(i).get(z);
                float[] zf = zoneFloats.get(i).get(z);
                zones.add(new Zone(zi[0], zi[1], zi[2], zi[3],
                        samples[zi[4]], zi[5] == 1, zf[0], zf[1], zf[2], zf[3], zf[4], zf[5], zf[6]));
            }
            bank.instruments.put(ids[i], zones);
        }
        return bank;
    }

    /**
     * Decodes one block of a sample: two raw frames, then Rice-coded residuals of a second-order prediction. Blocks of two frames or fewer are
     * stored raw.
     */
    static void readBlock(DataInputStream in, short[] pcm, int at, int n) throws IOException {
        // Fewer than three frames leave nothing to predict, so they are stored as plain 16-bit
        // values.
        if (n <= 2) {
            for (int i = 0; i < n; i++) {
                pcm[at + i] = in.readShort();
            }
            return;
        }
        int first  = in.readShort();
        int second = in.readShort();
        int shift  = in.readUnsignedByte();
        int size   = in.readInt();
        // The shift above 24 and sizes over 2^24 bytes are rejected before allocating the coded
        // data.
        if (shift > 24 || size < 0 || size > (1 << 24)) {
            throw new IOException("A broken block");
        }
        byte[] data = new byte[size];
        in.readFully(data);
        pcm[at]     = (short) first;
        pcm[at + 1] = (short) second;
        long bit  = 0;
        long bits = 8L * size;
        for (int i = 2; i < n; i++) {
            int quotient = 0;
            // Unary part of the Rice code: count 1 bits up to a 0, reading bits most significant
            // first.
            while (bit < bits && ((data[(int) (bit >> 3)] >> (7 - (bit & 7))) & 1) == 1) {
                quotient++;
                bit++;
            }
            // Skips the terminating 0; if the data ran out, bit now passes bits and the check
            // below throws.
            bit++;
            int remainder = 0;
            for (int b = 0; b < shift; b++) {
                if (bit >= bits) {
                    throw new IOException("A block ends too soon");
                }
                remainder = (remainder << 1) | ((data[(int) (bit >> 3)] >> (7 - (bit & 7))) & 1);
                bit++;
            }
            if (bit > bits) {
                throw new IOException("A block ends too soon");
            }
            // E.g. with shift 2, quotient 3 and remainder 1 give folded 13.
            int folded   = (quotient << shift) | remainder;
            // Zigzag unfolding: even values are non-negative, odd ones negative, so 0,1,2,3,4 map
            // to 0,-1,1,-2,2; folded 13 gives -7.
            int residual = (folded & 1) == 0 ? folded >>> 1 : -((folded + 1) >>> 1);
            // Second-order prediction extends the line through the last two frames: with 100 then
            // 110, the guess is 120 and the residual is added to it.
            int sample   = residual + 2 * pcm[at + i - 1] - pcm[at + i - 2];
            // The cast wraps values outside the 16-bit range instead of clamping them.
            pcm[at + i]  = (short) sample;
        }
    }

    /**
     * The zone for a note: the first zone whose range holds the key; for pitched instruments otherwise the zone whose root key is closest.
     */
    public Zone zone(int instrument, int key) {
        // An unknown instrument yields null, as does a drum key that no zone covers.
        List<Zone> zones = instruments.get(instrument);
        if (zones == null) {
            return null;
        }
        Zone nearest = null;
        for (Zone z : zones) {
            if (key >= z.lowKey && key <= z.highKey) {
                return z;
            }
            // On equal distances the earlier zone stays, so zone order decides ties.
            if (instrument != DRUMS && (nearest == null || Math.abs(z.rootKey - key) < Math.abs(nearest.rootKey - key))) {
                nearest = z;
            }
        }
        return nearest;
    }

    // frames per coded block
    static final int BLOCK = 4096;
}
