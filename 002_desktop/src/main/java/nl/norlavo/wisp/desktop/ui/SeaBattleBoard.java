/*
 * Draws a sea-battle game as two grids and turns the user's clicks into the next outgoing text.
 * Each show call rebuilds both grids from the Game: our shots with their answers go on the larger
 * grid, and our fleet with their shots on the smaller one. A click on their grid goes through
 * onSquare, which stores the square in chosen and calls host.changed. moveText, moveLabel and hint
 * all read chosen, which is the only state kept between calls; it is reset by clear or when the
 * move count changes.
 */
package nl.norlavo.wisp.desktop.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import nl.norlavo.wisp.game.Game;
import nl.norlavo.wisp.game.GameText;
import nl.norlavo.wisp.game.SeaBattle;

/** Two 10×10 grids. */
final class SeaBattleBoard extends GameBoard {
  private final JPanel view = new JPanel(new BorderLayout(Ui.s(20), 0));
  /** Their waters, where we shoot. */
  private final Grid theirs = new Grid(400, this::onSquare);
  /** Our own fleet, and the places they have fired. */
  private final Grid mine = new Grid(240, null);

  private Game game;
  /**
   * Square index from 0 to 99 of the shot being prepared, or -1 when there is none.
   */
  private int chosen = -1;

  SeaBattleBoard(GameBoard.Host host) {
    super(host);
    view.setOpaque(false);
    view.add(column("Their waters", theirs), BorderLayout.CENTER);
    view.add(column("Your fleet", mine), BorderLayout.EAST);
  }

  private static JPanel column(String label, Grid grid) {
    JPanel p = new JPanel();
    p.setOpaque(false);
    p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
    JLabel l = Ui.label(label, 0, 13, Theme.muted);
    l.setBorder(Ui.pad(0, 0, 6, 0));
    l.setAlignmentX(0);
    grid.setAlignmentX(0);
    p.add(l);
    p.add(grid);
    return p;
  }

  @Override
  JComponent view() {
    return view;
  }

  /** Their last shot sank our last ship; the next text has to tell them they won. */
  private boolean mustTellTheyWon(Game g) {
    return g.myTurn() && "x".equals(g.answerToTheirShot());
  }

  private void onSquare(int square) {
    // Clicks are ignored before a game is shown, on their turn, and when the only text we may send
    // is the one telling them they won.
    if (game == null || !game.myTurn() || mustTellTheyWon(game)) return;
    if (game.shots(true).contains(square)) return; // not again
    chosen = square;
    host.changed();
  }

  @Override
  void show(Game game) {
    // A move added or removed since the last show means the turn moved on, so a pending choice is
    // dropped. On the first show there is nothing to compare, and the choice is kept.
    if (this.game != null && game.moves.size() != this.game.moves.size()) chosen = -1;
    this.game = game;

    // Shots and answers line up by index. A shot with no answer yet stays NOT_SHOT and so draws no
    // mark; "m" is a miss, "h" a hit, and any other answer counts as sunk. For example, shots [23,
    // 57] with answers ["m"] give ours[23] = MISS and ours[57] = NOT_SHOT.
    int[] ours = new int[100];
    List<Integer> shots = game.shots(true);
    List<String> answers = game.answers(true);
    for (int i = 0; i < shots.size(); i++) {
      String a = i < answers.size() ? answers.get(i) : null;
      ours[shots.get(i)] = a == null ? Grid.NOT_SHOT : a.equals("m") ? Grid.MISS
          : a.equals("h") ? Grid.HIT : Grid.SUNK;
    }
    // Their ship squares are known only once theirFleet is set; those squares get an outline. The
    // all-false ships array keeps their squares unfilled.
    boolean[] revealed = new boolean[100];
    SeaBattle.Fleet shown = game.theirFleet == null ? null : SeaBattle.Fleet.parse(game.theirFleet);
    if (shown != null) for (SeaBattle.Ship s : shown.ships) for (int q : s.squares()) revealed[q] = true;
    theirs.show(ours, new boolean[100], revealed, chosen);
    // The hand cursor shows only on our turn, matching when onSquare accepts clicks.
    theirs.setCursor(Cursor.getPredefinedCursor(game.myTurn() ? Cursor.HAND_CURSOR
        : Cursor.DEFAULT_CURSOR));

    // Their hits on our side are worked out from our own fleet, not from any answers: a shot on
    // one of our ship squares is a HIT, and anything else is a MISS. This grid never shows SUNK or
    // a chosen square.
    boolean[] ships = new boolean[100];
    SeaBattle.Fleet fleet = game.fleet();
    if (fleet != null) for (SeaBattle.Ship s : fleet.ships) for (int q : s.squares()) ships[q] = true;
    int[] theirShots = new int[100];
    for (int q : game.shots(false)) theirShots[q] = ships[q] ? Grid.HIT : Grid.MISS;
    mine.show(theirShots, ships, new boolean[100], -1);
  }

  @Override
  String moveText(Game game) {
    int ply = game.moves.size();
    // The text that concedes carries only the answer "x", with no shot and no seal.
    if (mustTellTheyWon(game)) return GameText.seaBattle(ply, "x", null);
    if (chosen < 0 || game.fleet() == null) return null;
    String shot = SeaBattle.name(chosen);
    // The seal is computed from our fleet and salt, and is attached only while mySeal is unset;
    // after that it is null.
    String seal = game.mySeal == null ? SeaBattle.seal(game.fleet(), game.salt()) : null;
    // The opening move has no shot of theirs to answer, so the answer field holds "-".
    if (ply == 0) return GameText.seaBattle(0, "- " + shot, seal);
    String answer = game.answerToTheirShot();
    // Later moves lead with our answer to their last shot. With no answer available, no text can
    // be built and null is returned.
    return answer == null ? null : GameText.seaBattle(ply, answer + " " + shot, seal);
  }

  @Override
  String moveLabel(Game game) {
    return chosen < 0 ? null : SeaBattle.name(chosen);
  }

  @Override
  boolean hasSelection() {
    return chosen >= 0;
  }

  @Override
  void clear() {
    chosen = -1;
  }

  @Override
  String hint(Game game) {
    if (mustTellTheyWon(game)) return "They sank your last ship. Tell them they won.";
    return chosen >= 0 ? "Shoot at " + SeaBattle.name(chosen) : "Your shot: click a square in their waters.";
  }

  @Override
  String note(Game game) {
    // Only a finished game that has moves gets a note; it reports fleetCheck under the name from
    // host.name.
    if (game.status != Game.Status.OVER || game.moves.isEmpty()) return null;
    String name = host.name();
    return switch (game.fleetCheck) {
      case MATCHES -> name + "'s fleet matches their answers.";
      case DOESNT_MATCH -> name + "'s answers didn't match their fleet.";
      case NONE -> name + " hasn't shown their fleet yet, so their answers can't be checked.";
    };
  }

  @Override
  List<Extra> extras(Game game) {
    List<Extra> out = new ArrayList<>();
    // Replacing the ships is offered only while no seal of ours is recorded and the game is still
    // going, since a seal is computed from the current layout.
    if (game.mySeal == null && game.fleet() != null && game.status != Game.Status.OVER)
      out.add(new Extra("Place the ships again", host::shuffleFleet));
    // After the game, if our fleet hasn't been shown yet, it is sent as text together with the
    // encoded salt. The text is built once, here, and captured by the action.
    if (game.status == Game.Status.OVER && !game.myFleetShown && game.fleet() != null
        && !game.moves.isEmpty()) {
      String text = GameText.fleet(game.fleet().text(), SeaBattle.encode(game.salt()));
      out.add(new Extra("Show your fleet to " + host.name() + " \u00b7 2 texts", () -> host.send(text)));
    }
    return out;
  }

  // --- the grid -----------------------------------------------------------

  /** One drawn grid. {@code designSize} is its preferred size; it scales to fit. */
  private static final class Grid extends javax.swing.JComponent {
    /**
     * Square states held in the shots array. SUNK also fills the square dark, as a ship does.
     */
    static final int NOT_SHOT = 0, MISS = 1, HIT = 2, SUNK = 3;

    private final int designSize;
    /**
     * Arrays are indexed by square (row * SeaBattle.SIZE + column) and replaced whole by show.
     */
    private int[] shots = new int[100];
    private boolean[] ships = new boolean[100];
    private boolean[] revealed = new boolean[100];
    private int chosen = -1;

    Grid(int designSize, IntConsumer onSquare) {
      this.designSize = designSize;
      // Only a grid given a callback reacts to clicks; the other is for display only.
      if (onSquare != null) {
        setToolTipText("Click where to shoot");
        addMouseListener(new MouseAdapter() {
          @Override
          public void mouseReleased(MouseEvent e) {
            // The cell size comes from the smaller side, so the drawn grid sits square in the
            // top-left corner, and clicks beyond it fall outside 0 to SIZE-1 and are dropped. With
            // 40-pixel cells and SIZE 10, a release at (130, 85) gives column 3, row 2, square 23.
            float s = cell();
            int c = (int) (e.getX() / s);
            int r = (int) (e.getY() / s);
            if (c >= 0 && c < SeaBattle.SIZE && r >= 0 && r < SeaBattle.SIZE) onSquare.accept(r * SeaBattle.SIZE + c);
          }
        });
      }
    }

    void show(int[] shots, boolean[] ships, boolean[] revealed, int chosen) {
      // Copies are stored, so later changes to the caller's arrays don't alter what is painted.
      this.shots = shots.clone();
      this.ships = ships.clone();
      this.revealed = revealed.clone();
      this.chosen = chosen;
      repaint();
    }

    @Override
    public Dimension getPreferredSize() {
      return Ui.dim(designSize, designSize);
    }

    @Override
    public Dimension getMaximumSize() {
      return getPreferredSize();
    }

    private float cell() {
      return Math.min(getWidth(), getHeight()) / (float) SeaBattle.SIZE;
    }

    @Override
    protected void paintComponent(Graphics g0) {
      // Painting works on a copy of the Graphics, disposed at the end, so the antialiasing and
      // strokes set here don't carry over to other painting.
      Graphics2D g = (Graphics2D) g0.create();
      Ui.antialias(g);
      float s = cell();

      g.setColor(Theme.boardLight);
      g.fill(new Rectangle2D.Float(0, 0, s * SeaBattle.SIZE, s * SeaBattle.SIZE));

      g.setColor(Theme.divider);
      // Line and mark widths scale with the cell but never drop below one or two pixels.
      g.setStroke(new BasicStroke(Math.max(1, s * 0.03f)));
      for (int i = 0; i <= SeaBattle.SIZE; i++) {
        g.draw(new Line2D.Float(i * s, 0, i * s, s * SeaBattle.SIZE));
        g.draw(new Line2D.Float(0, i * s, s * SeaBattle.SIZE, i * s));
      }

      float inset = s * 0.12f;
      float mark = Math.max(2, s * 0.10f);
      var outline = new BasicStroke(Math.max(2, s * 0.08f));
      var cross = new BasicStroke(mark, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
      // The selection overlay is the seal colour at alpha 120 out of 255, so the square's marks
      // show through it.
      var chosenColour = new Color(Theme.seal.getRed(), Theme.seal.getGreen(), Theme.seal.getBlue(), 120);

      for (int sq = 0; sq < 100; sq++) {
        float x = (sq % SeaBattle.SIZE) * s, y = (sq / SeaBattle.SIZE) * s;
        float cx = x + s / 2, cy = y + s / 2;
        int v = shots[sq];

        var box = new RoundRectangle2D.Float(x + inset, y + inset, s - 2 * inset, s - 2 * inset,
            s * 0.3f, s * 0.3f);
        // Drawing order matters: ship fill, then revealed outline, then miss dot or hit cross,
        // with the selection overlay last so it covers everything in that square.
        if (ships[sq] || v == SUNK) {
          g.setColor(Theme.boardDark);
          g.fill(box);
        }
        if (revealed[sq]) {
          g.setColor(Theme.seal);
          g.setStroke(outline);
          g.draw(box);
        }
        if (v == MISS) {
          g.setColor(Theme.muted);
          float r = s * 0.10f;
          g.fill(new Ellipse2D.Float(cx - r, cy - r, 2 * r, 2 * r));
        } else if (v == HIT || v == SUNK) {
          g.setColor(Theme.error);
          g.setStroke(cross);
          float d = s * 0.28f;
          g.draw(new Line2D.Float(cx - d, cy - d, cx + d, cy + d));
          g.draw(new Line2D.Float(cx - d, cy + d, cx + d, cy - d));
        }
        if (sq == chosen) {
          g.setColor(chosenColour);
          g.fill(new Rectangle2D.Float(x, y, s, s));
        }
      }
      g.dispose();
    }
  }
}
