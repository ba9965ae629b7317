/*
 * Shows a Drawing in a modal window and animates it drawing itself, then leaves it complete. A
 * Swing Timer ticks about every 16 ms and turns the time since started into a fraction of
 * DrawingPainter.replayMs. It then repaints the view, which passes that fraction to
 * DrawingPainter.paint. At 1 the timer stops itself. replay() resets the clock and runs when the
 * window opens and from Play again; closing the window stops the timer.
 */
package nl.norlavo.wisp.desktop.ui;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.Timer;

import nl.norlavo.wisp.drawing.Drawing;

/**
 * See a drawing: it replays itself once, then sits still.
 *
 * <p>The replay is repainted from the stroke list at a fixed rate. Once it has
 * finished the stored drawing is shown as it is.
 */
final class DrawingViewer extends JDialog {

    private final Drawing drawing;
    private final JComponent view;
    private final Timer timer;
    /**
     * Wall-clock start of the current replay, set only by replay().
     */
    private long started;
    /**
     * 0 to 1, written by the timer and read by the view's paint, both on the Swing event thread.
     */
    private float progress;

    DrawingViewer(Window owner, Drawing drawing) {
        super(owner, drawing.label(), Dialog.ModalityType.APPLICATION_MODAL);
        this.drawing = drawing;

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBorder(Ui.pad(18, 18, 14, 18));
        body.setBackground(Theme.bg);
        setContentPane(body);

        view = new JComponent() {
            @Override
            protected void paintComponent(Graphics g) {
                // The drawing fills a square of the view's shorter side from its top-left corner.
                DrawingPainter.paint((Graphics2D) g, DrawingViewer.this.drawing, 0, 0,
                        Math.min(getWidth(), getHeight()), progress);
            }
        };
        view.setPreferredSize(Ui.dim(460, 460));
        view.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        body.add(view);

        // The caption, if there is one.
        if (!drawing.caption.isEmpty()) {
            // Only added when the drawing has a non-empty caption.
            body.add(Box.createVerticalStrut(Ui.s(10)));
            JComponent caption = SecurityDialog.wrap(drawing.caption);
            caption.setFocusable(false);
            caption.setAlignmentX(JComponent.CENTER_ALIGNMENT);
            body.add(caption);
        }

        body.add(Box.createVerticalStrut(Ui.s(10)));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, Ui.s(8), 0));
        buttons.setOpaque(false);
        JButton again = new JButton("Play again");
        again.putClientProperty("JButton.buttonType", "borderless");
        again.addActionListener(e -> replay());
        JButton close = new JButton("Close");
        close.setBackground(Theme.accent);
        close.setForeground(Theme.onAccent);
        close.setFont(Theme.font(Font.BOLD, 14.5f));
        close.addActionListener(e -> dispose());
        buttons.add(again);
        buttons.add(close);
        buttons.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        body.add(buttons);

        int duration = DrawingPainter.replayMs(drawing);
        // For example, 100 points give 2500 ms; 500 ms after the start progress is 0.2, and once
        // elapsed time passes 2500 it clamps to 1 and the timer stops after that last repaint.
        timer = new Timer(16, e -> {
            progress = Math.min(1f,
                    (System.currentTimeMillis() - started) / (float) duration);
            view.repaint();
            if (progress >= 1f) ((Timer) e.getSource()).stop();
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // Starting here, not in the constructor, makes the clock run from when the window
                // appears rather than while it is built.
                replay();
            }

            @Override
            public void windowClosed(WindowEvent e) {
                // dispose() leads to windowClosed, so Close and the window's X both stop the timer
                // from repainting a closed view.
                timer.stop();
            }
        });

        pack();
        setLocationRelativeTo(owner);
    }

    private void replay() {
        started = System.currentTimeMillis();
        progress = 0f;
        // restart() also works mid-replay, dropping the running timing and beginning again from 0.
        timer.restart();
    }
}
