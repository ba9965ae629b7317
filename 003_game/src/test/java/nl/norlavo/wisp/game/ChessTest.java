/*
 * Drives chess games through Talk, which steps each text into both players' records, so every
 * assertion reads the sender's or the receiver's record as the chat would leave it. A helper
 * numbers each move by the plies already recorded and sends even plies from the inviting side. The
 * tests cover a checkmate, en passant with promotion and castling, a repetition claim, a
 * stalemate, and a phone opponent with a seeded Random.
 */
package nl.norlavo.wisp.game;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.Test;

/** Chess over SMS, through Game's own handling of the texts GameText writes. */
class ChessTest {

    /** A game the first side invited as white; each text goes to both records. */
    private static GamesTest.Talk chess() {
        return new GamesTest.Talk(GameText.invite(GameKind.CHESS, null, true), GameText.accept(GameKind.CHESS));
    }

    /** Plays the moves in turn from the next ply; false at the first one refused. */
    private static boolean play(GamesTest.Talk t, String... moves) {
        for (String m : moves) {
            // The ply is read from a's record before sending, so a refused move is retried at the
            // same ply. After "e4" and "e5" it is 2, which is even, so the inviting side sends.
            int ply = t.a.moves.size();
            if (!t.send(GameText.move(GameKind.CHESS, ply, m), ply % 2 == 0)) return false;
        }
        return true;
    }

    @Test
    void checkmateOverSms() {
        GamesTest.Talk t = chess();
        assertTrue(play(t, "e4", "e5"));
        assertFalse(play(t, "Ke3"), "a king two squares");
        // The receiver's record is the one that flags the refused move.
        assertEquals(Game.Problem.ILLEGAL, t.b.problem);
        // Bc4 still goes out as ply 2, since the refused king move was never recorded.
        assertTrue(play(t, "Bc4", "Nc6", "Qh5", "Nf6", "Qxf7"));
        // Index 6 is the seventh ply, and the record stores the mating move with # added.
        assertEquals("Qxf7#", t.a.moves.get(6));
        assertEquals(Game.Result.WON, t.a.result);
        assertEquals(Game.Result.LOST, t.b.result);
        assertEquals(Game.Reason.CHECKMATE, t.b.reason);
    }

    @Test
    void enPassantPromotionAndCastling() {
        GamesTest.Talk t = chess();
        // bxa6 captures en passant right after the double step a5. bxa8Q and 0-0 are accepted as
        // typed and stored in the forms listed below.
        assertTrue(play(t, "b4", "c5", "b5", "a5", "bxa6", "Nf6", "axb7", "e6", "bxa8Q", "Be7", "e3", "0-0"));
        assertEquals(List.of("b4", "c5", "b5", "a5", "bxa6", "Nf6", "axb7", "e6", "bxa8=Q", "Be7", "e3", "O-O"),
                t.b.moves);
        // The position comes from a's record after all twelve plies.
        Chess c = t.a.chess().position;
        assertEquals(0, c.piece(32), "the pawn taken en passant is gone");
        assertEquals(5, c.piece(56));
        assertEquals(-6, c.piece(62));
        assertEquals(-4, c.piece(61));
    }

    @Test
    void draws() {
        GamesTest.Talk t = chess();
        String claim = GameText.claimDraw(GameKind.CHESS);
        assertTrue(play(t, "Nf3", "Nf6", "Ng1", "Ng8"));
        // After one trip out and back, the start has occurred twice, which is not enough for the
        // claim.
        assertFalse(t.send(claim, true), "the start seen twice");
        assertTrue(play(t, "Nf3", "Nf6", "Ng1", "Ng8"));
        // The second trip brings the start a third time, so the same claim now counts.
        assertTrue(t.send(claim, true));
        assertEquals(Game.Result.DRAW, t.b.result);
        assertEquals(Game.Reason.BY_RULE, t.b.reason);

        t = chess();
        assertTrue(play(t, "e3", "a5", "Qh5", "Ra6", "Qxa5", "h5", "h4", "Rah6", "Qxc7", "f6",
                "Qxd7+", "Kf7", "Qxb7", "Qd3", "Qxb8", "Qh7", "Qxc8", "Kg6", "Qe6"));
        // Qe6 is ply 18, sent by the inviting side, and it leaves the other side with no legal
        // move.
        assertEquals(Game.Result.DRAW, t.a.result);
        assertEquals(Game.Reason.STALEMATE, t.b.reason);
    }

    @Test
    void phoneAnswersLegally() {
        // The seeded Random makes the phone's replies the same on every run.
        PhoneMatch match = new PhoneMatch(GameKind.CHESS, true, Strength.EASY, new Random(3));
        assertTrue(match.play(GameText.move(GameKind.CHESS, 0, "e4")));
        assertNotNull(match.reply());
        // Our second move is ply 2 because the phone's reply took ply 1.
        assertTrue(match.play(GameText.move(GameKind.CHESS, 2, "Qh5")));
        assertNotNull(match.reply());
        // The reply only reached our record because it replayed as a legal move.
        assertEquals(4, match.game().moves.size());
        assertNotNull(match.game().chess());
    }
}
