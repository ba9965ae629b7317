/*
 * Shows a timed Sudoku grid of 81 cells and takes digits from a pad, the keyboard and mouse
 * selection. Clue cells from `sudoku.clues` cannot be edited. Each edit of a free cell first
 * records the old digit and notes for undo, then checks for a solution. It then saves the progress
 * string through the host, repaints and asks the host to refresh. Saved progress is restored once,
 * the first time a puzzle is available. A solved time locks editing, and a one-second timer keeps
 * the clock text current while play is allowed.
 */
package nl.norlavo.wisp.desktop.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.Timer;

import nl.norlavo.wisp.game.Game;
import nl.norlavo.wisp.game.GameText;
import nl.norlavo.wisp.game.Sudoku;

/** Filling in the grid as fast as you can. */
final class SudokuBoard extends GameBoard {
    private final JPanel view = new JPanel(new BorderLayout(0, Ui.s(8)));
    private final Grid grid = new Grid();
    /**
     * The button for digit d sits at index d − 1.
     */
    private final JButton[] digits = new JButton[9];
    private final JToggleButton notesButton = new JToggleButton("Notes");
    private final JButton erase = new JButton("Erase"), undoButton = new JButton("Undo");
    private final Timer tick = new Timer(1000, e -> host.changed());
    /**
     * Each undo entry is {cell, previous digit, previous notes mask}. The stack is not part of the
     * saved progress, so it starts empty after a reload.
     */
    private final Deque<int[]> undo = new ArrayDeque<>();
    private Game game;
    private Sudoku sudoku;
    /**
     * A cell value of 0 means empty. Notes use bit d for digit d (1 to 9) and leave bit 0 unused,
     * so a mask never exceeds 1022 (0x3FE).
     */
    private int[] cells, notes;
    /**
     * -1 means no cell is selected.
     */
    private int selected = -1;
    private int solvedSeconds = -1;
    private boolean loaded, openedSent;

    SudokuBoard(Host host) {
        super(host);
        view.setOpaque(false);
        view.add(grid, BorderLayout.CENTER);
        // A 2×6 grid holds the nine digits plus Notes, Erase and Undo, twelve buttons in all.
        JPanel pad = new JPanel(new GridLayout(2, 6, Ui.s(4), Ui.s(4)));
        pad.setOpaque(false);
        for (int d = 1; d <= 9; d++) {
            JButton b = new JButton(String.valueOf(d));
            int digit = d;
            b.setFocusable(false);
            b.addActionListener(e -> enter(digit));
            digits[d - 1] = b;
            pad.add(b);
        }
        notesButton.setFocusable(false);
        erase.setFocusable(false);
        undoButton.setFocusable(false);
        erase.addActionListener(e -> enter(0));
        undoButton.addActionListener(e -> undo());
        pad.add(notesButton);
        pad.add(erase);
        pad.add(undoButton);
        view.add(pad, BorderLayout.SOUTH);

        view.setFocusable(true);
        view.addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) { key(e); }
        });
    }

    @Override JComponent view() { return view; }

    private void key(KeyEvent e) {
        int k = e.getKeyCode();
        if (k == KeyEvent.VK_Z && e.isControlDown()) { undo(); return; }
        // The key codes for 1 to 9 equal the characters '1' to '9', so VK_5 − '0' gives 5.
        if (k >= KeyEvent.VK_1 && k <= KeyEvent.VK_9) { enter(k - '0'); return; }
        // Numpad key codes run in order from VK_NUMPAD0, so subtracting it gives the digit.
        if (k >= KeyEvent.VK_NUMPAD1 && k <= KeyEvent.VK_NUMPAD9) { enter(k - KeyEvent.VK_NUMPAD0); return; }
        // Backspace, Delete and 0 all erase, through `enter(0)`.
        if (k == KeyEvent.VK_BACK_SPACE || k == KeyEvent.VK_DELETE || k == KeyEvent.VK_0) { enter(0); return; }
        if (k == KeyEvent.VK_N) { notesButton.setSelected(!notesButton.isSelected()); return; }
        if (k == KeyEvent.VK_LEFT || k == KeyEvent.VK_RIGHT || k == KeyEvent.VK_UP || k == KeyEvent.VK_DOWN) {
            // With nothing selected, the arrows start from cell 40, the centre (row 4, column 4).
            // Moves wrap around the edges: left from column 0 gives (0 + 8) % 9 = 8.
            int s = selected < 0 ? 40 : selected, r = s / 9, c = s % 9;
            if (k == KeyEvent.VK_LEFT) c = (c + 8) % 9;
            if (k == KeyEvent.VK_RIGHT) c = (c + 1) % 9;
            if (k == KeyEvent.VK_UP) r = (r + 8) % 9;
            if (k == KeyEvent.VK_DOWN) r = (r + 1) % 9;
            select(r * 9 + c);
        }
    }

    /**
     * Selection does not check `editable()`, so cells can still be highlighted after a solve.
     * Mouse clicks on the grid also come here.
     */
    void select(int cell) {
        selected = cell;
        grid.repaint();
        host.changed();
    }

    private boolean editable() {
        return game != null && game.status == Game.Status.PLAYING
                && game.mySeconds < 0 && solvedSeconds < 0;
    }

    @Override void show(Game game) {
        this.game = game;
        // The puzzle is fetched once. While `game.sudoku()` gives null, `show` returns early and
        // tries again on the next call.
        if (sudoku == null) sudoku = game.sudoku();
        if (sudoku == null) return;
        if (!loaded) { load(game.progress); loaded = true; }
        if (game.status == Game.Status.PLAYING && game.startedAt == 0 && !openedSent) {
            openedSent = true;
            host.opened();
        }
        boolean on = editable();
        for (JButton b : digits) b.setEnabled(on);
        notesButton.setEnabled(on);
        erase.setEnabled(on);
        undoButton.setEnabled(on);
        if (on && game.startedAt != 0) tick.start();
        else tick.stop();
        // A grid that is not displayable stops the timer even if the line above started it.
        if (!grid.isDisplayable()) tick.stop();
        grid.repaint();
    }

    /** Progress is saved as "1|81 digits|81 three-digit hex note masks|solvedSeconds". */
    private void load(String work) {
        // The cells start as a copy of the clues, so edits never touch `sudoku.clues`.
        cells = sudoku.clues.clone();
        notes = new int[81];
        if (work == null) return;
        // Without a limit, a trailing empty seconds field is dropped, leaving three parts, and the
        // whole save is then ignored.
        String[] parts = work.split("\\|");
        if (parts.length == 4 && parts[0].equals("1") && parts[1].length() == 81 && parts[2].length() == 243) {
            for (int i = 0; i < 81; i++) {
                int v = parts[1].charAt(i) - '0';
                // Clue cells always keep their clue; a character outside 0 to 9 leaves a free cell
                // empty.
                if (sudoku.clues[i] == 0 && v >= 0 && v <= 9) cells[i] = v;
                // Each cell has three hex characters, masked with 1022 to keep only bits 1 to 9.
                // For example, "00a" is 10, which means notes 1 and 3.
                notes[i] = Integer.parseInt(parts[2].substring(i * 3, i * 3 + 3), 16) & 1022;
            }
            try { solvedSeconds = Integer.parseInt(parts[3]); } catch (NumberFormatException ignore) { solvedSeconds = -1; }
            // The saved time is kept only if the restored cells actually solve the puzzle.
            if (solvedSeconds >= 0 && !sudoku.solved(cells)) solvedSeconds = -1;
        }
    }

    private String work() {
        StringBuilder sb = new StringBuilder("1|");
        for (int v : cells) sb.append(v);
        sb.append('|');
        // Three hex digits always suffice, since the largest mask, 1022, is "3fe". `Locale.ROOT`
        // keeps the digits ASCII.
        for (int n : notes) sb.append(String.format(Locale.ROOT, "%03x", n));
        return sb.append('|').append(solvedSeconds).toString();
    }

    void enter(int d) {
        // Nothing happens with no selection or on a clue cell, and no undo entry is pushed then.
        if (!editable() || selected < 0 || sudoku.clues[selected] != 0) return;
        // The old digit and notes are recorded before the change, so one undo restores both.
        undo.push(new int[]{selected, cells[selected], notes[selected]});
        if (d == 0) {
            cells[selected] = 0;
            notes[selected] = 0;
        } else if (notesButton.isSelected() && cells[selected] == 0) {
            // XOR flips the note for d: for example, d = 3 on an empty mask gives 8, and entering
            // 3 again gives 0.
            notes[selected] ^= 1 << d;
        } else {
            cells[selected] = cells[selected] == d ? 0 : d;
            notes[selected] = 0;
        }
        changed();
    }

    private void undo() {
        if (!editable() || undo.isEmpty()) return;
        int[] u = undo.pop();
        cells[u[0]] = u[1];
        notes[u[0]] = u[2];
        // Undo also moves the selection to the restored cell, so the player sees what changed.
        selected = u[0];
        changed();
    }

    private void changed() {
        // Any edit that completes the grid stamps the time; `editable()` is then false, so input
        // stops.
        if (sudoku.solved(cells)) solvedSeconds = game.secondsSoFar(System.currentTimeMillis());
        host.saveProgress(work());
        grid.repaint();
        host.changed();
    }

    @Override String moveText(Game game) {
        if (game.status == Game.Status.PLAYING && game.mySeconds < 0 && solvedSeconds >= 0)
            return nl.norlavo.wisp.game.GameText.solved(game.kind, solvedSeconds);
        return null;
    }

    @Override String moveLabel(Game game) { return null; }
    @Override boolean hasSelection() { return false; }
    @Override void clear() { }

    @Override String hint(Game game) {
        if (game.mySeconds >= 0) return "You solved it in " + GameText.clock(game.mySeconds)
                + ". Waiting for " + host.name() + ".";
        if (solvedSeconds >= 0) return "Solved in " + GameText.clock(solvedSeconds) + "! Send your time.";
        if (game.startedAt == 0) return "Your clock starts now.";
        String clock = "Your clock: " + GameText.clock(game.secondsSoFar(System.currentTimeMillis()));
        return selected < 0 ? clock + " Click a square, then a number (or type it)." : clock;
    }

    @Override String note(Game game) {
        if (game.status == Game.Status.OVER && game.mySeconds >= 0 && game.theirSeconds >= 0)
            return "You " + GameText.clock(game.mySeconds)
                    + " · " + host.name() + " " + GameText.clock(game.theirSeconds);
        if (game.theirSeconds >= 0)
            return host.name() + " says they solved it in " + GameText.clock(game.theirSeconds) + ".";
        return null;
    }

    private final class Grid extends JComponent {
        Grid() {
            setPreferredSize(Ui.dim(468, 468));
            addMouseListener(new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) {
                    view.requestFocusInWindow();
                    int size = side(), x0 = (getWidth() - size) / 2, y0 = (getHeight() - size) / 2;
                    // Pixels are mapped to a column and row. For example, size 468 with x0 = 0 and
                    // a click at x = 100 gives 100 × 9 / 468 = 1. The >= checks matter because
                    // division truncates toward zero, so a click just left of the grid would
                    // otherwise give column 0.
                    int c = (e.getX() - x0) * 9 / size, r = (e.getY() - y0) * 9 / size;
                    if (e.getX() >= x0 && e.getY() >= y0 && c < 9 && r < 9) select(r * 9 + c);
                }
            });
        }

        @Override public Dimension getMinimumSize() { return Ui.dim(300, 300); }

        /**
         * The side is rounded down to a multiple of 9, so `size / 9` divides evenly; 470 pixels
         * gives 52 × 9 = 468.
         */
        private int side() { return Math.min(getWidth(), getHeight()) / 9 * 9; }

        @Override protected void paintComponent(Graphics graphics) {
            if (sudoku == null || cells == null) return;
            Graphics2D g = (Graphics2D) graphics.create();
            Ui.antialias(g);
            int size = side(), cell = size / 9, x0 = (getWidth() - size) / 2, y0 = (getHeight() - size) / 2;
            // `chosen` is the digit in the selected cell, and every cell holding that digit gets
            // highlighted.
            int chosen = selected >= 0 ? cells[selected] : 0;
            Font base = Theme.font(Font.PLAIN, 14f);
            Font big = base.deriveFont(cell * 0.55f), bold = big.deriveFont(Font.BOLD),
                    small = base.deriveFont(cell * 0.25f);
            for (int i = 0; i < 81; i++) {
                int x = x0 + (i % 9) * cell, y = y0 + (i / 9) * cell;
                Color bg = Theme.surface;
                // Later assignments win: the selected cell's own colour beats a matching digit,
                // which beats the cells `Sudoku.sees` links to the selection.
                if (selected >= 0 && Sudoku.sees(selected, i)) bg = Theme.surfaceHigh;
                if (chosen != 0 && cells[i] == chosen) bg = Theme.boardLight;
                if (i == selected) bg = Theme.sealContainer;
                g.setColor(bg);
                g.fillRect(x, y, cell, cell);
                if (cells[i] != 0) {
                    // Clashing digits are only marked when playing alone.
                    boolean clash = false;
                    // The clash search runs only when `host.alone()` is true, scanning all 81
                    // cells for each filled cell.
                    for (int j = 0; j < 81 && host.alone() && !clash; j++)
                        clash = j != i && cells[j] == cells[i] && Sudoku.sees(i, j);
                    g.setFont(sudoku.clues[i] != 0 ? bold : big);
                    // Only player-entered digits are coloured as clashes. Clues are drawn in
                    // `onBg` and entered digits in the accent colour.
                    g.setColor(clash && sudoku.clues[i] == 0 ? Theme.error
                            : sudoku.clues[i] != 0 ? Theme.onBg : Theme.accent);
                    centre(g, String.valueOf(cells[i]), x + cell / 2f, y + cell / 2f);
                } else if (notes[i] != 0) {
                    g.setFont(small);
                    g.setColor(Theme.muted);
                    // Note d sits in a 3×3 mini-grid inside the cell: d = 5 gives column 1, row 1,
                    // the middle.
                    for (int d = 1; d <= 9; d++) if ((notes[i] & 1 << d) != 0)
                        centre(g, String.valueOf(d), x + ((d - 1) % 3 + 0.5f) * cell / 3,
                                y + ((d - 1) / 3 + 0.5f) * cell / 3);
                }
            }
            // Ten lines run each way; every third one is thick, which marks the 3×3 boxes.
            for (int k = 0; k <= 9; k++) {
                boolean thick = k % 3 == 0;
                g.setColor(thick ? Theme.onBg : Theme.divider);
                g.setStroke(new BasicStroke(thick ? Ui.s(2) : 1f));
                g.drawLine(x0 + k * cell, y0, x0 + k * cell, y0 + size);
                g.drawLine(x0, y0 + k * cell, x0 + size, y0 + k * cell);
            }
            g.dispose();
        }

        private void centre(Graphics2D g, String s, float cx, float cy) {
            FontMetrics m = g.getFontMetrics();
            // The baseline is shifted by half of (ascent − descent), which centres the glyphs
            // vertically on cy.
            g.drawString(s, cx - m.stringWidth(s) / 2f, cy + (m.getAscent() - m.getDescent()) / 2f);
        }
    }
}
