/*
 * Defines the difficulty levels, which levels a game kind offers, and each level's display word.
 */
package nl.norlavo.wisp.game;

import java.util.List;

/** Difficulty levels. Sea battle offers no HARD. */
public enum Strength {
    EASY, NORMAL, HARD;

    public static List<Strength> offered(GameKind game) {
        // Any other kind, including null, gets all three levels in ascending order.
        return game == GameKind.SEA_BATTLE ? List.of(EASY, NORMAL) : List.of(EASY, NORMAL, HARD);
    }

    public String label() {
        return switch (this) {
            case EASY -> "Easy";
            case NORMAL -> "Normal";
            case HARD -> "Hard";
        };
    }
}
