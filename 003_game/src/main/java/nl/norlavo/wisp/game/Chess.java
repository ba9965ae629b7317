package nl.norlavo.wisp.game;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Chess under the FIDE rules, moves written in standard algebraic notation.
 *
 * <ul>
 *   <li><b>Castling is a king move.</b> The king goes two files towards the rook and the rook
 *       follows; it is refused out of, through or into check.</li>
 *   <li><b>A promotion is four moves.</b> They share their squares and differ only in the piece
 *       the pawn becomes.</li>
 * </ul>
 *
 * Squares are numbered rank * 8 + file, so a1 is 0, h1 is 7, a8 is 56 and h8 is 63. Pieces are
 * 1 pawn, 2 knight, 3 bishop, 4 rook, 5 queen, 6 king, positive for white and negative for black.
 */
public final class Chess {

    static final byte EMPTY = 0, PAWN = 1, KNIGHT = 2, BISHOP = 3, ROOK = 4, QUEEN = 5, KING = 6;

    // The letter of each piece code, at index code - 1; a pawn has none in a move's text.
    private static final String LETTERS = "PNBRQK";

    /** The order the four promotions of one pawn move are listed in. */
    private static final byte[] PROMOTIONS = {QUEEN, KNIGHT, ROOK, BISHOP};

    // Castling rights, one bit each.
    private static final int WHITE_SHORT = 1, WHITE_LONG = 2, BLACK_SHORT = 4, BLACK_LONG = 8;

    // rank delta, file delta
    private static final int[][] KNIGHT_STEPS = {{1, 2}, {2, 1}, {2, -1}, {1, -2}, {-1, -2}, {-2, -1}, {-2, 1}, {-1, 2}};
    private static final int[][] STRAIGHT = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final int[][] DIAGONAL = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    private static final int[][] ALL = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    /**
     * The back-reference makes every mark repeat the first, so "O-0" does not match. A second "-O"
     * in group 2 means long castling.
     */
    private static final Pattern CASTLE = Pattern.compile("(?i)([o0])-\\1(-\\1)?");
    /**
     * Groups: 1 piece letter (none for a pawn), 2 and 3 origin file and rank, 4 target square, 5
     * promotion. Piece letters are upper case only, which keeps "b" the file apart from "B" the
     * bishop.
     */
    private static final Pattern MOVE =
        Pattern.compile("([KQRBN])?([a-h])?([1-8])?x?([a-h][1-8])(?:=?([QRBN]))?");

    /**
     * Indexed by square, 64 entries. No method writes to it after construction; every change goes
     * to a clone.
     */
    private final byte[] board;
    private final boolean whiteToMove;
    private final int castling;
    /** The square a pawn skipped on the last move, or -1. */
    private final int enPassant;
    private final int halfMoves;

    /**
     * Keeps the array given, so each caller must pass one no other position shares.
     */
    private Chess(byte[] board, boolean whiteToMove, int castling, int enPassant, int halfMoves) {
        this.board = board;
        this.whiteToMove = whiteToMove;
        this.castling = castling;
        this.enPassant = enPassant;
        this.halfMoves = halfMoves;
    }

    public static Chess start() {
        byte[] board = new byte[64];
        byte[] back = {ROOK, KNIGHT, BISHOP, QUEEN, KING, BISHOP, KNIGHT, ROOK};
        for (int f = 0; f < 8; f++) {
            board[f] = back[f];
            board[8 + f] = PAWN;
            board[48 + f] = -PAWN;
            // -PAWN is a constant that fits a byte, but -back[f] is an int and needs the cast.
            board[56 + f] = (byte) -back[f];
        }
        return new Chess(board, true, WHITE_SHORT | WHITE_LONG | BLACK_SHORT | BLACK_LONG, -1, 0);
    }

    public boolean whiteToMove() {
        return whiteToMove;
    }

    /** 0–63, negative = black. */
    public int piece(int square) {
        return board[square];
    }

    /** Plies since the last capture or pawn move. */
    public int halfMoves() {
        return halfMoves;
    }

    /** Whether the side to move is in check. */
    public boolean inCheck() {
        return attacked(board, king(board, whiteToMove), !whiteToMove);
    }

    /**
     * Neither side can ever mate: kings alone, with one minor piece between them, or with bishops
     * that all stand on squares of one colour.
     */
    public boolean insufficientMaterial() {
        int minors = 0, knights = 0, bishopColours = 0;
        for (int s = 0; s < 64; s++) {
            switch (Math.abs(board[s])) {
                // Any pawn, rook or queen can still help mate.
                case PAWN, ROOK, QUEEN -> { return false; }
                case KNIGHT -> { minors++; knights++; }
                // Bit 1 for a dark square, bit 2 for a light one; a1 is dark.
                case BISHOP -> { minors++; bishopColours |= (s / 8 + s % 8) % 2 == 0 ? 1 : 2; }
                default -> { }
            }
        }
        // True with at most one knight or bishop in all. Also true when only bishops remain and
        // every one stands on one colour. Bishops on both colours, or two knights, give false.
        return minors <= 1 || (knights == 0 && bishopColours != 3);
    }

    private static int square(int rank, int file) {
        // -1 for a square off the board, which callers treat as the end of a ray.
        return rank < 0 || rank > 7 || file < 0 || file > 7 ? -1 : rank * 8 + file;
    }

    private static int king(byte[] b, boolean white) {
        for (int s = 0; s < 64; s++) if (b[s] == (white ? KING : -KING)) return s;
        return -1;
    }

    /** Whether a piece of the given side attacks the square. */
    private static boolean attacked(byte[] b, int sq, boolean byWhite) {
        // Multiplying a piece by sign makes the attacking side's pieces positive.
        int sign = byWhite ? 1 : -1, r = sq / 8, f = sq % 8;
        // A white pawn attacks from the rank below, a black one from the rank above.
        int pawnRank = r - sign;
        for (int df = -1; df <= 1; df += 2) {
            int s = square(pawnRank, f + df);
            if (s >= 0 && b[s] == sign * PAWN) return true;
        }
        for (int[] d : KNIGHT_STEPS) {
            int s = square(r + d[0], f + d[1]);
            if (s >= 0 && b[s] == sign * KNIGHT) return true;
        }
        for (int[] d : ALL) {
            int s = square(r + d[0], f + d[1]);
            if (s >= 0 && b[s] == sign * KING) return true;
        }
        // On each ray only the first piece counts. Rooks attack along straight rays, bishops along
        // diagonals and queens along both. Adjacent kings and pawns were handled above.
        for (int[] d : ALL) {
            boolean straight = d[0] == 0 || d[1] == 0;
            for (int k = 1; ; k++) {
                int s = square(r + d[0] * k, f + d[1] * k);
                if (s < 0) break;
                if (b[s] == EMPTY) continue;
                int p = b[s] * sign;
                if (p == QUEEN || p == (straight ? ROOK : BISHOP)) return true;
                break;
            }
        }
        return false;
    }

    // ---- moves -----------------------------------------------------------------------------

    /** A move: its squares, the piece a pawn becomes (0 when none), and whether it takes en passant. */
    public static final class Move {
        final int from, to, promotion;
        final boolean enPassant;

        Move(int from, int to, int promotion, boolean enPassant) {
            this.from = from;
            this.to = to;
            this.promotion = promotion;
            this.enPassant = enPassant;
        }

        public int from() {
            return from;
        }

        public int to() {
            return to;
        }

        public int promotion() {
            return promotion;
        }
    }

    private boolean own(byte piece) {
        return whiteToMove ? piece > 0 : piece < 0;
    }

    private boolean enemy(byte piece) {
        return whiteToMove ? piece < 0 : piece > 0;
    }

    /** Every legal move, in a new list the caller may change. */
    public List<Move> legalMoves() {
        List<Move> moves = new ArrayList<>();
        for (Move m : pseudoLegal()) {
            // A move that leaves the mover's own king attacked is not legal: this covers pins and
            // escaping check alike.
            byte[] b = after(m);
            // king is searched on the new board, so a king move is tested on the square it went
            // to.
            if (!attacked(b, king(b, whiteToMove), !whiteToMove)) moves.add(m);
        }
        return moves;
    }

    /** The moves the pieces can make, before the check of the mover's own king. */
    private List<Move> pseudoLegal() {
        List<Move> out = new ArrayList<>();
        int forward = whiteToMove ? 1 : -1;
        for (int s = 0; s < 64; s++) {
            byte piece = board[s];
            if (!own(piece)) continue;
            int r = s / 8, f = s % 8;
            switch (Math.abs(piece)) {
                case PAWN -> {
                    int one = square(r + forward, f);
                    if (one >= 0 && board[one] == EMPTY) {
                        pawnMove(s, one, false, out);
                        // Two steps only from the pawn's own second rank, through an empty square.
                        int two = square(r + 2 * forward, f);
                        // The rank is 1 or 6 here, so two is always on the board and needs no -1
                        // test.
                        if (r == (whiteToMove ? 1 : 6) && board[two] == EMPTY) pawnMove(s, two, false, out);
                    }
                    for (int df = -1; df <= 1; df += 2) {
                        int t = square(r + forward, f + df);
                        if (t < 0) continue;
                        if (enemy(board[t])) pawnMove(s, t, false, out);
                        else if (t == enPassant) pawnMove(s, t, true, out);
                    }
                }
                case KNIGHT -> steps(s, KNIGHT_STEPS, out);
                case BISHOP -> slides(s, DIAGONAL, out);
                case ROOK -> slides(s, STRAIGHT, out);
                case QUEEN -> slides(s, ALL, out);
                // Only the mover's own pieces reach the switch, so this case is the king.
                default -> {
                    steps(s, ALL, out);
                    castles(s, out);
                }
            }
        }
        return out;
    }

    private void pawnMove(int from, int to, boolean enPassant, List<Move> out) {
        // A pawn reaching rank 0 or 7 yields four moves, one per entry of PROMOTIONS. En passant
        // never lands there.
        if (to / 8 == 0 || to / 8 == 7) {
            for (byte p : PROMOTIONS) out.add(new Move(from, to, p, false));
        } else {
            out.add(new Move(from, to, 0, enPassant));
        }
    }

    private void steps(int from, int[][] directions, List<Move> out) {
        for (int[] d : directions) {
            int t = square(from / 8 + d[0], from % 8 + d[1]);
            // Onto an empty square or an enemy piece.
            if (t >= 0 && !own(board[t])) out.add(new Move(from, t, 0, false));
        }
    }

    private void slides(int from, int[][] directions, List<Move> out) {
        for (int[] d : directions) {
            for (int k = 1; ; k++) {
                int t = square(from / 8 + d[0] * k, from % 8 + d[1] * k);
                if (t < 0 || own(board[t])) break;
                out.add(new Move(from, t, 0, false));
                if (board[t] != EMPTY) break; // a capture ends the ray
            }
        }
    }

    /**
     * Castling, while the right is kept: the squares between king and rook empty, and the king
     * not in check nor passing an attacked square. The square it lands on is checked with every
     * other move in legalMoves.
     */
    private void castles(int from, List<Move> out) {
        int home = whiteToMove ? 4 : 60;
        // The rook itself is never looked for. The rights stand for it, since play clears a right
        // whenever that corner is left or taken.
        if (from != home || attacked(board, home, !whiteToMove)) return;
        int shortRight = whiteToMove ? WHITE_SHORT : BLACK_SHORT;
        int longRight = whiteToMove ? WHITE_LONG : BLACK_LONG;
        if ((castling & shortRight) != 0 && board[home + 1] == EMPTY && board[home + 2] == EMPTY
                && !attacked(board, home + 1, !whiteToMove)) {
            out.add(new Move(home, home + 2, 0, false));
        }
        // Long castling needs the knight's square empty too, though the king does not cross it.
        if ((castling & longRight) != 0 && board[home - 1] == EMPTY && board[home - 2] == EMPTY
                && board[home - 3] == EMPTY && !attacked(board, home - 1, !whiteToMove)) {
            out.add(new Move(home, home - 2, 0, false));
        }
    }

    /** The board after a move. */
    private byte[] after(Move m) {
        // Cloned so this position stays as it was.
        byte[] b = board.clone();
        byte piece = b[m.from];
        b[m.from] = EMPTY;
        b[m.to] = m.promotion != 0 ? (byte) (whiteToMove ? m.promotion : -m.promotion) : piece;
        // The pawn taken en passant stands beside the mover, on the rank it left.
        if (m.enPassant) b[m.from / 8 * 8 + m.to % 8] = EMPTY;
        if (Math.abs(piece) == KING && Math.abs(m.to - m.from) == 2) {
            // The rook jumps to the square the king crossed.
            int rook = m.to > m.from ? m.from + 3 : m.from - 4;
            b[(m.from + m.to) / 2] = b[rook];
            b[rook] = EMPTY;
        }
        return b;
    }

    public Chess play(Move m) {
        byte[] b = after(m);
        int rights = castling;
        // Moving the king or a rook, or taking a rook at home, gives up that castling for good.
        for (int s : new int[]{m.from, m.to}) {
            if (s == 4) rights &= ~(WHITE_SHORT | WHITE_LONG);
            if (s == 7) rights &= ~WHITE_SHORT;
            if (s == 0) rights &= ~WHITE_LONG;
            if (s == 60) rights &= ~(BLACK_SHORT | BLACK_LONG);
            if (s == 63) rights &= ~BLACK_SHORT;
            if (s == 56) rights &= ~BLACK_LONG;
        }
        // Read from this board, not b, where the origin square is already empty.
        boolean pawn = Math.abs(board[m.from]) == PAWN;
        // A double step from e2 (12) to e4 (28) leaves 20, e3, as the en-passant square.
        int skipped = pawn && Math.abs(m.to - m.from) == 16 ? (m.from + m.to) / 2 : -1;
        // A capture is seen on the old board. En passant lands on an empty square but resets
        // anyway as a pawn move.
        boolean reset = pawn || board[m.to] != EMPTY;
        return new Chess(b, !whiteToMove, rights, skipped, reset ? 0 : halfMoves + 1);
    }

    /**
     * The legal move a text names, or null. Check and comment marks are ignored; castling may be
     * written with O, 0 or o, a promotion with or without its "=", and a capture's "x" or a fuller
     * origin than needed are accepted. Null unless exactly one legal move fits.
     */
    public Move find(String text) {
        if (text == null) return null;
        // These marks are removed wherever they stand in the text, not only at its end.
        String t = text.replaceAll("[+#!?]", "").trim();
        Matcher castle = CASTLE.matcher(t);
        if (castle.matches()) {
            int home = whiteToMove ? 4 : 60;
            int to = castle.group(2) == null ? home + 2 : home - 2;
            for (Move m : legalMoves()) {
                if (m.from == home && m.to == to && Math.abs(board[home]) == KING) return m;
            }
            return null;
        }
        Matcher n = MOVE.matcher(t);
        if (!n.matches()) return null;
        int type = n.group(1) == null ? PAWN : LETTERS.indexOf(n.group(1)) + 1;
        // "e4" gives ('4' - '1') * 8 + ('e' - 'a') = 3 * 8 + 4 = 28.
        int to = (n.group(4).charAt(1) - '1') * 8 + (n.group(4).charAt(0) - 'a');
        int promotion = n.group(5) == null ? 0 : LETTERS.indexOf(n.group(5)) + 1;
        Move found = null;
        int matches = 0;
        for (Move m : legalMoves()) {
            // A move to the last rank needs its promotion letter. Without one, promotion 0 matches
            // none of the four promotion moves.
            if (m.to != to || Math.abs(board[m.from]) != type || m.promotion != promotion) continue;
            if (n.group(2) != null && m.from % 8 != n.group(2).charAt(0) - 'a') continue;
            if (n.group(3) != null && m.from / 8 != n.group(3).charAt(0) - '1') continue;
            found = m;
            matches++;
        }
        // Null when the text fits no legal move or several, as with "Nd2" while two knights can go
        // there.
        return matches == 1 ? found : null;
    }

    /** The move in standard algebraic notation, the one form every side stores and sends. */
    public String san(Move m) {
        int type = Math.abs(board[m.from]);
        StringBuilder sb = new StringBuilder();
        if (type == KING && Math.abs(m.to - m.from) == 2) {
            sb.append(m.to > m.from ? "O-O" : "O-O-O");
        } else {
            // En passant captures onto an empty square, so the flag counts too.
            boolean capture = board[m.to] != EMPTY || m.enPassant;
            if (type == PAWN) {
                if (capture) sb.append(name(m.from).charAt(0));
            } else {
                sb.append(LETTERS.charAt(type - 1));
                // Disambiguation looks only at other legal moves of the same kind of piece to the
                // same square: the file when it tells them apart, else the rank, else both.
                boolean other = false, sameFile = false, sameRank = false;
                for (Move o : legalMoves()) {
                    if (o.to != m.to || o.from == m.from || Math.abs(board[o.from]) != type) continue;
                    other = true;
                    sameFile |= o.from % 8 == m.from % 8;
                    sameRank |= o.from / 8 == m.from / 8;
                }
                // Knights b1 and f1 both to d2 give "Nbd2". Rooks a1 and a5 both to a3 share the
                // file and give "R1a3". When others share both file and rank, both letters are
                // written.
                if (other && (!sameFile || sameRank)) sb.append(name(m.from).charAt(0));
                if (sameFile) sb.append(name(m.from).charAt(1));
            }
            if (capture) sb.append('x');
            sb.append(name(m.to));
            if (m.promotion != 0) sb.append('=').append(LETTERS.charAt(m.promotion - 1));
        }
        Chess next = play(m);
        // Mate when the opponent, now to move, has no legal move.
        if (next.inCheck()) sb.append(next.legalMoves().isEmpty() ? '#' : '+');
        return sb.toString();
    }

    private static String name(int square) {
        return "" + (char) ('a' + square % 8) + (char) ('1' + square / 8);
    }

    /**
     * What makes two positions the same for repetition: the board, the side to move, the castling
     * rights, and the en-passant square only while taking there is legal.
     */
    private String key() {
        // ISO-8859-1 maps each byte to one char, so the board gives 64 chars, and negative bytes
        // become chars 128 to 255. Castling 0 to 15 becomes 'A' to 'P', and the en-passant square
        // is appended as a number.
        int ep = -1;
        if (enPassant >= 0) for (Move m : legalMoves()) if (m.enPassant) ep = enPassant;
        return new String(board, StandardCharsets.ISO_8859_1) + (whiteToMove ? 'w' : 'b')
                + (char) ('A' + castling) + ep;
    }

    /**
     * Replays moves in any form find accepts, returning the position they produce with the
     * positions seen on the way, or null if any of them is illegal.
     */
    public static final class Replay {
        public final Chess position;
        private final List<String> seen;

        private Replay(Chess position, List<String> seen) {
            this.position = position;
            this.seen = seen;
        }

        public static Replay of(List<String> moves) {
            Chess c = Chess.start();
            List<String> seen = new ArrayList<>();
            // The start counts as seen, so returning to it is a repetition.
            seen.add(c.key());
            for (String text : moves) {
                Move m = c.find(text);
                // The first text find rejects stops the whole replay.
                if (m == null) return null;
                c = c.play(m);
                seen.add(c.key());
            }
            return new Replay(c, seen);
        }

        public boolean checkmate() {
            return position.inCheck() && position.legalMoves().isEmpty();
        }

        public boolean stalemate() {
            return !position.inCheck() && position.legalMoves().isEmpty();
        }

        /** A draw without anyone asking: no mate possible, 75 moves each, or a fivefold repetition. */
        public boolean automaticDraw() {
            // 150 plies is 75 moves each.
            return position.insufficientMaterial() || position.halfMoves >= 150 || repetitions() >= 5;
        }

        /** A draw either side may claim: 50 moves each, or a threefold repetition. */
        public boolean claimableDraw() {
            // 100 plies is 50 moves each.
            return position.halfMoves >= 100 || repetitions() >= 3;
        }

        private int repetitions() {
            // seen always holds at least the start, and the count includes the current position
            // itself.
            String now = seen.get(seen.size() - 1);
            int n = 0;
            for (String k : seen) if (k.equals(now)) n++;
            return n;
        }
    }
}
