/*
 * Draws a Go position taken from a game's replay and turns clicks into either one chosen move
 * point or a set of groups marked dead while scoring. show rebuilds the picture from the Game each
 * time it is called: it drops the selection when the move count or scoring state changed, works
 * out the last move and the chosen point as column and row, and picks which dead stones to cross
 * out. The inner View keeps only what it was last given and maps mouse releases back to onPoint,
 * which updates chosen or marked and calls host.changed. moveText, extras and scoringLine read
 * that same state to build the texts sent through the host.
 */
package nl.norlavo.wisp.desktop.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import nl.norlavo.wisp.game.Game;
import nl.norlavo.wisp.game.GameKind;
import nl.norlavo.wisp.game.GameText;
import nl.norlavo.wisp.game.Go;

/**
 * A Go board: click a point to choose a move; while scoring, click
 * groups to mark them dead
 */
final class GoBoard extends GameBoard {

  private final View view = new View();
  private Game game;
  private Go.Replay replay;
  private String chosen; // the point selected for the next move
  /**
   * A LinkedHashSet keeps the points in click order, so the proposal list goes out in the order
   * the groups were marked.
   */
  private final java.util.Set<String> marked
      = new java.util.LinkedHashSet<>(); // points marked dead, for propose

  GoBoard(Host host) {
    super(host);
  }

  @Override
  JComponent view() {
    return view;
  }

  @Override
  void show(Game game) {
    // The selection and marks belong to one position: a new move, or entering or leaving scoring,
    // clears them so a point chosen for the old position is not kept.
    if (this.game != null && (game.moves.size() != this.game.moves.size()
        || game.scoring() != this.game.scoring())) {
      clear();
    }
    this.game = game;
    replay = game.go();
    // Without a replay nothing is passed on, and the view keeps showing whatever it had before.
    if (replay == null) {
      return;
    }
    Go p = replay.position;
    int lastCol = -1;
    int lastRow = -1;
    if (!game.moves.isEmpty()) {
      // Points are indexed row by row: on a 9×9 board index 40 gives column 40 % 9 = 4 and row 40
      // / 9 = 4. A negative index leaves both at -1, which means no marker is drawn.
      int pt = p.point(game.moves.get(game.moves.size() - 1));
      if (pt >= 0) {
        lastCol = pt % p.size;
        lastRow = pt / p.size;
      }
    }
    int ghostCol = -1;
    int ghostRow = -1;
    if (chosen != null) {
      int pt = p.point(chosen);
      ghostCol = pt % p.size;
      ghostRow = pt / p.size;
    }
    java.util.Set<Integer> dead = new java.util.HashSet<>();
    java.util.List<String> shownDead = (game.myProposal()
        && game.deadStonesBy != Game.Offer.MINE)
        ? new java.util.ArrayList<>(marked) : game.deadStones;
    java.util.Set<Integer> d = p.deadStones(shownDead);
    // deadStones can return null, in which case no stone is crossed out.
    if (d != null) {
      dead.addAll(d);
    }
    // The ghost stone takes the colour of the side to move, since it is the stone that would be
    // placed.
    view.show(p, lastCol, lastRow, ghostCol, ghostRow,
        p.blackToMove(), dead);
  }

  @Override
  String moveText(Game game) {
    // The move is numbered by how many moves the game already has. It is null when no point is
    // chosen, so nothing can be sent.
    return chosen == null ? null
        : GameText.move(GameKind.GO, game.moves.size(), chosen);
  }

  @Override
  String moveLabel(Game game) {
    return chosen;
  }

  @Override
  boolean hasSelection() {
    return chosen != null;
  }

  @Override
  void clear() {
    chosen = null;
    marked.clear();
  }

  @Override
  String hint(Game game) {
    return "Your move: click a point, or pass.";
  }

  @Override
  String note(Game game) {
    return game.score != null ? "Score: " + game.score : null;
  }

  @Override
  List<GameBoard.Extra> extras(Game game) {
    List<GameBoard.Extra> out = new ArrayList<>();
    if (game.myTurn()) {
      out.add(new GameBoard.Extra("Pass \u00b7 1 text",
          () -> host.send(
              GameText.move(GameKind.GO, game.moves.size(), "pass"))));
    }
    if (game.myProposal()
        && game.deadStonesBy != Game.Offer.MINE) {
      out.add(new GameBoard.Extra("Propose \u00b7 1 text",
          () -> host.send(GameText.deadStones(
              new java.util.ArrayList<>(marked)))));
    }
    if (game.scoring()
        && game.deadStonesBy == Game.Offer.THEIRS) {
      out.add(new GameBoard.Extra("Agree \u00b7 1 text",
          () -> host.send(GameText.scoreAgreed())));
    }
    if (game.scoring()) {
      out.add(new GameBoard.Extra("Play on \u00b7 1 text",
          () -> host.send(GameText.playOn())));
    }
    return out;
  }

  @Override
  String scoringLine(Game game) {
    String name = host.name();
    // A pending offer from them is reported first, then mine. Only when neither exists does the
    // line say whose turn it is to name the dead stones.
    if (game.deadStonesBy == Game.Offer.THEIRS) {
      return name + " says the marked stones are dead.";
    }
    if (game.deadStonesBy == Game.Offer.MINE) {
      return "You named the dead stones. Waiting for " + name + ".";
    }
    return game.myProposal()
        ? "Two passes in a row. Click the groups you think are dead, "
        + "then propose."
        : "Two passes in a row. Waiting for " + name
        + " to name the dead stones.";
  }

  private void onPoint(int column, int row) {
    if (game == null || replay == null) {
      return;
    }
    String name = replay.position.name(column, row);
    if (game.myProposal()) {
      // scoring: clicking a group that is already marked unmarks it,
      // otherwise the clicked point marks its group
      if (replay.position.stone(column, row) == 0) {
        return;
      }
      java.util.Set<Integer> group
          = replay.position.deadStones(List.of(name));
      String already = null;
      // A mark is treated as the same group when its group contains the clicked one. Clicking any
      // stone of an already marked group therefore finds that mark and removes it, even if a
      // different stone of the group was clicked first.
      for (String m : marked) {
        java.util.Set<Integer> g
            = replay.position.deadStones(List.of(m));
        if (g != null && group != null && g.containsAll(group)) {
          already = m;
        }
      }
      if (already != null) {
        marked.remove(already);
      } else {
        marked.add(name);
      }
      host.changed();
      return;
    }
    if (!game.myTurn()) {
      return;
    }
    // Outside scoring, a click only selects on my turn, and the name is stored as replay.canonical
    // returns it.
    chosen = replay.canonical(name);
    host.changed();
  }

  private final class View extends JComponent {

    /**
     * Starting with an empty 9×9 position lets the view paint a board before show is first called.
     */
    private Go position = Go.empty(9);
    private int lastColumn = -1;
    private int lastRow = -1;
    private int ghostColumn = -1;
    private int ghostRow = -1;
    private boolean ghostBlack;
    private java.util.Set<Integer> dead = new java.util.HashSet<>();

    View() {
      setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      setToolTipText("Click a point");
      addMouseListener(new MouseAdapter() {
        @Override
        public void mouseReleased(MouseEvent e) {
          float g = gap();
          // Rows are flipped because row 0 is drawn at the bottom. On a 9×9 board 450 px square,
          // gap is 50, so a click at (120, 20) gives column 2 and row 9 - 1 - 0 = 8.
          int col = (int) ((e.getX() - x0()) / g);
          int row = position.size - 1 - (int) ((e.getY() - y0()) / g);
          // The casts truncate toward zero, so an offset of -0.5 cells would become column 0. The
          // explicit x0/y0 checks reject clicks left of or above the board for that reason.
          if (e.getX() < x0() || e.getY() < y0()
              || col < 0 || col >= position.size
              || row < 0 || row >= position.size) {
            return;
          }
          onPoint(col, row);
        }
      });
    }

    void show(Go position, int lastColumn, int lastRow,
              int ghostColumn, int ghostRow, boolean ghostBlack,
              java.util.Set<Integer> dead) {
      this.position = position;
      this.lastColumn = lastColumn;
      this.lastRow = lastRow;
      this.ghostColumn = ghostColumn;
      this.ghostRow = ghostRow;
      this.ghostBlack = ghostBlack;
      // The set is copied so that later changes to the caller's set do not change what is drawn.
      this.dead = new java.util.HashSet<>(dead);
      repaint();
    }

    @Override
    public Dimension getPreferredSize() {
      return Ui.dim(480, 480);
    }

    @Override
    public Dimension getMinimumSize() {
      return Ui.dim(240, 240);
    }

    /**
     * The board is the largest square that fits, centred in the component. Each point sits in the
     * middle of a gap-wide cell.
     */
    private float side() {
      return Math.min(getWidth(), getHeight());
    }

    private float x0() {
      return (getWidth() - side()) / 2f;
    }

    private float y0() {
      return (getHeight() - side()) / 2f;
    }

    private float gap() {
      return side() / position.size;
    }

    private float x(int column) {
      return x0() + (column + 0.5f) * gap();
    }

    private float y(int row) {
      return y0() + (position.size - row - 0.5f) * gap();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
      Graphics2D g = (Graphics2D) graphics.create();
      Ui.antialias(g);
      int n = position.size;
      float gap = gap();

      // the board, its grid lines and star points
      g.setColor(Theme.boardLight);
      g.fill(new Rectangle2D.Float(x0(), y0(), side(), side()));
      g.setColor(Theme.muted);
      // Line, edge and mark widths scale with the cell size, but each has a minimum so they stay
      // visible on small boards.
      g.setStroke(new BasicStroke(Math.max(1f, gap * 0.04f)));
      for (int i = 0; i < n; i++) {
        g.draw(new Line2D.Float(x(0), y(i), x(n - 1), y(i)));
        g.draw(new Line2D.Float(x(i), y(0), x(i), y(n - 1)));
      }
      for (int[] star : stars(n)) {
        g.fill(circle(x(star[0]), y(star[1]), gap * 0.1f));
      }

      BasicStroke edge = new BasicStroke(Math.max(1.5f, gap * 0.05f));
      BasicStroke mark = new BasicStroke(Math.max(2f, gap * 0.08f),
          BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
      // A radius of 0.46 cells leaves a thin gap between neighbouring stones.
      float r = gap * 0.46f;
      for (int row = 0; row < n; row++) {
        for (int col = 0; col < n; col++) {
          int s = position.stone(col, row);
          if (s == 0) {
            continue;
          }
          stone(g, col, row, s == 1, r, edge, 1f);
          // Dead indexes use the same row * n + col layout as the position's points.
          if (dead.contains(row * n + col)) {
            float d = r * 0.5f;
            g.setColor(Theme.seal);
            g.setStroke(mark);
            g.draw(new Line2D.Float(x(col) - d, y(row) - d,
                x(col) + d, y(row) + d));
            g.draw(new Line2D.Float(x(col) - d, y(row) + d,
                x(col) + d, y(row) - d));
          }
        }
      }
      if (lastColumn >= 0) {
        g.setColor(Theme.seal);
        g.setStroke(mark);
        g.draw(circle(x(lastColumn), y(lastRow), r * 0.45f));
      }
      if (ghostColumn >= 0) {
        // the selected point, shown as a faint stone
        stone(g, ghostColumn, ghostRow, ghostBlack, r, edge, 0.54901963f);
      }
      g.dispose();
    }

    private void stone(Graphics2D g, int col, int row, boolean black,
                       float r, BasicStroke edge, float alpha) {
      // Drawing on a copy keeps the alpha composite from carrying over into later drawing.
      Graphics2D s = (Graphics2D) g.create();
      s.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
          alpha));
      Ellipse2D.Float c = circle(x(col), y(row), r);
      s.setColor(black ? Theme.pieceBlack : Theme.pieceWhite);
      s.fill(c);
      s.setColor(black ? Theme.pieceBlackEdge : Theme.pieceWhiteEdge);
      s.setStroke(edge);
      s.draw(c);
      s.dispose();
    }

    private static Ellipse2D.Float circle(float cx, float cy, float r) {
      return new Ellipse2D.Float(cx - r, cy - r, 2 * r, 2 * r);
    }

    /**
     * The traditional hoshi points for a board size
     *
     * @param n board size
     */
    private static int[][] stars(int n) {
      if (n == 9) {
        return new int[][] {{2, 2}, {6, 2}, {4, 4}, {2, 6}, {6, 6}};
      }
      int a = 3;
      int b = n / 2;
      int c = n - 4;
      if (n == 13) {
        return new int[][] {{a, a}, {c, a}, {b, b}, {a, c}, {c, c}};
      }
      return new int[][] {{a, a}, {b, a}, {c, a}, {a, b}, {b, b}, {c, b},
          {a, c}, {b, c}, {c, c}};
    }
  }
}
