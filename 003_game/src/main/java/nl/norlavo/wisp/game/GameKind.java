package nl.norlavo.wisp.game;

import java.util.List;
import java.util.Locale;

/** The games that can be played in a chat, and what the app does with each one. */
public enum GameKind {

    /**
     * The code is what the store keys games by, so it must stay unique and unchanged for games
     * already saved.
     */
    CHECKERS(1, "Checkers", List.of("10x10"), true, true, true, true),
    SEA_BATTLE(2, "Sea battle", List.of(), false, false, false, false),
    /**
     * The first board in each list is the default, so Go starts on 9x9 unless another is chosen.
     */
    GO(3, "Go", List.of("9x9", "13x13", "19x19"), false, true, false, false),
    CHESS(4, "Chess", List.of(), true, true, true, true),
    /**
     * For races the boards are difficulties, and the first (normal, or easy-ish names below) is
     * what a missing level falls back to.
     */
    SUDOKU(5, "Sudoku", List.of("normal", "easy", "hard", "beginner"), false, false, false, false),
    SOKOBAN(6, "Crates", List.of("normal", "easy", "hard", "expert", "master"), false, false, false, false);

    /** The code a kind of game is known by. */
    public final int code;
    /** The name the games go by, on screen and in the chat. */
    public final String word;
    /** What board you get to choose from, the first being the default; empty means there is no choice. */
    public final List<String> boards;
    /** Whether moves are numbered in pairs. */
    public final boolean pairNumbers;
    /** Whether white and black play differently, so someone chooses. */
    public final boolean colours;
    /** Whether white plays first. */
    public final boolean firstIsWhite;
    /** Whether the game can be played to a draw. */
    public final boolean draws;

    /** Whether the game is a race against the clock rather than a contest with another person. */
    public boolean race() {
        return this == SUDOKU || this == SOKOBAN;
    }

    GameKind(int code, String word, List<String> boards, boolean pairNumbers,
             boolean colours, boolean firstIsWhite, boolean draws) {
        this.code = code;
        this.word = word;
        this.boards = boards;
        this.pairNumbers = pairNumbers;
        this.colours = colours;
        this.firstIsWhite = firstIsWhite;
        this.draws = draws;
    }

    /** The board that is used when none has been chosen. */
    public String defaultBoard() {
        return boards.isEmpty() ? null : boards.get(0);
    }

    /** The difficulties there are to choose from, easiest first. Empty when there are none. */
    public List<String> levels() {
        return switch (this) {
            // Easiest first, which is not the order of the boards list, whose first entry is the
            // default.
            case SUDOKU -> List.of("beginner", "easy", "normal", "hard");
            case SOKOBAN -> List.of("hard", "expert", "master");
            default -> List.of();
        };
    }

    /** A difficulty, said as it is on screen. */
    public String levelName(String level) {
        // A null level means the default board; for kinds with no boards it stays null and is
        // returned as null.
        level = level != null ? level : defaultBoard();
        if (this == SUDOKU) return switch (level) {
            // The stored words are shifted one step from the names on screen: "beginner" shows as
            // Easy and "easy" as Normal.
            case "beginner" -> "Easy";
            case "easy" -> "Normal";
            case "hard" -> "Tough";
            // Anything else, "normal" included, shows as Hard.
            default -> "Hard";
        };
        if (this == SOKOBAN) return switch (level) {
            case "expert" -> "Normal";
            case "master" -> "Hard";
            case "hard" -> "Easy";
            // Anything else, including the default "normal", shows as Very easy.
            default -> "Very easy";
        };
        return level;
    }

    /** The name as it reads in a sentence: Go keeps its capital, the others are lower-cased. */
    String inSentence() {
        return this == GO ? word : word.toLowerCase(Locale.ROOT);
    }

    static GameKind byWord(String word) {
        // The word must already be lower-cased with the root locale to match; an unknown word
        // gives null.
        for (var k : values()) if (k.word.toLowerCase(Locale.ROOT).equals(word)) return k;
        return null;
    }

    public static GameKind byCode(int code) {
        for (var k : values()) if (k.code == code) return k;
        // Null for an unknown code, so stored data from an unknown kind has no kind.
        return null;
    }
}
