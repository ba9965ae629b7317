package nl.norlavo.wisp.game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * International draughts on a 10×10 board.
 *
 * <ul>
 *   <li><b>Captures are forced.</b> When several captures are available, only the moves that take
 *       the most pieces are legal.</li>
 *   <li><b>Promotion happens at the end of the move.</b> A man whose move ends on the far row
 *       becomes a king.</li>
 * </ul>
 *
 * Numbering is the conventional one: dark squares 1–50 reading row by row top to bottom, black's men
 * starting on 1–20 and marching down the board towards 46–50 to be crowned, white's starting on 31–50
 * marching up to 1–5. Row 0 is board row 0; column within a row is given by {@link #column}.
 */
public final class Draughts {

    /**
     * Only the 50 dark squares are stored. Square n lives at board[n-1].
     */
    public static final int SQUARES = 50;

    /**
     * This counts consecutive plies of non-capturing king moves by either side. Reaching 50 is a
     * draw.
     */
    static final int KING_MOVES_DRAW = 50;

    static final byte EMPTY = 0, WHITE_MAN = 1, WHITE_KING = 2, BLACK_MAN = -1, BLACK_KING = -2;

    // row delta, column delta
    private static final int[][] DIRECTIONS = {{-1, -1}, {-1, 1}, {1, -1}, {1, 1}};

    /**
     * This is written as the first byte of toBytes. fromBytes rejects any other value.
     */
    private static final byte STATE_VERSION = 0;

    private final byte[] board;
    private final boolean whiteToMove;
    private final int kingMoves;

    private Draughts(byte[] board, boolean whiteToMove, int kingMoves) {
        this.board = board;
        this.whiteToMove = whiteToMove;
        this.kingMoves = kingMoves;
    }

    public static Draughts start() {
        byte[] board = new byte[SQUARES];
        // Indices 0–19 are squares 1–20 and indices 30–49 are squares 31–50. White moves first.
        for (int i = 0; i < 20; i++) board[i] = BLACK_MAN;
        for (int i = 30; i < SQUARES; i++) board[i] = WHITE_MAN;
        return new Draughts(board, true, 0);
    }

    /**
     * Builds a position from whitespace-separated groups: a piece letter ({@code w}, {@code W},
     * {@code b}, {@code B}), one separator character, then comma-separated square numbers.
     */
    static Draughts of(String pieces, boolean whiteToMove) {
        byte[] board = new byte[SQUARES];
        for (String group : pieces.trim().split("\\s+")) {
            if (group.isEmpty()) continue;
            byte piece = switch (group.charAt(0)) {
                case 'w' -> WHITE_MAN;
                case 'W' -> WHITE_KING;
                case 'b' -> BLACK_MAN;
                case 'B' -> BLACK_KING;
                default -> throw new IllegalArgumentException(group);
            };
            // substring(2) skips the letter and the single separator character, for example
            // "w:31,32". A square outside 1–50 throws.
            for (String square : group.substring(2).split(",")) {
                board[Integer.parseInt(square) - 1] = piece;
            }
        }
        return new Draughts(board, whiteToMove, 0);
    }

    public boolean whiteToMove() {
        return whiteToMove;
    }

    /** 1–50, negative = black. */
    public int piece(int square) {
        return board[square - 1];
    }

    static int row(int square) {
        return (square - 1) / 5;
    }

    /**
     * Example: square 1 (row 0, index 0) maps to column 1, and square 6 (row 1, index 0) maps to
     * column 0.
     */
    static int column(int square) {
        int row = row(square), index = (square - 1) % 5;
        // Even rows hold dark squares on the odd columns, odd rows on the even ones.
        return row % 2 == 0 ? 2 * index + 1 : 2 * index;
    }

    /** Public views of the number/coordinate mapping. */
    public static int rowOf(int square) {
        return row(square);
    }

    public static int columnOf(int square) {
        return column(square);
    }

    public static int squareAt(int row, int column) {
        return square(row, column);
    }

    static int square(int row, int column) {
        // This returns 0 for a square off the board or a light square. Callers treat 0 as the end
        // of a ray.
        if (row < 0 || row > 9 || column < 0 || column > 9 || (row + column) % 2 == 0) return 0;
        // Example: row 1, column 0 gives 5 + 0 + 1 = 6, which is the inverse of column().
        return row * 5 + column / 2 + 1;
    }

    // ---- moves -----------------------------------------------------------------------------

    /**
     * A complete move as played on the board — every square it passes through, every square it takes.
     */
    public static final class Move {
        private final int[] path;
        private final int[] captured;

        Move(int[] path, int[] captured) {
            this.path = path;
            this.captured = captured;
        }

        public int from() {
            return path[0];
        }

        public int to() {
            return path[path.length - 1];
        }

        public int[] path() {
            return path.clone();
        }

        public int[] captured() {
            return captured.clone();
        }

        public boolean isCapture() {
            return captured.length > 0;
        }

        public String notation() {
            if (!isCapture()) {
                return path[0] + "-" + path[1];
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < path.length; i++) {
                if (i > 0) sb.append('x');
                sb.append(path[i]);
            }
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            // hashCode uses only the path. Moves with equal paths but different captures share a
            // hash and still compare unequal.
            return o instanceof Move m && Arrays.equals(path, m.path) && Arrays.equals(captured, m.captured);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(path);
        }

        @Override
        public String toString() {
            return notation();
        }
    }

    private boolean own(byte piece) {
        return whiteToMove ? piece > 0 : piece < 0;
    }

    private boolean enemy(byte piece) {
        return whiteToMove ? piece < 0 : piece > 0;
    }

    private static boolean king(byte piece) {
        return piece == WHITE_KING || piece == BLACK_KING;
    }

    public List<Move> legalMoves() {
        List<Move> captures = new ArrayList<>();
        // Captures are collected before quiet moves. Any capture at all makes quiet moves illegal.
        int most = 0;
        for (int s = 1; s <= SQUARES; s++) {
            if (!own(board[s - 1])) continue;
            List<Move> found = new ArrayList<>();
            captures(s, king(board[s - 1]), found);
            // The most-captures rule: keep only what ties for the best.
            for (Move m : found) {
                if (m.captured.length > most) {
                    most = m.captured.length;
                    // A longer capture discards every shorter one collected so far, including
                    // those found from earlier pieces.
                    captures.clear();
                }
                if (m.captured.length == most) captures.add(m);
            }
        }
        if (!captures.isEmpty()) return captures;

        List<Move> moves = new ArrayList<>();
        for (int s = 1; s <= SQUARES; s++) {
            byte piece = board[s - 1];
            if (!own(piece)) continue;
            int r = row(s), c = column(s);
            for (int[] d : DIRECTIONS) {
                // A man steps only forward, which is row -1 for white and row +1 for black.
                if (!king(piece) && d[0] != (whiteToMove ? -1 : 1)) continue;
                for (int k = 1; ; k++) {
                    int t = square(r + d[0] * k, c + d[1] * k);
                    if (t == 0 || board[t - 1] != EMPTY) break;
                    moves.add(new Move(new int[]{s, t}, new int[0]));
                    if (!king(piece)) break; // men do not slide
                }
            }
        }
        return moves;
    }

    /** Every way to take from here, extended piece by piece until nothing more can be taken. */
    private void captures(int from, boolean isKing, List<Move> out) {
        // The mover is lifted off the working board, so a king's ray can pass through its start
        // square and it can land there again.
        byte[] work = board.clone();
        work[from - 1] = EMPTY;
        List<Integer> path = new ArrayList<>();
        path.add(from);
        extend(work, from, isKing, path, new ArrayList<>(), out);
    }

    private void extend(byte[] work, int at, boolean isKing, List<Integer> path, List<Integer> taken, List<Move> out) {
        boolean further = false;
        int r = row(at), c = column(at);
        for (int[] d : DIRECTIONS) {
            // Men and kings both capture in every direction; taken pieces stay on the board
            // until the move is complete and cannot be jumped twice.
            int k = 1, victim = 0;
            for (; ; k++) {
                int t = square(r + d[0] * k, c + d[1] * k);
                if (t == 0) break;
                if (work[t - 1] != EMPTY) {
                    // An enemy piece already taken blocks the ray like any other piece, because
                    // taken pieces are not removed until play().
                    if (enemy(work[t - 1]) && !taken.contains(t)) victim = t;
                    break;
                }
                if (!isKing) break; // men only jump an adjacent piece
            }
            if (victim == 0) continue;
            // Landing anywhere beyond the victim, up to the first occupied square.
            for (int j = k + 1; ; j++) {
                int land = square(r + d[0] * j, c + d[1] * j);
                if (land == 0 || work[land - 1] != EMPTY) break;
                further = true;
                path.add(land);
                taken.add(victim);
                // path and taken are shared lists. Each recursive call is undone right after it
                // returns, so sibling branches see the same state.
                extend(work, land, isKing, path, taken, out);
                taken.remove(taken.size() - 1);
                path.remove(path.size() - 1);
                if (!isKing) break; // men land directly behind the victim
            }
        }
        // Only maximal sequences are recorded. A capture that could go on is never emitted as a
        // shorter move.
        if (!further && !taken.isEmpty()) {
            out.add(new Move(path.stream().mapToInt(Integer::intValue).toArray(),
                    taken.stream().mapToInt(Integer::intValue).toArray()));
        }
    }

    /**
     * Accepts {@code "23-27"} or {@code "23x32"} or the full form {@code "23x32x41"} and matches it
     * against the legal moves.
     */
    public Move find(String notation) {
        if (notation == null) return null;
        // The multiplication sign and an upper-case X are both read as the lower-case x separator.
        String n = notation.trim().replace('×', 'x').replace('X', 'x');
        boolean capture = n.contains("x");
        // The limit of -1 keeps trailing empty parts, so "23-" fails the digit check and is not
        // silently accepted.
        String[] parts = n.split(capture ? "x" : "-", -1);
        if (parts.length < 2 || (!capture && parts.length != 2)) return null;
        int[] squares = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].matches("\\d{1,2}")) return null;
            squares[i] = Integer.parseInt(parts[i]);
            if (squares[i] < 1 || squares[i] > SQUARES) return null;
        }
        // A capture may be written with only its start and end squares; that short form is
        // accepted when exactly one legal capture fits it.
        Move shortForm = null;
        int shortMatches = 0;
        for (Move m : legalMoves()) {
            if (m.isCapture() != capture) continue;
            // An exact full path match takes priority over the short form.
            if (Arrays.equals(m.path, squares)) return m;
            if (capture && squares.length == 2 && m.from() == squares[0] && m.to() == squares[1]) {
                shortForm = m;
                shortMatches++;
            }
        }
        return shortMatches == 1 ? shortForm : null;
    }

    public Draughts play(Move move) {
        byte[] b = board.clone();
        byte piece = b[move.from() - 1];
        b[move.from() - 1] = EMPTY;
        for (int s : move.captured) b[s - 1] = EMPTY;
        int end = move.to();
        // Promotion is tested only on the final square, so a man that passes the crown row partway
        // through a capture stays a man.
        if (piece == WHITE_MAN && row(end) == 0) piece = WHITE_KING;
        if (piece == BLACK_MAN && row(end) == 9) piece = BLACK_KING;
        b[end - 1] = piece;
        // This tests the piece before promotion. A man that is crowned on this move resets the
        // counter.
        boolean kingOnly = king(board[move.from() - 1]) && !move.isCapture();
        return new Draughts(b, !whiteToMove, kingOnly ? kingMoves + 1 : 0);
    }

    public boolean sideToMoveLost() {
        return legalMoves().isEmpty();
    }

    public boolean drawByRule() {
        return kingMoves >= KING_MOVES_DRAW;
    }

    // ---- persistence -----------------------------------------------------------------------

    public byte[] toBytes() {
        byte[] out = new byte[3 + SQUARES];
        out[0] = STATE_VERSION;
        out[1] = (byte) (whiteToMove ? 1 : 0);
        // The counter is clamped to a byte. Any value of 50 or more still reads back as a draw.
        out[2] = (byte) Math.min(kingMoves, 127);
        System.arraycopy(board, 0, out, 3, SQUARES);
        return out;
    }

    public static Draughts fromBytes(byte[] data) {
        if (data == null || data.length != 3 + SQUARES || data[0] != STATE_VERSION)
            throw new IllegalArgumentException("Not a draughts position");
        return new Draughts(Arrays.copyOfRange(data, 3, 3 + SQUARES), data[1] == 1, data[2]);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Draughts d && whiteToMove == d.whiteToMove && kingMoves == d.kingMoves
                && Arrays.equals(board, d.board);
    }

    @Override
    public int hashCode() {
        // kingMoves is left out of the hash. Positions that are equal still share a hash, as
        // required.
        return Arrays.hashCode(board) * 31 + (whiteToMove ? 1 : 0);
    }
}
