/*
 * Turns clicks on a 10x10 draughts board into a move for the game host. A mouse release is mapped
 * from pixels to a row and column, unflipped when the board is drawn from the other side, turned
 * into a square number and handed to the pick together with the moves that are legal right now.
 * Each call to show passes the position, the last move and the pick's path, targets and movable
 * pieces to the view and repaints it. moveText and moveLabel stay null until the pick has settled
 * on a single legal move.
 */
package nl.norlavo.wisp.desktop.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import nl.norlavo.wisp.game.Draughts;
import nl.norlavo.wisp.game.DraughtsPick;
import nl.norlavo.wisp.game.Game;
import nl.norlavo.wisp.game.GameKind;
import nl.norlavo.wisp.game.GameText;

/**
 * Draughts on the 10x10 board: pick a piece, then the square you want it at.
 */
final class DraughtsBoard extends GameBoard {

    private final View view = new View();
    /**
     * The half-made selection outlives each show call; it is emptied only when the number of moves
     * changes or clear is called.
     */
    private final DraughtsPick pick = new DraughtsPick();
    private Game game;

    DraughtsBoard(GameBoard.Host host) {
        super(host);
    }

    @Override
    JComponent view() {
        return view;
    }

    /** The moves there are to play, if it is our turn and the game goes on. */
    private List<Draughts.Move> legal() {
        // Out of turn, after the game ends or before any game, this is empty, so the pick can
        // choose nothing and no targets or movable pieces are marked.
        return game == null || !game.myTurn() || game.status != Game.Status.PLAYING ?
                Collections.emptyList() : game.draughts().legalMoves();
    }

    private void onSquare(int square) {
        if (game == null || !game.myTurn()) return;
        pick.tap(legal(), square);
        host.changed();
    }

    @Override
    void show(Game game) {
        // A change in the move count, from either side, makes a half-picked path stale. On the
        // very first show there is no earlier game, so the pick is kept.
        if (this.game != null && game.moves.size() != this.game.moves.size()) pick.clear();
        this.game = game;
        List<Draughts.Move> legal = legal();
        // The board is turned round when the player does not move first.
        view.show(game.draughts(), !game.meFirst, new HashSet<>(DraughtsPick.lastMove(game)),
                pick.path(), pick.targets(legal), pick.movable(legal));
    }

    @Override
    String moveText(Game game) {
        Draughts.Move m = pick.chosen(legal());
        // Also null when the pick has not yet named a complete move; the move count is passed so
        // the text can carry the move's number.
        return m == null ? null : GameText.move(GameKind.CHECKERS, game.moves.size(), m.notation());
    }

    @Override
    String moveLabel(Game game) {
        Draughts.Move m = pick.chosen(legal());
        return m == null ? null : m.notation();
    }

    @Override
    boolean hasSelection() {
        return !pick.isEmpty();
    }

    @Override
    void clear() {
        pick.clear();
    }

    @Override
    String hint(Game game) {
        return pick.isEmpty() ? "Your move: click a piece." : "Click where it goes.";
    }

    /** The board itself: pieces, the last move, and the squares on offer. */
    private final class View extends JComponent {

        private Draughts position = Draughts.start();
        private boolean flipped;
        /**
         * These start empty, so a paint before the first show draws the starting position with no
         * marks.
         */
        private List<Integer> path = Collections.emptyList();
        private Set<Integer> targets = Collections.emptySet();
        private Set<Integer> movable = Collections.emptySet();
        private Set<Integer> lastMove = Collections.emptySet();

        View() {
            setPreferredSize(Ui.dim(480, 480));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setToolTipText("Click a piece, then where it goes");
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    // For a 500x480 panel the cell is 48 and x0 is 10, so a click at (58, 100)
                    // gives column 1 and row 2.
                    float s = cell();
                    int c = (int) ((e.getX() - x0()) / s);
                    int r = (int) ((e.getY() - y0()) / s);
                    if (c < 0 || c > 9 || r < 0 || r > 9) return;
                    // This mirrors the view back to board coordinates, the same mapping that left
                    // and top use for drawing.
                    if (flipped) {
                        c = 9 - c;
                        r = 9 - r;
                    }
                    int square = Draughts.squareAt(r, c);
                    // A square number of 0 or less is ignored.
                    if (square > 0) onSquare(square);
                }
            });
        }

        /** The position to draw, and the squares to mark on it. */
        void show(Draughts position, boolean flipped, Set<Integer> lastMove,
                  List<Integer> path, Set<Integer> targets, Set<Integer> movable) {
            this.position = position;
            this.flipped = flipped;
            this.lastMove = lastMove;
            this.path = path;
            this.targets = targets;
            this.movable = movable;
            repaint();
        }

        @Override
        public Dimension getMinimumSize() {
            return Ui.dim(240, 240);
        }

        /** The side of a square, and where the board starts in the panel. */
        private float cell() {
            // The board is square and fits the shorter side of the panel; x0 and y0 centre it
            // along the longer side.
            return Math.min(getWidth(), getHeight()) / 10f;
        }

        private float x0() {
            return (getWidth() - cell() * 10f) / 2f;
        }

        private float y0() {
            return (getHeight() - cell() * 10f) / 2f;
        }

        /** The left edge of a square, as the board is drawn. */
        private float left(int square) {
            int c = Draughts.columnOf(square);
            return x0() + (flipped ? 9 - c : c) * cell();
        }

        /** The top edge of a square, as the board is drawn. */
        private float top(int square) {
            int r = Draughts.rowOf(square);
            return y0() + (flipped ? 9 - r : r) * cell();
        }

        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            Ui.antialias(g);
            float s = cell();
            float x = x0();
            float y = y0();
            // The checkered squares, light in the top-left corner.
            for (int r = 0; r < 10; r++) {
                for (int c = 0; c < 10; c++) {
                    // An even row plus column gives a light square, so the top-left corner is
                    // light. Each square is filled half a pixel larger so that fills placed at
                    // fractional positions leave no gaps.
                    g.setColor((r + c) % 2 == 0 ? Theme.boardLight : Theme.boardDark);
                    g.fill(new Rectangle2D.Float(x + c * s, y + r * s, s + 0.5f, s + 0.5f));
                }
            }
            // The seal colour at alpha 90 of 255, so the squares beneath still show through.
            Color shade = new Color(Theme.seal.getRed(), Theme.seal.getGreen(),
                    Theme.seal.getBlue(), 90);
            g.setColor(shade);
            for (int square : lastMove) g.fill(new Rectangle2D.Float(left(square), top(square), s, s));
            for (int square : path) g.fill(new Rectangle2D.Float(left(square), top(square), s, s));
            // A man a disc, a king one with a ring in it: told even where there are
            // no colours for it.
            float width = Math.max(2f, s * 0.06f);
            g.setStroke(new BasicStroke(width));
            // Squares are numbered from 1. A positive piece is white and a negative one black; a
            // magnitude of 2 marks a king.
            for (int sq = 1; sq <= Draughts.SQUARES; sq++) {
                int p = position.piece(sq);
                if (p == 0) continue;
                float cx = left(sq) + s / 2f;
                float cy = top(sq) + s / 2f;
                float radius = s * 0.38f;
                boolean white = p > 0;
                Ellipse2D.Float disc = circle(cx, cy, radius);
                g.setColor(white ? Theme.pieceWhite : Theme.pieceBlack);
                g.fill(disc);
                g.setColor(white ? Theme.pieceWhiteEdge : Theme.pieceBlackEdge);
                g.draw(disc);
                if (Math.abs(p) == 2) {
                    g.setColor(Theme.seal);
                    g.draw(circle(cx, cy, radius * 0.55f));
                }
                // Pieces that can move are ringed, until one is picked.
                if (movable.contains(sq) && path.isEmpty()) {
                    g.setColor(Theme.seal);
                    g.draw(circle(cx, cy, radius + width));
                }
            }
            // The dots where a chosen piece can go.
            g.setColor(Theme.seal);
            for (int square : targets) {
                g.fill(circle(left(square) + s / 2f, top(square) + s / 2f, s * 0.14f));
            }
            // Only the copy made by create is disposed, so the stroke and colours set here never
            // reach the caller's Graphics.
            g.dispose();
        }

        private static Ellipse2D.Float circle(float cx, float cy, float r) {
            return new Ellipse2D.Float(cx - r, cy - r, 2f * r, 2f * r);
        }
    }
}
