package nl.norlavo.wisp.game;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Go rules on nine, thirteen or nineteen square boards with Chinese scoring.
 *
 * <p>A position is fully described by the moves played so far. Replaying
 * them rejects any move that recreates a board position seen earlier in
 * the game.
 *
 * <p>Coordinates name the X line (A to H, J to T, skipping I) followed by
 * the Y line.
 */
public final class Go {
    static final byte EMPTY = 0;
    static final byte BLACK = 1;
    static final byte WHITE = 2;

    public static final String PASS = "pass";

    // I is skipped, as on a printed board.
    private static final String COLUMNS = "ABCDEFGHJKLMNOPQRST";

    // Chinese scoring: territory plus stones, with komi for white.
    public static final double KOMI = 7.5;

    public final int size;
    /**
     * Row-major layout: point p sits at column p % size and row p / size, so on a 9 board D4 is 3
     * * 9 + 3 = 30.
     */
    private final byte[] points; // index = y * size + x
    private final boolean blackToMove;

    private Go(int size, byte[] points, boolean blackToMove) {
        this.size = size;
        this.points = points;
        this.blackToMove = blackToMove;
    }

    /**
     * Only 9, 13 and 19 are accepted; any other size throws rather than building an oddly shaped
     * board.
     */
    public static Go empty(int size) {
        if (size != 9 && size != 13 && size != 19) {
            throw new IllegalArgumentException("size " + size);
        }
        return new Go(size, new byte[size * size], true);
    }

    /**
     * Anything other than "13x13" or "19x19", null included, falls back to a nine board.
     */
    public static int sizeOf(String board) {
        return "13x13".equals(board) ? 13 : "19x19".equals(board) ? 19 : 9;
    }

    public boolean blackToMove() {
        return blackToMove;
    }

    public int stone(int column, int row) {
        return points[row * size + column];
    }

    /** The point named by a coordinate such as "D4", or -1. */
    public int point(String name) {
        // A name is one column letter followed by one or two digits, so anything shorter than two
        // or longer than three characters cannot match.
        if (name == null || name.length() < 2 || name.length() > 3) {
            return -1;
        }
        int column = COLUMNS.indexOf(Character.toUpperCase(name.charAt(0)));
        // COLUMNS holds nineteen letters, so on smaller boards the letters past the edge are
        // rejected here.
        if (column < 0 || column >= size) {
            return -1;
        }
        String row = name.substring(1);
        // The digit pattern rules out a leading zero and a row of zero, so the parsed row is never
        // negative.
        if (!row.matches("[1-9]\\d?")) {
            return -1;
        }
        int r = Integer.parseInt(row) - 1;
        // Rows above the board are refused, for example "A14" on a thirteen board.
        return r < size ? r * size + column : -1;
    }

    public String name(int point) {
        // Callers must pass a point on this board; a negative point or one past the end is not
        // checked here.
        return "" + COLUMNS.charAt(point % size) + (point / size + 1);
    }

    public String name(int column, int row) {
        return name(row * size + column);
    }

    private List<Integer> neighbours(int p) {
        List<Integer> out = new ArrayList<>(4);
        int c = p % size, r = p / size;
        if (c > 0) out.add(p - 1);
        if (c < size - 1) out.add(p + 1);
        if (r > 0) out.add(p - size);
        if (r < size - 1) out.add(p + size);
        return out;
    }

    /** The group containing {@code p}, as a set of points. */
    Set<Integer> group(byte[] b, int p) {
        Set<Integer> seen = new HashSet<>();
        Deque<Integer> todo = new ArrayDeque<>();
        todo.add(p);
        seen.add(p);
        while (!todo.isEmpty()) {
            int q = todo.poll();
            for (int n : neighbours(q)) {
                if (b[n] == b[p] && seen.add(n)) {
                    todo.add(n);
                }
            }
        }
        return seen;
    }

    private boolean hasLiberty(byte[] b, Set<Integer> group) {
        for (int q : group) {
            for (int n : neighbours(q)) {
                if (b[n] == EMPTY) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Plays at a point, returning the new position or null if illegal. */
    public Go play(int p) {
        // Refuses off-board points, including the -1 that point() returns for a bad name, and
        // occupied points.
        if (p < 0 || p >= points.length || points[p] != EMPTY) {
            return null;
        }
        byte me = blackToMove ? BLACK : WHITE;
        byte them = blackToMove ? WHITE : BLACK;
        byte[] b = points.clone();
        b[p] = me;

        // Capture first, then check our own group has air. Done in the
        // other order you end up treating capturing into atari as suicide.
        for (int n : neighbours(p)) {
            if (b[n] == them) {
                Set<Integer> g = group(b, n);
                if (!hasLiberty(b, g)) {
                    for (int q : g) {
                        b[q] = EMPTY;
                    }
                }
            }
        }
        // Reached only after captures are removed, so a move that takes the last liberty of an
        // enemy group is legal even if it had none of its own before.
        if (!hasLiberty(b, group(b, p))) {
            return null;
        }
        return new Go(size, b, !blackToMove);
    }

    public Go pass() {
        // The board is copied so that the old and new positions never share an array.
        return new Go(size, points.clone(), !blackToMove);
    }

    private String key() {
        // Each byte becomes one character, giving a one-to-one key per board for the repetition
        // check. Side to move is not part of it.
        return new String(points, StandardCharsets.ISO_8859_1);
    }

    /**
     * Replays coordinate moves, returning the position they produce or
     * null if any of them is illegal or repeats an earlier position.
     */
    public static final class Replay {
        public final Go position;
        private final Set<String> seen;

        private Replay(Go position, Set<String> seen) {
            this.position = position;
            this.seen = seen;
        }

        public static Replay of(int size, List<String> moves) {
            Replay r = new Replay(Go.empty(size), new HashSet<>());
            // The empty starting board counts as seen, so no sequence may return to it.
            r.seen.add(r.position.key());
            for (String m : moves) {
                r = r.then(m);
                if (r == null) {
                    return null;
                }
            }
            return r;
        }

        public Replay then(String move) {
            if (PASS.equalsIgnoreCase(move)) {
                // A pass adds no key and shares the set, since it leaves the board unchanged.
                return new Replay(position.pass(), seen);
            }
            Go next = position.play(position.point(move));
            if (next == null || seen.contains(next.key())) {
                return null;
            }
            // The set is copied so that a rejected or abandoned branch never alters the history of
            // this replay.
            Set<String> s = new HashSet<>(seen);
            s.add(next.key());
            return new Replay(next, s);
        }

        /** The canonical name of a legal move, or null. */
        public String canonical(String move) {
            if (PASS.equalsIgnoreCase(move)) {
                return PASS;
            }
            int p = position.point(move);
            // Returns the name in upper case through name(), so "d4" and "D4" become the same
            // string.
            return p >= 0 && then(move) != null ? position.name(p) : null;
        }
    }

    /**
     * The points removed by the dead stones at the given coordinates.
     * Returns null if a coordinate is off the board or points at an
     * empty point.
     */
    public Set<Integer> deadStones(Collection<String> oneStonePerGroup) {
        Set<Integer> dead = new HashSet<>();
        for (String name : oneStonePerGroup) {
            int p = point(name);
            // Any bad mark makes the whole result null rather than a partial set.
            if (p < 0 || points[p] == EMPTY) {
                return null;
            }
            dead.addAll(group(points, p));
        }
        return dead;
    }

    /**
     * The same dead stones, named by the first point of each group in
     * row-major order, so that different marks of the same groups compare
     * equal. Null if any mark is invalid.
     */
    public List<String> canonicalDead(Collection<String> oneStonePerGroup) {
        Set<Integer> dead = deadStones(oneStonePerGroup);
        if (dead == null) {
            return null;
        }
        List<Integer> firsts = new ArrayList<>();
        Set<Integer> done = new HashSet<>();
        // Scanning in row-major order makes each group's first point its lowest index, so the
        // output is the same whatever stone of a group was marked.
        for (int p = 0; p < points.length; p++) {
            if (dead.contains(p) && !done.contains(p)) {
                done.addAll(group(points, p));
                firsts.add(p);
            }
        }
        List<String> out = new ArrayList<>();
        for (int p : firsts) {
            out.add(name(p));
        }
        return out;
    }

    /**
     * Chinese score with the given dead stones removed. Positive means black
     * is ahead; komi is white's. An empty region counts as territory for
     * whoever alone reaches it, and for nobody if both or neither do.
     */
    public double score(Set<Integer> dead) {
        byte[] b = points.clone();
        // Removed stones become empty and are then counted as territory by whoever surrounds them.
        for (int p : dead) {
            b[p] = EMPTY;
        }
        int black = 0, white = 0;
        boolean[] counted = new boolean[b.length];
        for (int p = 0; p < b.length; p++) {
            if (b[p] == BLACK) {
                black++;
            } else if (b[p] == WHITE) {
                white++;
            } else if (!counted[p]) {
                Set<Integer> region = group(b, p);
                boolean touchesBlack = false, touchesWhite = false;
                for (int q : region) {
                    counted[q] = true;
                    for (int n : neighbours(q)) {
                        if (b[n] == BLACK) touchesBlack = true;
                        if (b[n] == WHITE) touchesWhite = true;
                    }
                }
                // A region touching both colours, or neither on an empty board, scores for nobody.
                if (touchesBlack && !touchesWhite) black += region.size();
                if (touchesWhite && !touchesBlack) white += region.size();
            }
        }
        return black - white - KOMI;
    }

    public static String result(double score) {
        double abs = Math.abs(score);
        // Whole numbers print without a decimal, others with one, so 7.5 gives "7.5" and 3.0 gives
        // "3".
        String n = abs == Math.floor(abs) ? String.valueOf((long) abs)
            : String.format(Locale.ROOT, "%.1f", abs);
        // A score of exactly zero reads as a white win; with a half-point komi and whole-point
        // counts it cannot arise.
        return (score > 0 ? "B+" : "W+") + n;
    }
}
