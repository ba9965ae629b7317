package nl.norlavo.wisp.desktop;

import static nl.norlavo.wisp.desktop.TwoProfiles.find;
import static nl.norlavo.wisp.desktop.TwoProfiles.A;
import static nl.norlavo.wisp.desktop.TwoProfiles.B;
import static nl.norlavo.wisp.desktop.TwoProfiles.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import nl.norlavo.wisp.engine.ContactStatus;
import nl.norlavo.wisp.engine.OtherNumber;
import nl.norlavo.wisp.engine.PendingAutomatic;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Encryption over SMS between two profiles, with the calls the chat window and the command line
 * make: exchange, decline, accept, encrypted texts, verify, automatic texts, another number.
 */
class EncryptionTest {
    static final String C = "+31633333333";
    @TempDir Path dir;

    @Test
    void encryptionOverSmsThenAutomaticTextsAndAnotherNumber() throws Exception {
        try (TwoProfiles p = new TwoProfiles(dir)) {
            WispDesktop alice = p.alice, bob = p.bob;
            // A declined request is gone on Bob's side; a new one is accepted.
            alice.engine.startSmsExchange(B);
            await("Bob gets the request", () -> bob.engine.status(A).requestPending);
            bob.engine.declineRequest(A);
            assertEquals(ContactStatus.State.NOT_ENCRYPTED, bob.engine.status(A).state);
            alice.engine.startSmsExchange(B);
            await("Bob gets the new request", () -> bob.engine.status(A).requestPending);
            bob.engine.acceptRequest(A);
            await("Alice is encrypted", () -> alice.engine.status(B).isEncrypted());

            assertTrue(alice.send(B, "Only you can read this"));
            assertTrue(bob.send(A, "Same here"));
            await("Bob has Alice's text", () -> find(bob, A, "Only you can read this") != null);
            await("Alice has Bob's text", () -> find(alice, B, "Same here") != null);
            assertTrue(find(bob, A, "Only you can read this").encrypted);
            assertTrue(find(alice, B, "Same here").encrypted);

            // Both see the same safety number; only that one marks the contact verified.
            String safety = alice.engine.status(B).safetyNumber;
            assertEquals(safety, bob.engine.status(A).safetyNumber);
            assertFalse(alice.engine.markVerified(B, safety.substring(1) + safety.charAt(0)));
            assertTrue(alice.engine.markVerified(B, safety));
            assertTrue(alice.engine.status(B).verified);

            bob.close();
            automaticTexts(alice, p.bob.config);
            anotherNumber(alice, p.bob.config);
        }
    }

    /**
     * A piece of a long text lost on the way: Bob's app wants to ask for it, which waits for his
     * approval (denied once, then allowed), and Alice's resend waits for hers.
     */
    private void automaticTexts(WispDesktop alice, Config bobs) throws Exception {
        String text = Stream.generate(() -> UUID.randomUUID().toString()).limit(12)
                .reduce("Long: ", String::concat);
        assertTrue(alice.send(B, text));
        alice.flushOutbox();
        Path box = dir.resolve("spool").resolve(SpoolModem.box(B));
        List<Path> texts = spooled(box);
        assertTrue(texts.size() > 1, "a multipart text");
        Files.delete(texts.get(0));
        AtomicLong ahead = new AtomicLong();
        try (WispDesktop bob = new WispDesktop(bobs, Backends.secrets(bobs), Backends.modem(bobs),
                () -> System.currentTimeMillis() + ahead.get())) {
            bob.start();
            // The modem removes each text once Bob's app has handled it.
            await("Bob has read the other pieces", () -> spooled(box).isEmpty());
            assertEquals(1, bob.engine.arriving(A).size());
            ahead.set(4 * 60_000);
            bob.engine.maintenance();
            List<PendingAutomatic> waiting = bob.engine.pendingAutomatic(A);
            assertEquals(1, waiting.size());
            bob.engine.denyAutomatic(waiting.get(0).id);
            bob.flushOutbox();
            assertTrue(bob.engine.pendingAutomatic(A).isEmpty());
            assertEquals(0, bob.sentCounts()[1], "a denied text is not sent");

            ahead.set(15 * 60_000);
            bob.engine.maintenance();
            bob.engine.approveAutomatic(bob.engine.pendingAutomatic(A).get(0).id);
            await("Alice is asked to resend", () -> !alice.engine.pendingAutomatic(B).isEmpty());
            alice.engine.approveAutomatic(alice.engine.pendingAutomatic(B).get(0).id);
            await("Bob has the whole text", () -> find(bob, A, text) != null);
            assertTrue(find(bob, A, text).encrypted);
        }
    }

    /** The texts waiting in a test modem's folder, oldest first. */
    static List<Path> spooled(Path box) {
        try (Stream<Path> files = Files.list(box)) {
            return files.filter(f -> f.toString().endsWith(".sms")).sorted().toList();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Bob texts from another number: Alice confirms it as his (theirs), then unlinks it (forget). */
    private void anotherNumber(WispDesktop alice, Config bobs) throws Exception {
        bobs.set("number", C);
        try (WispDesktop bob = WispDesktop.open(bobs)) {
            bob.start();
            assertTrue(bob.send(A, "New SIM"));
            await("Alice has it", () -> find(alice, C, "New SIM") != null);
            assertTrue(find(alice, C, "New SIM").encrypted);
            OtherNumber other = alice.engine.status(C).otherNumber;
            assertNotNull(other);
            assertFalse(other.confirmed() || alice.engine.status(C).isEncrypted());

            alice.engine.confirmOtherNumber(C);
            assertTrue(alice.engine.status(C).otherNumber.confirmed());
            assertTrue(alice.engine.status(C).isEncrypted(), "replies are encrypted");
            alice.engine.forgetOtherNumber(C);
            assertNull(alice.engine.status(C).otherNumber);
            assertFalse(alice.engine.status(C).isEncrypted());
        }
    }
}
