package nl.norlavo.wisp.desktop.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import nl.norlavo.wisp.game.GameKind;

/**
 * A popup list of game entries: each entry has a badge icon, a title,
 * and an optional coloured line underneath.
 */
final class GameMenu {

  final JPopupMenu menu = new JPopupMenu();

  void heading(String text) {
    JMenuItem h = new JMenuItem(text);
    h.setEnabled(false);
    menu.add(h);
  }

  void separator() {
    menu.addSeparator();
  }

  void item(GameKind kind, String title, String line,
            boolean yours, Runnable action) {
    // A null line leaves a one-line entry; "yours" only picks the colour of the second line.
    item(badge(kind), title, line, yours, action);
  }

  void item(Icon badge, String title, String line,
            boolean yours, Runnable action) {
    Color lineColor = yours ? Theme.seal : Theme.muted;
    // Title and line are escaped before going into the HTML label, so a name holding "<" or "&"
    // shows as typed instead of being read as markup.
    String html = "<html>" + esc(title)
        + (line == null ? ""
        : "<br><span style='color:"
        + String.format("#%06x", lineColor.getRGB() & 0xffffff)
        + "'>" + esc(line) + "</span>")
        + "</html>";
    JMenuItem item = new JMenuItem(html, badge);
    item.setIconTextGap(Ui.s(12));
    item.addActionListener(e -> action.run());
    menu.add(item);
  }

  void show(Component under) {
    menu.show(under, 0, under.getHeight());
  }

  /**
   * Pop up centred horizontally over a component, a third of the way down
   *
   * @param in component to center over
   */
  void showCentred(Component in) {
    Dimension d = menu.getPreferredSize();
    // Clamped at zero so a menu larger than the component opens at its left or top edge instead of
    // at a negative offset.
    menu.show(in, Math.max(0, (in.getWidth() - d.width) / 2),
        Math.max(0, (in.getHeight() - d.height) / 3));
  }

  /** A game's own icon on a soft seal-coloured disc */
  static Icon badge(GameKind kind) {
    return badge(Ui.gameIcon(kind, Theme.seal, 20));
  }

  /**
   * Any icon, centred on the same soft seal-coloured disc
   *
   * @param inner icon to draw
   */
  static Icon badge(Icon inner) {
    int size = Ui.s(34);
    return new Icon() {
      @Override
      public void paintIcon(Component c, Graphics graphics, int x, int y) {
        // Drawn on a copy so the antialias and colour changes never leak into the caller's
        // graphics.
        Graphics2D g = (Graphics2D) graphics.create();
        Ui.antialias(g);
        // soft seal wash behind the icon
        g.setColor(new Color(Theme.seal.getRed(), Theme.seal.getGreen(),
            Theme.seal.getBlue(), 46));
        g.fillOval(x, y, size, size);
        // Centring uses integer halves, so an odd difference in size puts the inner icon one pixel
        // up and left.
        inner.paintIcon(c, g, x + (size - inner.getIconWidth()) / 2,
            y + (size - inner.getIconHeight()) / 2);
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

  /**
   * Ampersand goes first; replacing it after "<" would turn "&lt;" into "&amp;lt;".
   */
  private static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;");
  }
}
