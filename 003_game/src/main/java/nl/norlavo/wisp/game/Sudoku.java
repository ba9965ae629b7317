package nl.norlavo.wisp.game;

import java.util.Arrays;

/**
 * Sudoku puzzle generator and grader. A puzzle is generated from a seeded RNG (the {@code Rng} here),
 * so the same seed and level always give the same puzzle.
 */
public final class Sudoku {

    /** A puzzle starts from a full valid board, then has cells blanked under the selected grade. */
    public enum Level {
        EASY("easy", 36),
        NORMAL("normal", 28),
        /**
         * A floor of 0 lets HARD blank every cell that keeps the solution unique, since its loop
         * never stops on the clue count.
         */
        HARD("hard", 0),
        /**
         * BEGINNER comes last, so the seed mix in make gives it ordinal 3 and leaves the seeds of
         * the other three levels unchanged.
         */
        BEGINNER("beginner", 45);

        /** The lowercase word that names this level. */
        public final String word;

        /** The fewest clues the generator may leave on the board at this grade. */
        final int minClues;

        Level(String word, int minClues) {
            this.word = word;
            this.minClues = minClues;
        }

        /** The grade for a picked level word, or {@code null} if it is not one. */
        public static Level byWord(String word) {
            // The match ignores case; a null word matches nothing, so the result is null.
            for (Level l : values()) if (l.word.equalsIgnoreCase(word)) return l;
            return null;
        }
    }

    /** All 27 units (9 rows, 9 columns, 9 boxes) as cell indices. */
    private static final int[][] UNITS = new int[27][9];

    /** The 20 peers of each cell (same row, column or box, itself excluded). */
    private static final int[][] PEERS = new int[81][20];

    /** The three units (row, column, box) that contain each cell, in row/column/box order. */
    private static final int[][] UNITS_OF = new int[81][3];

    static {
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                UNITS[i][j] = i * 9 + j;                                      // row i
                UNITS[9 + i][j] = j * 9 + i;                                  // column i
                UNITS[18 + i][j] = (i / 3 * 3 + j / 3) * 9 + (i % 3) * 3 + j % 3; // box i
            }
        }
        for (int c = 0; c < 81; c++) {
            // The box index is the box row (c / 27) times 3 plus the box column (c % 9 / 3). For
            // example, cell 40 (row 4, column 4) lies in units 4, 13 and 22.
            UNITS_OF[c] = new int[] {c / 9, 9 + c % 9, 18 + ((c / 27 * 3) + (c % 9 / 3))};
            int n = 0;
            for (int o = 0; o < 81; o++) {
                if (o != c && (o / 9 == c / 9 || o % 9 == c % 9
                        || (o / 27 == c / 27 && (o % 9) / 3 == (c % 9) / 3))) {
                    PEERS[c][n++] = o;
                }
            }
        }
    }

    /** The starting grid (0 = empty), and the one full valid solution it leaves out cells of. */
    public final int[] clues;
    public final int[] solution;
    public final Level level;

    private Sudoku(int[] clues, int[] solution, Level level) {
        this.clues = clues;
        this.solution = solution;
        this.level = level;
    }

    /**
     * Generate a puzzle for {@code seed} at the given difficulty. Cells are stripped in a seeded random
     * order, a blank being kept only while the grid still has a unique solution and, below
     * {@link Level#HARD}, is still finished by the level's deduction rules, until the level's clue floor
     * is reached.
     */
    public static Sudoku make(long seed, Level level) {
        // Each level's ordinal plus one scales the constant before it is mixed in, so one seed
        // gives a different board at each level. The plus one keeps EASY (ordinal 0) from leaving
        // the seed unmixed.
        Rng rng = new Rng(seed ^ ((long) (level.ordinal() + 1) * 0x9E3779B97F4A7C15L));
        // A HARD grid is re-rolled while the singles-plus-normal rules can still finish it, up to 20 times.
        for (int attempt = 0;; attempt++) {
            int[] grid = new int[81];
            fill(grid, 0, rng);   // a full valid board, the solution we strip cells from
            int[] puzzle = grid.clone();
            int[] cells = shuffled(rng);
            int clues = 81;
            // Each cell is tried once, so the result may keep more clues than minClues when no
            // further blank still passes the checks.
            for (int c : cells) {
                if (clues <= level.minClues) break;
                int saved = puzzle[c];
                puzzle[c] = 0;
                // A cap of 2 is enough to tell a unique puzzle from one with several solutions,
                // and it stops the search early.
                boolean blankable = solutions(puzzle, 2) == 1
                        && (level == Level.HARD || solvesWith(puzzle, level == Level.NORMAL));
                if (blankable) {
                    clues--;
                } else {
                    // Restoring the digit keeps the puzzle unique and within the level's rules for
                    // the cells that follow.
                    puzzle[c] = saved;
                }
            }
            if (level == Level.HARD && solvesWith(puzzle, true) && attempt < 20) {
                continue;
            }
            return new Sudoku(puzzle, grid, level);
        }
    }

    /** Whether {@code grid} (a 0 = empty board) is exactly the solution. */
    public boolean solved(int[] grid) {
        // A grid counts as solved only when all 81 cells match this stored solution.
        return Arrays.equals(grid, solution);
    }

    /** Whether {@code a} and {@code b} (cell indices, 0..80) share a row, column or box and so conflict. */
    public static boolean sees(int a, int b) {
        // A cell is not its own peer, so sees(a, a) is false.
        for (int p : PEERS[a]) if (p == b) return true;
        return false;
    }

    // ---- generation -------------------------------------------------------------------------

    /** Fill the next empty cell, trying digits in seeded random order; true once a valid board is complete. */
    private static boolean fill(int[] g, int at, Rng rng) {
        if (at == 81) return true;
        int[] digits = {1, 2, 3, 4, 5, 6, 7, 8, 9};
        // Fisher-Yates with Rng.below for the random index.
        for (int i = 8; i > 0; i--) {
            int j = rng.below(i + 1);
            int t = digits[i]; digits[i] = digits[j]; digits[j] = t;
        }
        for (int d : digits) {
            // Cells after at are still 0, and no digit is 0, so the check only compares against
            // digits already placed.
            if (allowed(g, at, d)) {
                g[at] = d;
                if (fill(g, at + 1, rng)) return true;
            }
        }
        // Resetting to 0 before backtracking keeps later allowed checks from seeing a stale digit.
        g[at] = 0;
        return false;
    }

    /** Whether {@code d} can sit at {@code cell} in {@code g} (no conflict in its row, column, or box). */
    private static boolean allowed(int[] g, int cell, int d) {
        for (int p : PEERS[cell]) if (g[p] == d) return false;
        return true;
    }

    /** The 0..80 cell indices in a Fisher-Yates order drawn with {@link Rng#below}. */
    private static int[] shuffled(Rng rng) {
        int[] order = new int[81];
        for (int i = 0; i < 81; i++) order[i] = i;
        for (int i = 80; i > 0; i--) {
            int j = rng.below(i + 1);
            int t = order[i]; order[i] = order[j]; order[j] = t;
        }
        return order;
    }

    /** How many solutions {@code puzzle} has, capped at {@code cap}. */
    static int solutions(int[] puzzle, int cap) {
        return count(puzzle.clone(), cap);
    }

    /**
     * MRV backtracking: place into the empty cell with the fewest candidates, and count the complete
     * boards under it, stopping once the running count reaches {@code cap}.
     */
    private static int count(int[] g, int cap) {
        // Pick the empty cell with the fewest candidates (MRV), or stop if none is empty: a filled
        // grid is one solution, and a cell with zero candidates is a dead end (no solutions under it).
        int best = -1, bestMask = 0, fewest = 10;
        for (int c = 0; c < 81; c++) {
            if (g[c] != 0) continue;
            int mask = candidates(g, c);
            int n = Integer.bitCount(mask);
            // The search returns at once here, even if other cells have not been scanned yet.
            if (n == 0) return 0;          // a contradiction: no solutions down this path
            // A cell with a single candidate cannot be beaten, so the scan stops there.
            if (n < fewest) { fewest = n; best = c; bestMask = mask; if (n == 1) break; }
        }
        if (best < 0) return 1;            // no empty cell left: a complete board
        int found = 0;
        // Passing cap - found down the recursion keeps the total across all branches at or below
        // cap.
        for (int d = 1; d <= 9 && found < cap; d++) {
            if ((bestMask & (1 << d)) != 0) {
                g[best] = d;
                found += count(g, cap - found);
            }
        }
        // The cell is cleared before returning, so the caller's grid is left as it was.
        g[best] = 0;
        return found;
    }

    /** Bitmask (bit d = digit d) of the digits legal at {@code c}: 1..9 minus those already in its row, column, or box. */
    private static int candidates(int[] g, int c) {
        int used = 0;
        // Empty peers set bit 0, which the mask below drops along with bits 10 and up.
        for (int p : PEERS[c]) used |= (1 << g[p]);
        // 0b1111111110 keeps bits 1..9. For example, if the peers hold only 5 and 7, the result is
        // 0b1101011110.
        return (~used) & 0b1111111110;
    }

    /** Whether {@code puzzle} is solvable by naked/hidden singles, optionally the pointing and naked-pair rules too ({@code norm}). */
    static boolean solvesWith(int[] puzzle, boolean norm) {
        int[] g = puzzle.clone();
        // cand[c] = bitmask (bit d = digit d) of digits still possible at c.
        int[] cand = new int[81];
        // Filled cells get no candidates, so the rules below never act on them.
        for (int c = 0; c < 81; c++) cand[c] = g[c] != 0 ? 0 : candidates(g, c);
        // The loop runs until a full pass makes no progress. Singles are tried first, so the
        // pruning rules run only when no single is left.
        while (singles(g, cand) || (norm && (pointing(cand) || nakedPairs(cand)))) {
            // repeat until no rule makes progress
        }
        for (int v : g) if (v == 0) return false;
        return true;
    }

    /** One pass of naked and hidden singles; true if it filled a cell. */
    private static boolean singles(int[] g, int[] cand) {
        // Naked single: a cell with exactly one candidate left.
        for (int c = 0; c < 81; c++) {
            if (g[c] == 0 && Integer.bitCount(cand[c]) == 1) {
                // A single set bit d gives d as its trailing-zero count.
                place(g, cand, c, Integer.numberOfTrailingZeros(cand[c]));
                return true;
            }
        }
        // Hidden single: a digit that can go in only one cell of some unit.
        for (var unit : UNITS) {
            for (int d = 1; d <= 9; d++) {
                int cellAt = -1, seen = 0;
                for (int c : unit) {
                    if (g[c] == 0 && (cand[c] & (1 << d)) != 0) { seen++; cellAt = c; }
                }
                // If seen is 0, the digit is either already placed in the unit or the grid is
                // contradictory; neither case places anything.
                if (seen == 1) {
                    place(g, cand, cellAt, d);
                    return true;
                }
            }
        }
        return false;
    }

    /** Put {@code d} at {@code c} and strike it from the candidates of every peer. */
    private static void place(int[] g, int[] cand, int c, int d) {
        g[c] = d;
        cand[c] = 0;
        // Striking the digit from the peers keeps cand in step with g, which the singles and pair
        // rules rely on.
        for (int p : PEERS[c]) cand[p] &= ~(1 << d);
    }

    /** One pass of the pointing rule: a digit confined to one row/column within a box strikes the rest of that row/column; true if it pruned. */
    private static boolean pointing(int[] cand) {
        boolean pruned = false;
        // A digit in a box's cells that sit in a line (a row or column), and nowhere else in the
        // box, is struck from the rest of the line; a digit in a line's cells that sit in the box,
        // and no other place in the line, is struck from the rest of the box.
        for (int u = 18; u < 27; u++) {           // each box
            for (int v = 0; v < 18; v++) {        // each line (row or column)
                int[] cross = new int[9];
                int cn = 0;
                for (int c : UNITS[u]) if (contains(UNITS[v], c)) cross[cn++] = c;   // the box & line crossing
                // A row or column that does not pass through the box shares no cells with it.
                if (cn == 0) continue;
                for (int d = 1; d <= 9; d++) {
                    int bit = 1 << d;
                    boolean inCross = false, outCrossBox = false, outCrossLine = false;
                    for (int c : UNITS[u]) if ((cand[c] & bit) != 0) { if (contains(cross, cn, c)) inCross = true; else outCrossBox = true; }
                    for (int c : UNITS[v]) if ((cand[c] & bit) != 0 && !contains(cross, cn, c)) outCrossLine = true;
                    // If the crossing holds no candidate for d, the rule says nothing about that
                    // digit.
                    if (!inCross) continue;
                    if (!outCrossBox && outCrossLine) {   // the digit is confined to the line within the box
                        for (int c : UNITS[v]) if (!contains(cross, cn, c)) { cand[c] &= ~bit; pruned = true; }
                    } else if (!outCrossLine && outCrossBox) { // the digit is confined to the box within the line
                        for (int c : UNITS[u]) if (!contains(cross, cn, c)) { cand[c] &= ~bit; pruned = true; }
                    }
                }
            }
        }
        return pruned;
    }

    /** One pass of the naked-pair rule: two cells in a unit with the same two candidates rule them out of the rest of that unit; true if it pruned. */
    private static boolean nakedPairs(int[] cand) {
        boolean pruned = false;
        for (var unit : UNITS) {
            for (int i = 0; i < 9; i++) {
                int a = unit[i];
                if (Integer.bitCount(cand[a]) != 2) continue;
                for (int j = i + 1; j < 9; j++) {
                    int b = unit[j];
                    // Only cells with the exact same two-digit mask form a pair.
                    if (cand[b] != cand[a]) continue;
                    for (int c : unit) {   // strike the pair's digits out of every other cell
                        // The pair's own two cells are skipped, so they keep their candidates.
                        if (c != a && c != b && (cand[c] & cand[a]) != 0) {
                            cand[c] &= ~cand[a];
                            pruned = true;
                        }
                    }
                }
            }
        }
        return pruned;
    }

    private static boolean contains(int[] cells, int c) { return contains(cells, cells.length, c); }

    private static boolean contains(int[] cells, int n, int c) {
        for (int i = 0; i < n; i++) if (cells[i] == c) return true;
        return false;
    }

    /**
     * A tiny self-contained seedable PRNG (splitmix64 style), so a puzzle can be regenerated from its
     * seed alone.
     */
    static final class Rng {
        private long s;

        Rng(long seed) { this.s = seed; }

        /** The next 64 random bits. */
        long next() {
            // The state advances by a fixed odd constant, and the two multiply-xorshift rounds
            // that follow scramble each step's value.
            long z = (s += 0x9E3779B97F4A7C15L);
            z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
            z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
            return z ^ (z >>> 31);
        }

        /** A non-negative int in {@code [0, bound)}, via unsigned modulo of the next draw. */
        int below(int bound) {
            // An unsigned remainder keeps the result non-negative even when the draw's top bit is
            // set. It has a slight bias toward low values unless bound is a power of two.
            return (int) Long.remainderUnsigned(next(), bound);
        }
    }
}
