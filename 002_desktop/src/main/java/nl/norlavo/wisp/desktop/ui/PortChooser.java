/*
 * Locates the modem's AT port. A background thread lists and probes the serial ports through
 * PortFinder while a modal wait dialog blocks the caller, and the results then decide the outcome.
 * With no answers the user sees an error and null is returned. When PortFinder.pick settles on one
 * result it is returned at once; otherwise choose lets the user pick from every result, with what
 * each port replied.
 */
package nl.norlavo.wisp.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import nl.norlavo.wisp.desktop.at.PortFinder;

/**
 * Finding the modem's AT port and, when there's any doubt, asking which one it is.
 */
final class PortChooser {
  private PortChooser() {
  }

  /** Finds and probes the serial ports, and shows the result. Returns the chosen port, or null. */
  static String findAndChoose(Window owner) {
    JDialog wait = new JDialog(owner, "Hibbem", Dialog.ModalityType.APPLICATION_MODAL);
    JLabel msg = Ui.label("Looking for your modem\u2026", 0, 15, Theme.onBg);
    msg.setBorder(Ui.pad(24, 32, 24, 32));
    wait.add(msg);
    wait.pack();
    wait.setLocationRelativeTo(owner);

    // The probe result passes from the worker thread to this one through the AtomicReference.
    // Disposing the dialog via invokeLater, on the event thread, ends the modal setVisible below,
    // after which found holds the list.
    AtomicReference<List<PortFinder.Result>> found = new AtomicReference<>();
    new Thread(() -> {
      found.set(PortFinder.find(PortFinder.list()));
      SwingUtilities.invokeLater(wait::dispose);
    }, "port-finder").start();
    // Blocks here until the worker disposes the dialog.
    wait.setVisible(true);

    List<PortFinder.Result> results = found.get();
    // A null, meaning the worker never stored a result, is handled the same as an empty list.
    if (results == null || results.isEmpty()) {
      Ui.showError(owner, "<html>No modem answered.<br>"
          + "On Windows, look in Device Manager under <b>Ports (COM &amp; LPT)</b> for the "
          + "modem's AT port<br>(for example \"USB AT Port (COM5)\"). Some modems only show one "
          + "with the manufacturer's driver.</html>");
      return null;
    }
    // If the finder settles on one port, use it without asking.
    var pick = PortFinder.pick(results);
    if (pick != null) return pick.port.port;

    // Not certain. Let the user choose, and show what was heard from each port.
    return choose(owner, results);
  }

  /**
   * Shows every result in a single-selection list with the first row selected, so OK works at
   * once. Returns the chosen port name, or null on cancel, on no selection, or when the user
   * declines the warning for a port that didn't take SMS commands.
   */
  private static String choose(Window owner, List<PortFinder.Result> results) {
    JList<PortFinder.Result> list = new JList<>(results.toArray(new PortFinder.Result[0]));
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setSelectedIndex(0);
    // At most six rows are visible; longer lists scroll.
    list.setVisibleRowCount(Math.min(6, results.size()));
    list.setCellRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected,
          boolean focus) {
        var r = (PortFinder.Result) value;
        JLabel c = (JLabel) super.getListCellRendererComponent(l, value, index, selected, focus);
        // Port name, device name and probe detail all go through ThreadPanel.escape before being
        // placed in the HTML. The detail line's colour depends on whether that port took SMS
        // commands.
        c.setText("<html><b>" + ThreadPanel.escape(r.port.port) + "</b>"
            + (r.port.name.isEmpty() ? "" : " \u2014 " + ThreadPanel.escape(r.port.name))
            + "<br><span style='color:" + (r.sms ? "#3F9AAC" : "#8391A0") + "'>"
            + ThreadPanel.escape(r.detail) + "</span></html>");
        c.setBorder(Ui.pad(6, 8, 6, 8));
        return c;
      }
    });

    JPanel p = new JPanel(new BorderLayout(Ui.s(0), Ui.s(10)));
    // The heading depends on whether any port accepted SMS: if one did, the choice is among
    // several answering ports; if none did, the list explains what each port did.
    boolean anySms = results.stream().anyMatch(r -> r.sms);
    p.add(
        Ui.label(anySms ? "More than one port answered. Which is your modem's AT port?"
            : "<html>No port took SMS commands. This is what each one did.<br>"
                + "Close other modem programs and try again, or choose a port to use anyway.</html>",
            0, 14, Theme.onBg),
        BorderLayout.NORTH);
    p.add(new JScrollPane(list), BorderLayout.CENTER);

    if (JOptionPane.showConfirmDialog(owner, p, "Choose the modem",
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION
        || list.getSelectedValue() == null) return null;

    PortFinder.Result r = list.getSelectedValue();
    // Choosing a port without SMS support needs a second, explicit yes.
    if (!r.sms && JOptionPane.showConfirmDialog(owner,
        r.port.port + " didn't accept SMS commands. Use it anyway?", "Hibbem",
        JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return null;
    return r.port.port;
  }
}
