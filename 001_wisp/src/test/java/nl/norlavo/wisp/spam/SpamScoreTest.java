/*
 * Checks SpamScore.score through its likelySpam flag, varying the sender kind and the set of
 * languages the scorer is given.
 */
package nl.norlavo.wisp.spam;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;

import org.junit.jupiter.api.Test;

class SpamScoreTest {
    private static final Set<SpamLanguage> EN = Set.of(SpamLanguage.EN);

    private static boolean spam(String text, SpamScore.Sender sender, Set<SpamLanguage> languages) {
        return SpamScore.score(text, sender, languages).likelySpam();
    }

    @Test
    void ordinaryTextFromUnknownNumberIsNotSpam() {
        assertFalse(spam("Hi, it's Sam from the climbing club. Are we still on for Saturday?",
                SpamScore.Sender.UNKNOWN_NUMBER, EN));
    }

    @Test
    void namedSenderNeedsStrongerSigns() {
        // From a named sender, a plain tracking link is expected to stay below the line, while
        // account-hold and card-detail wording with a link is expected to cross it.
        assertFalse(spam("Your parcel arrives today between 14:00 and 16:00. Track it at https://track.example/a1",
                SpamScore.Sender.NAMED, EN));
        assertTrue(spam("Your account is on hold. Confirm your card details at https://bank.example/login",
                SpamScore.Sender.NAMED, EN));
    }

    @Test
    void dutchNeedsDutchInTheLanguages() {
        String text = "Uw pakket wacht. Betaal vandaag 1,99 via de app";
        assertTrue(spam(text, SpamScore.Sender.UNKNOWN_NUMBER, Set.of(SpamLanguage.EN, SpamLanguage.NL)));
        // With English alone, the same Dutch text is expected not to score as spam.
        assertFalse(spam(text, SpamScore.Sender.UNKNOWN_NUMBER, EN));
    }
}
