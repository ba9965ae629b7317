/*
 * Builds a modal window where the user draws on a square canvas, picks a colour, line weight or
 * eraser, adds a caption, and sends the result through wisp.engine.sendDrawing. Every stroke,
 * erase, undo, clear, caption edit or tool change ends in changed(). That method asks the
 * DrawingBoard for its fitted result and uses it to set the cost label, the Send button, the hint
 * and the Smaller offer. Canvas keeps the stroke in progress itself and hands it to the board only
 * on mouse release. The erasing and sending flags are shared by the dialog, the canvas and the
 * swatches.
 */
package nl.norlavo.wisp.desktop.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nl.norlavo.wisp.desktop.WispDesktop;
import nl.norlavo.wisp.drawing.Drawing;
import nl.norlavo.wisp.drawing.DrawingFit;

/**
 * Compose a drawing: draw on a square grid with four palette colours and two
 * line weights, caption it, and send it. When it doesn't fit, the dialog says
 * so and points the way out.
 */
final class DrawingDialog extends JDialog {

    /** The four palette roles in {@link DrawingPainter#colour}, Ink first. */
    private static final int[] ROLES = {Drawing.INK, Drawing.TEAL, Drawing.BRASS, Drawing.RED};

    /**
     * Tooltip names, matched to ROLES by index, so the two arrays must keep the same order and
     * length.
     */
    private static final String[] ROLE_NAMES = {"Ink", "Teal", "Brass", "Red"};

    private final WispDesktop wisp;
    private final String address;
    /**
     * Run once after a successful send, just before the dialog disposes itself.
     */
    private final Runnable onSent;

    /**
     * Receives committed strokes, erasing, undo, clear, caption, colour and weight; the canvas
     * keeps only the stroke still under the mouse.
     */
    private final DrawingBoard board = new DrawingBoard();
    private final Canvas canvas = new Canvas();

    /**
     * A single space rather than empty text keeps the label's line height in the layout before the
     * first real text arrives; hint starts the same way.
     */
    private final JLabel cost = Ui.label(" ", Font.PLAIN, 14f, Theme.muted);
    private final JButton smaller = new JButton();
    private final JLabel hint = Ui.label(" ", Font.PLAIN, 13f, Theme.muted);

    private final JTextField caption = new JTextField(28);
    private final JButton send = new JButton("Send");
    // "Eraser" is a toggle mode, not a one-shot.
    private final javax.swing.JToggleButton eraser = new javax.swing.JToggleButton("Eraser");
    private final javax.swing.JToggleButton thin = new javax.swing.JToggleButton("Thin", true);
    private final javax.swing.JToggleButton thick = new javax.swing.JToggleButton("Thick");
    /**
     * One per role, filled in the constructor in ROLES order; useEraser repaints them all when the
     * mode flips.
     */
    private final Swatch[] swatches = new Swatch[ROLES.length];

    /**
     * Read by the canvas mouse handlers to choose between stroking and erasing, and by Swatch to
     * hide its selection ring.
     */
    private boolean erasing;
    /**
     * True from the start of a send until its callback runs; sendIt() and changed() both check it,
     * so Send cannot fire twice while a send is under way.
     */
    private boolean sending;

    DrawingDialog(Window owner, WispDesktop wisp, String address, String name, Runnable onSent) {
        // Application modal, so the rest of the application takes no input until this dialog is
        // disposed.
        super(owner, "Drawing for " + name, Dialog.ModalityType.APPLICATION_MODAL);
        this.wisp = wisp;
        this.address = address;
        this.onSent = onSent;

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBorder(Ui.pad(16, 20, 16, 20));
        body.setBackground(Theme.bg);
        setContentPane(body);
        // The X goes through the same guard as Cancel: an empty board closes
        // at once, a drawn one asks first.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeAsked();
            }
        });

        // Head: what the drawing costs to send.
        JPanel head = new JPanel(new BorderLayout());
        head.setOpaque(false);
        head.add(cost, BorderLayout.WEST);

        // Shown only when the board offers a smaller version of the drawing.
        smaller.putClientProperty("JButton.buttonType", "borderless");
        smaller.setForeground(Theme.accent);
        smaller.setFont(Theme.font(Font.BOLD, 13.5f));
        smaller.setVisible(false);
        // After the board swaps in its smaller version, changed() recomputes the cost and may hide
        // this button again.
        smaller.addActionListener(e -> {
            board.makeSmaller();
            changed();
        });
        head.add(smaller, BorderLayout.EAST);
        place(body, head);
        body.add(Box.createVerticalStrut(Ui.s(8)));

        JPanel canvasRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        canvasRow.setOpaque(false);
        canvasRow.add(canvas);
        place(body, canvasRow);
        body.add(Box.createVerticalStrut(Ui.s(10)));

        JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT, Ui.s(6), 0));
        tools.setOpaque(false);
        // Each listener captures its own role; picking a colour also leaves eraser mode, so the
        // next drag draws.
        for (int i = 0; i < ROLES.length; i++) {
            int role = ROLES[i];
            swatches[i] = new Swatch(role, ROLE_NAMES[i]);
            swatches[i].addActionListener(e -> {
                board.colour = role;
                useEraser(false);
            });
            tools.add(swatches[i]);
        }
        tools.add(Box.createHorizontalStrut(Ui.s(8)));

        // The group makes Thin and Thick mutually exclusive; Thin is the one selected at
        // construction.
        ButtonGroup widths = new ButtonGroup();
        widths.add(thin);
        widths.add(thick);
        thin.addActionListener(e -> {
            board.thick = false;
            useEraser(false);
        });
        thick.addActionListener(e -> {
            board.thick = true;
            useEraser(false);
        });
        tools.add(thin);
        tools.add(thick);
        tools.add(Box.createHorizontalStrut(Ui.s(8)));

        // The toggle's own state after the click decides the mode, so clicking it again switches
        // the eraser off.
        eraser.addActionListener(e -> useEraser(eraser.isSelected()));
        tools.add(eraser);

        JButton undo = new JButton("Undo");
        // changed() follows so the cost, hint and Send state match the board after the undo.
        undo.addActionListener(e -> {
            board.undo();
            changed();
        });
        tools.add(undo);

        JButton clear = new JButton("Clear");
        clear.addActionListener(e -> {
            // An empty board has nothing to wipe, so no question is asked.
            if (board.isEmpty()) return;
            // Confirm before wiping the whole drawing: Clear sits in the same
            // row as Undo, one misclick away.
            if (JOptionPane.showOptionDialog(this, "Clear the whole drawing?", "Hibbem",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                    new Object[] {"Clear", "Keep it"}, "Keep it") == 0) {
                // showOptionDialog returns the chosen index: 0 is Clear, while Keep it or closing
                // the question leaves the board untouched.
                board.clear();
                changed();
            }
        });
        tools.add(clear);
        place(body, tools);
        body.add(Box.createVerticalStrut(Ui.s(10)));

        // The filter caps what the field can hold at Drawing.MAX_CAPTION_BYTES of UTF-8, whether
        // typed or pasted.
        caption.setDocument(new Utf8LimitedDocument(Drawing.MAX_CAPTION_BYTES));
        caption.putClientProperty("JTextField.placeholderText", "Add a caption\u2026");
        caption.setFont(Theme.font(Font.PLAIN, 15f));
        // Any edit, including a paste or a deletion, offers the whole current text to the board
        // again.
        caption.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            @Override public void insertUpdate(javax.swing.event.DocumentEvent e) { captionChanged(); }
            @Override public void removeUpdate(javax.swing.event.DocumentEvent e) { captionChanged(); }
            @Override public void changedUpdate(javax.swing.event.DocumentEvent e) { captionChanged(); }
        });
        place(body, caption);
        body.add(Box.createVerticalStrut(Ui.s(6)));
        place(body, hint);
        body.add(Box.createVerticalStrut(Ui.s(10)));

        // Send, with Cancel.
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, Ui.s(8), 0));
        buttons.setOpaque(false);
        JButton cancel = new JButton("Cancel");
        cancel.putClientProperty("JButton.buttonType", "borderless");
        // The same guard as the X: an empty sheet goes at once, a drawn one asks.
        cancel.addActionListener(e -> closeAsked());
        send.setBackground(Theme.accent);
        send.setForeground(Theme.onAccent);
        send.setFont(Theme.font(Font.BOLD, 14.5f));
        send.addActionListener(e -> sendIt());
        buttons.add(cancel);
        buttons.add(send);
        place(body, buttons);

        // Sets the first cost, hint and Send state before pack(), so the layout is measured with
        // them.
        changed();
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * BoxLayout lines children up by alignmentX; giving each one the same LEFT value keeps all
     * rows on the left edge.
     */
    private static void place(JPanel body, JComponent c) {
        c.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        body.add(c);
    }

    /** Switch between drawing and erasing, and show which one you are in. */
    private void useEraser(boolean on) {
        erasing = on;
        // Keeps the toggle in sync with the tool when a swatch or width
        // button switches the eraser off.
        eraser.setSelected(on);
        // The cursor shows the mode: a crosshair for drawing, an arrow for
        // erasing.
        canvas.setCursor(Cursor.getPredefinedCursor(on ? Cursor.DEFAULT_CURSOR : Cursor.CROSSHAIR_CURSOR));
        // A swatch draws its ring only when not erasing, so each must repaint when the mode flips.
        for (Swatch s : swatches) s.repaint();
        // Refreshes the hint, which shows eraser help while the eraser is on.
        changed();
    }

    private void captionChanged() {
        // A false return means the board refused this caption; the field still shows what was
        // typed, and full() explains why.
        if (!board.setCaption(caption.getText())) {
            // The caption would push the drawing past the limit.
            full();
        } else {
            changed();
        }
    }

    private void full() {
        // changed() runs first because it resets the hint's text and colour; the warning written
        // after it stays until the next change.
        changed();
        hint.setText("That doesn't fit: a drawing costs at most 10 texts. Undo a stroke or shorten the caption.");
        hint.setForeground(Theme.seal);
    }

    private void changed() {
        canvas.repaint();
        // A null fit is treated as nothing to send: blank cost, Send disabled, no Smaller offer,
        // so smaller() is asked only when a fit exists.
        DrawingFit.Result fit = board.fitted();
        DrawingFit.Result small = fit == null ? null : board.smaller();
        smaller.setVisible(small != null);
        if (small != null) smaller.setText("Smaller: " + texts(small.texts));
        hint.setForeground(Theme.muted);
        if (fit == null) {
            cost.setText(" ");
            send.setText("Send");
            send.setEnabled(false);
            hint.setText(erasing
                    ? "Eraser: click or drag over the lines you want to remove. Undo puts them back."
                    : " ");
            return;
        }
        cost.setText(texts(fit.texts));
        // The cost turns to the seal colour once the drawing is near the
        // limit, or whenever it had to be simplified to fit.
        cost.setForeground(fit.texts < 9 && !fit.simplified ? Theme.muted : Theme.seal);
        send.setText("Send \u00b7 " + texts(fit.texts));
        // Stays disabled while a send is in flight, even if the board changes meanwhile.
        send.setEnabled(!sending);
        hint.setText(fit.simplified
                ? "Simplifying to fit"
                : erasing
                        ? "Eraser: click or drag over the lines you want to remove. Undo puts them back."
                        : " ");
    }

    /** Send the fitted drawing; on any failure keep the window and its content. */
    private void sendIt() {
        // The fit is taken fresh at click time, and its drawing is captured before the call, so
        // the send uses the drawing as it stood at the click.
        DrawingFit.Result fit = board.fitted();
        if (fit == null || sending) return;
        Drawing drawing = fit.drawing;
        sending = true;
        send.setEnabled(false);
        // Ui.bg gets the send and a callback on its boolean result; sending is cleared on both
        // outcomes.
        Ui.bg(() -> wisp.engine.sendDrawing(address, drawing), ok -> {
            sending = false;
            if (ok) {
                onSent.run();
                dispose();
            } else {
                // On failure the board, caption and window stay as they were, so the user can
                // simply press Send again.
                send.setEnabled(true);
                Ui.showError(this, "The drawing wasn't sent. Check that encryption with this "
                        + "contact is set up, and try again.");
            }
        }, this);
    }

    /**
     * Close via X or Cancel. An empty board closes at once; a drawn-on board
     * asks "Discard this drawing?" with "Keep it" as the default.
     */
    private void closeAsked() {
        // isEmpty() short-circuits, so an empty board never shows the question; index 0 is
        // Discard, and Keep it or closing the question keeps the dialog open.
        if (board.isEmpty()
                || JOptionPane.showOptionDialog(this, "Discard this drawing?", "Hibbem",
                        JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                        new Object[] {"Discard", "Keep it"}, "Keep it") == 0) {
            dispose();
        }
    }

    private static String texts(int n) {
        // 1 gives "1 text", 3 gives "3 texts", and 0 gives "0 texts".
        return n == 1 ? "1 text" : n + " texts";
    }

    /** The drawing surface: a square, its point set edited live from the mouse. */
    private final class Canvas extends JComponent {
        /**
         * Grid coordinates of the stroke in progress; only the first n entries count, and both
         * arrays double together when full (256, 512, ...).
         */
        private float[] xs = new float[256];
        private float[] ys = new float[256];
        /**
         * Points in the working stroke; 0 means no stroke is being drawn.
         */
        private int n;

        // Where the eraser currently is, so its disc can follow the pointer;
        // NaN while not erasing.
        private float eraserX = Float.NaN;
        private float eraserY = Float.NaN;

        Canvas() {
            setPreferredSize(Ui.dim(400, 400));
            setMaximumSize(getPreferredSize());
            setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            MouseAdapter mouse = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // In eraser mode a press opens an erase gesture that the release closes with
                    // stopErasing; otherwise it starts a fresh stroke, dropping any leftover
                    // points.
                    if (erasing) {
                        board.startErasing();
                        eraseAt(e);
                    } else {
                        n = 0;
                        addPoint(e);
                    }
                    repaint();
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    if (erasing) {
                        eraseAt(e);
                    } else {
                        addPoint(e);
                    }
                    repaint();
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    // Ending an erase clears the disc position so paint stops drawing it, then
                    // refreshes the cost and hint.
                    if (erasing) {
                        board.stopErasing();
                        eraserX = eraserY = Float.NaN;
                        changed();
                        return;
                    }
                    // No points were collected, so there is no stroke to hand over.
                    if (n == 0) return;
                    // n is reset whether or not the board accepts the stroke, so a refused stroke
                    // vanishes from the canvas and full() says why.
                    boolean added = board.add(xs, ys, n);
                    n = 0;
                    if (added) {
                        changed();
                    } else {
                        // The stroke doesn't fit: say why.
                        full();
                    }
                }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
        }

        /**
         * The canvas paints a square of the shorter side from its top-left corner; every
         * pixel-to-grid conversion here uses this side.
         */
        private float side() {
            return Math.min(getWidth(), getHeight());
        }

        private void addPoint(MouseEvent e) {
            if (n == xs.length) {
                xs = Arrays.copyOf(xs, n * 2);
                ys = Arrays.copyOf(ys, n * 2);
            }
            // With side 400 the margin is 16, so pixel 16 maps to grid 0, 384 to 127 and 200 to
            // about 63.5; a drag past the edge gives values outside 0..127, passed on unchanged.
            xs[n] = nl.norlavo.wisp.desktop.ui.DrawingPainter.toGrid(e.getX(), side());
            ys[n] = nl.norlavo.wisp.desktop.ui.DrawingPainter.toGrid(e.getY(), side());
            n++;
        }

        private void eraseAt(MouseEvent e) {
            eraserX = e.getX();
            eraserY = e.getY();
            float s = side();
            // Only a true result from the board triggers changed(); the disc itself is repainted
            // by the mouse handler either way.
            if (board.eraseAt(nl.norlavo.wisp.desktop.ui.DrawingPainter
                    .toGrid(e.getX(), s), nl.norlavo.wisp.desktop.ui.DrawingPainter
                    .toGrid(e.getY(), s))) {
                changed();
            }
        }

        @Override
        protected void paintComponent(Graphics raw) {
            Graphics2D g = (Graphics2D) raw.create();
            Ui.antialias(g);
            float s = side();
            // The board is painted at progress 1, a still picture, and the working stroke is drawn
            // on top of it.
            DrawingPainter.paint(g, board.shown(), 0, 0, s, 1f);

            // A thin frame around the board.
            g.setColor(Theme.divider);
            g.setStroke(new BasicStroke(Ui.s(1f)));
            // Same corner radius as the surface that DrawingPainter.paint fills; the half-pixel
            // inset keeps the one-pixel frame inside the square.
            float arc = s * 0.06f;
            g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, s - 1f, s - 1f, 2 * arc, 2 * arc));

            // The working stroke, drawn live in its own colour and weight.
            if (n > 0) {
                g.setColor(nl.norlavo.wisp.desktop.ui.DrawingPainter.colour(board.colour));
                g.setStroke(new BasicStroke(nl.norlavo.wisp.desktop.ui.DrawingPainter
                        .width(board.thick, s), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // A one-point stroke becomes a zero-length line, which the round cap shows as a
                // dot.
                if (n == 1) {
                    float px = nl.norlavo.wisp.desktop.ui.DrawingPainter.toPixels(xs[0], s);
                    float py = nl.norlavo.wisp.desktop.ui.DrawingPainter.toPixels(ys[0], s);
                    g.draw(new Line2D.Float(px, py, px, py));
                } else {
                    Path2D.Float path = new Path2D.Float();
                    path.moveTo(nl.norlavo.wisp.desktop.ui.DrawingPainter.toPixels(xs[0], s),
                            nl.norlavo.wisp.desktop.ui.DrawingPainter.toPixels(ys[0], s));
                    for (int i = 1; i < n; i++) {
                        path.lineTo(nl.norlavo.wisp.desktop.ui.DrawingPainter.toPixels(xs[i], s),
                                nl.norlavo.wisp.desktop.ui.DrawingPainter.toPixels(ys[i], s));
                    }
                    g.draw(path);
                }
            }

            // The eraser, as a translucent disc under the pointer. Drawn over
            // the ink so it reads as a cursor rather than as part of the drawing.
            if (!Float.isNaN(eraserX)) {
                // The difference of two toPixels calls cancels the margin, leaving 3.5 grid units
                // in pixels: at side 400, 3.5 × 368 / 127 ≈ 10.1 px.
                float reach = nl.norlavo.wisp.desktop.ui.DrawingPainter.toPixels(3.5f, s)
                        - nl.norlavo.wisp.desktop.ui.DrawingPainter.toPixels(0, s);
                Color ring = nl.norlavo.wisp.desktop.ui.DrawingPainter.colour(Drawing.INK);
                g.setColor(new Color(ring.getRed(), ring.getGreen(), ring.getBlue(), 70));
                g.fill(new Ellipse2D.Float(eraserX - reach, eraserY - reach, 2 * reach, 2 * reach));
                g.setColor(new Color(ring.getRed(), ring.getGreen(), ring.getBlue(), 160));
                g.setStroke(new BasicStroke(Ui.s(1f)));
                g.draw(new Ellipse2D.Float(eraserX - reach, eraserY - reach, 2 * reach, 2 * reach));
            }
            g.dispose();
        }
    }

    /** A colour well that shows its colour and, selected, a ring in the seal colour. */
    private final class Swatch extends JButton {
        private final int role;

        Swatch(int role, String name) {
            this.role = role;
            setToolTipText(name);
            setPreferredSize(Ui.dim(34, 34));
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setBorder(BorderFactory.createEmptyBorder());
        }

        @Override
        protected void paintComponent(Graphics raw) {
            Graphics2D g = (Graphics2D) raw.create();
            Ui.antialias(g);
            float s = Math.min(getWidth(), getHeight());
            float inset = Ui.s(4f);
            // While erasing, no swatch counts as chosen, not even the current colour.
            boolean chosen = board.colour == role && !erasing;
            g.setColor(DrawingPainter.colour(role));
            g.fill(new Ellipse2D.Float(inset, inset, s - 2 * inset, s - 2 * inset));
            g.setColor(chosen ? Theme.seal : Theme.divider);
            g.setStroke(new BasicStroke(Ui.s(chosen ? 3f : 1f)));
            // The ring sits just outside the fill: 2 scaled pixels in from the edge with a 3-pixel
            // stroke when chosen, 3 in with a 1-pixel stroke otherwise.
            float ring = inset - Ui.s(chosen ? 2f : 1f);
            g.draw(new Ellipse2D.Float(ring, ring, s - 2 * ring, s - 2 * ring));
            g.dispose();
        }
    }

    /** Caps a field by UTF-8 bytes, never cutting inside a surrogate pair. */
    static final class Utf8LimitedDocument extends javax.swing.text.PlainDocument {
        Utf8LimitedDocument(int max) {
            setDocumentFilter(new javax.swing.text.DocumentFilter() {
                @Override public void insertString(FilterBypass fb, int offset, String string,
                                                   javax.swing.text.AttributeSet attrs)
                        throws javax.swing.text.BadLocationException {
                    // Plain inserts go through replace with zero length, so both paths share one
                    // byte check.
                    replace(fb, offset, 0, string, attrs);
                }

                @Override public void replace(FilterBypass fb, int offset, int length,
                                              String text, javax.swing.text.AttributeSet attrs)
                        throws javax.swing.text.BadLocationException {
                    // A null text is treated as pure removal of the replaced range.
                    if (text == null) text = "";
                    javax.swing.text.Document doc = fb.getDocument();
                    String current = doc.getText(0, doc.getLength());
                    // base counts the bytes the edit keeps: everything before offset plus
                    // everything after offset + length.
                    int base = bytes(current.substring(0, offset))
                            + bytes(current.substring(offset + length));
                    // Newlines become spaces, keeping a pasted multi-line text on one line; this
                    // happens before measuring, so the count matches what is inserted.
                    text = text.replace('\n', ' ');
                    // room is trimmed from the end until it fits. With max 10 and base 8, "é" (2
                    // bytes) fits, but "éa" needs 3, so room drops to 1. A room of 0 still removes
                    // the replaced range.
                    int room = text.length();
                    while (room > 0 && base + bytes(text.substring(0, room)) > max) room--;
                    // If the cut lands between the halves of a surrogate pair, the lone high half
                    // is dropped too, so a four-byte character goes in whole or not at all.
                    if (room > 0 && Character.isHighSurrogate(text.charAt(room - 1))) room--;
                    super.replace(fb, offset, length, text.substring(0, room), attrs);
                }
            });
        }

        private static int bytes(String s) {
            return s.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
        }
    }
}
