/*
 * Builds one chat's game menu and turns its choices and the game cards' actions into calls on
 * wisp.games for this chat's address. A new-game pick first asks for a Go board, a race level, or
 * a colour or plain invite, then sends the invite. Every state-changing action goes through run,
 * which hands the work to Ui.bg and calls reload afterwards. Send calls that return false are
 * turned into exceptions by sent, so a refused send fails the task instead of passing silently.
 */
package nl.norlavo.wisp.desktop.ui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import nl.norlavo.wisp.desktop.WispDesktop;
import nl.norlavo.wisp.game.Game;
import nl.norlavo.wisp.game.GameKind;
import nl.norlavo.wisp.game.GameText;

/**
 * The game menu on one chat, and the questions that follow its choices.
 */
final class ChatGames implements GameCards.Actions {

    private final WispDesktop wisp;
    private final String address;
    private final Component parent;       // who owns any dialog opened from here
    private final Supplier<String> name;  // the other person's name
    private final Runnable reload;        // run after anything here changes the state

    ChatGames(WispDesktop wisp, String address, Component parent,
              Supplier<String> name, Runnable reload) {
        this.wisp = wisp;
        this.address = address;
        this.parent = parent;
        this.name = name;
        this.reload = reload;
    }

    /** Everything this chat can do about games, popping it up where pointed. */
    void menu(Component button, List<Game> games) {
        GameMenu menu = new GameMenu();
        String them = name.get();

        // Set once the first going game is listed, so the "Going on" heading is added only once
        // and the separator before "New game" appears only when both sections have items.
        boolean any = false;
        for (Game g : games) {
            if (!GameNames.going(g)) continue;
            if (!any) menu.heading("Going on");
            menu.item(g.kind, GameNames.title(g.kind), GameNames.goingLine(g, them),
                      g.status == Game.Status.PLAYING && g.myTurn(), () -> open(g.kind));
            any = true;
        }

        // The "New game" heading is added lazily, so it appears only if at least one kind has no
        // going game; kinds already going are listed in the section above and skipped here.
        boolean header = false;
        for (GameKind k : GameKind.values()) {
            boolean busy = false;
            for (Game g : games) if (g.kind == k && GameNames.going(g)) busy = true;
            if (busy) continue;

            if (!header) {
                if (any) menu.separator();
                menu.heading("New game");
                header = true;
            }
            // Go asks for a board, race kinds ask for a level, and every other kind goes straight
            // to confirmation with its default board.
            menu.item(k, GameNames.title(k), GameNames.about(k), false, () -> {
                if (k == GameKind.GO) chooseBoard();
                else if (k.race()) chooseLevel(k);
                else confirm(k, k.defaultBoard());
            });
        }
        menu.show(button);
    }

    /** Ask which Go board. */
    private void chooseBoard() {
        // The '×' is for display only: the chosen index is mapped back into the unchanged boards
        // list, so the original string goes into the invite.
        Object[] boards = GameKind.GO.boards.stream()
            .map(b -> b.replace('x', '×')).toArray();
        int which = JOptionPane.showOptionDialog(parent, "Which board?", "Hibbem",
            JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
            null, boards, boards[0]);
        // showOptionDialog returns -1 when the dialog is closed, which sends nothing.
        if (which >= 0) confirm(GameKind.GO, GameKind.GO.boards.get(which));
    }

    /** Ask how hard, and invite them to a race at that level. */
    private void chooseLevel(GameKind kind) {
        String who = name.get();
        String body = "<html><body style='width: " + Ui.s(320) + "px'>"
            + ThreadPanel.escape(GameNames.newGameBody(kind, who)) + "<br><br>How hard?</body></html>";
        List<String> levels = kind.levels();
        // The levels come first and "Cancel" is appended, so any index of levels.size() or more is
        // the cancel; the second option is preselected.
        List<Object> options = new ArrayList<>(levels.stream().map(kind::levelName).toList());
        options.add("Cancel");
        int choice = JOptionPane.showOptionDialog(parent, body,
            GameNames.title(kind) + " race with " + who + "?",
            JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
            null, options.toArray(), options.get(1));
        if (choice < 0 || choice >= levels.size()) return;
        String level = levels.get(choice);
        run(() -> sent(wisp.games.inviteRace(address, kind, level)));
    }

    /** Say in plain words what starting this will do, then do it. */
    private void confirm(GameKind kind, String board) {
        String who = name.get();
        String title = "Play " + GameNames.name(kind) + " with " + who + "?";
        String body = "<html><body style='width: " + Ui.s(320) + "px'>"
            + ThreadPanel.escape(GameNames.newGameBody(kind, who)) + "</body></html>";

        // Kinds with colours offer three buttons and others two, so index 0 is either "Play white"
        // or "Invite".
        Object[] options = kind.colours ? new Object[] { "Play white", "Play black", "Cancel" }
                                        : new Object[] { "Invite", "Cancel" };
        int choice = JOptionPane.showOptionDialog(parent, body, title,
            JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
            null, options, options[0]);
        // Returns on -1 (closed) and on the Cancel button, whichever index it has.
        if (choice < 0 || options[choice].equals("Cancel")) return;

        boolean white = choice == 0;   // "Play white", or a game that has no colours to pick
        run(() -> sent(wisp.games.invite(address, kind, board, white)));
    }

    @Override public void play(GameKind kind) { run(() -> sent(wisp.games.accept(address, kind))); }

    @Override public void noThanks(GameKind kind) { run(() -> sent(wisp.games.decline(address, kind))); }

    @Override public void withdraw(GameKind kind) { run(() -> wisp.games.withdraw(address, kind)); }

    @Override public void playAfterAll(GameKind kind) {
        run(() -> wisp.games.playAfterAll(address, kind));
    }

    @Override public void open(GameKind kind) {
        GameDialog.open(SwingUtilities.getWindowAncestor(parent), wisp, address, kind, name.get());
    }

    @Override public void close(GameKind kind) { run(() -> wisp.games.forget(address, kind)); }

    /**
     * Starting over sends the same accept as play.
     */
    @Override public void startOver(GameKind kind) { run(() -> sent(wisp.games.accept(address, kind))); }

    @Override public void keepPlaying(GameKind kind) {
        // Keeping on playing is sent as the kind's decline text.
        run(() -> sent(wisp.games.send(address, GameText.decline(kind))));
    }

    @Override public void sendWaiting(GameKind kind) {
        run(() -> sent(wisp.sendWaitingMove(address, kind)));
    }

    /** Throw if Wisp would not send it, so the failure is reported. */
    private static void sent(boolean ok) {
        if (!ok) throw new IllegalStateException("Couldn't send it. Check that the chat is still encrypted.");
    }

    private void run(Work work) {
        // Ui.bg wants a result, so the work is wrapped to return null; an exception from the work
        // or from sent goes to Ui.bg, and reload runs in its callback.
        Ui.bg(() -> { work.run(); return null; }, r -> reload.run(), parent);
    }

    /**
     * Unlike Runnable, this lets the work throw checked exceptions.
     */
    private interface Work { void run() throws Exception; }
}
