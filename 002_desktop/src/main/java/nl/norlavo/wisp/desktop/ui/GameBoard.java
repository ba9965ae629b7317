package nl.norlavo.wisp.desktop.ui;

import java.awt.Window;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import nl.norlavo.wisp.game.Game;
import nl.norlavo.wisp.game.GameKind;

/** The board for one kind of game, drawn inside the window that hosts it. */
abstract class GameBoard {
    /** What a board needs of the window that contains it. */
    interface Host {
        Window window();
        String address();
        String name();
        void shuffleFleet();
        void opened();
        void saveProgress(String progress);

        /**
         * Returns whether this board has no one on the other side; boards use it to decide whether
         * to send moves.
         */
        boolean alone();

        /** Redraw after a change to the shared state. */
        void changed();

        /** Send a message to the other side. */
        void send(String body);

        /** Run work off the screen thread. */
        void io(Work work);
    }

    /** Work a board wants done off the screen thread. */
    interface Work {
        void run() throws Exception;
    }

    /** An action beyond playing a move, offered under the board. */
    record Extra(String label, Runnable action) {}

    final Host host;

    GameBoard(Host host) {
        this.host = host;
    }

    abstract JComponent view();
    /** Draw the game's state. */
    abstract void show(Game game);
    abstract String moveText(Game game);
    /** What to call the button that plays {@link #moveText}. */
    abstract String moveLabel(Game game);
    /** Whether a move has been made and not yet played. */
    abstract boolean hasSelection();
    abstract void clear();
    /** What to do with the board, in words, or null. */
    abstract String hint(Game game);

    /** Actions beyond the move; none by default. */
    List<Extra> extras(Game game) {
        return Collections.emptyList();
    }

    /** A note about this game, or null; none by default. */
    String note(Game game) {
        return null;
    }

    /** A line on the score while it is being settled, or null; none by default. */
    String scoringLine(Game game) {
        return null;
    }

    /**
     * The switch covers every GameKind, so adding a kind without a board here is a compile error.
     */
    static GameBoard of(GameKind kind, Host host) {
        return switch (kind) {
            case CHECKERS -> new DraughtsBoard(host);
            case CHESS -> new ChessBoard(host);
            case GO -> new GoBoard(host);
            case SEA_BATTLE -> new SeaBattleBoard(host);
            case SUDOKU -> new SudokuBoard(host);
            case SOKOBAN -> new SokobanBoard(host);
        };
    }
}
