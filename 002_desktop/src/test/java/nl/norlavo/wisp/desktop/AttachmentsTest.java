/*
 * Sends each kind of attachment the attach menu offers (a drawing, a secret, a shared list, a
 * song, a chess invitation with a move, and a voice note) from alice to bob over one encrypted
 * chat, then waits on bob's store and checks what came through. The two profiles are made once for
 * the whole class and shared by every test, so each test finds its message with a predicate on its
 * content rather than by position. arrived polls through TwoProfiles.await and also requires the
 * matched row to be encrypted.
 */
package nl.norlavo.wisp.desktop;

import static nl.norlavo.wisp.desktop.TwoProfiles.A;
import static nl.norlavo.wisp.desktop.TwoProfiles.B;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import nl.norlavo.wisp.desktop.voice.Voice;
import nl.norlavo.wisp.drawing.Drawing;
import nl.norlavo.wisp.engine.Attachment;
import nl.norlavo.wisp.engine.Secret;
import nl.norlavo.wisp.game.Game;
import nl.norlavo.wisp.game.GameKind;
import nl.norlavo.wisp.game.GameText;
import nl.norlavo.wisp.lists.SharedList;
import nl.norlavo.wisp.music.Song;
import nl.norlavo.wisp.music.Style;
import nl.norlavo.wisp.voice.VoiceCodec;
import nl.norlavo.wisp.voice.VoiceNote;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the attach menu sends, each from alice's chat into bob's store, over one encrypted chat. */
class AttachmentsTest {
    @TempDir static Path dir;
    static TwoProfiles p;

    /**
     * The encrypted pair is built once; nothing resets it between tests, so rows and game state
     * from earlier tests stay in both stores.
     */
    @BeforeAll static void setUp() throws Exception { p = TwoProfiles.encrypted(dir); }

    @AfterAll static void tearDown() throws Exception { p.close(); }

    /** Waits for the first of bob's messages from alice that matches. */
    static DesktopStore.Message arrived(WispDesktop to, String from, Predicate<DesktopStore.Message> which)
            throws InterruptedException {
        // A one-slot array, because the polling lambda cannot assign a local variable; the first
        // incoming row that matches is left here.
        DesktopStore.Message[] found = new DesktopStore.Message[1];
        TwoProfiles.await("a message from " + from, () -> {
            // Looks through up to 1000 of bob's rows under the sender's number as sameNumber gives
            // it, skipping bob's own outgoing rows.
            for (DesktopStore.Message m : to.store.messages(to.sameNumber(from), 1000))
                if (!m.outgoing && which.test(m)) { found[0] = m; return true; }
            return false;
        });
        // Every attachment in this class must arrive over the encrypted chat, so the check lives
        // in the shared helper.
        assertTrue(found[0].encrypted);
        return found[0];
    }

    @Test void drawing() throws Exception {
        // One stroke of three points; the other side must give back these exact coordinates and
        // the caption.
        Drawing sent = new Drawing(List.of(new Drawing.Stroke(Drawing.TEAL, true,
                new int[] {3, 60, 120}, new int[] {5, 70, 127})), "a hill");
        assertTrue(p.alice.engine.sendDrawing(B, sent));
        Drawing got = arrived(p.bob, A, m -> m.drawing != null).drawing;
        assertEquals("a hill", got.caption);
        Drawing.Stroke s = got.strokes.get(0);
        assertEquals(Drawing.TEAL, s.colour);
        assertArrayEquals(new int[] {3, 60, 120}, s.xs);
        assertArrayEquals(new int[] {5, 70, 127}, s.ys);
    }

    /** Seen once: opening it leaves only a line, and the sender never kept it. */
    @Test void secret() throws Exception {
        assertTrue(p.alice.engine.sendSecret(B, new Secret("wifi", "hunter2")));
        // A secret is recognised by its attachment bytes, since its body is not what the test
        // compares.
        DesktopStore.Message m = arrived(p.bob, A, x -> Attachment.isSecret(x.attachment));
        assertEquals("hunter2", Attachment.parse(m.attachment).secret().secret);
        // What ThreadPanel.openSecret does on opening: the secret goes, a line stays.
        long at = p.bob.now();
        // The time is taken first so the stored gone time can be compared exactly with it.
        p.bob.engine.secretGone(m.id, Secret.openedLabel("wifi"), at);
        // Reads the same row again by its id, now expected to carry the opened label as its body.
        DesktopStore.Message opened = arrived(p.bob, A, x -> x.id == m.id);
        assertEquals(at, Attachment.secretGoneAt(opened.attachment));
        assertEquals(Secret.openedLabel("wifi"), opened.body);
        // Alice's own row keeps only the spent marker.
        assertTrue(p.alice.store.messages(p.alice.sameNumber(B), 1000).stream()
                .anyMatch(x -> x.outgoing && java.util.Arrays.equals(Secret.SPENT, x.attachment)));
    }

    @Test void sharedList() throws Exception {
        CompletableFuture<Integer> made = new CompletableFuture<>();
        // create reports the new list's id through a callback; the future turns that into a wait
        // of at most ten seconds.
        p.alice.lists.create(B, "Groceries", made::complete);
        int id = made.get(10, TimeUnit.SECONDS);
        p.alice.lists.change(B, id, l -> { l.add("milk"); l.add("eggs"); });
        CompletableFuture<Boolean> sent = new CompletableFuture<>();
        p.alice.lists.send(B, id, false, null, sent::complete);
        assertTrue(sent.get(30, TimeUnit.SECONDS));
        // The list is checked for null before its rows are asked for, and the wait lasts until
        // both rows are there.
        TwoProfiles.await("bob has the list", () -> p.bob.lists.list(A, id) != null
                && p.bob.lists.list(A, id).rows().size() == 2);
        SharedList got = p.bob.lists.list(A, id);
        assertEquals(List.of("milk", "eggs"), got.rows().stream().map(r -> r.name).toList());
        assertEquals(1, got.me);
    }

    @Test void song() throws Exception {
        // A random song in the first style; equals compares the whole song, so any field lost on
        // the way fails the test.
        Song sent = Song.random(Style.values()[0], new SecureRandom());
        assertTrue(p.alice.music.share(B, sent));
        assertEquals(sent, arrived(p.bob, A, m -> m.song != null).song);
    }

    /** An invitation, bob's yes, and alice's first move as the game window sends it. */
    @Test void gameInvitationAndMove() throws Exception {
        // Both profiles turn games on before the invitation is sent.
        p.alice.games.setEnabled(true);
        p.bob.games.setEnabled(true);
        assertTrue(p.alice.games.invite(B, GameKind.CHESS, null, true));
        TwoProfiles.await("bob is invited", () -> p.bob.games.game(A, GameKind.CHESS) != null);
        assertTrue(p.bob.games.accept(A, GameKind.CHESS));
        // Alice's first move is sent only once her game is PLAYING and it is her turn.
        TwoProfiles.await("alice may move", () -> {
            Game g = p.alice.games.game(B, GameKind.CHESS);
            return g != null && g.status == Game.Status.PLAYING && g.myTurn();
        });
        assertTrue(p.alice.games.send(B, GameText.move(GameKind.CHESS, 0, "e4")));
        TwoProfiles.await("bob sees the move", () -> {
            Game g = p.bob.games.game(A, GameKind.CHESS);
            return g.moves.equals(List.of("e4")) && g.myTurn();
        });
    }

    /** Needs libwispcodec2.so: target/native beside target/classes, or -Dwisp.codec2.lib. */
    @Test void voiceNote() throws Exception {
        // Fails with a message, rather than being skipped, when the codec library or GStreamer
        // cannot be found.
        assertTrue(Voice.available(), "the codec2 library or GStreamer is missing");
        short[] pcm = new short[8000];
        // One second of a 220 Hz sine at 8000 samples per second with amplitude 8000: sample i is
        // 8000·sin(2π·220·i/8000), so i = 0 gives 0 and i = 9 gives about 8000·sin(1.555), roughly
        // 7998.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 220 / 8000));
        VoiceNote note = VoiceCodec.encode(pcm, 8, true);
        assertTrue(p.alice.engine.sendVoice(B, note));
        DesktopStore.Message m = arrived(p.bob, A, x -> x.voice);
        VoiceNote got = VoiceNote.parse(p.bob.store.voice(m.id));
        // The note must come through byte for byte, its label must be the row's body, and decoding
        // must give back the 8000 samples that went in.
        assertArrayEquals(note.serialize(), got.serialize());
        assertEquals(note.label(), m.body);
        assertEquals(8000, VoiceCodec.decode(got).length);
    }
}
