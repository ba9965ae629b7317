/*
 * Chooses a chess move for the side to move: pick plays each legal move, scores it with a
 * depth-limited negamax alpha-beta search plus a random bonus, and keeps the highest. At depth
 * zero search hands off to quiet, which follows only captures, en passant and promotions. Both
 * fall back on evaluate, which scores the position for whoever is to move. order sorts move lists
 * by a capture guess so that cutoffs come sooner.
 */
package nl.norlavo.wisp.game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** A negamax engine with strength levels; quiescence search keeps it honest about material. */
public final class ChessAi {
    /**
     * Larger than any evaluate sum, so mates outrank material; search returns -MATE + ply, so a
     * nearer mate scores higher.
     */
    static final int MATE = 1_000_000;
    private static final int[] VALUE = {0, 100, 320, 330, 500, 900, 0};
    private ChessAi() {}

    public static Chess.Move pick(Chess chess, Strength strength, Random random) {
        // A move can win the pick while scoring up to noise points worse than the best. On EASY
        // that is 90 points, almost a pawn; on HARD it is 6.
        int depth = (strength == Strength.EASY ? 1 : strength == Strength.HARD ? 4 : 3);
        int noise = (strength == Strength.EASY ? 90 : strength == Strength.HARD ? 6 : 12);
        List<Chess.Move> moves = new ArrayList<>(chess.legalMoves());
        if (moves.isEmpty()) return null;
        if (moves.size() == 1) return moves.get(0);
        // Shuffling before the stable sort puts moves with equal guesses in random order.
        Collections.shuffle(moves, random);
        order(chess, moves);
        Chess.Move best = null;
        int bestScore = Integer.MIN_VALUE;
        for (Chess.Move m : moves) {
            Chess child = chess.play(m);
            // A move that leaves no reply scores MATE when the opponent is checkmated and 0 on
            // stalemate, with no noise added.
            int score = child.legalMoves().isEmpty()
                    ? (child.inCheck() ? MATE : 0)
                    : -search(child, depth - 1, -MATE - 1, MATE + 1, 1) + random.nextInt(noise + 1);
            if (score > bestScore) {
                bestScore = score;
                best = m;
            }
        }
        return best;
    }

    // score is from the side to move's perspective
    static int search(Chess chess, int depth, int alpha, int beta, int ply) {
        if (depth <= 0) return quiet(chess, alpha, beta, 0);
        List<Chess.Move> moves = chess.legalMoves();
        // Mate and stalemate are tested before the fifty-move and material draws, so a mate on the
        // hundredth half-move still counts as mate.
        if (moves.isEmpty()) return chess.inCheck() ? -MATE + ply : 0;
        if (chess.halfMoves() >= 100 || chess.insufficientMaterial()) return 0;
        order(chess, moves);
        for (Chess.Move m : moves) {
            int score = -search(chess.play(m), depth - 1, -beta, -alpha, ply + 1);
            // Fail-soft: the score that beat beta is returned, not beta itself.
            if (score >= beta) return score;
            alpha = Math.max(alpha, score);
        }
        return alpha;
    }

    private static final int MAX_QUIET_PLIES = 6;

    /**
     * Captures, en-passant and promotions only, bounded by the stand-pat score and a ply cap.
     */
    private static int quiet(Chess chess, int alpha, int beta, int ply) {
        int stand = evaluate(chess);
        if (stand >= beta) return stand;
        alpha = Math.max(alpha, stand);
        if (ply >= MAX_QUIET_PLIES) return alpha;
        List<Chess.Move> moves = new ArrayList<>();
        for (Chess.Move m : chess.legalMoves()) {
            // A capture is detected by an occupied target square.
            if (chess.piece(m.to) != 0 || m.enPassant || m.promotion != 0) moves.add(m);
        }
        order(chess, moves);
        for (Chess.Move m : moves) {
            int score = -quiet(chess.play(m), -beta, -alpha, ply + 1);
            if (score >= beta) return score;
            alpha = Math.max(alpha, score);
        }
        return alpha;
    }

    /** Most valuable victim, least valuable attacker first. */
    private static void order(Chess chess, List<Chess.Move> moves) {
        moves.sort((a, b) -> Integer.compare(guess(chess, b), guess(chess, a)));
    }

    private static int guess(Chess chess, Chess.Move m) {
        int victim = Math.abs(chess.piece(m.to));
        int attacker = Math.abs(chess.piece(m.from));
        // Pawn takes queen: 10*900-100 = 8900. Queen takes pawn: 1000-900 = 100. En passant gets
        // 900, the same as pawn takes pawn.
        int score = victim != 0 ? 10 * VALUE[victim] - VALUE[attacker] : (m.enPassant ? 900 : 0);
        if (m.promotion != 0) score += VALUE[m.promotion];
        return score;
    }

    static int evaluate(Chess chess) {
        int score = 0;
        int material = 0;
        boolean hasQueens = false;
        for (int sq = 0; sq < 64; sq++) {
            int type = Math.abs(chess.piece(sq));
            if (type != Chess.EMPTY && type != Chess.KING) material += VALUE[type];
            if (type == Chess.QUEEN) hasQueens = true;
        }
        // The starting material is 8000, so the endgame begins once the queens are gone or most
        // pieces are traded.
        boolean endgame = !hasQueens || material < 2600;
        for (int sq = 0; sq < 64; sq++) {
            int piece = chess.piece(sq);
            if (piece == 0) continue;
            int type = Math.abs(piece);
            boolean white = piece > 0;
            int f = sq % 8;
            int r = white ? sq / 8 : 7 - sq / 8; // 0 = own back rank, 7 = promotion rank
            // Ring score from 0 on the edge to 3 on the middle four squares. Corner square 0 gives
            // 3-7/2 = 0; square 27 gives 3-1/2 = 3.
            int center = 3 - Math.max(Math.abs(2 * f - 7), Math.abs(2 * (sq / 8) - 7)) / 2;
            int value = VALUE[type];
            switch (type) {
                case Chess.PAWN -> value += r * (endgame ? 14 : 6) + (f >= 2 && f <= 5 && r >= 3 ? 10 : 0);
                case Chess.KNIGHT -> value += center * 10 - (r == 0 ? 10 : 0);
                case Chess.BISHOP -> value += center * 5 - (r == 0 ? 8 : 0);
                case Chess.ROOK -> value += (r == 6 ? 20 : 0);
                case Chess.QUEEN -> value += center * 2;
                default -> value += endgame ? center * 10 : (-15 * r + (r == 0 ? 20 : 0)) + (f == 3 || f == 4 ? -10 : 0);
            }
            score += white ? value : -value;
        }
        return chess.whiteToMove() ? score : -score;
    }
}
