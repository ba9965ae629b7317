/*
 * Plays go, checkers, sea battle, Sudoku and Sokoban through their texts to a result. Talk carries
 * a two-player game by parsing each text once and stepping it into both records. The phone tests
 * instead alternate PhoneMatch.play for our moves with reply for the phone's, and share one seeded
 * Random so each run plays the same game. Sokoban needs a real solution, which a breadth-first
 * search over positions finds.
 */
package nl.norlavo.wisp.game;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.junit.jupiter.api.Test;

/** One game of each other kind, through its texts, to its result. */
class GamesTest {

    /** Both players' records of one game: a sent the invite, b accepted. Each text is stepped
     *  into the sender's record and the receiver's, as the chat delivers it. */
    static final class Talk {
        /**
         * Both fields are null until the invite is stepped in, which is why the constructor sends
         * the invite before the accept.
         */
        Game a, b;

        Talk(String invite, String accept) {
            send(invite, true);
            send(accept, false);
        }

        boolean send(String text, boolean byA) {
            // The text is parsed once and the same GameText goes to both records, with byA flipped
            // for b so each record knows whether the text is its own.
            GameText t = GameText.parse(text);
            Game.Step a = Game.step(this.a, t, text, byA, true);
            Game.Step b = Game.step(this.b, t, text, !byA, false);
            this.a = a.game;
            this.b = b.game;
            // A text counts only when both records take it.
            return a.counted && b.counted;
        }
    }

    @Test
    void checkersAgainstThePhone() {
        Random random = new Random(5);
        PhoneMatch match = new PhoneMatch(GameKind.CHECKERS, true, Strength.EASY, random);
        while (match.game().status == Game.Status.PLAYING) {
            Game g = match.game();
            // On the phone's turn, reply must produce a move, and continue re-reads the game
            // before our turn.
            if (!g.myTurn()) { assertNotNull(match.reply()); continue; }
            // Our move comes from the same engine at the same strength and the same Random,
            // numbered by the moves so far.
            Draughts.Move m = DraughtsAi.pick(g.draughts(), Strength.EASY, random);
            assertTrue(match.play(GameText.move(GameKind.CHECKERS, g.moves.size(), m.notation())));
        }
        assertNotEquals(Game.Result.NONE, match.game().result);
    }

    @Test
    void seaBattleAgainstThePhone() {
        Random random = new Random(7);
        PhoneMatch match = new PhoneMatch(GameKind.SEA_BATTLE, true, Strength.EASY, random);
        while (match.game().status == Game.Status.PLAYING) {
            Game g = match.game();
            boolean first = g.moves.isEmpty();
            // The first move has no shot to answer, so it sends "-" together with the seal of our
            // fleet and its salt. Every later move first answers the phone's last shot.
            String answer = first ? "-" : g.answerToTheirShot();
            String shot = SeaBattle.name(SeaBattleAi.shot(g.shots(true), g.answers(true), false, random));
            // An answer of "x" is sent alone, with no new shot.
            String move = answer.equals("x") ? "x" : answer + " " + shot;
            assertTrue(match.play(GameText.seaBattle(g.moves.size(), move, first ? SeaBattle.seal(g.fleet(), g.salt()) : null)));
            // The phone replies only while the battle goes on; the reply after it ends is checked
            // below.
            if (match.game().status == Game.Status.PLAYING) assertNotNull(match.reply());
        }
        assertEquals(Game.Result.WON, match.game().result);
        assertEquals(Game.Reason.SUNK, match.game().reason);
        // The phone opens its fleet once the battle is over, and it matches its seal.
        assertNotNull(match.reply());
        assertEquals(Game.FleetCheck.MATCHES, match.game().fleetCheck);
    }

    @Test
    void goToItsScore() {
        Talk t = new Talk(GameText.invite(GameKind.GO, "9x9", false), GameText.accept(GameKind.GO));
        assertTrue(t.send(GameText.move(GameKind.GO, 0, "e5"), true));
        assertTrue(t.send(GameText.move(GameKind.GO, 1, "pass"), false));
        assertTrue(t.send(GameText.move(GameKind.GO, 2, "pass"), true));
        // One stone and two passes end play. b then sends an empty dead-stone list and a agrees,
        // which produces the score on b's record.
        assertTrue(t.send(GameText.deadStones(List.of()), false));
        assertTrue(t.send(GameText.scoreAgreed(), true));
        assertEquals(Game.Result.WON, t.a.result);
        assertEquals("B+73.5", t.b.score);
    }

    @Test
    void racesAndSoloPuzzles() {
        for (GameKind kind : List.of(GameKind.SUDOKU, GameKind.SOKOBAN)) {
            // The race text's last two arguments are passed as they stand. a's record supplies the
            // Sokoban level that both players solve.
            Talk t = new Talk(GameText.race(kind, "easy", "00000000000000a1"), GameText.accept(kind));
            String solution = kind == GameKind.SOKOBAN ? solve(t.a.sokoban()) : null;
            // b reports first with 200 seconds and a reports later with 100. a still wins, so the
            // lower time decides the race, not the order of the reports.
            assertTrue(t.send(solved(kind, 200, solution), false));
            assertTrue(t.send(solved(kind, 100, solution), true));
            assertEquals(Game.Result.WON, t.a.result);
            assertEquals(Game.Reason.FASTER, t.b.reason);

            PhoneMatch alone = PhoneMatch.alone(kind, "easy", new Random(11));
            // The match is opened before the solution is played, and 60 seconds is then reported.
            alone.opened(1000);
            solution = kind == GameKind.SOKOBAN ? solve(alone.game().sokoban()) : null;
            assertTrue(alone.play(solved(kind, 60, solution)));
            assertEquals(Game.Result.WON, alone.game().result);
        }
    }

    private static String solved(GameKind kind, int seconds, String moves) {
        // Sudoku has no move list and uses the two-argument text, while Sokoban also sends its
        // moves.
        return moves == null ? GameText.solved(kind, seconds) : GameText.solved(kind, seconds, moves);
    }

    /** The fewest steps that solve a level, by breadth-first search. */
    private static String solve(Sokoban level) {
        // way maps each position key to the moves that first reached it. Positions leave the queue
        // in order of path length, so the first solved one at the head has the fewest moves.
        Map<String, String> way = new HashMap<>(Map.of(key(level.start()), ""));
        ArrayDeque<Sokoban.Position> todo = new ArrayDeque<>(List.of(level.start()));
        // The loop ends only on a solved position, so the level must be solvable.
        while (!level.solved(todo.peek())) {
            Sokoban.Position p = todo.poll();
            for (char m : Sokoban.MOVES.toCharArray()) {
                Sokoban.Position n = level.move(p, m);
                // A move that returns the same position object is skipped. putIfAbsent returns
                // null only for a new key, so a position is both recorded and queued just once.
                if (n != p && way.putIfAbsent(key(n), way.get(key(p)) + m) == null) todo.add(n);
            }
        }
        return way.get(key(todo.peek()));
    }

    private static String key(Sokoban.Position p) {
        // The array is cloned so that sorting leaves the position unchanged. Sorting gives one key
        // for the same boxes in any order; for example, player 5 with boxes [9, 3] gives "5[3,
        // 9]".
        int[] boxes = p.boxes.clone();
        Arrays.sort(boxes);
        return p.player + Arrays.toString(boxes);
    }
}
