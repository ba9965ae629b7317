package nl.norlavo.wisp.desktop;

import static nl.norlavo.wisp.desktop.TwoProfiles.A;
import static nl.norlavo.wisp.desktop.TwoProfiles.B;
import static nl.norlavo.wisp.desktop.TwoProfiles.arrived;
import static nl.norlavo.wisp.desktop.TwoProfiles.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import com.google.zxing.common.BitMatrix;
import nl.norlavo.wisp.crypto.QrCodec;
import nl.norlavo.wisp.desktop.camera.QrCollector;
import nl.norlavo.wisp.desktop.camera.QrImage;
import nl.norlavo.wisp.engine.WispEngine.SetupPaste;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Encryption set up without texts of keys, with the calls InPersonDialog makes: QR codes, or another app. */
class InPersonTest {
    @TempDir Path dir;

    /** Both open Verify in person, which texts each a code; then the codes are shown and scanned. */
    @Test
    void inPersonWithQrCodes() throws Exception {
        try (TwoProfiles p = new TwoProfiles(dir)) {
            WispDesktop alice = p.alice, bob = p.bob;
            alice.engine.startInPerson(B, false);
            bob.engine.startInPerson(A, false);
            await("the codes", () -> alice.engine.inPerson(B).codeReceived && bob.engine.inPerson(A).codeReceived);
            String reply = bob.engine.qrRespond(A, scan(alice.engine.qrCreateInit(B)));
            alice.engine.qrComplete(B, scan(reply));
            assertTrue(alice.engine.status(B).isEncrypted() && alice.engine.status(B).verified);
            assertTrue(bob.engine.status(A).isEncrypted() && bob.engine.status(A).verified);
            alice.send(B, "Met in person");
            assertTrue(arrived(bob, A, "Met in person").encrypted);

            // Any other code the camera sees is not taken for theirs.
            String other = QrImage.decode(picture(QrImage.encode("https://example.org/menu"), 3));
            assertEquals(QrCollector.Kind.NOT_OURS, new QrCollector().add(other).kind);
        }
    }

    /** Alice chooses another app; the side that goes first copies its setup, the other pastes it and answers. */
    @Test
    void setupThroughAnotherApp() throws Exception {
        try (TwoProfiles p = new TwoProfiles(dir)) {
            p.alice.engine.startInPerson(B, true);
            await("Bob sees Alice shares", () -> p.bob.engine.inPerson(A).theyShare);
            p.bob.engine.startInPerson(A, true);
            await("the codes", () -> p.alice.engine.inPerson(B).codeReceived && p.bob.engine.inPerson(A).codeReceived);
            boolean aliceFirst = !Boolean.FALSE.equals(p.alice.engine.soundGoesFirst(B));
            WispDesktop first = aliceFirst ? p.alice : p.bob, second = aliceFirst ? p.bob : p.alice;
            String firstsOther = aliceFirst ? B : A, secondsOther = aliceFirst ? A : B;

            assertEquals(SetupPaste.Kind.NOT_A_SETUP,
                    second.engine.pasteSetup(secondsOther, "See you at eight", false).kind);
            SetupPaste answer = second.engine.pasteSetup(secondsOther,
                    String.join("\n", first.engine.sharedSetup(firstsOther, false)), false);
            assertEquals(SetupPaste.Kind.ANSWER, answer.kind);
            assertEquals(SetupPaste.Kind.DONE,
                    first.engine.pasteSetup(firstsOther, String.join("\n", answer.answer), false).kind);

            p.alice.send(B, "Set up elsewhere");
            assertTrue(arrived(p.bob, A, "Set up elsewhere").encrypted);
            p.bob.send(A, "And it works");
            assertTrue(arrived(p.alice, B, "And it works").encrypted);
        }
    }

    /** A code as the dialog shows it, read back once from a picture of it, as "Open a picture" does. */
    private static String scan(String code) {
        String seen = QrImage.decode(picture(QrImage.encode(QrCodec.encode(QrCodec.decode(code))), 4));
        QrCollector.Result r = new QrCollector().add(seen);
        assertEquals(QrCollector.Kind.COMPLETE, r.kind);
        return r.text;
    }

    private static BufferedImage picture(BitMatrix m, int scale) {
        int size = m.getWidth() * scale;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) image.setRGB(x, y, m.get(x / scale, y / scale) ? 0 : 0xffffff);
        return image;
    }
}
