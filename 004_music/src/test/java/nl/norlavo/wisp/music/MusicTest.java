/*
 * Checks that a song is fully determined by its style code, generator and seed, and that its
 * fixed-size bytes round-trip while other bytes are refused. Synth must render a score to sound
 * that is not silent and stop at its end. Lyrics must sit on lead notes, and the singer's pitch
 * helpers must hit the requested frequencies.
 */
package nl.norlavo.wisp.music;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MusicTest {
    private static final long SEED = 0x5eed_1234_abcdL;

    @Test
    void everyStyleMakesTheSameSongFromItsSeed() {
        for (Style style : Style.values()) {
            // Composer.latest picks the generator. The song is then rebuilt with song.generator
            // and the same seed, and tempo, length, fingerprint and title must all match.
            Song song = new Song(style.code, Composer.latest(style), SEED);
            assertTrue(song.playable(), style.label);
            Score a = song.score(), b = new Song(style.code, song.generator, SEED).score();
            assertEquals(style, song.style());
            assertEquals(song.title(), new Song(style.code, song.generator, SEED).title());
            assertEquals(a.bpm, b.bpm, style.label);
            assertEquals(a.seconds(), b.seconds(), style.label);
            assertArrayEquals(a.fingerprint(), b.fingerprint(), style.label);
            assertTrue(a.seconds() > 10 && !a.notes.isEmpty(), style.label);
        }
        // Only the seed changes here, by one, and the fingerprint must differ.
        assertFalse(java.util.Arrays.equals(new Song(Style.JAZZ.code, 1, SEED).score().fingerprint(),
                new Song(Style.JAZZ.code, 1, SEED + 1).score().fingerprint()), "another seed, another song");
    }

    @Test
    void songBytesRoundTripAndOtherFormatsAreRefused() {
        // A negative seed also round-trips.
        Song song = new Song(Style.REGGAE.code, 1, -7L);
        byte[] bytes = song.serialize();
        assertEquals(Song.BYTES, bytes.length);
        assertEquals(song, Song.parse(bytes));
        // Changing the first byte to 2 must be refused, and so must a three-byte array.
        bytes[0] = 2;
        assertThrows(IllegalArgumentException.class, () -> Song.parse(bytes));
        assertThrows(IllegalArgumentException.class, () -> Song.parse(new byte[3]));
        assertNull(Style.of(0x7f));
    }

    @Test
    void synthRendersTheScoreToSound() {
        Synth synth = new Synth(new Song(Style.LOUNGE.code, 1, SEED).score(), 22050);
        // The buffer holds two shorts per frame for four seconds at 22050 frames a second, which
        // is 176400 shorts.
        short[] out = new short[2 * 22050 * 4];
        int frames = synth.render(out);
        // The score lasts longer than four seconds, so render fills the whole buffer and returns
        // 88200 frames.
        assertEquals(22050 * 4, frames);
        long energy = 0;
        // Summing absolute values catches a buffer that is all zeros.
        for (short s : out) energy += Math.abs(s);
        assertTrue(energy > 0, "silence");
        assertEquals(frames, synth.position());
        synth.seek(synth.totalFrames() - 100);
        // Only 100 frames remain after the seek, so render returns 100, even though the 2000-short
        // buffer holds 1000 frames.
        assertEquals(100, synth.render(new short[2000]));
    }

    @Test
    void lyricsFollowTheLeadAndTheDogSingsAtPitch() {
        Song song = new Song(Style.SYNTHWAVE.code, 1, SEED);
        Score score = song.score();
        Lyrics lyrics = Lyrics.of(song, score);
        assertNotNull(lyrics);
        assertTrue(lyrics.words.length > 0);
        assertEquals(lyrics.words.length, lyrics.notes.length);
        // Each lyrics note is an index into score.notes, and every one must be a SYNTH_LEAD note.
        for (int n : lyrics.notes) assertEquals(Score.Part.SYNTH_LEAD, score.notes.get(n).part);
        assertNull(Lyrics.of(new Song(Style.JAZZ.code, 1, SEED), new Song(Style.JAZZ.code, 1, SEED).score()));
        assertFalse(Lyrics.sings(Style.JAZZ));

        int rate = 16000;
        float[] word = new float[rate / 2];
        // Builds half a second of a 200 Hz tone with a quieter 400 Hz overtone, and voiceHz must
        // find 200 within 10 Hz.
        for (int i = 0; i < word.length; i++) {
            word[i] = (float) (0.5 * Math.sin(2 * Math.PI * 200 * i / rate) + 0.25 * Math.sin(2 * Math.PI * 400 * i / rate));
        }
        assertEquals(200, Singer.voiceHz(word, rate), 10);
        // Key 69 gives 440 Hz, and a second argument of 1 doubles it to 880.
        assertEquals(440, Singer.hz(69, 0), 1e-9);
        assertEquals(880, Singer.hz(69, 1), 1e-9);
        // Sung to key 60, the 8000-sample word must come back at least 16000 samples long.
        Singer.Sung sung = Singer.sing(word, rate, Singer.hz(60, 0), 1.0, rate);
        assertTrue(sung.samples.length >= rate, "at least the note's length");
        // The shift for a 200 Hz voice must stay within four either way.
        int shift = Singer.octaveShift(score, lyrics, 200);
        assertTrue(Math.abs(shift) <= 4);
    }
}
