/*
 * Shows a timed Sokoban level and turns arrow keys, WASD and on-screen buttons into moves. It
 * builds the level on a background thread, then rebuilds the current position by replaying the
 * saved move letters from `level.start()`. Each step, undo or restart edits that move string and
 * works out the new position. It then saves "1|moves|solvedSeconds" through the host, repaints and
 * asks the host to refresh. Reaching a solved position stamps the time, and `editable()` then
 * turns all input and buttons off. A one-second timer keeps the clock text current while play is
 * allowed.
 */
package nl.norlavo.wisp.desktop.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import nl.norlavo.wisp.game.Game;
import nl.norlavo.wisp.game.GameText;
import nl.norlavo.wisp.game.Sokoban;

/** Pushing boxes onto the dots, against the clock. */
final class SokobanBoard extends GameBoard {
    private final JPanel view = new JPanel(new BorderLayout(0, Ui.s(8)));
    private final Board board = new Board();
    private final JButton[] controls;
    /**
     * The timer does nothing but ask the host to refresh, so the running clock in `hint` updates
     * once a second; `show` decides when it runs.
     */
    private final Timer tick = new Timer(1000, e -> host.changed());
    /**
     * This is the only record of play: a string of U, D, L and R letters that `replay` turns back
     * into `position`.
     */
    private final StringBuilder moves = new StringBuilder();
    private Game game;
    private Sokoban level;
    private Sokoban.Position position;
    /**
     * -1 means not solved here yet; otherwise it holds the seconds reported by `game.secondsSoFar`
     * at the step that solved the level.
     */
    private int solvedSeconds = -1;
    /**
     * `making` stops a second level-building thread from starting, `loaded` restores saved
     * progress only once, and `openedSent` calls `host.opened()` only once.
     */
    private boolean making, loaded, openedSent;

    SokobanBoard(Host host) {
        super(host);
        view.setOpaque(false);
        view.add(board, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, Ui.s(4), 0));
        buttons.setOpaque(false);
        JButton left = new JButton("←"), up = new JButton("↑"), down = new JButton("↓"), right = new JButton("→");
        JButton undo = new JButton("Undo"), restart = new JButton("Restart");
        left.addActionListener(e -> step('L'));
        up.addActionListener(e -> step('U'));
        down.addActionListener(e -> step('D'));
        right.addActionListener(e -> step('R'));
        undo.addActionListener(e -> undo());
        restart.addActionListener(e -> restart());
        controls = new JButton[]{undo, left, up, down, right, restart};
        // The buttons cannot take focus, so keyboard focus stays on `view`, whose key listener
        // handles the arrows and shortcuts.
        for (JButton b : controls) { b.setFocusable(false); buttons.add(b); }
        view.add(buttons, BorderLayout.SOUTH);

        view.setFocusable(true);
        view.addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_LEFT, KeyEvent.VK_A -> step('L');
                    case KeyEvent.VK_UP, KeyEvent.VK_W -> step('U');
                    case KeyEvent.VK_DOWN, KeyEvent.VK_S -> step('D');
                    case KeyEvent.VK_RIGHT, KeyEvent.VK_D -> step('R');
                    // Z on its own does nothing; only Ctrl+Z undoes.
                    case KeyEvent.VK_Z -> { if (e.isControlDown()) undo(); }
                    case KeyEvent.VK_BACK_SPACE -> undo();
                    case KeyEvent.VK_R -> restart();
                }
            }
        });
    }

    @Override JComponent view() { return view; }

    /**
     * Input is allowed only when the level exists, the game is playing, no time of ours is
     * recorded in the game yet, and the level is not solved here. Every input method checks this
     * first.
     */
    private boolean editable() {
        return level != null && game != null && game.status == Game.Status.PLAYING
                && game.mySeconds < 0 && solvedSeconds < 0;
    }

    @Override void show(Game game) {
        this.game = game;
        // Until the level exists, `show` only starts the builder thread and returns, leaving
        // buttons, timer and progress untouched.
        if (level == null) {
            if (!making) {
                making = true;
                // Building the level can take a while, so it happens off the UI thread.
                Thread t = new Thread(() -> {
                    Sokoban made = game.sokoban();
                    // `level` is set on the event thread, where painting and the input handlers
                    // also read it, and the host is then asked to refresh.
                    SwingUtilities.invokeLater(() -> { level = made; host.changed(); });
                }, "sokoban-level");
                // As a daemon, the builder thread does not keep the JVM alive if the app exits
                // mid-build.
                t.setDaemon(true);
                t.start();
            }
            return;
        }
        // Progress is restored after the level exists, because `replay` needs `level.start()` and
        // `level.move`.
        if (!loaded) { load(game.progress); loaded = true; }
        if (game.status == Game.Status.PLAYING && game.startedAt == 0 && !openedSent) {
            openedSent = true;
            host.opened();
        }
        boolean on = editable();
        for (JButton b : controls) b.setEnabled(on);
        // The clock timer runs only while input is allowed, the clock has started (`startedAt`
        // non-zero) and the board is displayable; in every other case it is stopped.
        if (on && game.startedAt != 0 && board.isDisplayable()) tick.start();
        else tick.stop();
        board.repaint();
    }

    /** Progress is saved as "1|moves|solvedSeconds". */
    private void load(String work) {
        moves.setLength(0);
        solvedSeconds = -1;
        if (work != null) {
            // The -1 limit keeps trailing empty fields, so "1|UD|" still splits into three parts;
            // `parseInt("")` then fails and the solved time falls back to -1.
            String[] parts = work.split("\\|", -1);
            // Any other shape, such as a different version tag or letters other than UDLR, is
            // ignored and the level starts from scratch.
            if (parts.length == 3 && parts[0].equals("1") && parts[1].matches("[UDLR]*")) {
                moves.append(parts[1]);
                try { solvedSeconds = Integer.parseInt(parts[2]); } catch (NumberFormatException ignore) { solvedSeconds = -1; }
            }
        }
        replay();
        // A saved solved time is kept only if the replayed moves really reach a solved position.
        if (solvedSeconds >= 0 && !level.solved(position)) solvedSeconds = -1;
    }

    private void replay() {
        position = level.start();
        for (int i = 0; i < moves.length(); i++) position = level.move(position, moves.charAt(i));
    }

    void step(char m) {
        if (!editable()) return;
        Sokoban.Position next = level.move(position, m);
        // A move that `level.move` answers with the same `Position` object is not recorded or
        // saved, so bumping into walls adds nothing to the move string.
        if (next == position) return;
        position = next;
        moves.append(m);
        changed();
    }

    private void undo() {
        if (!editable() || moves.length() == 0) return;
        // Undo drops the last letter and replays from the start rather than reversing one move, so
        // undoing a push needs no separate history.
        moves.setLength(moves.length() - 1);
        replay();
        changed();
    }

    private void restart() {
        // With no moves made, restart does nothing and saves nothing.
        if (!editable() || moves.length() == 0) return;
        moves.setLength(0);
        replay();
        changed();
    }

    private void changed() {
        // The time is stamped at the step that reaches the solution; after that `editable()` is
        // false, so the value cannot change again.
        if (level.solved(position)) solvedSeconds = game.secondsSoFar(System.currentTimeMillis());
        // For example, the moves "RRU" with no solution yet are saved as "1|RRU|-1".
        host.saveProgress("1|" + moves + "|" + solvedSeconds);
        board.repaint();
        host.changed();
    }

    @Override String moveText(Game game) {
        // A solved-time message is offered only while playing, before our time is recorded in the
        // game, and only after a local solve; it carries the move string along with the seconds.
        if (game.status == Game.Status.PLAYING && game.mySeconds < 0 && solvedSeconds >= 0)
            return nl.norlavo.wisp.game.GameText.solved(game.kind, solvedSeconds, moves.toString());
        return null;
    }

    @Override String moveLabel(Game game) { return null; }
    @Override boolean hasSelection() { return false; }
    @Override void clear() { }

    @Override String hint(Game game) {
        if (level == null) return "Making the level…";
        // The cases are checked in order: our time already recorded in the game, solved here but
        // not yet sent, clock not started, then the running clock with move and push counts.
        if (game.mySeconds >= 0) return "You solved it in " + GameText.clock(game.mySeconds)
                + " with " + game.myMoves + " moves. Waiting for " + host.name() + ".";
        if (solvedSeconds >= 0) return "Solved in " + GameText.clock(solvedSeconds)
                + " with " + moves.length() + " moves! Send your time.";
        if (game.startedAt == 0) return "Your clock starts now.";
        return "Your clock: " + GameText.clock(game.secondsSoFar(System.currentTimeMillis()))
                + " · " + position.moves + " moves, " + position.pushes
                + " pushes. Arrow keys or WASD; Ctrl+Z undoes, R starts again.";
    }

    @Override String note(Game game) {
        if (game.status == Game.Status.OVER && game.mySeconds >= 0 && game.theirSeconds >= 0)
            return "You " + GameText.clock(game.mySeconds) + " (" + game.myMoves + " moves)"
                    + " · " + host.name() + " " + GameText.clock(game.theirSeconds)
                    + " (" + game.theirMoves + " moves)";
        if (game.theirSeconds >= 0)
            return host.name() + " solved it in " + GameText.clock(game.theirSeconds)
                    + " with " + game.theirMoves + " moves (checked).";
        // A `theirMoves` value of -2 is reported as the other player's moves failing to solve this
        // level.
        if (game.theirMoves == -2) return host.name() + " sent moves that don't solve this level: that time doesn't count.";
        return null;
    }

    private final class Board extends JComponent {
        Board() { setPreferredSize(Ui.dim(440, 440)); }

        @Override protected void paintComponent(Graphics graphics) {
            if (level == null || position == null) return;
            // Drawing happens on a copy of the graphics, which is disposed at the end, so stroke
            // and colour changes do not leak into other painting.
            Graphics2D g = (Graphics2D) graphics.create();
            Ui.antialias(g);
            // The cell is the largest square that fits both ways. For example, a 440×440 board
            // with a 10×8 level gives min(44, 55) = 44, so x0 = 0 and y0 = (440 − 352) / 2 = 44
            // centres it vertically.
            int cell = Math.min(getWidth() / level.width, getHeight() / level.height);
            int x0 = (getWidth() - cell * level.width) / 2;
            int y0 = (getHeight() - cell * level.height) / 2;
            for (int sq = 0; sq < level.width * level.height; sq++) {
                // Squares are numbered row by row, so `sq % width` is the column and `sq / width`
                // the row.
                int x = x0 + (sq % level.width) * cell, y = y0 + (sq / level.width) * cell;
                g.setColor(level.wall(sq) ? Theme.boardDark : Theme.boardLight);
                g.fillRect(x, y, cell, cell);
                // Walls get only their dark fill; goals, boxes and the player are drawn only on
                // open squares.
                if (level.wall(sq)) continue;
                if (level.goal(sq)) {
                    g.setColor(Theme.seal);
                    g.setStroke(new BasicStroke(cell * 0.08f));
                    g.draw(new Ellipse2D.Float(x + cell * 0.28f, y + cell * 0.28f, cell * 0.44f, cell * 0.44f));
                }
                if (position.box(sq)) {
                    // A box on a goal is drawn in the accent colour, any other box in the seal
                    // colour. The player is drawn only on a square with no box.
                    g.setColor(level.goal(sq) ? Theme.accent : Theme.seal);
                    float in = cell * 0.12f;
                    g.fill(new RoundRectangle2D.Float(x + in, y + in, cell - 2 * in, cell - 2 * in,
                            cell * 0.24f, cell * 0.24f));
                } else if (sq == position.player) {
                    g.setColor(Theme.accent);
                    g.fill(new Ellipse2D.Float(x + cell * 0.18f, y + cell * 0.18f, cell * 0.64f, cell * 0.64f));
                }
            }
            g.dispose();
        }
    }
}
