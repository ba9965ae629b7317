package nl.norlavo.wisp.game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Resolving board taps into draughts moves.
 *
 * <p>A draughts move is a sequence of squares, so taps are collected into a path until exactly one
 * legal move matches it.
 */
public final class DraughtsPick {

    private final List<Integer> path = new ArrayList<>();

    /**
     * One tap: extends the path, completes it when exactly one candidate ends on the square, or
     * otherwise starts a new path from a piece that can move (clearing it if none can).
     */
    public void tap(List<Draughts.Move> legal, int square) {
        if (!path.isEmpty()) {
            List<Draughts.Move> candidates = candidates(legal);
            for (Draughts.Move m : candidates) {
                int[] p = m.path();
                // Extending the path by the next square of a candidate comes before matching by
                // end square, so an intermediate square is never taken as a destination.
                if (p.length > path.size() && p[path.size()] == square) {
                    path.add(square);
                    return;
                }
            }
            Draughts.Move byEnd = null;
            int ends = 0;
            for (Draughts.Move m : candidates) {
                if (m.to() == square) {
                    byEnd = m;
                    ends++;
                }
            }
            // A tap on a destination that only one candidate reaches fills in that move's whole
            // path at once.
            if (ends == 1) {
                path.clear();
                for (int s : byEnd.path()) {
                    path.add(s);
                }
                return;
            }
        }
        // This is reached when a tap neither continues nor completes the path. A tap on a movable
        // piece restarts from it, and any other tap leaves the path empty.
        path.clear();
        for (Draughts.Move m : legal) {
            if (m.from() == square) {
                path.add(square);
                return;
            }
        }
    }

    /** Non-null once the path is exactly a complete legal move. */
    public Draughts.Move chosen(List<Draughts.Move> legal) {
        if (path.size() < 2) return null;
        Draughts.Move only = null;
        for (Draughts.Move m : candidates(legal)) {
            // This returns null while any candidate is longer than the path, because the move is
            // not complete yet.
            if (m.path().length != path.size()) return null;
            // Two candidates with identical full paths stay ambiguous, so nothing is chosen.
            if (only != null) return null;
            only = m;
        }
        return only;
    }

    /** Where the path can continue: targets to highlight, or nothing before the first tap. */
    public Set<Integer> targets(List<Draughts.Move> legal) {
        Set<Integer> out = new HashSet<>();
        if (path.isEmpty() || chosen(legal) != null) return out;
        for (Draughts.Move m : candidates(legal)) {
            int[] p = m.path();
            if (p.length > path.size()) out.add(p[path.size()]);
        }
        return out;
    }

    public Set<Integer> movable(List<Draughts.Move> legal) {
        Set<Integer> out = new HashSet<>();
        // Movable pieces are shown only before a path has been started.
        if (!path.isEmpty()) return out;
        for (Draughts.Move m : legal) {
            out.add(m.from());
        }
        return out;
    }

    public List<Integer> path() {
        return Collections.unmodifiableList(new ArrayList<>(path));
    }

    public boolean isEmpty() {
        return path.isEmpty();
    }

    public void clear() {
        path.clear();
    }

    private List<Draughts.Move> candidates(List<Draughts.Move> legal) {
        List<Draughts.Move> out = new ArrayList<>();
        for (Draughts.Move m : legal) {
            int[] p = m.path();
            // Moves shorter than the path are skipped, so the index loop below stays in bounds.
            if (p.length < path.size()) continue;
            boolean fits = true;
            for (int i = 0; i < path.size(); i++) {
                fits &= p[i] == path.get(i);
            }
            if (fits) out.add(m);
        }
        return out;
    }

    /**
     * Squares of the game's last move, found by replaying the recorded moves from the start.
     */
    public static List<Integer> lastMove(Game game) {
        if (game.moves.isEmpty()) return Collections.emptyList();
        Draughts d = Draughts.start();
        // Every recorded move except the last is assumed to be legal notation. If find returned
        // null here, play would throw.
        for (int i = 0; i < game.moves.size() - 1; i++) {
            d = d.play(d.find(game.moves.get(i)));
        }
        Draughts.Move last = d.find(game.moves.get(game.moves.size() - 1));
        List<Integer> out = new ArrayList<>();
        // A last move that cannot be parsed yields an empty list.
        if (last != null) for (int s : last.path()) out.add(s);
        return out;
    }
}
