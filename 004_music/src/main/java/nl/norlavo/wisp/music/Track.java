/*
 * Builds note lists for the parts of a generated score, with a seeded Rng driving every random
 * choice so that a given seed gives the same notes. Subclasses set key and call the phrase, line
 * and arpeggio writers, which pick pitches from the scale filters, snap chosen notes to chord
 * tones and store them through add. The static helpers pad a section plan to a minimum duration
 * and place pitch classes in an octave.
 */
package nl.norlavo.wisp.music;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

abstract class Track {
    final Rng r;
    final List<Score.Note> notes = new ArrayList<>();
    int key;

    Track(long seed) {
        this.r = new Rng(seed);
    }

    void add(int start, int length, Score.Part part, int pitch, int velocity) {
        notes.add(new Score.Note(start, length, part, pitch, velocity));
    }

    /**
     * The velocity is moved by r.between(-6, 6), so repeated notes are not equally loud.
     */
    int jitter(int velocity) { return velocity + r.between(-6, 6); }

    /**
     * Copies base, then inserts repeat just before its last finalSlotSize entries until the total
     * slots last at least LONG_ENOUGH_SECONDS at bpm. For example, [A,B,C] with finalSlotSize 1
     * and repeat [R] becomes [A,B,R,C].
     */
    static <P> List<P> lengthen(List<P> base, int finalSlotSize, List<P> repeat,
                                ToIntFunction<P> slots, int bpm) {
        List<P> plan = new ArrayList<>(base);
        while (Composer.seconds(plan.stream().mapToInt(slots).sum(), bpm) < Composer.LONG_ENOUGH_SECONDS) {
            plan.addAll(plan.size() - finalSlotSize, repeat);
        }
        return plan;
    }

    static int sum(List<Integer> nums) { int s = 0; for (int x : nums) s += x; return s; }

    /** Raises pitchClass to the first octave at or above the low note. */
    static int inOctave(int pitchClass, int lowest) {
        // For example, pitchClass 2 with lowest 60 gives 60 + floorMod(-58, 12) = 62.
        return lowest + Math.floorMod(pitchClass - lowest, 12);
    }

    List<Integer> pentatonic(int lowest, int highest) {
        List<Integer> scale = new ArrayList<>();
        for (int p = lowest; p <= highest; p++) {
            int d = Math.floorMod(p - key, 12);
            // Offsets 0, 3, 5, 7 and 10 from the key form the minor pentatonic scale.
            if (d == 0 || d == 3 || d == 5 || d == 7 || d == 10) scale.add(p);
        }
        return scale;
    }

    /** 32-slot phrase: notes walking the pentatonic scale by the given moves, resolving to chord tones. */
    void phrase(int start, int[] slots, int[] walk, Chords.Chord chordA, Chords.Chord chordB,
                Score.Part part, int lowest, int highest) {
        List<Integer> scale = pentatonic(lowest, highest);
        // Starts at the middle of the scale, and each move is clamped to its ends.
        int idx = scale.size() / 2;
        for (int i = 0; i < slots.length; i++) {
            idx = Math.max(0, Math.min(scale.size() - 1, idx + walk[i]));
            int slot = slots[i];
            int pitch = scale.get(idx);
            // Notes on slots 0, 8, 16 and 24, and the last note, snap to chordA before slot 16 and
            // to chordB from slot 16 on.
            if (slot % 8 == 0 || i == slots.length - 1) {
                Chords.Chord c = slot < 16 ? chordA : chordB;
                pitch = Chords.nearestChordTone(c, key, pitch, lowest, highest);
            }
            int end = i + 1 < slots.length ? slots[i + 1] : 32;
            // A note lasts until the next slot, at most 8 slots, and the last note runs to slot
            // 32.
            add(start + slot, Math.min(end - slot, 8), part, pitch, jitter(i == 0 ? 84 : 74));
        }
    }

    List<Integer> scale(int[] degrees, int lowest, int highest) {
        List<Integer> scale = new ArrayList<>();
        for (int p = lowest; p <= highest; p++) {
            int d = Math.floorMod(p - key, 12);
            // A degree listed twice adds its pitches twice.
            for (int k : degrees) if (k == d) scale.add(p);
        }
        return scale;
    }

    /** Phrase written over the scale degrees: strong-beat notes fall on the chord in effect. */
    int line(int start, int[] slots, int[] walk, int[] degrees, IntFunction<Chords.Chord> chordAt,
             Score.Part part, int lowest, int highest, int basicSlots, int velocity, int nearPitch) {
        List<Integer> scale = scale(degrees, lowest, highest);
        int idx = 0;
        // Begins on the scale note closest to nearPitch, and the first one wins a tie.
        for (int i = 0; i < scale.size(); i++) {
            if (Math.abs(scale.get(i) - nearPitch) < Math.abs(scale.get(idx) - nearPitch)) idx = i;
        }
        int pitch = nearPitch;
        for (int i = 0; i < slots.length; i++) {
            idx = Math.max(0, Math.min(scale.size() - 1, idx + walk[i % walk.length]));
            pitch = scale.get(idx);
            int slot = start + slots[i];
            if (slots[i] % 4 == 0 || i == slots.length - 1) {
                pitch = Chords.nearestChordTone(chordAt.apply(slot), key, pitch, lowest, highest);
            }
            int end = i + 1 < slots.length ? slots[i + 1] : slots[i] + 2 * basicSlots;
            // A gap is capped at basicSlots and the last note at 2 * basicSlots. With basicSlots
            // 2, a last note at slot 3 lasts 4.
            int length = Math.min(end - slots[i], i == slots.length - 1 ? 2 * basicSlots : basicSlots);
            add(slot, Math.min(length, 32 - slots[i]), part, pitch, jitter(i == 0 ? velocity + 8 : velocity));
        }
        // Returns the final pitch, so a following call can start near it.
        return pitch;
    }

    /** Arpeggio over up to three octaves of the voicing within the range, bouncing up and down in two-slot notes. */
    void arpeggio(int start, int slots, int[] voicing, Score.Part part, int lowest, int highest) {
        List<Integer> roll = new ArrayList<>();
        for (int o = 0; o < 3; o++) for (int v : voicing) {
            int p = v + 12 * o;
            if (p >= lowest && p <= highest && !roll.contains(p)) roll.add(p);
        }
        roll.sort(null);
        if (roll.isEmpty()) return;
        int idx = 0, dir = 1;
        for (int s = 0; s < slots; s += 2) {
            add(start + s, 2, part, roll.get(idx), jitter(s % 4 == 0 ? 76 : 64));
            // The direction flips at either end: a roll of [60,64,67] plays 60,64,67,64,60,64…
            if (idx + dir < 0 || idx + dir >= roll.size()) dir = -dir;
            idx = Math.max(0, Math.min(roll.size() - 1, idx + dir));
        }
    }
}
