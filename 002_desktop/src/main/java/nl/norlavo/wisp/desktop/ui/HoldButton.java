/*
 * Runs its action only after the mouse button or space bar has been held for holdMs milliseconds.
 * A press starts a Swing timer that every 16 ms recomputes the fraction held from the wall-clock
 * start time, repaints the sweeping fill, and confirms once the fraction reaches 1. A release
 * cancels the timer and clears any partial fill. The action is taken out of its field before it
 * runs, so it runs at most once per button.
 */
package nl.norlavo.wisp.desktop.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * A button that completes only when held: the fill sweeps the label left
 * to right, and the action fires once the fill is complete
 */
final class HoldButton extends JComponent {

  private final String text;
  private final long holdMs;
  private Runnable onConfirmed;
  private Timer timer;
  private long startedAt;
  /**
   * Fraction of the hold completed, from 0 to 1; it drives the width of the fill.
   */
  private float done;

  HoldButton(String text, long holdMs, Runnable onConfirmed) {
    this.text = text;
    this.holdMs = holdMs;
    this.onConfirmed = onConfirmed;
    setFocusable(true);
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    setFont(Theme.font(Font.BOLD, 14f));
    setMaximumSize(Ui.dim(Integer.MAX_VALUE, 40));
    addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        if (timer == null) {
          start();
        }
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        cancel();
      }
    });
    addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        // Key auto-repeat sends repeated keyPressed events; checking for a running timer stops
        // them from restarting the hold.
        if (e.getKeyCode() == KeyEvent.VK_SPACE && timer == null) {
          start();
        }
      }

      @Override
      public void keyReleased(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_SPACE) {
          cancel();
        }
      }
    });
  }

  @Override
  public Dimension getPreferredSize() {
    int w = getFontMetrics(getFont()).stringWidth(text)
        + Ui.s(40);
    return new Dimension(Math.max(w, Ui.s(260)), Ui.s(40));
  }

  private void start() {
    // Taking focus lets the space release reach this key listener and draws the thicker focused
    // outline.
    requestFocusInWindow();
    startedAt = System.currentTimeMillis();
    timer = new Timer(16, e -> {
      // For example, with holdMs 1500 and 750 ms elapsed, done is 0.5. The min caps it at 1 if a
      // tick arrives late.
      done = Math.min(1f, (float) (System.currentTimeMillis() - startedAt)
          / holdMs);
      repaint();
      if (done >= 1f) {
        confirm();
      }
    });
    timer.start();
  }

  private void cancel() {
    if (timer != null) {
      timer.stop();
    }
    timer = null;
    // After a completed hold, done stays at 1, so the fill remains full once the action has run.
    if (done < 1f) {
      done = 0f;
      repaint();
    }
  }

  private void confirm() {
    if (timer != null) {
      timer.stop();
    }
    timer = null;
    Runnable r = onConfirmed;
    onConfirmed = null; // one shot: the action must not repeat
    if (r != null) {
      r.run();
    }
  }

  @Override
  protected void paintComponent(Graphics graphics) {
    Graphics2D g = (Graphics2D) graphics.create();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    float arc = Ui.s(20) * 2f;
    RoundRectangle2D box = new RoundRectangle2D.Float(1, 1,
        getWidth() - 2, getHeight() - 2, arc, arc);

    if (done > 0f) { // fill the part held so far
      // The clip limits the tinted fill to the held part: on a 300 px button at done 0.5, only the
      // left 150 px are filled.
      g.setClip(0, 0, Math.round(getWidth() * done), getHeight());
      g.setColor(new Color(Theme.error.getRed(), Theme.error.getGreen(),
          Theme.error.getBlue(), 60));
      g.fill(box);
      g.setClip(null);
    }
    g.setColor(Theme.error);
    g.setStroke(new BasicStroke(isFocusOwner() ? 2f : 1.5f));
    g.draw(box);

    g.setFont(getFont());
    FontMetrics fm = g.getFontMetrics();
    // The baseline is placed so that the text's full line height is centred vertically.
    g.drawString(text, (getWidth() - fm.stringWidth(text)) / 2,
        (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
    g.dispose();
  }
}
