/*
 * Runs the first-start loop, which keeps offering to create or restore an identity until one
 * exists or the user quits. Create makes the identity and shows its words once in a grid. Restore
 * reads words from a text area, splits them with Bip39.split and passes them to the identity. An
 * exception from either path is shown as an error and the loop asks again; column and wrap build
 * the stacked, wrapping layouts these dialogs use.
 */
package nl.norlavo.wisp.desktop.ui;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import nl.norlavo.wisp.crypto.Bip39;
import nl.norlavo.wisp.desktop.WispDesktop;

/** First-run flow: create a new identity or restore one from 24 words. */
final class Onboarding {

    private Onboarding() {}

    /** Blocks (modally) until the user has an identity; returns false if they quit. */
    static boolean run(Window owner, WispDesktop wisp) {
        // The loop tests exists() rather than the choice, so a cancelled or failed restore returns
        // to the welcome screen.
        while (!wisp.identity.exists()) {
            Object[] options = {"Create a new identity", "Restore from 24 words", "Quit"};
            JPanel intro = column(
                    Ui.label("Welcome to Hibbem", Font.BOLD, 24, Theme.onBg),
                    wrap("Hibbem encrypts your texts end to end. It needs a private identity "
                            + "on this computer. A 24-word recovery phrase lets you restore it, "
                            + "or use the same words as on your phone to be the same person on both."));
            int choice = JOptionPane.showOptionDialog(owner, intro, "Hibbem",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
            try {
                if (choice == 0) {
                    List<String> words = wisp.identity.create();
                    showWords(owner, words);
                } else if (choice == 1) {
                    restore(owner, wisp);
                } else {
                    // Any choice other than 0 or 1 ends onboarding with false: Quit is 2 and
                    // closing the dialog is -1.
                    return false; // quit or closed
                }
            } catch (Exception e) {
                // The error from create or restore is shown, and the loop then offers the choice
                // again.
                Ui.showError(owner, e.getMessage());
            }
        }
        return true;
    }

    /** Show the 24 words once, with a confirmation to write them down. */
    static void showWords(Window owner, List<String> words) {
        // Six rows of four hold 24 words, filled row by row, so word 5 starts the second row.
        JPanel grid = new JPanel(new GridLayout(6, 4, Ui.s(18), Ui.s(8)));
        for (int i = 0; i < words.size(); i++) {
            JLabel l = Ui.label((i + 1) + ". " + words.get(i), Font.PLAIN, 16, Theme.onBg);
            grid.add(l);
        }
        grid.setBorder(Ui.pad(12, 0, 12, 0));

        JPanel p = column(
                Ui.label("Your recovery phrase", Font.BOLD, 22, Theme.onBg),
                wrap("Write these 24 words down on paper and keep them somewhere safe. "
                     + "Anyone with them can read your future messages; without them, a lost "
                     + "computer means a lost identity. This computer won't show them again."),
                grid);

        Object[] ok = {"I've written them down"};
        JOptionPane.showOptionDialog(owner, p, "Recovery phrase", JOptionPane.DEFAULT_OPTION,
                JOptionPane.PLAIN_MESSAGE, null, ok, ok[0]);
    }

    private static void restore(Window owner, WispDesktop wisp) throws Exception {
        JTextArea area = new JTextArea(4, 36);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setFont(Theme.font(Font.PLAIN, 15));
        JPanel p = column(wrap("Type or paste your 24 words, separated by spaces."),
                new JScrollPane(area));
        int ok = JOptionPane.showConfirmDialog(owner, p, "Restore", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
        if (ok == JOptionPane.OK_OPTION) {
            // Cancel restores nothing, so run's loop finds no identity and asks again.
            wisp.identity.restore(Bip39.split(area.getText()));
        }
    }

    /** A simple top-aligned vertical stack of components. */
    static JPanel column(Component... parts) {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        for (Component c : parts) {
            ((JComponent) c).setAlignmentX(JComponent.LEFT_ALIGNMENT);
            p.add(c);
            p.add(Box.createVerticalStrut(Ui.s(8)));
        }
        return p;
    }

    /** Read-only wrapping text in the dialog's font and colour. */
    static JTextArea wrap(String text) {
        JTextArea area = new JTextArea(text);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setEditable(false);
        area.setOpaque(false);
        area.setFont(Theme.font(Font.PLAIN, 14.5f));
        area.setForeground(Theme.onBg);
        area.setMargin(new Insets(0, 0, 0, 0));
        area.setBorder(null);
        // Width in columns; the row count follows the text.
        area.setColumns(40);
        // Given that width now, so the dialog's pack() counts the wrapped rows, not one long line.
        area.setSize(area.getPreferredSize().width, Short.MAX_VALUE);
        return area;
    }
}
