package nl.norlavo.wisp.desktop;

import static nl.norlavo.wisp.desktop.TwoProfiles.arrived;
import static nl.norlavo.wisp.desktop.TwoProfiles.find;
import static nl.norlavo.wisp.desktop.TwoProfiles.A;
import static nl.norlavo.wisp.desktop.TwoProfiles.B;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Blocking a number, and the spam banner with its "Not spam", as the window calls them. */
class BlockSpamTest {
    @Test
    void blockThenUnblock(@TempDir Path dir) throws Exception {
        try (TwoProfiles p = new TwoProfiles(dir)) {
            // Blocked in another notation, it still matches; unblocking lifts that entry too.
            p.bob.block("0611111111");
            assertTrue(p.bob.isBlocked(A));
            p.alice.send(B, "Let me in");
            p.alice.flushOutbox();
            Path box = dir.resolve("spool").resolve(SpoolModem.box(B));
            TwoProfiles.await("the blocked text taken in", () -> {
                try (var files = Files.list(box)) {
                    return files.noneMatch(f -> f.toString().endsWith(".sms"));
                } catch (Exception e) {
                    return false;
                }
            });
            p.bob.unblock(A);
            assertEquals(List.of(), p.bob.blockedNumbers());
            p.alice.send(B, "Now?");
            arrived(p.bob, A, "Now?");
            assertNull(find(p.bob, A, "Let me in"));
        }
    }

    @Test
    void spamFromAnUnknownNumberUntilNotSpam(@TempDir Path dir) throws Exception {
        try (TwoProfiles p = new TwoProfiles(dir)) {
            List<String> told = new CopyOnWriteArrayList<>();
            p.bob.setNotifier((title, body) -> told.add(title));
            String scam = "Your parcel is waiting, pay the 1,99 fee at http://example.test/pay";
            p.alice.send(B, scam);
            DesktopStore.Message m = arrived(p.bob, A, scam);
            assertFalse(m.encrypted);
            TwoProfiles.await("the notice", () -> told.contains("Potential spam from " + A));
            // ThreadPanel's banner shows when the chat's check calls a text spam.
            assertTrue(p.bob.spamCheck(A).likelySpam(m.body));

            p.bob.spam.markNotSpam(A, true);
            assertNull(p.bob.spamCheck(A));
            p.alice.send(B, scam + " now");
            arrived(p.bob, A, scam + " now");
            TwoProfiles.await("a plain notice", () -> told.contains(A));

            // Settings' "Check again" scores it again, until a name or a text of ours makes
            // the number known.
            p.bob.spam.markNotSpam(A, false);
            assertNotNull(p.bob.spamCheck(A));
            p.bob.send(A, "Who is this?");
            assertNull(p.bob.spamCheck(A));
        }
    }
}
