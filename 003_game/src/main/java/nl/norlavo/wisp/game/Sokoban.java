package nl.norlavo.wisp.game;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sokoban: push every box onto a goal. Levels are generated from a seed, or
 * parsed from the standard text format.
 */
public final class Sokoban {

    public static final String MOVES = "UDLR";

    public final int width;
    public final int height;
    final boolean[] wall;
    final boolean[] goal;
    /** Sorted box squares: kept sorted so a position has one shape, whatever order the boxes moved in. */
    public final int[] boxes;
    public final int player;
    public final int pushes;
    public final Level level;

    private Sokoban(int width, int height, boolean[] wall, boolean[] goal,
                    int[] boxes, int player, int pushes, Level level) {
        this.width = width;
        this.height = height;
        this.wall = wall;
        this.goal = goal;
        this.boxes = boxes;
        this.player = player;
        this.pushes = pushes;
        this.level = level;
    }

    public boolean wall(int square) {
        return wall[square];
    }

    public boolean goal(int square) {
        return goal[square];
    }

    /** Difficulty: room size, box count, pulls to scramble (0: designed backward), and tries. */
    public enum Level {
        EASY("easy", 6, 2, 60, 40),
        NORMAL("normal", 7, 3, 120, 60),
        HARD("hard", 8, 4, 200, 80),
        EXPERT("expert", 7, 3, 0, 50),
        MASTER("master", 8, 4, 0, 50);
        public final String word;
        final int size;
        final int boxes;
        final int pulls;
        /** Rooms tried; the one needing the most pushes is kept. */
        final int tries;
        Level(String word, int size, int boxes, int pulls, int tries) {
            this.word = word;
            this.size = size;
            this.boxes = boxes;
            this.pulls = pulls;
            this.tries = tries;
        }
        public static Level byWord(String word) {
            for (Level l : values()) {
                if (l.word.equalsIgnoreCase(word)) {
                    return l;
                }
            }
            return null;
        }
    }

    /**
     * The level for a seed and difficulty.
     *
     * <p>Levels with pulls come out of a scramble: plant the boxes on the goals,
     * then walk the player and pull adjacent boxes along. The scramble needing
     * the most pushes is kept.</p>
     *
     * <p>Levels without pulls are designed backward by {@link #farthest}.</p>
     */
    public static Sokoban make(long seed, Level level) {
        // The difficulty is mixed into the seed so one seed gives unrelated rooms at each level;
        // the same seed and level always give the same room.
        var rng = new Sudoku.Rng(seed ^ ((level.ordinal() + 11) * 0xD1B54A32D192ED03L));
        if (level.pulls == 0) {
            return farthest(rng, level);
        }
        // The box count is drawn once, so every try for this seed has the same number of boxes.
        int boxCount = level.boxes + rng.below(2); // a touch of shape variety
        Sokoban best = null;
        // Tries continue past the quota while no room has worked, but stop after four times the
        // quota, so null can come back.
        for (int t = 0; t < level.tries || best == null; t++) {
            var s = attempt(rng, level, boxCount);
            if (s != null && (best == null || s.pushes > best.pushes)) {
                best = s;
            }
            if (t > level.tries * 4) {
                break; // give up even if no room worked
            }
        }
        return best;
    }

    private static Sokoban attempt(Sudoku.Rng rng, Level level, int boxCount) {
        int n = level.size;
        int w = n + 2;
        int h = n + 2;
        var wall = room(rng, n);
        List<Integer> floor = floor(wall);
        // Six spare floor squares beyond the boxes leave room for the player and for the scramble
        // to move.
        if (floor.size() < boxCount + 6) {
            return null;
        }

        boolean[] goal = new boolean[w * h];
        boolean[] box = new boolean[w * h];
        for (int i = 0; i < boxCount; i++) {
            int sq;
            do {
                sq = floor.get(rng.below(floor.size()));
            } while (goal[sq]);
            goal[sq] = true;
            box[sq] = true;
        }

        // Scramble: a walker wanders, and pulls the boxes it bumps behind it.
        int player;
        do {
            player = floor.get(rng.below(floor.size()));
        } while (box[player]);
        int[] step = {-w, w, -1, 1};
        int pulled = 0;
        // The step limit ends the walk even when boxes rarely get pulled, so a cramped room cannot
        // loop forever.
        for (int k = 0; k < level.pulls * 20 && pulled < level.pulls; k++) {
            int d = step[rng.below(4)];
            int to = player + d;
            int behind = player - d;
            // A pull moves the player away from the box behind it, so the square ahead must be
            // free floor.
            if (wall[to] || box[to]) {
                continue;
            }
            // A pull is the reverse of a push, so every box position reached this way is solvable
            // from the player's square.
            if (box[behind] && rng.below(4) != 0) { // mostly pull, sometimes wander
                box[behind] = false;
                box[player] = true;
                pulled++;
            }
            player = to;
        }

        int[] boxes = new int[boxCount];
        int placed = 0;
        boolean allHome = true;
        for (int sq = 0; sq < w * h; sq++) {
            if (box[sq]) {
                boxes[placed++] = sq;
                if (!goal[sq]) {
                    allHome = false;
                }
            }
        }
        // A scramble with every box back on a goal is already solved and would score zero pushes.
        if (allHome) {
            return null; // the scramble undid itself
        }
        // The scramble's pull count is no measure of difficulty; the solver gives the true fewest
        // pushes.
        int pushes = solve(w, h, wall, goal, boxes, player, 200000);
        if (pushes <= 0) {
            return null; // unsolvable (or too deep to prove): try another room
        }
        return new Sokoban(w, h, wall, goal, boxes, player, pushes, level);
    }

    /** An n×n interior inside a wall frame, with pillars added only where the
     *  floor stays connected. */
    private static boolean[] room(Sudoku.Rng rng, int n) {
        int w = n + 2;
        int h = n + 2;
        boolean[] wall = new boolean[w * h];
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                wall[r * w + c] = r == 0 || c == 0 || r == h - 1 || c == w - 1;
            }
        }
        // About two fifths of the interior is tried as pillars; each one that would cut the floor
        // apart is taken back.
        int blocks = n * n * 2 / 5;
        for (int i = 0; i < blocks; i++) {
            int sq = (1 + rng.below(n)) * w + (1 + rng.below(n));
            if (wall[sq]) {
                continue;
            }
            wall[sq] = true;
            // Connected floor keeps every square reachable, which the scramble and the level goals
            // rely on.
            if (!connected(wall, w, h)) {
                wall[sq] = false;
            }
        }
        return wall;
    }

    private static List<Integer> floor(boolean[] wall) {
        List<Integer> floor = new ArrayList<>();
        for (int sq = 0; sq < wall.length; sq++) {
            if (!wall[sq]) {
                floor.add(sq);
            }
        }
        return floor;
    }

    /**
     * Designs levels backward: goals are placed in a room, and {@link #deepest}
     * finds the position the most pulls away from solved. Every such position
     * is solvable by construction. The deepest of the tries is kept.
     */
    private static Sokoban farthest(Sudoku.Rng rng, Level level) {
        int n = level.size;
        int w = n + 2;
        int h = n + 2;
        Sokoban best = null;
        // Same stopping rule as make: beyond the quota only while nothing worked, and never past
        // four times it.
        for (int t = 0; (t < level.tries || best == null)
                && t <= level.tries * 4; t++) {
            var wall = room(rng, n);
            List<Integer> floor = floor(wall);
            if (floor.size() < level.boxes + 6) {
                continue;
            }
            boolean[] goal = new boolean[w * h];
            int[] goals = new int[level.boxes];
            for (int i = 0; i < goals.length; i++) {
                int sq;
                do {
                    sq = floor.get(rng.below(floor.size()));
                } while (goal[sq]);
                goal[sq] = true;
                goals[i] = sq;
            }
            // Goals are sorted because deepest and visit key states on sorted box squares.
            java.util.Arrays.sort(goals);
            var deepest = deepest(w, h, wall, goals);
            if (deepest != null && (best == null || deepest[1] > best.pushes)) {
                best = new Sokoban(w, h, wall, goal,
                        java.util.Arrays.copyOfRange(deepest, 2, deepest.length),
                        deepest[0], deepest[1], level);
            }
        }
        return best;
    }

    /** Breadth-first search by pulls from the solved positions (boxes on the
     *  goals, the player in each separate area); the deepest state found as
     *  {player, pulls, boxes...}, or null. Bounded by {@link #FARTHEST_STATES}. */
    private static int[] deepest(int w, int h, boolean[] wall, int[] goals) {
        int[] step = {-w, w, -1, 1};
        Set<Long> seen = new HashSet<>();
        ArrayDeque<int[]> todo = new ArrayDeque<>();
        boolean[] covered = new boolean[w * h];
        // One start per separate floor area: the player could finish the solved level in any of
        // them, and each area differs as a start for pulling.
        for (int sq = 0; sq < w * h; sq++) {
            if (wall[sq] || covered[sq] || contains(goals, sq)) {
                continue;
            }
            var area = reachable(w, h, wall, goals, sq);
            for (int a = 0; a < area.length; a++) {
                covered[a] |= area[a];
            }
            visit(seen, todo, goals, sq, 0);
        }
        int[] deepest = null;
        while (!todo.isEmpty()) {
            var s = todo.poll();
            if (s[1] > 0 && (deepest == null || s[1] > deepest[1])) {
                deepest = s;
            }
            int[] bx = java.util.Arrays.copyOfRange(s, 2, s.length);
            var reach = reachable(w, h, wall, bx, s[0]);
            for (int i = 0; i < bx.length; i++) {
                for (int d : step) {
                    // To pull box i in direction -d, the player stands next to it at stand and
                    // steps back to back; the box ends on stand.
                    int stand = bx[i] - d;
                    int back = stand - d;
                    // Once the cap is reached no new states are queued, but the ones already
                    // queued are still expanded.
                    if (reach[stand] && !wall[back] && !contains(bx, back)
                            && seen.size() < FARTHEST_STATES) {
                        int[] next = bx.clone();
                        next[i] = stand;
                        java.util.Arrays.sort(next);
                        visit(seen, todo, next,
                                normal(w, h, wall, next, back), s[1] + 1);
                    }
                }
            }
        }
        return deepest;
    }

    /** The cap on the states seen by {@link #deepest}. */
    static final int FARTHEST_STATES = 300_000;

    private static void visit(Set<Long> seen, ArrayDeque<int[]> todo,
                              int[] sortedBoxes, int player, int pushes) {
        long key = player;
        for (int b : sortedBoxes) {
            // Base 128 holds each square when the board has at most 128 squares; the 10×10 rooms
            // made here have 100.
            key = key * 128 + b;
        }
        if (!seen.add(key)) {
            return;
        }
        int[] s = new int[sortedBoxes.length + 2];
        s[0] = player;
        s[1] = pushes;
        System.arraycopy(sortedBoxes, 0, s, 2, sortedBoxes.length);
        todo.add(s);
    }

    private static boolean connected(boolean[] wall, int w, int h) {
        int start = -1;
        int floorCount = 0;
        for (int sq = 0; sq < w * h; sq++) {
            if (!wall[sq]) {
                floorCount++;
                if (start < 0) {
                    start = sq;
                }
            }
        }
        if (start < 0) {
            return false;
        }
        boolean[] seen = new boolean[w * h];
        ArrayDeque<Integer> todo = new ArrayDeque<>();
        todo.add(start);
        seen[start] = true;
        int reached = 0;
        while (!todo.isEmpty()) {
            int sq = todo.poll();
            reached++;
            for (int d : new int[]{-w, w, -1, 1}) {
                int t = sq + d;
                // The room's wall frame keeps every neighbour index inside the array, so no bounds
                // check is needed.
                if (!wall[t] && !seen[t]) {
                    seen[t] = true;
                    todo.add(t);
                }
            }
        }
        return reached == floorCount;
    }

    /**
     * The fewest pushes that solve the position, by breadth-first search over
     * pushes: 0 when already solved, -1 when unsolvable or when more than
     * {@code maxStates} positions would be needed.
     */
    static int solve(int w, int h, boolean[] wall, boolean[] goal,
                     int[] startBoxes, int startPlayer, int maxStates) {
        boolean[] dead = deadSquares(w, h, wall, goal);
        int[] step = {-w, w, -1, 1};
        // The caller's array is cloned before sorting so it is never reordered.
        int[] boxes = startBoxes.clone();
        java.util.Arrays.sort(boxes);
        if (solved(goal, boxes)) {
            return 0;
        }
        Map<String, Integer> seen = new HashMap<>();
        ArrayDeque<int[]> todo = new ArrayDeque<>();
        int first = normal(w, h, wall, boxes, startPlayer);
        // The player is stored as its normalized square, so two starts in one connected area count
        // as one state.
        seen.put(key(boxes, first), 0);
        // The queue packs (player, pushes, ...boxes) into one int[] each.
        int[] start = new int[boxes.length + 2];
        start[0] = first;
        start[1] = 0;
        System.arraycopy(boxes, 0, start, 2, boxes.length);
        todo.add(start);
        while (!todo.isEmpty()) {
            var s = todo.poll();
            int[] bx = java.util.Arrays.copyOfRange(s, 2, s.length);
            var reach = reachable(w, h, wall, bx, s[0]);
            for (int i = 0; i < bx.length; i++) {
                for (int d : step) {
                    int from = bx[i] - d;
                    int to = bx[i] + d;
                    // The push needs the player able to reach the square behind the box, and the
                    // box must land on free, live floor.
                    if (reach[from] && !wall[to] && !dead[to] && !contains(bx, to)) {
                        int[] next = bx.clone();
                        next[i] = to;
                        java.util.Arrays.sort(next);
                        // The goal is checked when a state is made, not when it is dequeued, so
                        // the first solution found has the fewest pushes.
                        if (solved(goal, next)) {
                            return s[1] + 1;
                        }
                        // After the push the player stands where the box was.
                        int player = normal(w, h, wall, next, bx[i]);
                        var k = key(next, player);
                        if (!seen.containsKey(k)) {
                            // The cap counts states already stored; hitting it gives -1, the same
                            // answer as unsolvable.
                            if (seen.size() >= maxStates) {
                                return -1; // too deep to prove
                            }
                            seen.put(k, s[1] + 1);
                            int[] ns = new int[next.length + 2];
                            ns[0] = player;
                            ns[1] = s[1] + 1;
                            System.arraycopy(next, 0, ns, 2, next.length);
                            todo.add(ns);
                        }
                    }
                }
            }
        }
        return -1;
    }

    /** A floor square is dead when no push can ever bring a box from it onto a
     *  goal; found by walking back from the goals. */
    private static boolean[] deadSquares(int w, int h, boolean[] wall, boolean[] goal) {
        boolean[] live = new boolean[w * h];
        ArrayDeque<Integer> todo = new ArrayDeque<>();
        for (int sq = 0; sq < w * h; sq++) {
            if (goal[sq]) {
                live[sq] = true;
                todo.add(sq);
            }
        }
        int[] step = {-w, w, -1, 1};
        while (!todo.isEmpty()) {
            int sq = todo.poll();
            for (int d : step) {
                int from = sq - d;      // where the box stood before being pushed here
                // A box reaches sq only if both its old square and the pusher's square behind it
                // are floor; boxes are ignored, so this marks too few squares dead, never too
                // many.
                int pusher = sq - 2 * d; // ...and where the player stood to push it
                // The range checks guard boards read from text, which need not have a wall frame.
                if (from >= 0 && pusher >= 0 && from < w * h && pusher < w * h
                        && !wall[from] && !wall[pusher] && !live[from]) {
                    live[from] = true;
                    todo.add(from);
                }
            }
        }
        boolean[] dead = new boolean[w * h];
        for (int sq = 0; sq < w * h; sq++) {
            dead[sq] = !wall[sq] && !live[sq];
        }
        return dead;
    }

    /** Every square the player can reach from {@code from}, walking around
     *  walls and boxes. */
    private static boolean[] reachable(int w, int h, boolean[] wall, int[] boxes, int from) {
        boolean[] seen = new boolean[w * h];
        ArrayDeque<Integer> todo = new ArrayDeque<>();
        todo.add(from);
        seen[from] = true;
        while (!todo.isEmpty()) {
            int sq = todo.poll();
            for (int d : new int[]{-w, w, -1, 1}) {
                int t = sq + d;
                // No bounds check: this assumes walls enclose every reachable square.
                if (!wall[t] && !seen[t] && !contains(boxes, t)) {
                    seen[t] = true;
                    todo.add(t);
                }
            }
        }
        return seen;
    }

    /** The lowest square the player can reach, so that player spots connected
     *  under the same box layout share one key. */
    private static int normal(int w, int h, boolean[] wall, int[] boxes, int player) {
        var reach = reachable(w, h, wall, boxes, player);
        for (int sq = 0; sq < reach.length; sq++) {
            if (reach[sq]) {
                return sq;
            }
        }
        // Unreachable only if from is itself excluded, which cannot happen since from is always
        // seen.
        return player;
    }

    private static String key(int[] sortedBoxes, int player) {
        StringBuilder sb = new StringBuilder();
        for (int b : sortedBoxes) {
            // Each square becomes one char, so the key is exact for boards under 65536 squares.
            sb.append((char) b);
        }
        return sb.append((char) player).toString();
    }

    private static boolean contains(int[] a, int v) {
        for (int x : a) {
            if (x == v) {
                return true;
            }
        }
        return false;
    }

    private static boolean solved(boolean[] goal, int[] boxes) {
        for (int b : boxes) {
            if (!goal[b]) {
                return false;
            }
        }
        return true;
    }

    /** A position: where the boxes stand, where the player stands, what it cost. */
    public static final class Position {
        public final int[] boxes;
        public final int player;
        public final int moves;
        public final int pushes;

        Position(int[] boxes, int player, int moves, int pushes) {
            this.boxes = boxes;
            this.player = player;
            this.moves = moves;
            this.pushes = pushes;
        }

        public boolean box(int square) {
            return contains(boxes, square);
        }
    }

    public Position start() {
        return new Position(boxes.clone(), player, 0, 0);
    }

    /** One step; an unknown move, a wall, or a box with a wall or box behind it
     *  returns the same position. */
    public Position move(Position p, char m) {
        int delta = switch (m) {
            case 'U' -> -width;
            case 'D' -> width;
            case 'L' -> -1;
            case 'R' -> 1;
            default -> 0;
        };
        if (delta == 0) {
            return p;
        }
        int to = p.player + delta;
        if (wall[to]) {
            return p;
        }
        if (!p.box(to)) {
            return new Position(p.boxes, to, p.moves + 1, p.pushes);
        }
        int beyond = to + delta;
        // Pushing needs an empty floor square beyond the box; two boxes in a row cannot be pushed.
        if (wall[beyond] || p.box(beyond)) {
            return p;
        }
        int[] b = p.boxes.clone();
        for (int i = 0; i < b.length; i++) {
            if (b[i] == to) {
                b[i] = beyond;
            }
        }
        return new Position(b, to, p.moves + 1, p.pushes + 1);
    }

    public boolean solved(Position p) {
        return solved(goal, p.boxes);
    }

    /** Replay a move string: the number of moves if it solves the level, else -1. */
    public int check(String moves) {
        var p = start();
        for (int i = 0; i < moves.length(); i++) {
            var next = move(p, moves.charAt(i));
            // A move that changes nothing makes the whole string invalid, so a string must consist
            // of real steps only.
            if (next == p) {
                return -1;
            }
            p = next;
        }
        return solved(p) ? p.moves : -1;
    }

    /** The move string as URL-safe Base64: a two-byte length, then two bits
     *  per move. */
    public static String pack(String moves) {
        // Four moves pack into each byte; the length prefix caps a string at 65535 moves.
        byte[] b = new byte[(moves.length() + 3) / 4 + 2];
        b[0] = (byte) (moves.length() >> 8);
        b[1] = (byte) moves.length();
        for (int i = 0; i < moves.length(); i++) {
            int v = MOVES.indexOf(moves.charAt(i));
            if (v < 0) {
                throw new IllegalArgumentException("move " + moves.charAt(i));
            }
            // Moves fill each byte from the high bits down: the first move of a byte sits in bits
            // 7 and 6.
            b[2 + i / 4] |= (byte) (v << (6 - 2 * (i % 4)));
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    public static String unpack(String packed) {
        byte[] b;
        try {
            b = Base64.getUrlDecoder().decode(packed);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (b.length < 2) {
            return null;
        }
        int n = ((b[0] & 0xff) << 8) | (b[1] & 0xff);
        // The byte count must match the stated length exactly, so truncated or padded data is
        // rejected.
        if (b.length != (n + 3) / 4 + 2) {
            return null;
        }
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append(MOVES.charAt((b[2 + i / 4] >> (6 - 2 * (i % 4))) & 3));
        }
        return sb.toString();
    }

    /** Parse the standard level format: # wall, $ box, . goal, @ player, * box on goal, + player on goal. */
    static Sokoban of(String text) {
        String[] rows = text.split("\n");
        // The width comes from the longest row; shorter rows are padded with wall.
        int w = Arrays.stream(rows).mapToInt(String::length).max().orElse(0);
        int h = rows.length;
        boolean[] wall = new boolean[w * h];
        boolean[] goal = new boolean[w * h];
        List<Integer> boxes = new ArrayList<>();
        int player = -1;
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                char ch = c < rows[r].length() ? rows[r].charAt(c) : '#';
                int sq = r * w + c;
                wall[sq] = ch == '#';
                goal[sq] = ch == '.' || ch == '*' || ch == '+';
                if (ch == '$' || ch == '*') {
                    boxes.add(sq);
                }
                if (ch == '@' || ch == '+') {
                    player = sq;
                }
            }
        }
        int[] b = boxes.stream().mapToInt(Integer::intValue).toArray();
        // Parsed levels are tagged EASY; pushes is -1 when the solver gives up.
        return new Sokoban(w, h, wall, goal, b, player,
                solve(w, h, wall, goal, b, player, 200_000), Level.EASY);
    }

    /** The level in the standard text format. */
    public String text() {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < height; r++) {
            for (int c = 0; c < width; c++) {
                int sq = r * width + c;
                boolean b = contains(boxes, sq);
                boolean p = sq == player;
                sb.append(wall[sq] ? '#' : b ? (goal[sq] ? '*' : '$')
                        : p ? (goal[sq] ? '+' : '@') : (goal[sq] ? '.' : ' '));
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
