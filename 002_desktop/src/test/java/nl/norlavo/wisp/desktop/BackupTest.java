/*
 * Backs up alice's encrypted chat, closes her profile, and puts the backup into a new profile
 * named alice2 that has the same number and the same 24 words. It then checks that the restored
 * rows are there, that a second restore adds nothing, and that encryption starts again only after
 * bob approves the "resume" answer. Each profile is closed in the finally block.
 */
package nl.norlavo.wisp.desktop;

import static nl.norlavo.wisp.desktop.TwoProfiles.arrived;
import static nl.norlavo.wisp.desktop.TwoProfiles.find;
import static nl.norlavo.wisp.desktop.TwoProfiles.A;
import static nl.norlavo.wisp.desktop.TwoProfiles.B;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import nl.norlavo.wisp.crypto.BackupException;
import nl.norlavo.wisp.engine.ChatView;
import nl.norlavo.wisp.engine.PendingAutomatic;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A backup put back into a fresh profile with the same 24 words, then encryption continued. */
class BackupTest {
    @Test
    void restoreIntoAFreshProfileAndContinue(@TempDir Path dir) throws Exception {
        // This test makes its own pair in its own temporary directory, because it closes and
        // replaces alice.
        TwoProfiles p = TwoProfiles.encrypted(dir);
        // alice stays null until the new profile opens, so the finally block closes only what
        // exists.
        WispDesktop bob = p.bob, alice = null;
        try {
            p.alice.send(B, "Keep this one");
            arrived(bob, A, "Keep this one");
            bob.send(A, "And this reply");
            arrived(p.alice, B, "And this reply");
            List<String> words = p.alice.identity.words();
            // The backup is made after the message in each direction has arrived, so it holds both
            // an outgoing row and an incoming row.
            byte[] backup = p.alice.backups.create();
            // Another identity's backup doesn't open.
            BackupException wrong = assertThrows(BackupException.class, () -> bob.backups.restore(backup));
            assertEquals(BackupException.Reason.WRONG_KEY_OR_DAMAGED, wrong.reason);
            p.alice.close();   // the old computer is gone

            // The new profile uses the same number A under a new profile name in the same
            // directory.
            alice = WispDesktop.open(TwoProfiles.config(dir, "alice2", A));
            // The identity comes back from the words before start and before the backup is
            // restored.
            alice.identity.restore(words);
            alice.start();
            Backups.Summary s = alice.backups.restore(backup);
            assertEquals(1, s.contacts);
            assertTrue(find(alice, B, "Keep this one").outgoing);
            assertTrue(find(alice, B, "And this reply").encrypted);
            // A second restore of the same backup adds zero messages.
            assertEquals(0, alice.backups.restore(backup).messages);   // nothing twice

            // The banner's Continue; Bob's phone answers once he allows it.
            assertEquals(ChatView.Banner.CONTINUE, view(alice, B).banner);
            alice.engine.continueEncryption(B);
            // Bob's side holds the answer as a pending automatic message until approveAutomatic is
            // called for its id.
            TwoProfiles.await("the answer waiting", () -> !bob.engine.pendingAutomatic(A).isEmpty());
            PendingAutomatic answer = bob.engine.pendingAutomatic(A).get(0);
            assertEquals("resume", answer.kind);
            bob.engine.approveAutomatic(answer.id);
            // An effectively final copy, because the lambda cannot capture alice, which is
            // reassigned.
            WispDesktop restored = alice;
            TwoProfiles.await("encryption again", () -> restored.engine.status(B).isEncrypted());

            alice.send(B, "Back again");
            assertTrue(arrived(bob, A, "Back again").encrypted);
            bob.send(A, "Welcome back");
            assertTrue(arrived(alice, B, "Welcome back").encrypted);
        } finally {
            bob.close();
            if (alice != null) alice.close();
        }
    }

    /**
     * Builds the chat view from the same status and pending automatic messages that drive the
     * banner.
     */
    static ChatView view(WispDesktop w, String other) {
        return ChatView.of(w.engine.status(other), w.engine.pendingAutomatic(other));
    }
}
