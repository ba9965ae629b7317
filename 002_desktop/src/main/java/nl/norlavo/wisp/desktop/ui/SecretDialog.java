/*
 * Two dialogs for one-off secrets. send shows a modal form for a label and a secret. It re-checks
 * their UTF-8 sizes against Secret's limits on every edit, shows the text count on the button, and
 * hands the Secret to the engine through Ui.bg. view shows a received secret in a modeless window
 * that counts down a minute and can be extended; it closes on timeout, on focus loss or on Close.
 * Both empty the secret's text area when their dialog closes.
 */
package nl.norlavo.wisp.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import nl.norlavo.wisp.desktop.WispDesktop;
import nl.norlavo.wisp.engine.Attachment;
import nl.norlavo.wisp.engine.Secret;

/** Sending a secret, and showing one that came in. */
final class SecretDialog {
  /**
   * Seconds a secret stays on screen, and the extra time each press of the +60 s button adds.
   */
  static final int SECONDS = 60;

  private SecretDialog() {
  }

  /**
   * Blocks until the form closes, since the dialog is application-modal. address is passed through
   * unchanged to sendSecret.
   */
  static void send(Window owner, WispDesktop wisp, String address, String prefill) {
    JDialog d = new JDialog(owner, "Send a secret", Dialog.ModalityType.APPLICATION_MODAL);
    JTextField label = new JTextField(24);
    JTextArea secret = new JTextArea(3, 24);
    secret.setFont(new Font(Font.MONOSPACED, Font.PLAIN, Math.round(Theme.font(Font.PLAIN, 14).getSize2D())));
    secret.setLineWrap(true);
    if (prefill != null) secret.setText(prefill);
    JLabel help = new JLabel("<html><div style='width:" + Ui.s(320) + "px'>"
        + "They can see it once, for a minute at a time; then it's gone from both devices. "
        + "This computer keeps no copy. Hibbem can't stop a photo of their screen.</div></html>");
    help.setForeground(Theme.muted);

    JButton send = new JButton("Send");
    JButton cancel = new JButton("Cancel");
    JLabel tooLong = new JLabel(" ");
    tooLong.setForeground(Theme.error);
    Runnable cost = () -> {
      String s = secret.getText();
      // Limits are in UTF-8 bytes, not characters, so the messages only say "about". The label is
      // trimmed before it is measured and the secret is not, the same rule as fits.
      boolean labelLong = label.getText().trim().getBytes(StandardCharsets.UTF_8).length > Secret.MAX_LABEL_BYTES;
      boolean secretLong = s.getBytes(StandardCharsets.UTF_8).length > Secret.MAX_SECRET_BYTES;
      tooLong.setText(labelLong ? "The label is too long: keep it to about 40 letters."
          : secretLong ? "The secret is too long: at most about 1000 letters." : " ");
      // Send is enabled only for a non-blank secret within both limits. The number of texts comes
      // from the serialized Secret's byte length via Attachment.smsCount, and is computed only
      // when the input fits; otherwise the button reads 1 text.
      boolean ok = !s.trim().isEmpty() && fits(label.getText(), s);
      send.setEnabled(ok);
      int texts = ok ? Attachment.smsCount(new Secret(label.getText(), s).serialize().length) : 1;
      send.setText("Send · " + texts + (texts == 1 ? " text" : " texts"));
    };
    DocumentListener watch = new DocumentListener() {
      public void insertUpdate(DocumentEvent e) { cost.run(); }
      public void removeUpdate(DocumentEvent e) { cost.run(); }
      public void changedUpdate(DocumentEvent e) { cost.run(); }
    };
    label.getDocument().addDocumentListener(watch);
    secret.getDocument().addDocumentListener(watch);
    // Run once, so the button and warning are right before the first edit.
    cost.run();

    cancel.addActionListener(e -> {
      secret.setText("");
      d.dispose();
    });
    send.addActionListener(e -> {
      // The Secret is built before the field is cleared; in the other order an empty secret would
      // be sent.
      Secret toSend = new Secret(label.getText(), secret.getText());
      secret.setText("");
      d.dispose();
      // sendSecret's boolean result goes to the callback, which warns when it is false and calls
      // wisp.changed either way.
      Ui.bg(() -> wisp.engine.sendSecret(address, toSend), ok -> {
        if (!ok) JOptionPane.showMessageDialog(owner,
            "The secret wasn't sent. Check that encryption with this contact works.", "Hibbem",
            JOptionPane.WARNING_MESSAGE);
        wisp.changed();
      }, owner);
    });

    JPanel fields = new JPanel(new BorderLayout(0, Ui.s(6)));
    JPanel top = new JPanel(new BorderLayout(0, Ui.s(4)));
    top.add(new JLabel("What it's for (optional, shown in the chat)"), BorderLayout.NORTH);
    top.add(label, BorderLayout.CENTER);
    JPanel middle = new JPanel(new BorderLayout(0, Ui.s(4)));
    middle.add(new JLabel("Password, PIN or code"), BorderLayout.NORTH);
    middle.add(new JScrollPane(secret), BorderLayout.CENTER);
    fields.add(top, BorderLayout.NORTH);
    fields.add(middle, BorderLayout.CENTER);
    JPanel bottom = new JPanel(new BorderLayout(0, Ui.s(4)));
    bottom.add(tooLong, BorderLayout.NORTH);
    bottom.add(help, BorderLayout.CENTER);
    fields.add(bottom, BorderLayout.SOUTH);

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(cancel);
    buttons.add(send);

    JPanel content = new JPanel(new BorderLayout(0, Ui.s(10)));
    content.setBorder(BorderFactory.createEmptyBorder(Ui.s(16), Ui.s(16), Ui.s(10), Ui.s(16)));
    content.add(fields, BorderLayout.CENTER);
    content.add(buttons, BorderLayout.SOUTH);
    d.setContentPane(content);
    // Enter in the label field presses Send; in the secret area, Enter goes into the text.
    d.getRootPane().setDefaultButton(send);
    // Closing from the title bar skips Cancel, so the text area is emptied here too.
    d.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        secret.setText("");
      }
    });
    d.pack();
    d.setLocationRelativeTo(owner);
    d.setVisible(true);
  }

  /**
   * Show a secret for one minute, with one-click copy. The window is its own surface:
   * it closes when its timer runs out, when it loses focus, and when the user shuts it.
   */
  static void view(Window owner, Secret s) {
    // Modeless, so setVisible returns at once and the countdown runs on the event thread.
    JDialog d = new JDialog(owner, s.label.isEmpty() ? "Secret" : "Secret · " + s.label,
        Dialog.ModalityType.MODELESS);
    JTextArea value = new JTextArea(s.secret);
    value.setEditable(false);
    value.setLineWrap(true);
    value.setWrapStyleWord(false);
    value.setOpaque(false);
    value.setFont(new Font(Font.MONOSPACED, Font.PLAIN, Math.round(Theme.font(Font.PLAIN, 20).getSize2D())));
    JLabel left = new JLabel(" ", SwingConstants.CENTER);
    left.setForeground(Theme.muted);

    JButton copy = new JButton("Copy");
    JButton more = new JButton("+" + SECONDS + " s");
    JButton close = new JButton("Close");
    // Held in a one-element array so the timer and the +60 s lambdas can change it. Starting at
    // 60, each tick takes one away, and the window closes on the tick that reaches zero; pressing
    // +60 s with 15 left makes 75.
    int[] seconds = { SECONDS };
    Timer tick = new Timer(1000, null);
    Runnable show = () -> left.setText("Gone in " + seconds[0] + " s");
    tick.addActionListener(e -> {
      if (--seconds[0] <= 0) d.dispose();
      else show.run();
    });
    copy.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard()
        .setContents(new StringSelection(s.secret), null));
    more.addActionListener(e -> {
      seconds[0] += SECONDS;
      show.run();
    });
    close.addActionListener(e -> d.dispose());
    d.addWindowListener(new WindowAdapter() {
      @Override
      public void windowDeactivated(WindowEvent e) {
        d.dispose();
      }

      @Override
      public void windowClosed(WindowEvent e) {
        // Every way of closing ends here: the timer stops and the shown text is wiped.
        tick.stop();
        value.setText("");
      }
    });

    JPanel buttons = new JPanel(new GridLayout(1, 3, Ui.s(8), 0));
    buttons.add(copy);
    buttons.add(more);
    buttons.add(close);

    JPanel content = new JPanel(new BorderLayout(0, Ui.s(10)));
    content.setBorder(BorderFactory.createEmptyBorder(Ui.s(18), Ui.s(18), Ui.s(12), Ui.s(18)));
    content.add(value, BorderLayout.NORTH);
    content.add(left, BorderLayout.CENTER);
    content.add(buttons, BorderLayout.SOUTH);
    d.setContentPane(content);
    d.setSize(Ui.dim(380, 220));
    d.setLocationRelativeTo(owner);
    // Shows "Gone in 60 s" before the first tick, which comes a second later.
    show.run();
    tick.start();
    d.setVisible(true);
  }

  /**
   * Same limits as the live check in send: the label is measured after trimming, the secret as
   * typed.
   */
  private static boolean fits(String label, String secret) {
    return label.trim().getBytes(StandardCharsets.UTF_8).length <= Secret.MAX_LABEL_BYTES
        && secret.getBytes(StandardCharsets.UTF_8).length <= Secret.MAX_SECRET_BYTES;
  }

}
