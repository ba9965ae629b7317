/*
 * Shows a modal form for a phone number and an optional name, validates the number, and opens a
 * chat for it. While the user types, a listener runs the same checks that OK uses to show a hint:
 * a blocked short code, an existing chat, or a national number with no country set. On OK the
 * address is the matching chat's address, or else the normalized number. A non-empty name is
 * stored through Ui.bg before the open callback receives the address.
 */
package nl.norlavo.wisp.desktop.ui;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import nl.norlavo.wisp.desktop.WispDesktop;
import nl.norlavo.wisp.engine.NumberMatch;
import nl.norlavo.wisp.engine.WispEngine;

/**
 * The New chat dialog: a phone number and an optional name.
 */
final class NewChatDialog {

    /** Shown for a national number when no country is set. */
    static final String NO_COUNTRY =
            "Type the number with + and its country code, "
                    + "or set your country under ☰ → Settings";

    private NewChatDialog() {}

    static void show(Window owner, WispDesktop wisp, List<WispDesktop.Conversation> chats,
                     Consumer<String> open) {
        JTextField number = new JTextField(18);
        number.putClientProperty("JTextField.placeholderText", "06 1234 5678 or +31 6 1234 5678");
        JTextField name = new JTextField(18);
        name.putClientProperty("JTextField.placeholderText", "Optional");
        JLabel hint = Ui.label(" ", Font.PLAIN, 13f, Theme.muted);

        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(Ui.s(4), Ui.s(0), Ui.s(4), Ui.s(10));
        c.anchor = GridBagConstraints.WEST;
        p.add(Ui.label("Phone number", Font.PLAIN, 14f, Theme.onBg), c);
        // The constraints are reused, each line changing only gridx or gridy: the number sits at
        // (1,0), the hint under it at (1,1), and the name row at row 2.
        c.gridx = 1; p.add(number, c);
        c.gridy = 1; p.add(hint, c);
        c.gridx = 0; c.gridy = 2; p.add(Ui.label("Name", Font.PLAIN, 14f, Theme.onBg), c);
        c.gridx = 1; p.add(name, c);

        // Hint while typing: a blocked short code, an existing chat, or a missing country.
        number.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { update(); }
            @Override public void removeUpdate(DocumentEvent e) { update(); }
            @Override public void changedUpdate(DocumentEvent e) { update(); }
            private void update() {
                String n = number.getText().trim();
                WispDesktop.Conversation known = known(wisp, chats, n);
                // At least three digits are needed before maySend is asked, so the first
                // keystrokes are not flagged. The blocked check takes priority over the other two
                // hints.
                if (n.replaceAll("[^0-9]", "").length() >= 3 && !wisp.engine.maySend(n)) {
                    hint.setText("Short code: texts to those are blocked (☰ → Settings)");
                } else if (known != null) {
                    // A chat whose name equals its address has no name of its own, so the generic
                    // wording is used.
                    boolean named = !known.name.equals(known.address);
                    hint.setText(named ? known.name + " · has a chat"
                            : "You have a chat with this number");
                } else if (needsCountry(wisp, n)) {
                    hint.setText(NO_COUNTRY);
                } else {
                    hint.setText(" ");
                }
            }
        });

        // Focus goes on the number; JOptionPane would leave it on OK.
        number.addAncestorListener(new AncestorListener() {
            // Requesting focus once the field is shown keeps the cursor in the number rather than
            // on the OK button.
            @Override public void ancestorAdded(AncestorEvent e) { number.requestFocusInWindow(); }
            @Override public void ancestorRemoved(AncestorEvent e) {}
            @Override public void ancestorMoved(AncestorEvent e) {}
        });

        int ok = JOptionPane.showConfirmDialog(owner, p, "New chat", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
        String n = number.getText().trim();
        if (ok != JOptionPane.OK_OPTION) return;
        // Fewer than three digits after removing all non-digits is refused; "+3 1" has two digits
        // and fails.
        if (n.replaceAll("[^0-9]", "").length() < 3) {
            Ui.showError(owner, "That isn't a phone number. Type the number with its country code, like +31 6 1234 5678.");
            return;
        }
        if (!wisp.engine.maySend(n)) {
            Ui.showError(owner, "Texts to short codes and named senders are blocked. You can change that under ☰ → Settings.");
            return;
        }
        WispDesktop.Conversation known = known(wisp, chats, n);
        // A matching chat skips the country check, because its stored address is used as is.
        if (known == null && needsCountry(wisp, n)) {
            Ui.showError(owner, "Type the number with + and its country code, or set your country under ☰ → Settings.");
            return;
        }
        String address = known != null ? known.address : wisp.normalize(n);

        String nm = name.getText().trim();
        // The name is stored only if one was typed; open runs in the callback, after the store
        // step.
        Ui.bg(() -> {
            if (!nm.isEmpty()) wisp.store.setName(address, nm);
            return null;
        }, r -> open.accept(address), owner);
    }

    /**
     * A national number (leading 0, not 00) that is long enough to need a
     * country code, while no country is set.
     */
    private static boolean needsCountry(WispDesktop wisp, String n) {
        // Separators are stripped first: "06-1234 5678" becomes "0612345678", which starts with 0
        // but not 00 and is longer than 5, so it needs a country when countryCode() is empty.
        String s = n.replaceAll("[\\s()\\-./]", "");
        return s.startsWith("0") && !s.startsWith("00")
                && s.length() > 5
                && wisp.config.countryCode().isEmpty();
    }

    /**
     * The chat this number already has, if there is one, matched on the
     * normalized number or on its digits.
     */
    private static WispDesktop.Conversation known(WispDesktop wisp,
                                                  List<WispDesktop.Conversation> chats, String n) {
        // Numbers with under three digits, or that canReplyTo rejects, match nothing. Otherwise a
        // chat matches on the normalized form or through NumberMatch.same on the typed text.
        if (n.replaceAll("[^0-9]", "").length() < 3 || !WispEngine.canReplyTo(n)) return null;
        String normalized = wisp.normalize(n);
        for (WispDesktop.Conversation c : chats)
            if (c.address.equals(normalized) || NumberMatch.same(c.address, n)) return c;
        return null;
    }
}
