/*
 * Builds the desktop settings dialog, fills each control from the stored configuration and, on OK,
 * writes every control back. The helpers support that dialog. voiceMode turns the stored voice
 * setting into a mode number. countryName and openInBrowser serve the pattern help link.
 * numberList shows the blocked and "not spam" lists and runs an action on the chosen number. show
 * keeps re-showing one panel until the user cancels or a valid custom pattern is given. It then
 * saves everything and reports whether the modem, theme or size changed, since those only apply
 * after a restart.
 */
package nl.norlavo.wisp.desktop.ui;

import java.awt.Desktop;
import java.awt.Window;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import nl.norlavo.wisp.desktop.Backends;
import nl.norlavo.wisp.desktop.Config;
import nl.norlavo.wisp.desktop.WispDesktop;
import nl.norlavo.wisp.desktop.linux.tray.Autostart;
import nl.norlavo.wisp.engine.NumberRules;
import nl.norlavo.wisp.engine.WispEngine;

/**
 * The settings dialog: own number, modem, appearance and the other preferences.
 */
final class SettingsDialog {
    /** The stored values behind the {@code voice_mode} combo, in display order. */
    static final String VOICE_700C = "700c";
    /**
     * Stored values, not labels. They must stay in the same order as the voice combo's entries,
     * because the save step indexes voiceValues by the selected position.
     */
    static final String VOICE_1300 = "1300";
    static final String VOICE_OFF = "off";

    /**
     * Only static members are used, so no instance is ever made.
     */
    private SettingsDialog() {}

    /** The voice note mode number, or {@code -1} for off. */
    static int voiceMode(Config config) {
        // Any value that is not "off" or "1300", including a missing or unknown one, falls to the
        // default branch. So "abc" gives 8, the same as "700c", while "1300" gives 4 and "off"
        // gives -1.
        return switch (config.get("voice_mode", VOICE_700C)) {
            case VOICE_OFF -> -1;
            case VOICE_1300 -> 4;
            default -> 8;
        };
    }

    /**
     * Name a country from a calling code, for the rule-generation prompt. {@code null} when neither the
     * code nor the system language says which country this is.
     */
    static String countryName(String callingCode) {
        // Only digits are kept, so "+31 " becomes "31" and null becomes "". The lookup below then
        // needs an exact match: "310" finds nothing.
        String code = callingCode == null ? "" : callingCode.replaceAll("[^0-9]", "");
        // A fixed table of calling codes. A code missing from it, such as "352", skips to the
        // locale fallback.
        Map<String, String> known = Map.of(
                "31", "Netherlands", "32", "Belgium", "49", "Germany", "44", "United Kingdom",
                "33", "France", "1", "United States", "34", "Spain", "39", "Italy",
                "41", "Switzerland", "43", "Austria");
        if (known.containsKey(code)) {
            return known.get(code);
        }
        // With no code given, fall back to the country of the system locale.
        String local = Locale.getDefault().getDisplayCountry(Locale.ENGLISH);
        // The locale is used only when no digits were given. An unknown non-empty code gives null
        // whatever the locale. If the default locale carries no country, getDisplayCountry returns
        // "" and the result is null too.
        return code.isEmpty() && !local.isEmpty() ? local : null;
    }

    /** Open a URL in the user's browser. */
    static void openInBrowser(String url) {
        try {
            // Browsing is tried only where the platform reports BROWSE support. A malformed URI or
            // a failing browse call throws and falls through to the launcher below.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
        } catch (Exception ignored) {
            // Fall through to the platform launcher.
        }
        try {
            // rundll32 with FileProtocolHandler opens the URL on Windows, and xdg-open elsewhere.
            // The process is started but never waited on or read from.
            new ProcessBuilder(Backends.isWindows()
                    ? new String[] {"rundll32", "url.dll,FileProtocolHandler", url}
                    : new String[] {"xdg-open", url}).start();
        } catch (Exception ignored) {
            // Neither route worked; there is nothing more to offer.
        }
    }

    /**
     * Show a list of numbers the user can look at and act on: blocked numbers, and numbers marked
     * as not spam. Choosing one of them runs {@code act}, then shows the (now shorter) list again
     * so several entries can be dealt with in a row.
     */
    private static void numberList(Window owner, String title, String help, String action,
            java.util.function.Supplier<List<String>> numbers,
            java.util.function.Consumer<String> act) {
        // Ui.bg is handed numbers::get and a callback whose parameter is used as the list of
        // numbers. The supplier is called again each time the list is reshown, so numbers acted on
        // drop out.
        Ui.bg(numbers::get, list -> {
            if (list.isEmpty()) {
                JOptionPane.showMessageDialog(owner, "None.", title, JOptionPane.PLAIN_MESSAGE);
                return;
            }
            // The list is built from a copy of the entries taken at the time it is shown.
            JList<String> shown = new JList<>(list.toArray(new String[0]));
            // At most ten rows are visible and the scroll pane covers the rest. For three numbers
            // the list is three rows tall.
            shown.setVisibleRowCount(Math.min(10, list.size()));
            Object[] content = {
                "<html><div style='width:320px'>" + help + "</div></html>",
                new JScrollPane(shown)
            };
            // The options are {action, "Close"}, so 0 means the action button. Closing the window
            // returns CLOSED_OPTION (-1), and like "Close" it ends the loop.
            int choice = JOptionPane.showOptionDialog(owner, content, title,
                    JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null,
                    new Object[] {action, "Close"}, "Close");
            // The selection is read after the dialog has closed. Pressing the action with nothing
            // selected does nothing and does not reshow the list.
            String chosen = shown.getSelectedValue();
            if (choice == 0 && chosen != null) {
                // act is wrapped as a supplier that returns null so it fits Ui.bg. Its callback
                // calls numberList again, which repeats until the user closes the dialog or the
                // list is empty and "None." is shown.
                Ui.bg(() -> {
                    act.accept(chosen);
                    return null;
                }, ignored -> numberList(owner, title, help, action, numbers, act), owner);
            }
        }, owner);
    }

    /**
     * Show the settings and write down any change. Returns true when the change needs a restart to take
     * effect (modem, theme or size) rather than applying live.
     */
    static boolean show(Window owner, WispDesktop wisp) throws Exception {
        // All controls start from this config, and the same object is written back on OK.
        Config config = wisp.config;

        JTextField number = new JTextField(config.ownNumber(), 18);
        number.putClientProperty("JTextField.placeholderText", "+31 6 1234 5678");
        JTextField country = new JTextField(config.countryCode(), 5);
        country.putClientProperty("JTextField.placeholderText", "31");

        // ModemManager is offered on Linux only, so combo positions differ by platform. The modem
        // combo is therefore always set and read by its strings, never by index.
        java.util.List<String> kinds = new java.util.ArrayList<>();
        if (Backends.isLinux()) {
            kinds.add("ModemManager");
        }
        kinds.add("AT port (serial)");
        kinds.add("Test folder");
        JComboBox<String> modem = new JComboBox<>(kinds.toArray(new String[0]));
        String m = config.modem();
        // The stored modem is "at:<port>", "spool:<folder>" or another value, here "modemmanager".
        // For example, "at:/dev/ttyUSB2" fills the port field with "/dev/ttyUSB2". Without a spool
        // value, the folder defaults to the temp directory plus "/wisp-spool".
        JTextField port = new JTextField(m.startsWith("at:") ? m.substring(3) : "", 12);
        port.putClientProperty("JTextField.placeholderText",
                Backends.isWindows() ? "COM5" : "/dev/ttyUSB2");
        JTextField folder = new JTextField(m.startsWith("spool:")
                ? m.substring(6) : System.getProperty("java.io.tmpdir") + "/wisp-spool", 18);
        // A spool value selects the test folder. An "at:" value, or any value off Linux, selects
        // the AT port. For example, "modemmanager" stored on Windows shows the AT port choice with
        // an empty port field.
        modem.setSelectedItem(m.startsWith("spool:") ? "Test folder"
                : m.startsWith("at:") || !Backends.isLinux() ? "AT port (serial)" : "ModemManager");
        // Looks for the modem's AT port and fills in the one the user picks.
        JButton find = new JButton("Find");
        // A null result from the chooser leaves both the port and the modem choice as they were. A
        // chosen port also switches the modem choice to the AT port.
        find.addActionListener(ignored -> {
            String chosen = nl.norlavo.wisp.desktop.ui.PortChooser.findAndChoose(owner);
            if (chosen != null) {
                port.setText(chosen);
                modem.setSelectedItem("AT port (serial)");
            }
        });
        // The FlowLayout alignment 0 is FlowLayout.LEFT, so the row packs to the left.
        JPanel portRow = new JPanel(new java.awt.FlowLayout(0, Ui.s(0), Ui.s(0)));
        portRow.add(port);
        portRow.add(javax.swing.Box.createHorizontalStrut(Ui.s(6)));
        portRow.add(find);

        // sizeValues runs parallel to the combo's labels by index. A stored size not in the list
        // leaves the first entry, "Automatic", selected.
        String[] sizeValues = {"auto", "100", "125", "150", "175", "200", "250", "300"};
        JComboBox<String> size = new JComboBox<>(new String[] {"Automatic", "100%", "125%", "150%",
                "175%", "200%", "250%", "300%"});
        String currentSize = config.get("size", "auto");
        for (int i = 0; i < sizeValues.length; i++) {
            if (sizeValues[i].equals(currentSize)) {
                size.setSelectedIndex(i);
            }
        }

        // A rule limits the numbers automatic texts and encryption setup may use. Short
        // codes and paid numbers are never allowed, whatever the rule says.
        String[] ruleValues = {"all", "nl_mobile", "nl", "custom"};
        // These labels run parallel to ruleValues. Index 3, "custom", is the one the checks and
        // the test treat as a user pattern.
        JComboBox<String> numbersRule = new JComboBox<>(new String[] {
                "All regular numbers", "Only Dutch mobile numbers", "Only Dutch numbers", "Custom pattern"});
        String currentRule = config.get("numbers_rule", "all");
        for (int i = 0; i < ruleValues.length; i++) {
            if (ruleValues[i].equals(currentRule)) {
                numbersRule.setSelectedIndex(i);
            }
        }
        JTextField numbersCustom = new JTextField(config.get("numbers_custom", ""), 18);
        numbersCustom.putClientProperty("JTextField.placeholderText", "(?:\\+31|0)6\\d{8}");
        // Type a number to see what the current rule makes of it.
        JTextField numberTest = new JTextField(12);
        numberTest.putClientProperty("JTextField.placeholderText", "Try a number");
        JLabel testResult = Ui.label(" ", 0, 13f, nl.norlavo.wisp.desktop.ui.Theme.muted);
        // The custom field is enabled only for the custom rule. An invalid custom pattern shows
        // its error whatever the test number. An empty test number shows " " so the label keeps
        // its height. Otherwise the number counts as allowed only if isRealPhoneNumber accepts it
        // and it also matches the pattern for the selected rule.
        Runnable updateTest = () -> {
            boolean custom = numbersRule.getSelectedIndex() == 3;
            numbersCustom.setEnabled(custom);
            String customError = custom ? NumberRules.validate(numbersCustom.getText()) : null;
            String n = numberTest.getText().trim();
            if (customError != null) {
                testResult.setText(customError);
                testResult.setForeground(nl.norlavo.wisp.desktop.ui.Theme.error);
            } else if (n.isEmpty()) {
                testResult.setText(" ");
            } else {
                String pattern = NumberRules.pattern(
                        ruleValues[numbersRule.getSelectedIndex()], numbersCustom.getText());
                boolean ok = WispEngine.isRealPhoneNumber(n) && NumberRules.matches(pattern, n);
                testResult.setText(ok ? "\u2713 Allowed" : "\u2717 Not allowed");
                testResult.setForeground(ok
                        ? nl.norlavo.wisp.desktop.ui.Theme.accent
                        : nl.norlavo.wisp.desktop.ui.Theme.error);
            }
        };
        // All three document events run the same check, so typing, deleting and attribute changes
        // each refresh the result.
        DocumentListener live = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { updateTest.run(); }
            public void removeUpdate(DocumentEvent e) { updateTest.run(); }
            public void changedUpdate(DocumentEvent e) { updateTest.run(); }
        };
        numbersCustom.getDocument().addDocumentListener(live);
        numberTest.getDocument().addDocumentListener(live);
        // Changing the rule refreshes the test and turns the custom field on or off.
        numbersRule.addActionListener(ignored -> updateTest.run());
        // Run once up front so the custom field's enabled state and any pattern error match the
        // stored rule before the dialog appears.
        updateTest.run();

        // Sends the user to a web search for a pattern, using the country typed in the country field.
        JButton askWeb = new JButton("<html><u>Don't know regular expressions? Ask Google</u></html>");
        askWeb.putClientProperty("JButton.buttonType", "borderless");
        askWeb.setForeground(nl.norlavo.wisp.desktop.ui.Theme.accent);
        askWeb.setBorder(Ui.pad(2, 0, 2, 0));
        askWeb.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        // The country name may be null here, and only the digits of the country field are passed.
        askWeb.addActionListener(ignored -> openInBrowser(NumberRules.helpUrl(
                countryName(country.getText()), country.getText().replaceAll("[^0-9]", ""))));

        JPanel testRow = new JPanel(new java.awt.FlowLayout(0, 0, 0));
        testRow.add(numberTest);
        testRow.add(javax.swing.Box.createHorizontalStrut(Ui.s(8)));
        testRow.add(testResult);

        // Boolean.parseBoolean treats anything but "true" (any case) as false. Each default
        // therefore applies only while the key is unset.
        JCheckBox allowSmsSetup = new JCheckBox("Set up encryption over SMS",
                Boolean.parseBoolean(config.get("allow_sms_exchange", "true")));
        allowSmsSetup.setToolTipText("About 12 texts from you per contact. In person: 2.");
        JCheckBox blockShort = new JCheckBox("Block texts to short codes",
                Boolean.parseBoolean(config.get("block_short_codes", "false")));
        blockShort.setToolTipText("No replies to numbers like 4466. Their texts still arrive.");
        JCheckBox compress = new JCheckBox("Compress texts",
                Boolean.parseBoolean(config.get("compress_texts", "true")));
        compress.setToolTipText("About a third fewer texts for long messages.");
        JCheckBox charsLeft = new JCheckBox("Show characters left",
                Boolean.parseBoolean(config.get("show_chars_left", "true")));
        charsLeft.setToolTipText("How much more fits before it costs another text.");
        // These three options come from wisp, not from config keys, and are saved through its
        // setters.
        JCheckBox allowReadable = new JCheckBox("Compressed texts without encryption", wisp.allowReadable());
        allowReadable.setToolTipText("Cheaper texts that anyone can read, per chat: to people with Hibbem who don't encrypt yet, or instead of encryption (not recommended). Then per chat in its Encryption window.");
        JCheckBox allowDisguise = new JCheckBox("Ultra paranoid disguise mode", wisp.allowDisguise());
        allowDisguise.setToolTipText("Encrypted texts that read as English sentences. 4 to 7 texts each. Then per chat in its Encryption window.");
        JCheckBox allowSharing = new JCheckBox("Send by sharing", wisp.allowSharing());
        allowSharing.setToolTipText("Pass encrypted messages on through another app: copy them here, paste them there. Your chats keep going by SMS: switch one over in its Encryption window.");
        JCheckBox askAutomatic = new JCheckBox("Ask before automatic texts",
                Boolean.parseBoolean(config.get("ask_automatic", "true")));
        askAutomatic.setToolTipText("You approve every text Hibbem sends by itself.");
        // The voice note mode; 700 bit/s unless set otherwise.
        String[] voiceValues = {VOICE_700C, VOICE_1300, VOICE_OFF};
        JComboBox<String> voice = new JComboBox<>(new String[] {
            "700 bit/s (fewest texts)", "1300 bit/s (clearer, about twice the texts)", "Off"});
        String currentVoice = config.get("voice_mode", VOICE_700C);
        for (int i = 0; i < voiceValues.length; i++) {
            if (voiceValues[i].equals(currentVoice)) {
                voice.setSelectedIndex(i);
            }
        }
        // The combo is disabled when voice is unavailable, but its selection is still written on
        // OK.
        if (!nl.norlavo.wisp.desktop.voice.Voice.available()) {
            voice.setEnabled(false);
            voice.setToolTipText("Voice notes need Hibbem for Linux with GStreamer for now.");
        }
        JCheckBox spamFilter = new JCheckBox("Mark texts that look like spam",
                wisp.spam.enabled());
        spamFilter.setToolTipText("Marks texts from unknown numbers that look like scams.");
        JCheckBox games = new JCheckBox("Games (experimental)", wisp.games.enabled());
        games.setToolTipText("Chess, checkers, Go, sea battle and races, one text a move.");
        JCheckBox music = new JCheckBox("Music (experimental)", wisp.music.enabled());
        music.setToolTipText("Songs made on this computer, shared for one text.");
        // Both open a second dialog with the numbers.
        JButton blockedList = new JButton("Blocked numbers\u2026");
        // Blocked numbers come from wisp::blockedNumbers, and the action calls wisp::unblock on
        // the chosen number.
        blockedList.addActionListener(ignored -> numberList(owner, "Blocked numbers",
                "Texts from these numbers don't reach you on this computer. To block someone, use the \u22ef menu of their conversation.",
                "Unblock", wisp::blockedNumbers, wisp::unblock));
        JButton notSpamList = new JButton("\"Not spam\" numbers\u2026");
        // The not-spam entries are copied into a new ArrayList to fit the List supplier. The
        // action clears the mark with markNotSpam(n, false). Its IOException is rethrown unchecked
        // because a Consumer cannot throw checked exceptions.
        notSpamList.addActionListener(ignored -> numberList(owner, "\"Not spam\" numbers",
                "Texts from these numbers are never marked as spam. Choose one to check it again.",
                "Check again", () -> new ArrayList<>(wisp.spam.notSpam()),
                n -> { try { wisp.spam.markNotSpam(n, false); } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e); } }));
        JPanel lists = new JPanel(new java.awt.FlowLayout(0, 0, 0));
        lists.add(blockedList);
        lists.add(javax.swing.Box.createHorizontalStrut(Ui.s(8)));
        lists.add(notSpamList);
        // On Linux only; the autostart entry belongs to this profile.
        boolean autostartWas = Backends.isLinux() && Autostart.isOn(config.profile);
        JCheckBox autostart = new JCheckBox("Start Hibbem when you log in", autostartWas);
        autostart.setToolTipText(
                "It starts in the top bar, without a window, so texts come in from the start.");
        // The box is disabled only when autostart is off and Autostart.launcher() returns null. An
        // entry that is already on can still be turned off.
        if (Backends.isLinux() && !autostartWas && Autostart.launcher() == null) {
            autostart.setEnabled(false);
            autostart.setToolTipText("Start Hibbem from its installed copy to turn this on.");
        }
        autostart.setVisible(Backends.isLinux());
        JComboBox<String> theme = new JComboBox<>(new String[] {"Follow system", "Light", "Dark"});
        String t = config.get("theme", "system");
        // Any stored theme other than "light" or "dark" shows as Follow system.
        theme.setSelectedIndex("light".equals(t) ? 1 : "dark".equals(t) ? 2 : 0);

        JPanel p = new JPanel(new java.awt.GridBagLayout());
        java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();
        c.insets = new java.awt.Insets(Ui.s(5), Ui.s(0), Ui.s(5), Ui.s(12));
        c.anchor = java.awt.GridBagConstraints.WEST;
        // labels and fields are parallel arrays of 25 entries each, and row i pairs labels[i] with
        // fields[i]. An empty label continues the group above. A new control must go into both
        // arrays at the same position, because the loop runs over labels.length.
        String[] labels = {"Your number", "Country code", "Send and receive with", "AT port",
                "Test folder", "Size", "Appearance", Backends.isLinux() ? "Login" : "", "Voice notes",
                "Games", "Music", "Compression", "", "SMS setup", "Short codes",
                "Automatic texts", "Spam filter", "", "Allowed numbers", "Custom pattern", "", "Test",
                "Use with care", "", ""};
        JComponent[] fields = {number, country, modem, portRow, folder, size, theme, autostart, voice,
                games, music, compress, charsLeft, allowSmsSetup, blockShort, askAutomatic, spamFilter,
                lists, numbersRule, numbersCustom, askWeb, testRow, allowReadable, allowDisguise, allowSharing};
        for (int i = 0; i < labels.length; i++) {
            c.gridx = 0;
            c.gridy = i;
            p.add(Ui.label(labels[i], 0, 14f, nl.norlavo.wisp.desktop.ui.Theme.onBg), c);
            c.gridx = 1;
            p.add(fields[i], c);
        }
        // The explanatory text goes in the row after the last field and spans both columns.
        c.gridx = 0;
        c.gridy = labels.length;
        c.gridwidth = 2;
        p.add(Ui.label("<html>The country code turns numbers like 06\u2026 into +31 6\u2026.<br>"
                + (Backends.isWindows()
                    ? "The modem's AT port is listed in Device Manager under Ports.<br>"
                    : "")
                + "Size \"Automatic\" follows your display scaling; pick a size if it looks too small or big.<br>"
                + "Allowed numbers limit automatic texts and encryption setup; short codes and paid numbers"
                + "<br>are never allowed. Patterns match the whole number, spaces and dashes are ignored.<br>"
                + "Modem, size and appearance changes apply after restarting Hibbem.</html>",
                0, 12.5f, nl.norlavo.wisp.desktop.ui.Theme.muted), c);

        // Shown again after an error, so nothing typed is lost.
        while (JOptionPane.showConfirmDialog(owner, p, "Settings", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            // Checked before anything is written.
            String error = numbersRule.getSelectedIndex() == 3
                    ? NumberRules.validate(numbersCustom.getText()) : null;
            // A custom pattern is checked before anything is written, so an invalid one saves
            // nothing.
            if (error == null) {
                // The old modem, theme and size are captured before writing, for the restart check
                // in the return.
                String oldModem = config.modem();
                String oldTheme = config.get("theme", "system");
                String oldSize = config.get("size", "auto");

                config.set("number", number.getText().trim());
                // Only the digits of the country code are stored, so "+31" becomes "31".
                config.set("country", country.getText().replaceAll("[^0-9]", ""));
                String kind = (String) modem.getSelectedItem();
                // This reverses the parsing above. The test folder becomes "spool:<folder>",
                // ModemManager becomes "modemmanager", and the AT port becomes "at:<port>", even
                // when the port is empty.
                String newModem = "Test folder".equals(kind)
                        ? "spool:" + folder.getText().trim()
                        : "ModemManager".equals(kind)
                        ? "modemmanager" : "at:" + port.getText().trim();
                config.set("modem", newModem);
                // The theme index maps back to system, light or dark in the combo's order.
                config.set("theme", new String[] {"system", "light", "dark"}[theme.getSelectedIndex()]);
                config.set("size", sizeValues[size.getSelectedIndex()]);
                config.set("voice_mode", voiceValues[voice.getSelectedIndex()]);
                config.set("ask_automatic", String.valueOf(askAutomatic.isSelected()));
                config.set("block_short_codes", String.valueOf(blockShort.isSelected()));
                config.set("compress_texts", String.valueOf(compress.isSelected()));
                config.set("show_chars_left", String.valueOf(charsLeft.isSelected()));
                wisp.setAllowReadable(allowReadable.isSelected());
                wisp.setAllowDisguise(allowDisguise.isSelected());
                wisp.setAllowSharing(allowSharing.isSelected());
                // Autostart is touched only when the box changed. A failure is reported, but the
                // other settings are still saved and the method returns normally.
                if (autostart.isSelected() != autostartWas) {
                    try {
                        Autostart.set(config.profile, autostart.isSelected());
                    } catch (java.io.IOException e) {
                        Ui.showError(owner, "Couldn't change starting at login: " + e.getMessage());
                    }
                }
                config.set("allow_sms_exchange", String.valueOf(allowSmsSetup.isSelected()));
                // The spam filter is saved as a config key, while games and music go through their
                // own setters.
                config.set("spam_filter", String.valueOf(spamFilter.isSelected()));
                wisp.games.setEnabled(games.isSelected());
                wisp.music.setEnabled(music.isSelected());
                config.set("numbers_rule", ruleValues[numbersRule.getSelectedIndex()]);
                config.set("numbers_custom", numbersCustom.getText().trim());
                // Plain string comparison. Changing the port from COM5 to COM6 returns true, while
                // saving unchanged values returns false.
                return !oldModem.equals(config.modem()) || !oldTheme.equals(config.get("theme", "system"))
                        || !oldSize.equals(config.get("size", "auto"));
            }
            // After the error the loop shows the same panel again, with every field as the user
            // left it.
            Ui.showError(owner, error);
        }
        // Cancel or closing the window ends the loop. Settings are written only in the OK branch,
        // so nothing was written, apart from anything done through the list dialogs.
        return false;
    }
}
