package nl.norlavo.wisp.desktop.ui;

import nl.norlavo.wisp.game.Game;
import nl.norlavo.wisp.game.GameKind;

/**
 * The desktop wording for the games
 */
final class GameNames {

  private GameNames() {
  }

  /**
   * The word for the game inside sentences
   *
   * @param kind game to name
   */
  static String name(GameKind kind) {
    // The switch has no default, so a new game kind fails to compile here until it gets its
    // wording.
    return switch (kind) {
      case CHECKERS -> "checkers";
      case CHESS -> "chess";
      // Go stays capitalised even inside a sentence, unlike the other games.
      case GO -> "Go";
      case SEA_BATTLE -> "sea battle";
      case SUDOKU -> "sudoku";
      case SOKOBAN -> "crates";
    };
  }

  /**
   * The name opening a sentence, or standing alone on a card
   *
   * @param kind game to name
   */
  static String title(GameKind kind) {
    return switch (kind) {
      case CHECKERS -> "Checkers";
      case CHESS -> "Chess";
      case GO -> "Go";
      case SEA_BATTLE -> "Sea battle";
      case SUDOKU -> "Sudoku";
      case SOKOBAN -> "Crates";
    };
  }

  /**
   * The level or size of a game, in words, taken from its board
   *
   * @param game game to describe
   */
  static String level(Game game) {
    return game.kind.levelName(game.board);
  }

  /**
   * The invitation card body for a game, naming the opponent and
   * spelling out the cost
   *
   * @param kind     game to describe
   * @param opponent opponent's name
   */
  static String newGameBody(GameKind kind, String opponent) {
    // The tail starts with a space so it joins each body after its closing full stop.
    String tail = " " + opponent
        + " needs a Hibbem with games turned on to play along.";
    return switch (kind) {
      case CHECKERS -> "International checkers on a 10\u00d710 board. "
          + "Every move is one text; a game takes about 45 texts each."
          + tail;
      case CHESS -> "Every move is one text; a game takes about 40 texts"
          + " each." + tail;
      case GO -> "Every move is one text: a game takes about 35 texts"
          + " each on 9\u00d79, 80 on 13\u00d713 and 125 on 19\u00d719."
          + tail;
      case SEA_BATTLE -> "Five ships on a 10\u00d710 sea; you shoot first."
          + " Every shot is one text; a game"
          + " takes about 50 texts each." + tail;
      case SUDOKU -> "A race: you both get the same puzzle, and the"
          + " fastest wins. Each clock starts when that player"
          + " opens the puzzle. A time is what each computer or"
          + " phone says. 2 texts to start, 1 each at the end." + tail;
      case SOKOBAN -> "A race: you both get the same level, and the"
          + " fastest to push every box onto a goal wins. Each clock"
          + " starts when that player opens the level. Your moves go"
          + " with your time, so the other side checks them. 2 texts"
          + " to start, 1 or 2 each at the end." + tail;
    };
  }

  /**
   * The colour of a player: "white" when whether they move first
   * matches whether the first player is white in this game
   *
   * @param kind  game to describe
   * @param first whether the player moves first
   */
  static String colour(GameKind kind, boolean first) {
    // A player is white exactly when "first" agrees with the kind's firstIsWhite: if white moves
    // first, the first player is white; if not, the second player is.
    return (kind.firstIsWhite == first) ? "white" : "black";
  }

  /**
   * The sentence saying how a game ended
   *
   * @param game      game that ended
   * @param opponent  the opponent's name
   */
  static String over(Game game, String opponent) {
    String g = name(game.kind);
    return switch (game.result) {
      case WON -> "You won the game of " + g + " against "
          + opponent + ".";
      case LOST -> opponent + " won the game of " + g + ".";
      case DRAW -> "The game of " + g + " with "
          + opponent + " is a draw.";
      case DECLINED -> "No " + g + " with " + opponent + " this time.";
      // NONE shares the "stopped" wording, so an ended game without a recorded result still gets a
      // sentence.
      case ABANDONED, NONE -> "The game of " + g + " with "
          + opponent + " was stopped.";
    };
  }

  /**
   * Whether a game is still going
   *
   * @param g game to test
   */
  static boolean going(Game g) {
    // A withdrawn game still counts as going when the other side accepted late; any game that is
    // over never does.
    return g.status != Game.Status.OVER
        && (g.status != Game.Status.WITHDRAWN || g.lateAccept);
  }

  /**
   * The one-line description of a game kind
   *
   * @param kind game to describe
   */
  static String about(GameKind kind) {
    return switch (kind) {
      case CHECKERS -> "10\u00d710 \u00b7 1 text a move";
      case CHESS -> "1 text a move";
      case GO -> "9\u00d79, 13\u00d713 or 19\u00d719 \u00b7 1 text a move";
      case SEA_BATTLE -> "1 text a shot";
      case SUDOKU -> "A race: the same puzzle, fastest wins";
      case SOKOBAN -> "A race: push every crate home";
    };
  }

  /**
   * The one line about the state of a game in progress: an invitation,
   * or whose turn it is
   *
   * @param g      game to describe
   * @param opponent the other side's name
   */
  static String goingLine(Game g, String opponent) {
    return switch (g.status) {
      // A crossed invitation, where both sides invited, reads as an invitation from them.
      case INVITED_BY_THEM, CROSSED -> opponent + " invites you";
      case INVITED_BY_ME -> "Waiting for " + opponent + " to say yes";
      // Only reached for a late accept, matching going().
      case WITHDRAWN -> opponent + " said yes after all";
      // Every other status falls back to whose turn it is.
      default -> g.myTurn() ? "Your turn"
          : "Waiting for " + opponent;
    };
  }
}
