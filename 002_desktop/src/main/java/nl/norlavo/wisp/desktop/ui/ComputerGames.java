package nl.norlavo.wisp.desktop.ui;

import java.awt.Component;
import java.awt.Window;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.RootPaneContainer;

import nl.norlavo.wisp.desktop.WispDesktop;
import nl.norlavo.wisp.game.Game;
import nl.norlavo.wisp.game.GameKind;
import nl.norlavo.wisp.game.PhoneMatch;
import nl.norlavo.wisp.game.Strength;

/** The games against your own computer, and the one in progress that outlives the window. */
final class ComputerGames {

    private ComputerGames() {}

    /**
     * Offers the levels of a solo kind plus a Cancel button; only a real level index starts a
     * game, so closing the dialog or picking Cancel does nothing.
     */
    static void alone(Window owner, WispDesktop wisp, GameKind kind) {
        List<String> levels = kind.levels();
        List<Object> labels = new ArrayList<>(levels.stream().map(kind::levelName).toList());
        labels.add("Cancel");
        // The default button is the second label, so the kind must offer at least one level or
        // labels.get(1) throws.
        int pick = JOptionPane.showOptionDialog(owner, "How hard?",
                GameNames.title(kind) + " on your own", JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, labels.toArray(), labels.get(1));
        // Closing the dialog gives -1 and Cancel gives levels.size(); both leave any game in
        // progress alone.
        if (pick < 0 || pick >= levels.size()) return;
        begin(owner, wisp, PhoneMatch.alone(kind, levels.get(pick), new SecureRandom()));
    }

    private static final String KEY = "computer_game";
    /** The computer game in progress, kept in the config so it outlives the window. */
    private static PhoneMatch current;
    /**
     * Set once the config has been looked at, so a missing or unreadable kept game is not read
     * again on every call.
     */
    private static boolean read;

    /** The computer game in progress, surviving the window being shut. */
    private static PhoneMatch current(WispDesktop wisp) {
        // Reads the config at most once per run; a game begun in this session already set read, so
        // an older kept game can't replace it.
        if (current == null && !read) {
            read = true;
            String kept = wisp.config.get(KEY, "");
            // An empty value means nothing is kept; bad Base64 or bytes that fromBytes rejects are
            // dropped, leaving current null.
            if (!kept.isEmpty()) try {
                current = PhoneMatch.fromBytes(Base64.getDecoder().decode(kept), new SecureRandom());
            } catch (IOException | IllegalArgumentException e) {
                // Nothing to carry on from.
                System.err.println("A kept game couldn't be read; it's gone");
            }
        }
        return current;
    }

    /** Keep a computer game, so it finds you again whatever happens to the window. */
    static void keep(WispDesktop wisp, PhoneMatch match) {
        // Only the game in progress is written, so a window still holding a replaced match can't
        // overwrite the newer one.
        if (match != current) return;
        try {
            wisp.config.set(KEY, Base64.getEncoder()
                    .encodeToString(match.toBytes(System.currentTimeMillis())));
        } catch (IOException e) {
            System.err.println("Couldn't keep the game: " + e.getMessage());
        }
    }

    /** Start playing a game, in place of any game gone by, and keep this one. */
    private static void begin(Window owner, WispDesktop wisp, PhoneMatch match) {
        // Setting read here stops a later current() from reading back the game this one replaces.
        current = match;
        read = true;
        keep(wisp, match);
        GameDialog.openComputer(owner, wisp, match);
    }

    /** The games: the one going on at the top, then the ones you can start. */
    static void choose(Window owner, WispDesktop wisp) {
        current(wisp); // an old session reads back its game, so "Carry on" has something to carry on
        // A finished game is not offered to carry on; it still stays current until another begins.
        boolean carryOn = current != null && current.game().status == Game.Status.PLAYING;
        GameMenu menu = new GameMenu();
        if (carryOn) {
            // Captured so the menu item opens this match even if current changes before it is
            // clicked.
            PhoneMatch going = current;
            menu.heading("Going on");
            menu.item(going.kind, GameNames.title(going.kind), "Carry on", true,
                    () -> GameDialog.openComputer(owner, wisp, going));
            menu.separator();
        }
        menu.heading("Against your computer");
        for (GameKind k : GameKind.values()) {
            if (PhoneMatch.plays(k)) {
                menu.item(k, GameNames.title(k), "Easy to hard \u00b7 nothing is sent",
                        false, () -> newGame(owner, wisp, k));
            }
        }
        menu.separator();
        menu.heading("On your own");
        for (GameKind k : GameKind.values()) {
            if (PhoneMatch.solo(k)) {
                menu.item(k, GameNames.title(k), "A new puzzle, as hard as you like",
                        false, () -> alone(owner, wisp, k));
            }
        }
        // Centred over the window, not anchored over the button.
        Component in =
                owner instanceof RootPaneContainer r ? r.getRootPane() : owner;
        menu.showCentred(in);
    }

    /** The strength you last played, preselected the next time. */
    private static Strength lastStrength = Strength.NORMAL;

    /** Ask for the strength, and who starts or which colour you play. */
    static void newGame(Window owner, WispDesktop wisp, GameKind kind) {
        JPanel levels = new JPanel();
        levels.setLayout(new BoxLayout(levels, BoxLayout.Y_AXIS));
        List<Strength> offered = Strength.offered(kind);
        // Falls back to NORMAL where this kind doesn't offer the last strength; NORMAL is assumed
        // to be offered.
        Strength chosen = offered.contains(lastStrength) ? lastStrength : Strength.NORMAL;
        Map<Strength, JRadioButton> buttons = new LinkedHashMap<>();
        ButtonGroup group = new ButtonGroup();
        for (Strength s : offered) {
            JRadioButton b = new JRadioButton(s.label(), s == chosen);
            buttons.put(s, b);
            group.add(b);
            levels.add(b);
        }
        // Colour is asked for only where the game has colours; otherwise who starts.
        String first = !kind.colours ? "You start" : kind.firstIsWhite ? "Play white" : "Play black";
        String second = !kind.colours ? "Computer starts" : kind.firstIsWhite ? "Play black" : "Play white";
        int pick = JOptionPane.showOptionDialog(owner, levels, GameNames.title(kind) + " against your computer",
                JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
                null, new Object[]{first, second, "Cancel"}, first);
        // Anything but the two start buttons, closing the dialog included, leaves lastStrength and
        // the game in progress as they were.
        if (pick != 0 && pick != 1) return;
        for (Map.Entry<Strength, JRadioButton> e : buttons.entrySet()) {
            if (e.getValue().isSelected()) lastStrength = e.getKey();
        }
        // Choice 0 is "You start" or the colour that moves first, so pick == 0 means the player
        // goes first.
        begin(owner, wisp, new PhoneMatch(kind, pick == 0, lastStrength, new SecureRandom()));
    }
}
