/*
 * Provides scale-aware sizing helpers, one background worker that hands results back to the Swing
 * event thread, mapping from exceptions to messages, vector icons drawn at paint time, and compact
 * timestamp text. Each icon factory scales its design size once when called, keeps that pixel size
 * in an anonymous Icon, and paints on a copy of the Graphics that it disposes afterwards, so the
 * caller's colour, stroke and transform are left as they were. bg runs tasks one at a time on a
 * daemon thread and posts either the result or an error dialog (built by explain and showError)
 * back to the event thread. The date helpers build on sameDay and use the default Calendar time
 * zone and locale.
 */
package nl.norlavo.wisp.desktop.ui;

import com.formdev.flatlaf.ui.FlatEmptyBorder;
import com.formdev.flatlaf.util.UIScale;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicHTML;

import nl.norlavo.wisp.engine.ExchangeException;
import nl.norlavo.wisp.engine.ExchangeMessages;
import nl.norlavo.wisp.game.GameKind;

// Small helpers and widget factories shared across the Swing UI.
final class Ui {
    /**
     * No instances; every member is static.
     */
    private Ui() {
    }

    /** Scales a px value by the global UI scale factor. */
    static int s(int px) {
        // At a scale factor of 1.5, s(10) returns 15; at factor 1 the value is unchanged.
        return UIScale.scale(px);
    }

    /**
     * Float overload, so fractional design values are scaled without first being rounded to whole
     * pixels.
     */
    static float s(float px) {
        return UIScale.scale(px);
    }

    /** An empty Flat border whose padding scales with the UI scale factor. */
    static Border pad(int top, int left, int bottom, int right) {
        // FlatEmptyBorder scales its own insets, so callers pass unscaled design values; passing
        // s(...) here would scale the padding twice.
        return new FlatEmptyBorder(top, left, bottom, right);
    }

    /** A scaled dimension (Integer.MAX_VALUE is left untouched). */
    static Dimension dim(int w, int h) {
        // Integer.MAX_VALUE stands for an unbounded extent and is passed through rather than
        // multiplied; at scale 2, dim(200, Integer.MAX_VALUE) gives (400, Integer.MAX_VALUE).
        return new Dimension(w == Integer.MAX_VALUE ? w : s(w), h == Integer.MAX_VALUE ? h : s(h));
    }

    /** Single daemon background worker for work that must stay off the EDT. */
    private static final ExecutorService BG = Executors.newSingleThreadExecutor(r -> {
        // The thread name makes the worker easy to pick out in thread dumps.
        Thread t = new Thread(r, "ui-background");
        // As a daemon, the worker does not keep the JVM alive, so queued or running tasks are
        // dropped when the rest of the program exits.
        t.setDaemon(true);
        return t;
    });

    /** Runs {@code work} off the EDT, then {@code done} back on it; shows errors in a popup. */
    static <T> void bg(Callable<T> work, Consumer<T> done, Component errorParent) {
        // With a single worker thread, tasks run strictly in submission order, and a slow call
        // holds back every task queued behind it.
        BG.execute(() -> {
            try {
                T result = work.call();
                // done always runs on the event thread, so it may touch Swing components; a null
                // done discards the result, and an exception thrown by done is not caught here.
                SwingUtilities.invokeLater(() -> {
                    if (done != null) {
                        done.accept(result);
                    }
                });
            } catch (Exception e) {
                // Only Exception subclasses reach this dialog; an Error thrown by the work is not
                // caught by this block.
                SwingUtilities.invokeLater(() -> showError(errorParent, explain(e)));
            }
        });
    }

    /** Maps an exception to a user-facing English message. */
    static String explain(Exception e) {
        // An ExchangeException carries a reason that ExchangeMessages turns into English text,
        // instead of using the raw exception message.
        if (e instanceof ExchangeException) {
            return ExchangeMessages.english(((ExchangeException) e).reason);
        }
        // Falls back to toString when the message is null, so the dialog never shows the word null
        // alone.
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    static void showError(Component parent, String message) {
        // A modal warning dialog that blocks until dismissed; as a Swing call it belongs on the
        // event thread, which bg ensures for its errors.
        JOptionPane.showMessageDialog(parent, message, "Hibbem", JOptionPane.WARNING_MESSAGE);
    }

    static void antialias(Graphics2D g) {
        // Turns on shape and text antialiasing for the fractional geometry the icons below use.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Pure stroke control keeps fractional coordinates from being nudged to pixel centres, so
        // thin lines stay where the design places them.
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    }

    /** First + last word initial; digits-only names keep their last two digits. */
    static String initials(String name) {
        // Examples: "  Ada Lovelace " gives "AL", "madonna" gives "M", "Player 12345" gives "P"
        // because the last word starts with a digit, "12345" gives "45", "7" gives "7", and both
        // "!!" and "" give "#". A null name fails here.
        String n = name.trim();
        if (!n.codePoints().anyMatch(Character::isLetter)) {
            String digits = n.replaceAll("[^0-9]", "");
            return digits.isEmpty() ? "#" : digits.substring(Math.max(0, digits.length() - 2));
        }
        // Reached only when some letter exists; a name such as "_x" still gives "#" because only
        // the first character decides.
        if (!Character.isLetter(n.charAt(0))) {
            return "#";
        }
        // trim above ensures parts[0] is non-empty, so taking its first character cannot fail.
        String[] parts = n.split("\\s+");
        String first = parts[0].substring(0, 1);
        String last = parts.length > 1 && Character.isLetter(parts[parts.length - 1].charAt(0))
                ? parts[parts.length - 1].substring(0, 1) : "";
        // toUpperCase uses the default locale.
        return (first + last).toUpperCase();
    }

    static Icon avatar(String name, String key, int designSize) {
        // Pixel size is fixed when the icon is created; a later change of the UI scale is not
        // picked up by this instance.
        int size = s(designSize);
        return new Icon() {
            @Override
            public void paintIcon(Component c, Graphics graphics, int x, int y) {
                // Painting on a copy keeps hints, colour and font changes from leaking into the
                // component's Graphics; dispose releases the copy.
                Graphics2D g = (Graphics2D) graphics.create();
                antialias(g);
                // The disc colour depends only on key and the text only on name, so the two can be
                // chosen independently.
                g.setColor(Theme.avatarColor(key));
                g.fillOval(x, y, size, size);
                String t = initials(name);
                g.setColor(Color.WHITE);
                // The font size is 40% of the design size, not of the scaled pixel size.
                g.setFont(Theme.font(Font.BOLD, designSize * 0.4f));
                FontMetrics fm = g.getFontMetrics();
                // Centres the text in the disc: for size 40, line height 16 and ascent 12, the
                // baseline is y + (40 - 16) / 2 + 12 = y + 24.
                g.drawString(t, x + (size - fm.stringWidth(t)) / 2, y + (size - fm.getHeight()) / 2 + fm.getAscent());
                g.dispose();
            }

            @Override
            public int getIconWidth() {
                return size;
            }

            @Override
            public int getIconHeight() {
                return size;
            }
        };
    }

    static Icon lock(boolean closed, Color color, int designSize) {
        int size = s(designSize);
        return new Icon() {
            @Override
            public void paintIcon(Component c, Graphics graphics, int x, int y) {
                Graphics2D g = (Graphics2D) graphics.create();
                antialias(g);
                g.setColor(color);
                // A float copy of size, shadowing the s() helper inside this method, so all the
                // proportional products keep their fractions.
                float s = size;
                // The body fills the lower part, from 45% to 97% of the height; the shackle legs
                // start from this top edge.
                float bodyTop = y + s * 0.45f;
                g.fill(new RoundRectangle2D.Float(x + s * 0.15f, bodyTop, s * 0.7f, s * 0.52f, s * 0.14f, s * 0.14f));
                g.setStroke(new BasicStroke(s * 0.12f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                Path2D.Float shackle = new Path2D.Float();
                float left = x + s * 0.3f;
                float right = x + s * 0.7f;
                shackle.moveTo(left, bodyTop);
                shackle.lineTo(left, y + s * 0.3f);
                // A Bézier arc whose control points at 5% of the height give the rounded top of
                // the shackle between the two legs.
                shackle.curveTo(left, y + s * 0.05f, right, y + s * 0.05f, right, y + s * 0.3f);
                // When closed, the right leg runs down into the body; when open, it stops at 34%,
                // leaving a gap above the body top at 45% (for size 20, it ends at 6.8 against a
                // body top at 9).
                if (closed) {
                    shackle.lineTo(right, bodyTop);
                } else {
                    shackle.lineTo(right, y + s * 0.34f);
                }
                g.draw(shackle);
                g.dispose();
            }

            @Override
            public int getIconWidth() {
                return size;
            }

            @Override
            public int getIconHeight() {
                return size;
            }
        };
    }

    static Icon metaIcons(Icon lock, boolean kept, Color color) {
        int size = s(13);
        int gap = s(5);
        // Width is lock plus gap plus mark only when both are present: at scale 1, a 16-pixel lock
        // with kept gives 16 + 5 + 13 = 34; kept alone gives 13; lock alone gives 16; neither
        // gives a 0 by 0 icon.
        int width = (lock == null ? 0 : lock.getIconWidth() + (kept ? gap : 0)) + (kept ? size : 0);
        int height = Math.max(lock == null ? 0 : lock.getIconHeight(), kept ? size : 0);
        return new Icon() {
            @Override
            public void paintIcon(Component c, Graphics graphics, int x, int y) {
                if (lock != null) {
                    // The lock is centred vertically within the combined height.
                    lock.paintIcon(c, graphics, x, y + (height - lock.getIconHeight()) / 2);
                }
                // Without the kept mark, nothing else is drawn, and no Graphics copy is made.
                if (!kept) {
                    return;
                }
                Graphics2D g = (Graphics2D) graphics.create();
                antialias(g);
                // The mark is right-aligned in the icon, so it sits at the right edge whether or
                // not a lock precedes it.
                float left = x + width - size;
                float top = y + (height - size) / 2f;
                float s = size;
                // The bar and dot are subtracted from the disc, so they show as holes through
                // which the background appears, not as painted strokes.
                Area mark = new Area(new Ellipse2D.Float(left, top, s, s));
                mark.subtract(new Area(new RoundRectangle2D.Float(left + s * 0.445f, top + s * 0.21f, s * 0.11f, s * 0.38f, s * 0.1f, s * 0.1f)));
                mark.subtract(new Area(new Ellipse2D.Float(left + s * 0.43f, top + s * 0.67f, s * 0.14f, s * 0.14f)));
                g.setColor(color);
                g.fill(mark);
                g.dispose();
            }

            @Override
            public int getIconWidth() {
                return width;
            }

            @Override
            public int getIconHeight() {
                return height;
            }
        };
    }

    static Icon mic(Color color, int designSize) {
        int size = s(designSize);
        return new Icon() {
            @Override
            public void paintIcon(Component c, Graphics graphics, int x, int y) {
                Graphics2D g = (Graphics2D) graphics.create();
                antialias(g);
                g.setColor(color);
                float s = size;
                // Capsule head: the corner arcs equal the capsule width (32%), which rounds its
                // top and bottom fully.
                g.fill(new RoundRectangle2D.Float(x + s * 0.34f, y + s * 0.06f, s * 0.32f, s * 0.52f, s * 0.32f, s * 0.32f));
                g.setStroke(new BasicStroke(s * 0.09f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                Path2D.Float cup = new Path2D.Float();
                cup.moveTo(x + s * 0.22f, y + s * 0.4f);
                // A cup-shaped curve under the head, then a stem and a base line below it.
                cup.curveTo(x + s * 0.22f, y + s * 0.8f, x + s * 0.78f, y + s * 0.8f, x + s * 0.78f, y + s * 0.4f);
                g.draw(cup);
                g.draw(new Line2D.Float(x + s * 0.5f, y + s * 0.72f, x + s * 0.5f, y + s * 0.92f));
                g.draw(new Line2D.Float(x + s * 0.34f, y + s * 0.93f, x + s * 0.66f, y + s * 0.93f));
                g.dispose();
            }

            @Override
            public int getIconWidth() {
                return size;
            }

            @Override
            public int getIconHeight() {
                return size;
            }
        };
    }

    static Icon magnifier(Color color, int designSize) {
        int size = s(designSize);
        return new Icon() {
            @Override
            public void paintIcon(Component c, Graphics graphics, int x, int y) {
                Graphics2D g = (Graphics2D) graphics.create();
                antialias(g);
                g.setColor(color);
                float s = size;
                g.setStroke(new BasicStroke(s * 0.11f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // Lens ring centred at 40% with a radius of 28% of the size; the handle starts at
                // 62% just outside the ring and runs diagonally to 88%.
                g.draw(new Ellipse2D.Float(x + s * 0.12f, y + s * 0.12f, s * 0.56f, s * 0.56f));
                g.draw(new Line2D.Float(x + s * 0.62f, y + s * 0.62f, x + s * 0.88f, y + s * 0.88f));
                g.dispose();
            }

            @Override
            public int getIconWidth() {
                return size;
            }

            @Override
            public int getIconHeight() {
                return size;
            }
        };
    }

    /** Per-game icons on a 24-unit design grid. */
    static Icon gameIcon(GameKind kind, Color color, int designSize) {
        int size = s(designSize);
        return new Icon() {
            @Override
            public void paintIcon(Component c, Graphics graphics, int x, int y) {
                Graphics2D g = (Graphics2D) graphics.create();
                antialias(g);
                g.setColor(color);
                // Translate before scale, so x and y stay in device pixels while the shapes below
                // use 0 to 24 units; reversing the two would scale the offset as well.
                g.translate(x, y);
                g.scale(size / 24.0, size / 24.0);
                switch (kind) {
                    case CHECKERS: {
                        // Even-odd fill of three concentric circles: the band between radius 9 and
                        // 5.8 is filled, the band from 5.8 to 3.5 is a hole, and the inner disc
                        // below 3.5 is filled again.
                        Path2D.Float p = new Path2D.Float(Path2D.WIND_EVEN_ODD);
                        p.append(circle(12f, 12f, 9f), false);
                        p.append(circle(12f, 12f, 5.8f), false);
                        p.append(circle(12f, 12f, 3.5f), false);
                        g.fill(p);
                        break;
                    }
                    case CHESS: {
                        // Even-odd winding, so the small circle appended after the outline is cut
                        // out where it overlaps the filled shape.
                        Path2D.Float p = new Path2D.Float(Path2D.WIND_EVEN_ODD);
                        p.moveTo(7, 21);
                        p.lineTo(18, 21);
                        p.lineTo(18, 18.6f);
                        p.lineTo(16.7f, 17.7f);
                        p.curveTo(17, 15f, 18, 13.1f, 18, 10.3f);
                        p.curveTo(18, 6.6f, 15.2f, 3.9f, 11.6f, 3.4f);
                        p.lineTo(10.4f, 2.6f);
                        p.lineTo(9.5f, 4.9f);
                        p.lineTo(7.9f, 6.3f);
                        p.lineTo(5.2f, 11f);
                        p.lineTo(6.9f, 12.9f);
                        p.lineTo(9.9f, 11.3f);
                        p.curveTo(10.8f, 11f, 11.5f, 10.3f, 11.8f, 9.6f);
                        p.curveTo(12f, 11.9f, 10.1f, 13.4f, 8.5f, 15.1f);
                        p.curveTo(7.5f, 16.2f, 7f, 17.4f, 7f, 18.6f);
                        p.closePath();
                        p.append(circle(10.3f, 7.9f, 1f), false);
                        g.fill(p);
                        break;
                    }
                    case GO: {
                        // A filled disc with a larger overlapping circle removed; the second
                        // circle is stroked at radius 5.4 with width 1.8, so its outer edge
                        // reaches 5.4 + 0.9 = 6.3, exactly the radius of the cut.
                        Area black = new Area(circle(8.8f, 14f, 6f));
                        black.subtract(new Area(circle(15.4f, 9.8f, 6.3f)));
                        g.fill(black);
                        g.setStroke(new BasicStroke(1.8f));
                        g.draw(circle(15.4f, 9.8f, 5.4f));
                        break;
                    }
                    case SEA_BATTLE: {
                        // Trapezoid with rounded lower corners, then a separate bar, a mast
                        // rectangle and a notched flag, all filled together with the default
                        // non-zero winding.
                        Path2D.Float p = new Path2D.Float();
                        p.moveTo(2, 14);
                        p.lineTo(22, 14);
                        p.lineTo(18.9f, 19.2f);
                        p.quadTo(18.4f, 20f, 17.5f, 20f);
                        p.lineTo(6.5f, 20f);
                        p.quadTo(5.6f, 20f, 5.1f, 19.2f);
                        p.closePath();
                        p.append(new Rectangle2D.Float(7, 10, 9, 3), false);
                        p.append(new Rectangle2D.Float(11, 3.5f, 1.8f, 6.5f), false);
                        p.moveTo(12.8f, 4);
                        p.lineTo(17, 4);
                        p.lineTo(15.8f, 5.5f);
                        p.lineTo(17, 7);
                        p.lineTo(12.8f, 7);
                        p.closePath();
                        g.fill(p);
                        break;
                    }
                    case SUDOKU: {
                        // Frame from 3 to 21 with lines at 9 and 15, giving three 6-unit bands
                        // each way.
                        g.setStroke(new BasicStroke(2f));
                        g.draw(new RoundRectangle2D.Float(3, 3, 18, 18, 5, 5));
                        g.setStroke(new BasicStroke(1.4f));
                        for (float v : new float[] {9, 15}) {
                            g.draw(new Line2D.Float(v, 3.5f, v, 20.5f));
                            g.draw(new Line2D.Float(3.5f, v, 20.5f, v));
                        }
                        // The fill covers 9.6 to 14.4, inside the middle band bounded by the lines
                        // at 9 and 15.
                        g.fill(new Rectangle2D.Float(9.6f, 9.6f, 4.8f, 4.8f)); // filled centre cell
                        break;
                    }
                    case SOKOBAN: {
                        // Butt caps keep the inner lines from poking past the frame.
                        g.setStroke(new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
                        g.draw(new RoundRectangle2D.Float(3.5f, 3.5f, 17, 17, 3, 3));
                        g.draw(new Line2D.Float(3.5f, 8, 20.5f, 8));
                        g.draw(new Line2D.Float(3.5f, 16, 20.5f, 16));
                        g.draw(new Line2D.Float(7, 16, 17, 8));
                        break;
                    }
                    // Any kind without a case here yields a blank icon that still reports the full
                    // size.
                    default:
                        break;
                }
                g.dispose();
            }

            private Ellipse2D.Float circle(float cx, float cy, float r) {
                // Converts centre and radius to a bounding box: circle(12, 12, 9) gives the box
                // (3, 3, 18, 18).
                return new Ellipse2D.Float(cx - r, cy - r, 2 * r, 2 * r);
            }

            @Override
            public int getIconWidth() {
                return size;
            }

            @Override
            public int getIconHeight() {
                return size;
            }
        };
    }

    /** Timer length icons on a 24-unit grid. */
    static Icon periodIcon(long seconds, Color color, int designSize) {
        int size = s(designSize);
        return new Icon() {
            @Override
            public void paintIcon(Component c, Graphics graphics, int x, int y) {
                Graphics2D g = (Graphics2D) graphics.create();
                antialias(g);
                g.setColor(color);
                g.translate(x, y);
                // Same translate-then-scale order as gameIcon, so every glyph below is laid out on
                // the 24-unit grid.
                g.scale(size / 24.0, size / 24.0);
                // Shared outline stroke; only the calendar branch later switches to a thinner one.
                BasicStroke line = new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                g.setStroke(line);
                Path2D.Float p = new Path2D.Float();
                // Zero seconds: four curves that all pass through the centre (12, 12) trace a
                // figure of eight.
                if (seconds == 0) { // infinity
                    p.moveTo(12, 12);
                    p.curveTo(9.5f, 8.5f, 4, 8.5f, 4, 12);
                    p.curveTo(4, 15.5f, 9.5f, 15.5f, 12, 12);
                    p.curveTo(14.5f, 8.5f, 20, 8.5f, 20, 12);
                    p.curveTo(20, 15.5f, 14.5f, 15.5f, 12, 12);
                    g.draw(p);
                } else if (seconds == 3600) { // hourglass
                    g.draw(new Line2D.Float(6, 3, 18, 3));
                    g.draw(new Line2D.Float(6, 21, 18, 21));
                    p.moveTo(7.5f, 3.5f);
                    p.curveTo(7.5f, 8, 12, 10, 12, 12);
                    p.curveTo(12, 14, 7.5f, 16, 7.5f, 20.5f);
                    p.moveTo(16.5f, 3.5f);
                    p.curveTo(16.5f, 8, 12, 10, 12, 12);
                    p.curveTo(12, 14, 16.5f, 16, 16.5f, 20.5f);
                    g.draw(p);
                    Path2D.Float sand = new Path2D.Float();
                    sand.moveTo(9, 20.5f);
                    sand.quadTo(9, 17.5f, 12, 16.5f);
                    sand.quadTo(15, 17.5f, 15, 20.5f);
                    sand.closePath();
                    sand.moveTo(9.6f, 7.5f);
                    sand.lineTo(14.4f, 7.5f);
                    sand.quadTo(13.8f, 9.5f, 12, 10.5f);
                    sand.quadTo(10.2f, 9.5f, 9.6f, 7.5f);
                    sand.closePath();
                    g.fill(sand);
                } else if (seconds == 3600L * 6L) { // half disc
                    g.draw(circle(12, 12, 9));
                    g.fill(new Arc2D.Float(6.5f, 6.5f, 11, 11, 90, -180, Arc2D.CHORD));
                } else if (seconds == 3600L * 12L) { // moon with star
                    Area moon = new Area(circle(12.2f, 12.8f, 8.2f));
                    moon.subtract(new Area(circle(17.2f, 8.2f, 6.6f)));
                    g.draw(moon);
                    // x,y pairs around (17, 5.5) that alternate outer tips and inner corners,
                    // making a four-pointed star joined by the loop below.
                    float[] star = {17, 3, 17.8f, 4.7f, 19.5f, 5.5f, 17.8f, 6.3f, 17, 8, 16.2f, 6.3f, 14.5f, 5.5f, 16.2f, 4.7f};
                    p.moveTo(star[0], star[1]);
                    for (int i = 2; i < star.length; i += 2) {
                        p.lineTo(star[i], star[i + 1]);
                    }
                    p.closePath();
                    g.fill(p);
                } else if (seconds == 86400) { // sun
                    g.draw(circle(12, 12, 4));
                    // Each entry is a line x1, y1, x2, y2: four rays on the axes and four on the
                    // diagonals, all outside the radius-4 centre circle.
                    float[][] rays = {
                            {12, 2, 12, 4.5f}, {12, 19.5f, 12, 22}, {2, 12, 4.5f, 12},
                            {19.5f, 12, 22, 12}, {4.9f, 4.9f, 6.7f, 6.7f}, {17.3f, 17.3f, 19.1f, 19.1f},
                            {4.9f, 19.1f, 6.7f, 17.3f}, {17.3f, 6.7f, 19.1f, 4.9f},
                    };
                    for (float[] r : rays) {
                        g.draw(new Line2D.Float(r[0], r[1], r[2], r[3]));
                    }
                } else if (seconds == 86400L * 7L || seconds == 86400L * 28L) { // calendar
                    g.draw(new RoundRectangle2D.Float(3, 5, 18, 16, 5, 5));
                    g.draw(new Line2D.Float(8, 2.5f, 8, 6.5f));
                    g.draw(new Line2D.Float(16, 2.5f, 16, 6.5f));
                    g.setStroke(new BasicStroke(1.4f));
                    g.draw(new Line2D.Float(3.5f, 9.5f, 20.5f, 9.5f));
                    // A week gets one thick 2.5-unit bar; 28 days get four thin 1.3-unit bars
                    // spaced 2.2 units apart.
                    if (seconds == 86400L * 7L) { // one filled row
                        g.fill(new Rectangle2D.Float(6, 13.5f, 12, 2.5f));
                    } else { // four rows
                        for (float top : new float[] {11.4f, 13.6f, 15.8f, 18f}) {
                            g.fill(new Rectangle2D.Float(6, top, 12, 1.3f));
                        }
                    }
                } else { // stopwatch: 900 fills a quarter, other values keep the plain timer
                    g.draw(circle(12, 13.5f, 7));
                    g.draw(new Line2D.Float(10, 2.5f, 14, 2.5f));
                    g.draw(new Line2D.Float(12, 3, 12, 6.5f));
                    g.draw(new Line2D.Float(18, 7, 19.5f, 5.5f));
                    if (seconds == 900) {
                        // The pie's bounding box (8, 9.5, 8, 8) is centred on the face at (12,
                        // 13.5), and it sweeps from twelve to three o'clock.
                        g.fill(new Arc2D.Float(8, 9.5f, 8, 8, 90, -90, Arc2D.PIE));
                    }
                }
                g.dispose();
            }

            private Ellipse2D.Float circle(float cx, float cy, float r) {
                // Same centre-and-radius helper as in gameIcon; each anonymous class carries its
                // own copy.
                return new Ellipse2D.Float(cx - r, cy - r, 2 * r, 2 * r);
            }

            @Override
            public int getIconWidth() {
                return size;
            }

            @Override
            public int getIconHeight() {
                return size;
            }
        };
    }

    static Icon checklist(Color color, int designSize) {
        int size = s(designSize);
        return new Icon() {
            @Override
            public void paintIcon(Component c, Graphics graphics, int x, int y) {
                Graphics2D g = (Graphics2D) graphics.create();
                antialias(g);
                g.setColor(color);
                g.translate(x, y);
                g.scale(size / 24.0, size / 24.0);
                g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // Two rows at tops 5 and 14, each with a check mark and a text line drawn at the
                // check's mid height, top + 2.5.
                for (float top : new float[] {5f, 14f}) {
                    Path2D.Float tick = new Path2D.Float();
                    // The check goes down from (3, top + 2.5) to (5, top + 4.5), then up to (9,
                    // top).
                    tick.moveTo(3, top + 2.5f);
                    tick.lineTo(5, top + 4.5f);
                    tick.lineTo(9, top);
                    g.draw(tick);
                    g.draw(new Line2D.Float(12, top + 2.5f, 21, top + 2.5f));
                }
                g.dispose();
            }

            @Override
            public int getIconWidth() {
                return size;
            }

            @Override
            public int getIconHeight() {
                return size;
            }
        };
    }

    static Icon game(Color color, int designSize) {
        int size = s(designSize);
        return new Icon() {
            @Override
            public void paintIcon(Component c, Graphics graphics, int x, int y) {
                Graphics2D g = (Graphics2D) graphics.create();
                antialias(g);
                g.setColor(color);
                g.translate(x, y);
                g.scale(size / 24.0, size / 24.0);
                Path2D.Float body = new Path2D.Float();
                body.moveTo(7, 6);
                body.lineTo(17, 6);
                body.curveTo(19.8f, 6, 22, 8.5f, 22, 11.5f);
                body.lineTo(22, 14.6f);
                body.curveTo(22, 16.5f, 20.6f, 18, 18.8f, 18);
                body.curveTo(17.6f, 18, 16.7f, 17.4f, 16.1f, 16.4f);
                body.lineTo(15.3f, 15);
                body.lineTo(8.7f, 15);
                body.lineTo(7.9f, 16.4f);
                body.curveTo(7.3f, 17.4f, 6.4f, 18, 5.2f, 18);
                body.curveTo(3.4f, 18, 2, 16.5f, 2, 14.6f);
                body.lineTo(2, 11.5f);
                body.curveTo(2, 8.5f, 4.2f, 6, 7, 6);
                body.closePath();
                // The body outline becomes an Area so the controls can be cut out of it rather
                // than painted on top.
                Area shape = new Area(body);
                // These two rectangles cross at (7, 11.75) to form a plus-shaped hole on the left.
                shape.subtract(new Area(new Rectangle2D.Float(6.25f, 9.25f, 1.5f, 5f)));
                shape.subtract(new Area(new Rectangle2D.Float(4.5f, 11, 5, 1.5f)));
                // Two round holes on the right, offset diagonally from each other.
                shape.subtract(new Area(new Ellipse2D.Float(15.1f, 11.5f, 2.2f, 2.2f)));
                shape.subtract(new Area(new Ellipse2D.Float(17.3f, 9.1f, 2.2f, 2.2f)));
                g.fill(shape);
                g.dispose();
            }

            @Override
            public int getIconWidth() {
                return size;
            }

            @Override
            public int getIconHeight() {
                return size;
            }
        };
    }

    static Icon pen(Color color, int designSize) {
        int size = s(designSize);
        return new Icon() {
            @Override
            public void paintIcon(Component c, Graphics graphics, int x, int y) {
                Graphics2D g = (Graphics2D) graphics.create();
                antialias(g);
                g.setColor(color);
                float s = size;
                Path2D.Float body = new Path2D.Float();
                // A slanted body from top right to lower left, filled separately from the tip
                // triangle, which leaves a thin unfilled gap between them.
                body.moveTo(x + s * 0.7f, y + s * 0.08f);
                body.lineTo(x + s * 0.92f, y + s * 0.3f);
                body.lineTo(x + s * 0.36f, y + s * 0.86f);
                body.lineTo(x + s * 0.14f, y + s * 0.64f);
                body.closePath();
                g.fill(body);
                Path2D.Float tip = new Path2D.Float();
                tip.moveTo(x + s * 0.11f, y + s * 0.69f);
                tip.lineTo(x + s * 0.31f, y + s * 0.89f);
                tip.lineTo(x + s * 0.06f, y + s * 0.94f);
                tip.closePath();
                g.fill(tip);
                g.dispose();
            }

            @Override
            public int getIconWidth() {
                return size;
            }

            @Override
            public int getIconHeight() {
                return size;
            }
        };
    }

    /** Makes text render literally: a leading zero-width char defeats Swing's HTML detection. */
    static String plain(String text) {
        // A null text is returned as null, and text Swing would not treat as HTML comes back
        // unchanged; only HTML-looking text gets the prefix.
        return text != null && BasicHTML.isHTMLString(text) ? "\u200b" + text : text;
    }

    static JLabel label(String text, int style, float size, Color color) {
        // The text is used as given, without plain, so HTML-looking text renders as HTML unless
        // the caller wrapped it first.
        JLabel label = new JLabel(text);
        label.setFont(Theme.font(style, size));
        label.setForeground(color);
        return label;
    }

    // Compact timestamp: time today, "Yesterday", weekday within six days, else day and month.
    static String shortTime(long millis) {
        // Both calendars use the default time zone and locale, which also govern the weekday and
        // month names below.
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        if (sameDay(now, then)) {
            // Same calendar day as now: 24-hour hours and minutes.
            return new SimpleDateFormat("HH:mm").format(new Date(millis));
        }
        Calendar yesterday = (Calendar) now.clone();
        // Calendar.add carries into the year, so on the first day of a year, "yesterday" becomes
        // the last day of the previous year.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(yesterday, then)) {
            return "Yesterday";
        }
        // The six-day window counts elapsed milliseconds from now, not calendar days: a time a
        // little over six days ago falls through to day and month. A time in the future gives a
        // negative difference and shows as a weekday.
        if (now.getTimeInMillis() - millis < 6L * 86_400_000L) {
            return new SimpleDateFormat("EEE").format(new Date(millis));
        }
        // Older times show day and month with no year, so times from different years can look the
        // same.
        return new SimpleDateFormat("d MMM").format(new Date(millis));
    }

    // Day label: "Today", "Yesterday", or the full date (year only when it differs).
    static String dayHeader(long millis) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        if (sameDay(now, then)) {
            return "Today";
        }
        Calendar yesterday = (Calendar) now.clone();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(yesterday, then)) {
            return "Yesterday";
        }
        // Same year as now: full weekday, day and month name. Any other year: day, month name and
        // year.
        return new SimpleDateFormat(now.get(Calendar.YEAR) == then.get(Calendar.YEAR) ? "EEEE d MMMM" : "d MMMM yyyy")
                .format(new Date(millis));
    }

    static boolean sameDay(Calendar a, Calendar b) {
        // Compares year and day of year in each calendar's own zone; sameDay(long, long) and the
        // callers above use the default zone for both.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    static boolean sameDay(long a, long b) {
        // Both instants are placed in the default time zone before the date fields are compared.
        Calendar ca = Calendar.getInstance();
        Calendar cb = Calendar.getInstance();
        ca.setTimeInMillis(a);
        cb.setTimeInMillis(b);
        return sameDay(ca, cb);
    }
}
