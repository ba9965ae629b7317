/*
 * Runs alice-to-bob checks on one pair of profiles that is set up as encrypted once for the whole
 * class and closed after the last test, so an option one test turns on stays set for the tests
 * after it. Each test changes alice's settings and sends. It then reads what arrived from bob's
 * stored chat with alice, waiting through bobGot until the text shows up.
 */
package nl.norlavo.wisp.desktop;

import static nl.norlavo.wisp.desktop.TwoProfiles.A;
import static nl.norlavo.wisp.desktop.TwoProfiles.B;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import nl.norlavo.wisp.engine.Disguise;
import nl.norlavo.wisp.engine.Readable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Disguised texts, sending by sharing (copy and paste) and readable texts, alice to bob. */
class DisguiseShareTest {
    /**
     * Static, so JUnit gives the class one folder, and both profiles and their spool modem share
     * it across every test.
     */
    @TempDir static Path dir;
    static TwoProfiles p;

    @BeforeAll static void setUp() throws Exception { p = TwoProfiles.encrypted(dir); }

    @AfterAll static void tearDown() throws Exception { p.close(); }

    /**
     * Only the messages bob received from alice, out of at most 1000 the store returns; bob's own
     * sent messages are filtered out.
     */
    private static List<DesktopStore.Message> bobGot() {
        return p.bob.store.messages(p.bob.sameNumber(A), 1000).stream().filter(m -> !m.outgoing).toList();
    }

    /**
     * Waits up to the 30 s that TwoProfiles.await allows for a received message with exactly this
     * body, then reads the store again and returns the first match.
     */
    private static DesktopStore.Message bobGot(String body) throws InterruptedException {
        TwoProfiles.await("bob gets " + body, () -> bobGot().stream().anyMatch(m -> body.equals(m.body)));
        return bobGot().stream().filter(m -> body.equals(m.body)).findFirst().orElseThrow();
    }

    @Test void disguise() throws Exception {
        p.alice.setAllowDisguise(true);
        p.alice.startDisguise(B);
        // A count above zero shows the disguised mode is running for bob's number.
        assertTrue(p.alice.disguiseLeft(B) > 0);
        assertTrue(p.alice.sendDisguised(B, "see you at the station at noon"));
        DesktopStore.Message m = bobGot("see you at the station at noon");
        // Matching bodies alone prove neither flag, so both encrypted and disguised are checked on
        // bob's copy.
        assertTrue(m.encrypted && m.disguised);
    }

    /** Readable and disguised exclude each other in a chat; either option off ends its mode. */
    @Test void modesExcludeEachOther() throws Exception {
        p.alice.setAllowDisguise(true);
        p.alice.setAllowReadable(true);
        p.alice.startDisguise(B);
        p.alice.setReadable(B, true);
        // Turning readable on ended the disguised mode, so nothing is left.
        assertEquals(0, p.alice.disguiseLeft(B));
        p.alice.startDisguise(B);
        // Starting disguise again turns readable off in its turn.
        assertFalse(p.alice.readableOn(B));
        p.alice.setAllowDisguise(false);
        assertEquals(0, p.alice.disguiseLeft(B));
        p.alice.setAllowDisguise(true);
        // Allowing disguise again does not bring the mode back; startDisguise has to be called
        // anew.
        assertEquals(0, p.alice.disguiseLeft(B));
    }

    /** Copied out of alice's chat as frames or as sentences, pasted into bob's. */
    @Test void sendBySharing() throws Exception {
        p.alice.setAllowSharing(true);
        p.alice.setSharing(B, true);
        // The last argument picks the form: false gives frames here, true gives sentences further
        // down, and either way the result is the list to copy.
        List<String> frames = p.alice.sendShared(B, "shared through another app", false);
        assertNotNull(frames);
        assertTrue(WispDesktop.looksShared(String.join("\n", frames)));
        // All frames pasted at once into bob's chat with alice open the message.
        assertEquals(WispDesktop.Pasted.OPENED, p.bob.paste(A, String.join("\n", frames)));
        assertTrue(bobGot("shared through another app").encrypted);

        p.alice.setShareDisguised(B, true);
        assertTrue(p.alice.shareDisguised(B));
        List<String> pieces = p.alice.sendShared(B, "and this one as sentences", true);
        assertTrue(pieces.size() > 1 && WispDesktop.looksShared(String.join("\n", pieces)));
        // Each piece fits one SMS and reads as a sentence.
        for (String piece : pieces)
            assertTrue(piece.length() <= Disguise.SMS_CHARS && piece.matches("[A-Z][A-Za-z',.?! ]*[.?!]"), piece);
        // The first sentence alone is held as WAITING and the rest completes it, so bob's side
        // keeps earlier pieces between paste calls.
        assertEquals(WispDesktop.Pasted.WAITING, p.bob.paste(A, pieces.get(0)));
        assertEquals(WispDesktop.Pasted.OPENED,
                p.bob.paste(A, String.join("\n", pieces.subList(1, pieces.size()))));
        assertTrue(bobGot("and this one as sentences").disguised);
    }

    /** What a paste that opens nothing says: not ours, or not from this chat. */
    @Test void pasteRefused() throws Exception {
        assertEquals(WispDesktop.Pasted.NOT_HIBBEM, p.bob.paste(A, "hello there"));
        List<String> frames = p.alice.sendShared(B, "meant for bob", false);
        // Real frames pasted into bob's chat with a third number still do not open.
        assertEquals(WispDesktop.Pasted.NOT_OPENED, p.bob.paste("+31633333333", String.join("\n", frames)));
    }

    /** A long text goes as readable parts, a short one as a single plain SMS. */
    @Test void readableTexts() throws Exception {
        p.alice.setAllowReadable(true);
        p.alice.setReadable(B, true);
        String text = "The train was late again this morning, so I walked along the river to the office "
                + "and stopped for coffee at the little place near the bridge. It was quiet and the sun "
                + "came out, which made the whole trip worth it. See you tonight for dinner at seven.";
        // The readable parts must cost no more texts than the same text sent plain.
        assertTrue(WispDesktop.plainSmsCount(text) >= Readable.smsCount(text));
        assertTrue(p.alice.sendReadable(B, text));
        for (String part : Readable.parts(text)) {
            DesktopStore.Message m = bobGot(part);
            // Each readable part arrives as its own message, marked readable and not encrypted.
            assertTrue(m.readable && !m.encrypted);
        }
        assertTrue(p.alice.sendReadable(B, "ok"));
        DesktopStore.Message m = bobGot("ok");
        // Bob's copy of the short text carries the unencrypted warning and no encryption.
        assertTrue(m.unencryptedWarning && !m.encrypted);
    }
}
