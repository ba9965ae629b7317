/*
 * Two fresh profiles text each other without encryption, and the test waits through
 * TwoProfiles.await until each store holds the other's text and each sender's copy shows
 * delivered. With short codes blocked, it then checks that texts to a four-digit number and to a
 * name are both refused.
 */
package nl.norlavo.wisp.desktop;

import static nl.norlavo.wisp.desktop.TwoProfiles.A;
import static nl.norlavo.wisp.desktop.TwoProfiles.B;
import static nl.norlavo.wisp.desktop.TwoProfiles.await;
import static nl.norlavo.wisp.desktop.TwoProfiles.chat;
import static nl.norlavo.wisp.desktop.TwoProfiles.find;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Plain texts between two profiles without encryption, as the chat window sends them. */
class PlainTextTest {
    @TempDir Path dir;

    @Test
    void plainTextsBothWaysWithDeliveryTicksAndShortCodesBlocked() throws Exception {
        try (TwoProfiles p = new TwoProfiles(dir)) {
            assertTrue(p.alice.send(B, "Hi Bob"));
            assertTrue(p.bob.send(A, "Hi Alice"));
            await("Bob has Alice's text", () -> find(p.bob, A, "Hi Bob") != null);
            await("Alice has Bob's text", () -> find(p.alice, B, "Hi Alice") != null);
            DesktopStore.Message in = find(p.bob, A, "Hi Bob");
            // Bob's copy is incoming and unencrypted, since no key exchange was made.
            assertFalse(in.outgoing || in.encrypted);
            // The receiving modem reports each text delivered: both senders show two ticks.
            await("Alice's text delivered", () -> find(p.alice, B, "Hi Bob").status
                    == DesktopStore.STATUS_DELIVERED);
            await("Bob's text delivered", () -> find(p.bob, A, "Hi Alice").status
                    == DesktopStore.STATUS_DELIVERED);

            // Set on the live config, the option already applies to the next send, with no
            // restart.
            p.alice.config.set("block_short_codes", "true");
            assertFalse(p.alice.send("1234", "STOP"));
            assertFalse(p.alice.send("KPN", "STOP"));
            // A refused send leaves nothing behind in either chat, not even an outgoing copy.
            assertTrue(chat(p.alice, "1234").isEmpty() && chat(p.alice, "KPN").isEmpty());
        }
    }
}
