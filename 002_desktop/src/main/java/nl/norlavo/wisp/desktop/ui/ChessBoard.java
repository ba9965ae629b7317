package nl.norlavo.wisp.desktop.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import nl.norlavo.wisp.game.Chess;
import nl.norlavo.wisp.game.Game;
import nl.norlavo.wisp.game.GameKind;
import nl.norlavo.wisp.game.GameText;

/** Chess in the dialog's one board area: click a piece, click where it goes. */
final class ChessBoard extends GameBoard {

    private final View view = new View();
    private Game game;                      // the game last shown
    private Chess.Replay replay;
    private int from = -1;                  // the square picked up, or -1
    private Chess.Move chosen;              // a finished move, waiting to be sent
    private List<Chess.Move> promoting;     // the promotions to choose from

    private static Font pieces;             // a font that can draw piece glyphs

    ChessBoard(GameBoard.Host host) {
        super(host);
    }

    @Override JComponent view() { return view; }

    private List<Chess.Move> legal() {
        // Empty when it isn't our turn or nothing could be replayed, so off-turn clicks and target
        // dots do nothing.
        return game != null && game.myTurn() && replay != null
            ? replay.position.legalMoves() : Collections.emptyList();
    }

    /** A square was clicked: choose a piece to move, then where it goes. */
    private void onSquare(int square) {
        if (game == null || !game.myTurn()) return;

        // Landed on a legal destination: this click is the move's other half.
        if (from >= 0) {
            List<Chess.Move> matches = new ArrayList<>();
            for (Chess.Move m : legal())
                if (m.from() == from && m.to() == square) matches.add(m);
            // One match is a plain move, held in chosen until it is sent. Several with the same
            // from and to are the promotion choices.
            if (matches.size() == 1) { chosen = matches.get(0); host.changed(); return; }
            if (matches.size() > 1) { promote(matches); return; }
        }

        // Anywhere else picks up the piece there, if it has a legal move.
        chosen = null;
        from = -1;
        // If the clicked square has no legal move, from stays -1, so clicking an empty or enemy
        // square drops the selection.
        for (Chess.Move m : legal()) if (m.from() == square) { from = square; break; }
        host.changed();
    }

    /** Ask for the piece a pawn promotes to, right over the board. */
    private void promote(List<Chess.Move> options) {
        // from stays set while the picker is open, so the origin square stays highlighted.
        promoting = options;
        host.changed();   // the View draws the picker and reports its pick
    }

    private void promoted(int piece) {
        List<Chess.Move> options = promoting;
        promoting = null;
        // On a cancel, the loop below sets chosen only if some option promotes to code 0.
        if (piece == 0) from = -1;   // walked away from the picker: nothing moves
        if (options != null) for (Chess.Move m : options)
            if (m.promotion() == piece) chosen = m;
        host.changed();
    }

    @Override void show(Game game) {
        // A new move arrived? Whatever was picked up against the old
        // position is stale, and so is a move waiting to be sent.
        if (this.game != null && game.moves.size() != this.game.moves.size()) clear();
        this.game = game;
        replay = game.chess();
        // With no replay the view keeps drawing what it showed last.
        if (replay == null) return;

        List<Integer> targets = new ArrayList<>();
        if (promoting != null) {
            // Every promotion option ends on the same square, so the first one's destination
            // serves for all.
            int to = promoting.get(0).to();
            // Flipped when we play black, so our side is at the bottom. No selection or target
            // dots show under the picker.
            view.show(replay.position, !game.meWhite(), List.of(from, to), -1, targets);
            view.promote(to, game.meWhite());
            return;
        }
        // Any other show closes a picker left over from before.
        view.promote(-1, false);

        // Legal destinations of the piece in hand.
        if (from >= 0 && chosen == null)
            for (Chess.Move m : legal()) if (m.from() == from) targets.add(m.to());

        List<Integer> last = new ArrayList<>();      // the previous move, picked or received
        if (chosen != null) {
            last.add(chosen.from());
            last.add(chosen.to());
        } else if (!game.moves.isEmpty()) {
            // The received move is found by replaying all but the last move and matching its text
            // there. If that fails, no squares are highlighted.
            Chess.Replay before = Chess.Replay.of(game.moves.subList(0, game.moves.size() - 1));
            Chess.Move m = before == null ? null
                : before.position.find(game.moves.get(game.moves.size() - 1));
            if (m != null) {
                last.add(m.from());
                last.add(m.to());
            }
        }
        // The picked move shows as the position it makes.
        Chess shown = chosen != null ? replay.position.play(chosen) : replay.position;
        // Once a move is chosen, the selection ring is dropped and its two squares show as the
        // last move instead.
        view.show(shown, !game.meWhite(), last, chosen == null ? from : -1, targets);
    }

    @Override String moveText(Game game) {
        return chosen != null && replay != null
            ? GameText.move(GameKind.CHESS, game.moves.size(), replay.position.san(chosen)) : null;
    }

    @Override String moveLabel(Game game) {
        return chosen != null && replay != null ? replay.position.san(chosen) : null;
    }

    @Override boolean hasSelection() {
        return from >= 0 || chosen != null;
    }

    @Override void clear() {
        from = -1;
        chosen = null;
        promoting = null;
    }

    @Override String hint(Game game) {
        return promoting != null ? "Click the piece your pawn becomes."
            : from < 0 ? "Your move: click a piece." : "Click where it goes.";
    }

    @Override List<GameBoard.Extra> extras(Game game) {
        Chess.Replay r = game.chess();
        if (game.status != Game.Status.PLAYING || r == null || !r.claimableDraw())
            return Collections.emptyList();
        // Offered only in a game still being played whose replay says a draw can be claimed.
        return List.of(new GameBoard.Extra("Claim a draw · 1 text",
            () -> host.send(GameText.claimDraw(GameKind.CHESS))));
    }

    /** The drawn board: the squares, the marks, the pieces and the promotion picker. */
    private final class View extends JComponent {

        /** The pieces in glyph order, indexed by absolute piece code. */
        private static final String[] GLYPHS = { "", "♟", "♞", "♝", "♜", "♛", "♚" };
        /** The promotion picker: queen, knight, rook, bishop. */
        private static final int[] PROMOTIONS = { 5, 2, 4, 3 };

        private Chess position = Chess.start();
        private boolean flipped;
        private int selected = -1;
        private Set<Integer> targets = new HashSet<>();
        private Set<Integer> lastMove = new HashSet<>();
        private int promotingOn = -1;
        private boolean promotingWhite;

        View() {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setToolTipText("Click a piece, then where it goes");
            addMouseListener(new MouseAdapter() {
                @Override public void mouseReleased(MouseEvent e) {
                    float s = cell();
                    if (promotingOn >= 0) {
                        // The picker runs into the board from the promoting square.
                        float step = columnStep();
                        float first = top(promotingOn);
                        float x = left(promotingOn);
                        int piece = 0;
                        if (e.getX() >= x && e.getX() < x + s) {
                            // Counts cells away from the promoting square in either direction.
                            // With s = 60, first = 420 and the column running up, a click at y =
                            // 400 gives (480 − 400) / 60 = 1.33, so the knight. Index 4 is the
                            // cancel.
                            int i = (int) Math.floor(step > 0 ? (e.getY() - first) / s
                                                              : (first + s - e.getY()) / s);
                            // Clicks outside the column, or on the cancel, leave piece at 0.
                            if (i >= 0 && i < PROMOTIONS.length) piece = PROMOTIONS[i];
                        }
                        ChessBoard.this.promoted(piece);   // 0: the cancel
                        return;
                    }
                    // floor, not a plain cast, so a click just left of or above the board gives −1
                    // rather than truncating to 0.
                    int c = (int) Math.floor((e.getX() - x0()) / s);
                    int r = (int) Math.floor((e.getY() - y0()) / s);
                    if (c < 0 || c > 7 || r < 0 || r > 7) return;
                    // Square numbering is rank * 8 + file, with a1 = 0 and h8 = 63. Unflipped, the
                    // bottom row (r = 7) is rank index 0, so column 4 there is square 4, e1.
                    int file = flipped ? 7 - c : c;
                    int rank = flipped ? r : 7 - r;
                    ChessBoard.this.onSquare(rank * 8 + file);
                }
            });
        }

        void show(Chess position, boolean flipped, Collection<Integer> lastMove,
                  int selected, Collection<Integer> targets) {
            this.position = position;
            this.flipped = flipped;
            // Copied into fresh sets, so later changes to the caller's lists don't reach the view.
            this.lastMove = new HashSet<>(lastMove);
            this.selected = selected;
            this.targets = new HashSet<>(targets);
            repaint();
        }

        void promote(int square, boolean white) {
            promotingOn = square;
            promotingWhite = white;
            repaint();
        }

        /** The picker steps down from a square in the board's top half and up
         *  from one in the bottom half, so it always runs inward. */
        private float columnStep() {
            // A square whose top is less than four cells below the board's top is in the top half.
            // The five-cell column then fits on the board from either back rank.
            return top(promotingOn) - y0() < cell() * 4 ? cell() : -cell();
        }

        /** One piece, with an edge keeping it off same-coloured squares. */
        private void drawPiece(Graphics2D g, Font font, BasicStroke outline,
                               int piece, boolean white, float cx, float cy) {
            // Centred on the outline's own bounds rather than font metrics, so each glyph sits in
            // the middle of its cell whatever the font's ascent.
            Shape glyph = font.createGlyphVector(g.getFontRenderContext(), GLYPHS[piece]).getOutline();
            Rectangle2D b = glyph.getBounds2D();
            Graphics2D gg = (Graphics2D) g.create();
            gg.translate(cx - b.getCenterX(), cy - b.getCenterY());
            gg.setColor(white ? Theme.pieceWhite : Theme.pieceBlack);
            gg.fill(glyph);
            gg.setColor(white ? Theme.pieceWhiteEdge : Theme.pieceBlackEdge);
            gg.setStroke(outline);
            gg.draw(glyph);
            gg.dispose();
        }

        @Override public Dimension getPreferredSize() { return Ui.dim(480, 480); }

        @Override public Dimension getMinimumSize() { return Ui.dim(240, 240); }

        /** The biggest square cell the area holds. */
        private float cell() {
            // Cells are fractional, and x0 and y0 centre the board. A 500 × 400 area gives cell
            // 50, x0 = 50 and y0 = 0.
            return Math.min(getWidth(), getHeight()) / 8f;
        }

        private float x0() { return (getWidth() - cell() * 8) / 2; }

        private float y0() { return (getHeight() - cell() * 8) / 2; }

        private float left(int sq) {
            int f = sq % 8;
            return x0() + (flipped ? 7 - f : f) * cell();
        }

        private float top(int sq) {
            int r = sq / 8;
            return y0() + (flipped ? r : 7 - r) * cell();
        }

        @Override protected void paintComponent(Graphics base) {
            Graphics2D g = (Graphics2D) base.create();
            Ui.antialias(g);
            float s = cell();

            // The squares; the last move and the picked piece get one soft seal wash.
            Color shade = new Color(Theme.seal.getRed(), Theme.seal.getGreen(),
                Theme.seal.getBlue(), 90);
            for (int sq = 0; sq < 64; sq++) {
                // sq % 8 is the file and sq / 8 the rank, so a1 (0 + 0) is even, therefore dark.
                boolean isLight = (sq % 8 + sq / 8) % 2 == 1;   // a1 dark, h1 light
                // The extra half pixel overlaps neighbours, so fractional cell edges leave no
                // hairline gaps.
                Rectangle2D.Float r = new Rectangle2D.Float(left(sq), top(sq), s + .5f, s + .5f);
                g.setColor(isLight ? Theme.boardLight : Theme.boardDark);
                g.fill(r);
                if (lastMove.contains(sq) || sq == selected) {
                    g.setColor(shade);
                    g.fill(r);
                }
            }

            // The pieces, fill and edge; the edge keeps, say, a black piece
            // visible on the dark squares where its colour alone would disappear.
            Font font = pieceFont(s * 0.8f);
            // At least 1.5 px, so pieces on a small board still get a visible edge.
            BasicStroke outline = new BasicStroke(Math.max(1.5f, s * 0.035f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
            for (int sq = 0; sq < 64; sq++) {
                int p = position.piece(sq);
                if (p != 0) drawPiece(g, font, outline, Math.abs(p), p > 0,
                    left(sq) + s / 2, top(sq) + s / 2);
            }

            // The legal destinations of the picked piece, dotted in seal;
            // over the pieces, so captures show too.
            g.setColor(Theme.seal);
            // The dot radius is 14% of a cell.
            float d = s * 0.14f;
            for (int sq : targets)
                g.fill(new Ellipse2D.Float(left(sq) + s / 2 - d, top(sq) + s / 2 - d, 2 * d, 2 * d));

            // The promotion picker runs over the board from the promoting square:
            // the promoting square holds the queen, the other choices follow,
            // and the cancel comes last, all on the promoting square's own file.
            if (promotingOn >= 0) {
                g.setColor(new Color(16, 22, 32, 89));   // the board dims behind the picker
                g.fill(new Rectangle2D.Float(x0(), y0(), s * 8, s * 8));

                float step = columnStep();
                float x = left(promotingOn);
                float first = top(promotingOn);
                // The top of the fifth cell, four steps from the promoting square.
                float last = first + step * PROMOTIONS.length;   // the cancel
                float ya = Math.min(first, last);
                // Cell positions are tops, so the lower cell's height is added to reach the bottom
                // edge.
                float yb = Math.max(first, last) + s;

                // An arc of s rounds both ends of the column fully. The half-cell rectangle added
                // below squares off the end at the promoting square, at the top when stepping down
                // and at the bottom when stepping up.
                Area box = new Area(new RoundRectangle2D.Float(x, ya, s, yb - ya, s, s));
                // Square off the end at the promoting square.
                box.add(new Area(new Rectangle2D.Float(x,
                    step > 0 ? ya : yb - s / 2, s, s / 2)));
                g.setColor(Theme.surface);
                g.fill(box);

                for (int i = 0; i < PROMOTIONS.length; i++) drawPiece(g, font, outline, PROMOTIONS[i], promotingWhite,
                    x + s / 2, first + step * i + s / 2);

                // The cancel: a muted x.
                float cx = x + s / 2, cy = last + s / 2, a = s * .16f;
                g.setColor(Theme.muted);
                g.setStroke(new BasicStroke(Math.max(2, s * .06f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(new Line2D.Float(cx - a, cy - a, cx + a, cy + a));
                g.draw(new Line2D.Float(cx + a, cy - a, cx - a, cy + a));
            }
            g.dispose();
        }
    }

    /** A font drawing the chess symbols: the UI font if it can, else the first
     *  known symbol face that is installed, else Dialog. */
    private static Font pieceFont(float size) {
        // Chosen once and kept for all boards; each paint only derives the size.
        if (pieces == null) {
            Font ui = Theme.font(Font.PLAIN, 12f);
            // canDisplayUpTo gives -1 when every glyph in the string can be drawn.
            if (ui.canDisplayUpTo("♟♞♝♜♛♚") == -1) pieces = ui;
            else {
                for (String name : new String[] { "DejaVu Sans", "Noto Sans Symbols2",
                                                  "Noto Sans Symbols 2", "Segoe UI Symbol",
                                                  "FreeSerif", "Symbola" }) {
                    Font f = new Font(name, Font.PLAIN, 12);
                    // A Font made from a name that isn't installed falls back to the Dialog
                    // family, so the family check skips faces that aren't there.
                    if (f.getFamily().equals(name) && f.canDisplayUpTo("♟♞♝♜♛♚") == -1) { pieces = f; break; }
                }
                // Dialog is used even if it can't draw the glyphs.
                if (pieces == null) pieces = new Font(Font.DIALOG, Font.PLAIN, 12);
            }
        }
        return pieces.deriveFont(size);
    }
}
