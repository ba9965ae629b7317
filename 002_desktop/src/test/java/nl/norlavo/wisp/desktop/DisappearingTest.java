package nl.norlavo.wisp.desktop;

import static nl.norlavo.wisp.desktop.TwoProfiles.arrived;
import static nl.norlavo.wisp.desktop.TwoProfiles.find;
import static nl.norlavo.wisp.desktop.TwoProfiles.A;
import static nl.norlavo.wisp.desktop.TwoProfiles.B;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Disappearing messages between two profiles whose clock the test moves on. */
class DisappearingTest {
    /** Added to the time of both profiles' clocks. */
    final AtomicLong later = new AtomicLong();

    WispDesktop open(Path dir, String name, String number) throws Exception {
        Config config = TwoProfiles.config(dir, name, number);
        WispDesktop wisp = new WispDesktop(config, Backends.secrets(config), Backends.modem(config),
                () -> System.currentTimeMillis() + later.get());
        wisp.identity.create();
        wisp.start();
        return wisp;
    }

    @Test
    void proposedAcceptedAndGoneAfterItsTime(@TempDir Path dir) throws Exception {
        try (WispDesktop alice = open(dir, "alice", A); WispDesktop bob = open(dir, "bob", B)) {
            alice.engine.startSmsExchange(B);
            TwoProfiles.await("the request", () -> bob.engine.status(A).requestPending);
            bob.engine.acceptRequest(A);
            TwoProfiles.await("encryption", () -> alice.engine.status(B).isEncrypted()
                    && bob.engine.status(A).isEncrypted());

            alice.send(B, "Before the timer");
            arrived(bob, A, "Before the timer");
            // SecurityDialog proposes; ThreadPanel's banner offers OK.
            assertTrue(alice.engine.proposeTimer(B, 3600));
            TwoProfiles.await("the proposal", () -> bob.engine.status(A).timerRequest());
            assertEquals(3600L, bob.engine.status(A).timer.theirs);
            assertTrue(bob.engine.acceptTimer(A));
            TwoProfiles.await("the answer", () -> alice.engine.status(B).timer.seconds == 3600);
            assertEquals(3600, bob.engine.status(A).timer.seconds);

            alice.send(B, "Burn after reading");
            arrived(bob, A, "Burn after reading");
            // Bob opens the chat: ThreadPanel marks what it shows as read, which starts its time.
            bob.engine.read(A, WispDesktop.entries(bob.visible(A, TwoProfiles.chat(bob, A))));
            alice.send(B, "Not read yet");
            arrived(bob, A, "Not read yet");

            later.set(3601_000L);
            alice.conversations();   // the list sweeps what expired
            bob.conversations();
            assertNull(find(alice, B, "Burn after reading"));
            assertNull(find(alice, B, "Not read yet"));
            assertNull(find(bob, A, "Burn after reading"));
            // Theirs count from when they were read: an unread one stays.
            assertNotNull(find(bob, A, "Not read yet"));
            assertNotNull(find(alice, B, "Before the timer"));
            assertNotNull(find(bob, A, "Before the timer"));

            // "Not now" on their request to stop keeps the timer.
            assertTrue(bob.engine.proposeTimer(A, 0));
            TwoProfiles.await("the request to stop", () -> alice.engine.status(B).timerRequest());
            alice.engine.declineTimer(B);
            assertFalse(alice.engine.status(B).timerRequest());
            assertFalse(alice.engine.acceptTimer(B));
            assertEquals(3600, alice.engine.status(B).timer.seconds);
        }
    }
}
