package nl.norlavo.wisp.game;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A Go opponent that picks moves by random playouts, choosing among
 * candidates with an upper confidence bound.
 */
public final class GoAi {
    private GoAi() {}

    /** What the AI decides: a move, or an announcement of defeat. */
    public static final class Choice {
        public final String move; // Go.PASS, a coordinate, or null on resign
        public final boolean resign;

        Choice(String move, boolean resign) {
            this.move = move;
            this.resign = resign;
        }
    }

    public static Choice choose(Go.Replay replay, boolean theyPassed, Strength strength, Random random) {
        Go position = replay.position;
        Board start = Board.of(position);
        int me = start.toMove;

        // After the opponent passes, pass too if we are ahead once the
        // estimated dead stones are removed.
        if (theyPassed && scoreFor(position, deadStones(position, 300, random), me) > 0) {
            return new Choice("pass", false);
        }

        List<Integer> candidates = new ArrayList<>();
        for (int p = 0; p < start.points; p++) {
            // Candidates are empty, not our own real eye, and accepted by the full rules, which
            // adds the repetition check the fast board lacks.
            if (start.colour[p] != Board.EMPTY
                || start.ownEye(p, me)
                || replay.canonical(position.name(p)) == null) {
                continue;
            }
            candidates.add(p);
        }
        if (candidates.isEmpty()) {
            return new Choice("pass", false);
        }

        boolean easy = strength == Strength.EASY;
        boolean hard = strength == Strength.HARD;
        // Playout budgets per strength, extended below by the prior games so that the priors do
        // not eat into it.
        int budget = easy ? 300 : hard ? 25000 : 9000;
        long deadline = System.currentTimeMillis() + (easy ? 400 : hard ? 5000 : 2500);

        // Priors: captures, rescues and moves the board refuses start with
        // a winning record; quiet moves near the edge on a nearly empty
        // board start with a losing one.
        int n = candidates.size();
        int[] games = new int[n];
        double[] wins = new double[n];
        Board[] after = new Board[n];
        for (int i = 0; i < n; i++) {
            after[i] = start.copy();
            int p = candidates.get(i);
            int stonesBefore = after[i].stones();
            boolean rescue = start.savesFromAtari(p, me);
            after[i].play(p, me);
            // The stone count rises only when nothing was captured, so the else branch catches
            // captures, rescues and moves the fast board refuses.
            if (after[i].stones() > stonesBefore && !rescue) {
                // On a 9 board, fewer than 81 / 8 = 10 stones on the board and within two lines of
                // the edge gives a prior of 6 wins in 20.
                if (stonesBefore < start.points / 8 && start.nearEdge(p)) {
                    games[i] = 20;
                    wins[i] = 6;
                }
            } else {
                games[i] = 20;
                wins[i] = 20;
            }
        }
        int total = 0;
        for (int g : games) {
            total += g;
        }
        budget += total;

        // Every candidate is tried before the time limit may end the search.
        for (; total < budget && (total < 2 * n || System.currentTimeMillis() < deadline); total++) {
            int pick = 0;
            double best = -1;
            for (int i = 0; i < n; i++) {
                // Untried candidates score above any real bound, with random noise breaking ties
                // between them.
                double ucb = games[i] == 0
                    ? 1e9 + random.nextDouble()
                    : wins[i] / games[i] + Math.sqrt(2.0 * Math.log(total + 1) / games[i]);
                if (ucb > best) {
                    best = ucb;
                    pick = i;
                }
            }
            Board b = after[pick].copy();
            b.playout(random);
            wins[pick] += b.reward(me);
            games[pick]++;
        }

        int bestMove = 0;
        // The move chosen is the most-tried one, not the one with the highest mean, which is
        // steadier with few games.
        for (int i = 1; i < n; i++) {
            if (games[i] > games[bestMove]) {
                bestMove = i;
            }
        }

        // Resign when even the most-tried move almost never wins on a
        // board that is more than half full.
        double rate = wins[bestMove] / Math.max(1, games[bestMove]);
        // Resigning needs a win rate under 8%, at least 50 games and more than half the board
        // filled, for example more than 40 stones on a 9 board.
        if (rate < 0.08 && games[bestMove] >= 50 && start.stones() > start.points / 2) {
            return new Choice(null, true);
        }
        return new Choice(position.name(candidates.get(bestMove)), false);
    }

    /**
     * The groups that are dead at the end of play, as canonical marks,
     * estimated from playouts of the position.
     */
    public static List<String> deadStones(Go position, Random random) {
        return deadStones(position, 300, random);
    }

    private static List<String> deadStones(Go position, int games, Random random) {
        Board start = Board.of(position);
        // How often each point ends up owned by black.
        int[] black = new int[start.points];
        for (int g = 0; g < games; g++) {
            Board b = start.copy();
            b.playout(random);
            for (int p = 0; p < b.points; p++) {
                if (b.owner(p) == Board.BLACK) {
                    black[p]++;
                }
            }
        }
        List<String> dead = new ArrayList<>();
        for (int p = 0; p < start.points; p++) {
            int c = start.colour[p];
            if (c == Board.EMPTY) {
                continue;
            }
            // The fraction of playouts in which the opponent of this stone owns its point.
            double theirs = c == Board.BLACK ? 1 - black[p] / (double) games : black[p] / (double) games;
            // A stone is dead when the opponent owns its point in most playouts.
            if (theirs > 0.6) {
                dead.add(position.name(p));
            }
        }
        // Returns null only if a mark is invalid, which cannot happen for stones read from the
        // position itself.
        return position.canonicalDead(dead);
    }

    static double scoreFor(Go position, List<String> dead, int colour) {
        double s = position.score(position.deadStones(dead));
        return colour == Board.BLACK ? s : -s;
    }

    /** Board state, kept mutable so playouts do not copy constantly. */
    static final class Board {
        static final int EMPTY = 0;
        static final int BLACK = 1;
        static final int WHITE = 2;

        final int size;
        final int points;
        final int[] colour;
        /**
         * Orthogonal neighbours for each point, built once and shared by every copy.
         */
        final int[][] around;
        // The diagonal points, which decide whether an eye is real.
        final int[][] diagonal;
        int toMove;
        int ko = -1;
        int passes;
        // The stone just played, or -1 after a pass.
        int last = -1;

        // Reused across every group search, so searches do not allocate.
        private final int[] stack;
        private final int[] mark;
        private int stamp;

        private Board(int size, int[][] around, int[][] diagonal) {
            this.size = size;
            this.points = size * size;
            this.colour = new int[points];
            this.around = around;
            this.diagonal = diagonal;
            this.stack = new int[points];
            this.mark = new int[points];
        }

        static Board of(Go position) {
            int n = position.size;
            int[][] around = new int[n * n][];
            int[][] diagonal = new int[n * n][];
            for (int p = 0; p < n * n; p++) {
                int c = p % n, r = p / n;
                List<Integer> a = new ArrayList<>();
                List<Integer> d = new ArrayList<>();
                if (c > 0) a.add(p - 1);
                if (c < n - 1) a.add(p + 1);
                if (r > 0) a.add(p - n);
                if (r < n - 1) a.add(p + n);
                for (int dr = -1; dr <= 1; dr += 2) {
                    for (int dc = -1; dc <= 1; dc += 2) {
                        if (c + dc >= 0 && c + dc < n && r + dr >= 0 && r + dr < n) {
                            // Only diagonals that lie on the board are kept, so edge and corner
                            // points have fewer than four.
                            d.add(p + dr * n + dc);
                        }
                    }
                }
                around[p] = a.stream().mapToInt(Integer::intValue).toArray();
                diagonal[p] = d.stream().mapToInt(Integer::intValue).toArray();
            }
            Board b = new Board(n, around, diagonal);
            for (int p = 0; p < n * n; p++) {
                b.colour[p] = position.stone(p % n, p / n);
            }
            b.toMove = position.blackToMove() ? BLACK : WHITE;
            return b;
        }

        Board copy() {
            Board b = new Board(size, around, diagonal);
            System.arraycopy(colour, 0, b.colour, 0, points);
            b.toMove = toMove;
            b.ko = ko;
            b.passes = passes;
            // last is not copied, so a copy starts as if the previous move was a pass.
            return b;
        }

        int stones() {
            int n = 0;
            for (int c : colour) {
                if (c != EMPTY) {
                    n++;
                }
            }
            return n;
        }

        boolean nearEdge(int p) {
            int c = p % size, r = p / size;
            return Math.min(Math.min(c, r), Math.min(size - 1 - c, size - 1 - r)) < 2;
        }

        /**
         * A point surrounded by our own stones whose diagonals make it a
         * real eye, which playouts must not fill.
         */
        boolean ownEye(int p, int me) {
            for (int q : around[p]) {
                if (colour[q] != me) {
                    return false;
                }
            }
            // On the edge or in a corner one enemy diagonal makes the eye
            // false; in the open it takes two.
            int bad = 0;
            for (int q : diagonal[p]) {
                if (colour[q] != me && colour[q] != EMPTY) {
                    bad++;
                }
            }
            boolean edge = diagonal[p].length < 4;
            // Edge or corner points, having fewer than four diagonals, allow no enemy diagonal;
            // open points allow one.
            return edge ? bad == 0 : bad <= 1;
        }

        /** Plays a legal move, removing any captured groups. False if not. */
        boolean play(int p, int me) {
            // Only simple ko is checked; longer repetitions are left to Go.Replay.
            if (colour[p] != EMPTY || p == ko) {
                return false;
            }
            // With BLACK 1 and WHITE 2, 3 - me gives the other colour.
            int them = 3 - me;
            colour[p] = me;
            int captured = 0;
            int lastCaptured = -1;
            for (int q : around[p]) {
                if (colour[q] == them && !hasLiberty(q)) {
                    captured += remove(q);
                    lastCaptured = q;
                }
            }
            // Our own group must have air, having just captured or not.
            if (captured == 0 && !hasLiberty(p)) {
                colour[p] = EMPTY; // suicide is never legal
                return false;
            }
            // Simple ko: a lone stone that captured a single stone and has
            // one liberty forbids retaking at once.
            ko = captured == 1 && liberties(p) == 1 && groupSize(p) == 1 ? lastCaptured : -1;
            toMove = them;
            passes = 0;
            last = p;
            return true;
        }

        void pass() {
            toMove = 3 - toMove;
            ko = -1;
            passes++;
            last = -1;
        }

        /**
         * Whether playing at {@code p} takes one of our groups out of atari,
         * leaving it at least two liberties.
         */
        boolean savesFromAtari(int p, int me) {
            if (colour[p] != EMPTY) {
                return false;
            }
            boolean inAtari = false;
            for (int q : around[p]) {
                // A neighbouring group counts as in atari only if p is its single liberty.
                if (colour[q] == me && onlyLiberty(q) == p) {
                    inAtari = true;
                }
            }
            if (!inAtari) {
                return false;
            }
            Board b = copy();
            return b.play(p, me) && b.liberties(p) >= 2;
        }

        /**
         * Most of the time, answers an atari created by the last move:
         * captures the stone played, or escapes with a neighbouring group.
         */
        private boolean answerAtari(Random random) {
            // One move in ten ignores the atari, so playouts do not always answer it.
            if (last < 0 || random.nextInt(10) == 0) {
                return false;
            }
            return answerAtariAround(last);
        }

        /**
         * Most of the time, answers any atari on the whole board, for use
         * when there is no last move to look around.
         */
        private boolean answerAnyAtari(Random random) {
            if (random.nextInt(10) == 0) {
                return false;
            }
            int me = toMove;
            // Capturing is tried before escaping.
            for (int p = 0; p < points; p++) {
                if (colour[p] == 3 - me) {
                    int take = onlyLiberty(p);
                    if (take >= 0 && play(take, me)) {
                        return true;
                    }
                }
            }
            for (int p = 0; p < points; p++) {
                if (colour[p] != me) {
                    continue;
                }
                int escape = onlyLiberty(p);
                if (escape >= 0 && savesFromAtari(escape, me) && play(escape, me)) {
                    return true;
                }
            }
            return false;
        }

        private boolean answerAtariAround(int at) {
            int me = toMove;
            // Reset here because a failed capture can leave last pointing at the move just played.
            last = at;
            // Capturing before escaping, as above.
            int take = onlyLiberty(last);
            if (take >= 0 && play(take, me)) {
                return true;
            }
            for (int q : around[last]) {
                if (colour[q] == me) {
                    int escape = onlyLiberty(q);
                    if (escape >= 0 && play(escape, me)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /** Plays random non-eye moves until both sides pass or a move limit is reached. */
        void playout(Random random) {
            int limit = points * 3;
            // Three moves per point bounds playouts that would otherwise cycle through captures.
            for (int move = 0; move < limit && passes < 2; move++) {
                if (move == 0 ? answerAnyAtari(random) : answerAtari(random)) {
                    continue;
                }
                int me = toMove;
                int from = random.nextInt(points);
                boolean played = false;
                // Scanning from a random start point finds a legal move without building a list;
                // if none is found the side passes.
                for (int k = 0; k < points && !played; k++) {
                    int p = (from + k) % points;
                    if (colour[p] != EMPTY || ownEye(p, me)) {
                        continue;
                    }
                    played = play(p, me);
                }
                if (!played) {
                    pass();
                }
            }
        }

        /** Who owns a point at the end, or EMPTY for neutral or both. */
        int owner(int p) {
            if (colour[p] != EMPTY) {
                return colour[p];
            }
            int seen = EMPTY;
            for (int q : around[p]) {
                // Any empty neighbour makes the point neutral. This suits finished playouts, where
                // empty points are mostly single eyes.
                if (colour[q] == EMPTY) {
                    return EMPTY;
                }
                if (seen == EMPTY) {
                    seen = colour[q];
                } else if (seen != colour[q]) {
                    return EMPTY;
                }
            }
            return seen;
        }

        /** Chinese score, black minus white, after komi. */
        double score() {
            double score = -Go.KOMI;
            for (int p = 0; p < points; p++) {
                int o = owner(p);
                if (o == BLACK) {
                    score += 1;
                } else if (o == WHITE) {
                    score -= 1;
                }
            }
            return score;
        }

        /**
         * How good this playout was for {@code colour}, roughly from 0 to 1:
         * a win is worth most, and a larger margin adds a little more.
         */
        double reward(int colour) {
            double margin = colour == BLACK ? score() : -score();
            // A win adds 0.85, and the margin adds 0.15 * (0.5 + margin / (2 * points)); on a 9
            // board a 10.5 win gives 0.85 + 0.15 * 0.565, about 0.935.
            return (margin > 0 ? 0.85 : 0) + 0.15 * (0.5 + margin / (2.0 * points));
        }

        ///// Groups.

        private boolean hasLiberty(int p) {
            // Stops at the first liberty found.
            return liberties(p, true) > 0;
        }

        private int liberties(int p) {
            return liberties(p, false);
        }

        private int liberties(int p, boolean any) {
            int c = colour[p];
            int top = 0, count = 0;
            stamp += 2;
            stack[top++] = p;
            mark[p] = stamp;
            while (top > 0) {
                int q = stack[--top];
                for (int r : around[q]) {
                    if (colour[r] == EMPTY) {
                        if (mark[r] != stamp + 1) {
                            mark[r] = stamp + 1;
                            count++;
                            if (any) {
                                return count;
                            }
                        }
                    } else if (colour[r] == c && mark[r] != stamp) {
                        mark[r] = stamp;
                        stack[top++] = r;
                    }
                }
            }
            return count;
        }

        /** The group's single liberty, or -1 if there is not exactly one. */
        private int onlyLiberty(int p) {
            int c = colour[p];
            int top = 0;
            int found = -1;
            if (c == EMPTY) {
                return -1;
            }
            stamp += 2;
            stack[top++] = p;
            mark[p] = stamp;
            while (top > 0) {
                int q = stack[--top];
                for (int r : around[q]) {
                    if (colour[r] == EMPTY) {
                        // Returns -1 as soon as a second, different liberty appears.
                        if (found >= 0 && found != r) {
                            return -1;
                        }
                        found = r;
                    } else if (colour[r] == c && mark[r] != stamp) {
                        mark[r] = stamp;
                        stack[top++] = r;
                    }
                }
            }
            return found;
        }

        private int groupSize(int p) {
            int c = colour[p];
            int top = 0, count = 0;
            stamp += 2;
            stack[top++] = p;
            mark[p] = stamp;
            while (top > 0) {
                int q = stack[--top];
                count++;
                for (int r : around[q]) {
                    if (colour[r] == c && mark[r] != stamp) {
                        mark[r] = stamp;
                        stack[top++] = r;
                    }
                }
            }
            return count;
        }

        /**
         * Clears stones as it pushes them, so no mark array is needed and no point is pushed
         * twice.
         */
        private int remove(int p) {
            int c = colour[p];
            int top = 0, count = 0;
            stack[top++] = p;
            colour[p] = EMPTY;
            while (top > 0) {
                int q = stack[--top];
                count++;
                for (int r : around[q]) {
                    if (colour[r] == c) {
                        colour[r] = EMPTY;
                        stack[top++] = r;
                    }
                }
            }
            return count;
        }
    }

}
