package nl.norlavo.wisp.game;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * What a chat opponent knows of the board: every call this player has received,
 * and how each landed. Enough to reason without cheating — the AI never sees the
 * other fleet, only the answers it was given.
 *
 * <p>Strategy is the classic probability hunt: every legal placement of every
 * unsunk ship is tried against the knowledge, and the square that fits the most
 * of them wins. It never wastes a shot next to a sunk ship, and it finishes what
 * it starts.</p>
 */
public final class SeaBattleAi {
    private static final int N = SeaBattle.SIZE;
    private static final int UNKNOWN = 0;
    private static final int MISS = 1;
    private static final int HIT = 2;
    private static final int SUNK = 3;
    private static final int WATER = 4;

    private SeaBattleAi() {}

    /**
     * The next call, given every call made to us ({@code shots}) and the answer
     * each got ({@code answers}: "m", "h" or "s&lt;length&gt;"). A sloppy player
     * shoots at random half the time while no hit is left unresolved.
     */
    public static int shot(List<Integer> shots, List<String> answers,
                           boolean sloppy, Random random) {
        int[] field = new int[N * N];
        List<Integer> afloat = new ArrayList<>();
        for (int ship : SeaBattle.SHIPS) {
            afloat.add(ship);
        }

        // A shot with no answer yet counts as a miss, so the square is never called twice and
        // never attracts placements.
        for (int i = 0; i < shots.size(); i++) {
            int square = shots.get(i);
            String answer = i < answers.size() ? answers.get(i) : null;
            if (answer == null || answer.equals("m")) {
                field[square] = MISS;
            } else if (answer.equals("h")) {
                field[square] = HIT;
            } else {
                // The sinking square is marked a hit first so the flood in sinkAt joins it to the
                // earlier hits of the same ship.
                field[square] = HIT;
                int length = sinkAt(field, square);
                // The length in the answer wins over the flooded length; a bad or missing number
                // falls back to the flood. Removing the Integer object, not an index, drops one
                // ship of that size.
                afloat.remove(Integer.valueOf(answer.startsWith("s")
                        ? parse(answer.substring(1), length) : length));
            }
        }

        // Squares diagonal to a hit cannot hold a ship: ships never touch.
        for (int square = 0; square < N * N; square++) {
            if (field[square] == HIT) {
                for (int dr = -1; dr <= 1; dr += 2) {
                    for (int dc = -1; dc <= 1; dc += 2) {
                        int diag = at(square / N + dr, square % N + dc);
                        if (diag >= 0 && field[diag] == UNKNOWN) {
                            field[diag] = WATER;
                        }
                    }
                }
            }
        }

        List<Integer> open = new ArrayList<>();
        for (int square = 0; square < N * N; square++) {
            if (field[square] == UNKNOWN) {
                open.add(square);
            }
        }
        // Every square is settled, yet some may never have been called (water marked by
        // inference); any uncalled one is taken, and -1 means the board is exhausted.
        if (open.isEmpty()) { // fall back to any square not called yet
            for (int square = 0; square < N * N; square++) {
                if (!shots.contains(square)) {
                    open.add(square);
                }
            }
            return open.isEmpty() ? -1
                    : open.get(random.nextInt(open.size()));
        }

        // Hunting means no unresolved hit remains; any hit left on the field belongs to a ship not
        // yet sunk.
        boolean hunting = true;
        for (int square = 0; square < N * N; square++) {
            if (field[square] == HIT) {
                hunting = false;
            }
        }
        if (sloppy && hunting && random.nextBoolean()) {
            return open.get(random.nextInt(open.size()));
        }

        long[] count = density(field, afloat, !hunting);
        // Targeting can score nothing when the known hits admit no placement of any ship afloat;
        // the plain search then keeps the AI from picking blindly among zeros.
        if (!hunting && max(count) == 0) {
            count = density(field, afloat, false); // the leads ran out: search
        }
        long best = max(count);
        List<Integer> top = new ArrayList<>();
        // Only open squares are candidates, so a hit or water square never wins even when its
        // count ties.
        for (int square : open) {
            if (count[square] == best) {
                top.add(square);
            }
        }
        return top.get(random.nextInt(top.size()));
    }

    /** Mark a sunk ship and its ring of water, and return its length. */
    private static int sinkAt(int[] field, int square) {
        List<Integer> ship = new ArrayList<>();
        List<Integer> todo = new ArrayList<>(List.of(square));
        while (!todo.isEmpty()) {
            // A square can be queued twice before it is taken; the check below skips the repeat.
            int s = todo.remove(todo.size() - 1);
            if (ship.contains(s)) {
                continue;
            }
            ship.add(s);
            for (int[] d : new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
                int t = at(s / N + d[0], s % N + d[1]);
                if (t >= 0 && field[t] == HIT && !ship.contains(t)) {
                    todo.add(t);
                }
            }
        }
        for (int s : ship) {
            field[s] = SUNK;
        }
        // The ring includes diagonals, since ships never touch even at corners.
        for (int s : ship) {
            for (int dr = -1; dr <= 1; dr++) {
                for (int dc = -1; dc <= 1; dc++) {
                    int t = at(s / N + dr, s % N + dc);
                    if (t >= 0 && field[t] == UNKNOWN) {
                        field[t] = WATER;
                    }
                }
            }
        }
        return ship.size();
    }

    /** How many placements of each unsunk ship fit, counted per square. When
     *  targeting, only placements through a hit count, and a ship pinned by two
     *  hits outweighs one pinned by a loose end. */
    private static long[] density(int[] field, List<Integer> afloat,
                                  boolean targeting) {
        long[] count = new long[N * N];
        for (int ship : afloat) {
            for (int start = 0; start < N * N; start++) {
                for (int vertical = 0; vertical < 2; vertical++) {
                    int hits = fits(field, start, ship, vertical == 1);
                    if (hits < 0 || (targeting && hits == 0)) {
                        continue;
                    }
                    // With base 30, a placement through two hits weighs 900 against 30 for one, so
                    // lining up hits beats extending a lone one. Powers stay well inside a long
                    // for any ship length used here.
                    long weight = targeting ? (long) Math.pow(30, hits) : 1;
                    for (int i = 0; i < ship; i++) {
                        int square = start + i * (vertical == 1 ? N : 1);
                        // Only unknown squares gain weight; hits already in the placement are not
                        // targets.
                        if (field[square] == UNKNOWN) {
                            count[square] += weight;
                        }
                    }
                }
            }
        }
        return count;
    }

    /** Does the ship fit here, on unknown or hit squares only and touching no
     *  other hit? -1, else the hits used. */
    private static int fits(int[] field, int start, int ship, boolean vertical) {
        int r = start / N;
        int c = start % N;
        // A placement running off the board is rejected before any square is read, so the loop
        // below never indexes past it.
        if (vertical ? r + ship > N : c + ship > N) {
            return -1;
        }
        int hits = 0;
        for (int i = 0; i < ship; i++) {
            int square = start + i * (vertical ? N : 1);
            if (field[square] == HIT) {
                hits++;
            } else if (field[square] != UNKNOWN) {
                return -1;
            }
        }
        // The box scanned is the ship plus a one-square border on every side, clipped by at;
        // corner squares are included.
        for (int rr = r - 1; rr <= (vertical ? r + ship : r + 1); rr++) {
            for (int cc = c - 1; cc <= (vertical ? c + 1 : c + ship); cc++) {
                int t = at(rr, cc);
                if (t < 0) {
                    continue;
                }
                boolean inside = vertical
                        ? cc == c && rr >= r && rr < r + ship
                        : rr == r && cc >= c && cc < c + ship;
                if (!inside && field[t] == HIT) {
                    return -1; // it would touch another ship
                }
            }
        }
        return hits;
    }

    private static int at(int row, int column) {
        return row < 0 || row >= N || column < 0 || column >= N ? -1
                : row * N + column;
    }

    private static long max(long[] values) {
        // Starting at 0 makes an all-zero count report 0, which the caller reads as no lead left.
        long m = 0;
        for (long v : values) {
            m = Math.max(m, v);
        }
        return m;
    }

    private static int parse(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
