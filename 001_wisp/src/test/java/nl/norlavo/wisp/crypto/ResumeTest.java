package nl.norlavo.wisp.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import org.junit.jupiter.api.Test;

class ResumeTest {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long NOW = 1_750_000_000L;

    private static byte[] key(int fill) {
        byte[] k = new byte[32];
        java.util.Arrays.fill(k, (byte) fill);
        return k;
    }

    @Test
    void aResumeCountsForItsLinkAndTimeAndFinishesOnlyItsOwnAnswer() throws Exception {
        byte[] link = key(7);
        Resume.Started ours = Resume.start(link, NOW, RANDOM);
        byte[] resume = Resume.parse(ours.sms);
        assertTrue(ours.sms.length() <= Frames.SMS_CHARS);
        assertTrue(Resume.isResume(resume));
        assertEquals(NOW, Resume.time(resume));
        assertTrue(Resume.inTime(resume, NOW + 2 * 24 * 3600 + 60));
        assertFalse(Resume.inTime(resume, NOW + 30 * 24 * 3600));
        assertTrue(Resume.madeWith(resume, link));
        assertFalse(Resume.madeWith(resume, key(8)));

        byte[] answer = Resume.parse(Resume.answer(link, resume, RANDOM).sms);
        assertFalse(Resume.isResume(answer));
        Resume.Started other = Resume.start(link, NOW, RANDOM);
        assertThrows(GeneralSecurityException.class, () -> Resume.finish(link, other, answer));
        assertThrows(GeneralSecurityException.class, () -> Resume.finish(key(8), ours, answer));
    }

    @Test
    void crossingResumesHaveOneWinner() {
        byte[] a = Resume.start(key(1), NOW, RANDOM).resume, b = Resume.start(key(1), NOW, RANDOM).resume;
        assertNotEquals(Resume.theirsWins(a, b), Resume.theirsWins(b, a));
    }

    @Test
    void otherTextsAreNotResumes() {
        assertNull(Resume.parse("See you at 8"));
        assertNull(Resume.parse(null));
        assertNull(Resume.parse("#w!!"));
        assertNull(Resume.parse(Frames.encode(Frames.TYPE_CONFIRM, new byte[69], RANDOM).parts.get(0)));
    }
}
