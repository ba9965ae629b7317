package nl.norlavo.wisp.game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Negamax with alpha-beta, counting men, kings, and where they stand. Forced captures are searched
 * past the nominal depth.
 */
public final class DraughtsAi {

    static final int WIN = 1_000_000;
    private static final int MAN = 100, KING = 320;
    private static final int MAX_CAPTURE_PLIES = 8;

    private DraughtsAi() {}

    public static Draughts.Move pick(Draughts draughts, Strength strength, Random random) {
        int depth = strength == Strength.EASY ? 2 : (strength == Strength.HARD ? 6 : 4);
        List<Draughts.Move> moves = new ArrayList<>(draughts.legalMoves());
        if (moves.isEmpty()) return null;
        if (moves.size() == 1) return moves.get(0);
        // On easy, roughly one move in twenty is picked at random with no search.
        if (strength == Strength.EASY && random.nextDouble() < 0.05) {
            return moves.get(random.nextInt(moves.size()));
        }
        Collections.shuffle(moves, random);
        Draughts.Move best = null;
        int bestScore = -WIN - 1, alpha = -WIN - 1;
        for (Draughts.Move m : moves) {
            // Each root child is searched with beta = -alpha, so later moves only need to prove
            // they beat the best so far. A move that only ties may return a bound rather than an
            // exact score.
            int score = -search(draughts.play(m), depth - 1, -WIN - 1, -alpha, 1);
            if (score > bestScore) {
                bestScore = score;
                best = m;
            }
            alpha = Math.max(alpha, score);
        }
        return best;
    }

    static int search(Draughts d, int depth, int alpha, int beta, int ply) {
        List<Draughts.Move> moves = d.legalMoves();
        // Having no legal move is a loss. Adding ply means the winning side prefers a quicker win.
        if (moves.isEmpty()) return -WIN + ply; // the loser is whoever cannot move
        if (d.drawByRule()) return 0;

        // Past the nominal depth, keep searching while captures are forced, up to a fixed extension.
        boolean captures = moves.get(0).isCapture();
        // Depth goes negative during the capture extension. It stops at -MAX_CAPTURE_PLIES or as
        // soon as a quiet position is reached.
        if (depth > 0 || (captures && depth > -MAX_CAPTURE_PLIES)) {
            for (Draughts.Move m : moves) {
                int score = -search(d.play(m), depth - 1, -beta, -alpha, ply + 1);
                if (score >= beta) return score;
                alpha = Math.max(alpha, score);
            }
            return alpha;
        }
        return evaluate(d);
    }

    /**
     * Material, advancement of men and a bonus for the central columns, returned from the side to
     * move's point of view.
     */
    static int evaluate(Draughts d) {
        int white = 0;
        for (int s = 1; s <= Draughts.SQUARES; s++) {
            int p = d.piece(s);
            if (p == 0) continue;
            int row = Draughts.row(s), column = Draughts.column(s);
            // Columns 2–7 are the six middle columns of the ten.
            int centre = (column >= 2 && column <= 7) ? 3 : 0;
            white += switch (p) {
                case Draughts.WHITE_KING -> KING;
                case Draughts.BLACK_KING -> -KING;
                // Men earn 4 points per row advanced toward their crown row. For white that is 9 -
                // row, for black it is row.
                case Draughts.WHITE_MAN -> MAN + (9 - row) * 4 + centre;
                default -> -(MAN + row * 4 + centre);
            };
        }
        return d.whiteToMove() ? white : -white;
    }
}
