package nl.norlavo.wisp.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import nl.norlavo.wisp.desktop.WispDesktop;
import nl.norlavo.wisp.engine.WispEngine;
import nl.norlavo.wisp.game.Game;
import nl.norlavo.wisp.game.GameKind;
import nl.norlavo.wisp.game.GameText;
import nl.norlavo.wisp.game.PhoneMatch;

/**
 * A board game in its own window.
 *
 * Moves go out either with the next chat message or right away; a text sent right away can carry
 * a few words.
 */
@SuppressWarnings({"serial", "unchecked"})
final class GameDialog extends JDialog implements GameBoard.Host {

    // Open windows, one per conversation and game kind. They are added in open and openComputer
    // and removed in windowClosed, so a second request for the same pair brings the existing
    // window forward instead of making a new one.
    private static final Map<String, GameDialog> OPEN = new HashMap<String, GameDialog>();

    // The kind's code is added so that two different games with the same address get separate
    // windows. Computer matches use the fixed address "computer", giving keys such as "computer/"
    // followed by the code.
    private static String key(String address, GameKind kind) {
        return address + "/" + kind.code;
    }

    static void open(Window owner, WispDesktop wisp, String address, GameKind kind, String name) {
        GameDialog d = OPEN.get(key(address, kind));
        if (d == null) {
            d = new GameDialog(owner, wisp, address, kind, name, null);
            OPEN.put(key(address, kind), d);
            d.load();
            d.setVisible(true);
            // The board gets keyboard focus so key input works without clicking it first.
            d.board.view().requestFocusInWindow();
        }
        // This runs for both a new window and one that was already open.
        d.toFront();
    }

    /** A match against the program is local: there is no chat and no number to text. */
    static void openComputer(Window owner, WispDesktop wisp, PhoneMatch match) {
        String key = key("computer", match.kind);
        // Only one match against the computer is open at a time: close any other.
        for (String k : new java.util.ArrayList<String>(OPEN.keySet())) {
            GameDialog old = OPEN.get(k);
            // Only windows that hold some other match are closed; conversation windows have no
            // match and stay open.
            if (old.match != null && old.match != match) { old.dispose(); OPEN.remove(k); }
        }
        GameDialog d = OPEN.get(key);
        if (d == null) {
            // The match is told it is back in view before the window is built and loaded.
            match.back(System.currentTimeMillis());
            d = new GameDialog(owner, wisp, null, match.kind, "your computer", match);
            OPEN.put(key, d);
            d.load();
            d.setVisible(true);
            d.board.view().requestFocusInWindow();
        }
        d.toFront();
    }

    private final WispDesktop wisp;
    /** Null for a match against the program: there is no conversation. */
    private final String address;
    private final GameKind kind;
    private final PhoneMatch match;
    private String name;
    private Game game;
    private volatile boolean thinking;

    private final GameBoard board;
    private final JLabel title = Ui.label(" ", Font.BOLD, 17, Theme.onBg);
    private final JLabel colour = Ui.label(" ", Font.PLAIN, 12.5f, Theme.muted);
    private final JLabel status = new JLabel();

    private final JButton more = new JButton("⋯");
    private final JButton clear = new JButton("Clear");
    private final JButton send = new JButton("Send · 1 text");

    /** Who faces whom, and whose turn it is now. Hidden for races and games played alone. */
    private final JLabel them = Ui.label(" ", Font.BOLD, 14, Theme.onBg);
    private final JLabel me = Ui.label(" ", Font.BOLD, 14, Theme.onBg);

    // When the move goes out: with the next message, or right away.
    private final JToggleButton along = new JToggleButton("Next message");
    private final JToggleButton now = new JToggleButton("Send now");
    private final JPanel how = new JPanel();
    private final JTextField words = new JTextField(24);
    private final JLabel left = Ui.label(" ", Font.PLAIN, 12.5f, Theme.seal);
    private final JLabel hint = Ui.label(" ", Font.PLAIN, 12.5f, Theme.muted);
    private final JPanel wordsRow = new JPanel(new BorderLayout(Ui.s(8), 0));
    private boolean moveWaits;

    private final JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, Ui.s(6), Ui.s(4)));
    // Change notices may arrive on any thread, so the reload is posted to the event thread.
    private final Runnable changed = () -> SwingUtilities.invokeLater(this::load);

    private GameDialog(Window owner, WispDesktop wisp, String address, GameKind kind, String name, PhoneMatch match) {
        super(owner, GameNames.title(kind) + " with " + name, java.awt.Dialog.ModalityType.MODELESS);
        this.wisp = wisp;
        this.address = address;
        this.kind = kind;
        this.name = name;
        this.match = match;
        this.board = GameBoard.of(kind, this);

        JPanel body = new JPanel(new BorderLayout(0, Ui.s(10)));
        body.setBackground(Theme.bg);
        body.setBorder(Ui.pad(14, 18, 14, 18));
        setContentPane(body);

        // Head: the game, who it is against, and a single quiet button for everything rare.
        JPanel header = new JPanel(new BorderLayout(Ui.s(12), 0));
        header.setOpaque(false);
        JPanel who = new JPanel();
        who.setOpaque(false);
        who.setLayout(new javax.swing.BoxLayout(who, javax.swing.BoxLayout.Y_AXIS));
        who.add(title);
        who.add(Box.createVerticalStrut(Ui.s(2)));
        who.add(colour);
        header.add(who, BorderLayout.CENTER);
        more.putClientProperty("JButton.buttonType", "borderless");
        more.setForeground(Theme.onBg);
        // The label is only three dots, so it also gets a tooltip and an accessible name.
        more.setFont(Theme.font(Font.BOLD, 18));
        more.setToolTipText("More: draw, ask, give up");
        more.getAccessibleContext().setAccessibleName("More: draw, ask, give up");
        more.setFocusable(false);
        more.addActionListener(e -> showMenu());
        header.add(more, BorderLayout.EAST);
        body.add(header, BorderLayout.NORTH);

        // The board takes the remaining room, between the two players.
        JPanel boardWithPlayers = new JPanel(new BorderLayout(0, Ui.s(6)));
        boardWithPlayers.setOpaque(false);
        boardWithPlayers.add(them, BorderLayout.NORTH);
        boardWithPlayers.add(board.view(), BorderLayout.CENTER);
        boardWithPlayers.add(me, BorderLayout.SOUTH);
        body.add(boardWithPlayers, BorderLayout.CENTER);
        board.view().setFocusable(true);

        JPanel bottom = new JPanel();
        bottom.setOpaque(false);
        bottom.setLayout(new javax.swing.BoxLayout(bottom, javax.swing.BoxLayout.Y_AXIS));

        status.setForeground(Theme.onBg);
        status.setFont(Theme.font(Font.PLAIN, 15));
        status.setAlignmentX(LEFT_ALIGNMENT);
        bottom.add(status);
        bottom.add(Box.createVerticalStrut(Ui.s(8)));

        // When the move goes out. Only shown inside a conversation.
        how.setOpaque(false);
        how.setLayout(new javax.swing.BoxLayout(how, javax.swing.BoxLayout.Y_AXIS));
        how.setAlignmentX(LEFT_ALIGNMENT);
        JPanel choice = new JPanel(new GridLayout(1, 2, Ui.s(6), 0));
        choice.setOpaque(false);
        choice.setAlignmentX(LEFT_ALIGNMENT);
        ButtonGroup group = new ButtonGroup();
        group.add(along);
        group.add(now);
        choice.add(along);
        choice.add(now);
        // Remember the chosen mode per conversation and game.
        ((address != null && "now".equals(wisp.config.get(modeKey(), "along"))) ? now : along).setSelected(true);
        ActionListener chosen = e -> {
            if (address != null) {
                try { wisp.config.set(modeKey(), along.isSelected() ? "along" : "now"); }
                catch (java.io.IOException ignored) { }
            }
            render();
        };
        along.addActionListener(chosen);
        now.addActionListener(chosen);
        how.add(choice);

        wordsRow.setOpaque(false);
        wordsRow.setAlignmentX(LEFT_ALIGNMENT);
        words.putClientProperty("JTextField.placeholderText", "Add a message (optional)");
        words.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { showLeft(); }
            public void removeUpdate(DocumentEvent e) { showLeft(); }
            public void changedUpdate(DocumentEvent e) { showLeft(); }
        });
        wordsRow.add(words, BorderLayout.CENTER);
        wordsRow.add(left, BorderLayout.EAST);
        how.add(Box.createVerticalStrut(Ui.s(6)));
        how.add(wordsRow);
        hint.setAlignmentX(LEFT_ALIGNMENT);
        how.add(Box.createVerticalStrut(Ui.s(4)));
        how.add(hint);
        how.setVisible(false);
        bottom.add(how);
        bottom.add(Box.createVerticalStrut(Ui.s(6)));

        // Your move, and the one button you use every time.
        JPanel row = new JPanel(new FlowLayout(FlowLayout.RIGHT, Ui.s(8), 0));
        row.setOpaque(false);
        row.setAlignmentX(LEFT_ALIGNMENT);
        clear.putClientProperty("JButton.buttonType", "borderless");
        clear.setForeground(Theme.accent);
        clear.addActionListener(e -> { board.clear(); render(); });
        // Against the program nothing is sent: the move is just played.
        if (match != null) send.setText("Play");
        send.setBackground(Theme.accent);
        send.setForeground(Theme.onAccent);
        send.setFont(Theme.font(Font.BOLD, 14.5f));
        send.addActionListener(e -> {
            String text = game == null ? null : board.moveText(game);
            if (text == null) return;
            String typed = words.getText().trim();
            boolean shared = how.isVisible();
            // If the words do not fit with the move in one text, nothing is sent and the board
            // keeps its move. showLeft normally disables the button before this can happen.
            if (shared && !along.isSelected() && !typed.isEmpty()
                    && !WispEngine.fitsWithMove(text, typed, wisp.compressTexts())) return;
            board.clear();
            words.setText("");
            // Remember when a move was last played here, for asking about the other side's move.
            if (address != null && match == null) {
                try { wisp.config.set(playedKey(), String.valueOf(System.currentTimeMillis())); }
                catch (java.io.IOException ignored) { }
            }
            // The move is queued only when the choice is shown and set to "Next message".
            // Otherwise the words are sent with it, or the move goes out alone.
            if (shared && along.isSelected()) waitMove(text);
            // The typed words go in the same text as the move.
            else if (shared && !typed.isEmpty()) sendWithWords(text, typed);
            else send(text);
        });
        row.add(clear);
        row.add(send);
        bottom.add(row);

        actions.setOpaque(false);
        actions.setAlignmentX(LEFT_ALIGNMENT);
        bottom.add(actions);

        body.add(bottom, BorderLayout.SOUTH);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        wisp.onChange(changed);
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent e) {
                // The change listener is removed so a closed window is no longer reloaded. The
                // window also leaves OPEN so a later open builds a new one.
                wisp.removeOnChange(changed); OPEN.values().remove(GameDialog.this);
                // The match is stored again on close, after its away time is set.
                if (match != null) { match.away(System.currentTimeMillis()); ComputerGames.keep(wisp, match); }
            }
        });
        pack();
        // The packed size becomes the minimum, so the window cannot shrink below its first layout.
        setMinimumSize(getSize());
        setLocationRelativeTo(owner);
    }

    private void load() {
        if (match != null) {
            game = match.game();
            ComputerGames.keep(wisp, match);
            render();
            // The thinking flag stops a second search thread from starting while one is still
            // running.
            if (!thinking && match.phoneToMove()) think();
            return;
        }
        // Three values are fetched off the event thread and read back in this order: the game or
        // null, the display name, and whether a move of this kind is waiting.
        Ui.bg(() -> new Object[] {wisp.games.available(address)
                ? wisp.games.game(address, kind) : null, wisp.nameOf(address),
                wisp.waitingMoves(address).stream().anyMatch(m -> m.kind() == kind.code)}, r -> {
            Game g = (Game) r[0];
            // When the game is gone, the window closes itself instead of showing a stale board.
            if (g == null) { dispose(); return; } // there is no game any more
            game = g;
            name = (String) r[1];
            moveWaits = (Boolean) r[2];
            render();
        }, this);
    }

    // --- GameBoard.Host ---

    @Override public Window window() { return this; }
    @Override public String address() { return address; }
    @Override public String name() { return name; }

    @Override public void shuffleFleet() {
        if (match != null) { match.shuffleFleet(); load(); }
        else io(() -> wisp.games.shuffleFleet(address));
    }

    @Override public void opened() {
        if (match != null) { match.opened(System.currentTimeMillis()); load(); }
        else io(() -> wisp.games.opened(address, kind));
    }

    @Override public void saveProgress(String work) {
        if (match != null) { match.saveProgress(work); ComputerGames.keep(wisp, match); }
        else Ui.bg(() -> { wisp.games.saveProgress(address, kind, work); return null; },
                r -> { }, this);
    }

    @Override public boolean alone() { return match != null && match.alone; }
    @Override public void changed() { render(); }

    /** Lets the program play its moves in the background, taking at least 600 ms. */
    private void think() {
        thinking = true;
        render();
        Thread t = new Thread(() -> {
            long start = System.currentTimeMillis();
            try {
                // The program keeps replying until it is no longer its turn or it has no reply, so
                // a run of its moves is played in one go.
                while (match.phoneToMove() && match.reply() != null) { /* a run of moves */ }
                // At least this long, however fast the search.
                long rest = 600 - (System.currentTimeMillis() - start);
                if (rest > 0) Thread.sleep(rest);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                // Reload only while the window is still open.
                SwingUtilities.invokeLater(() -> {
                    thinking = false;
                    // After dispose the window is no longer displayable, and no reload happens.
                    if (isDisplayable()) load();
                });
            }
        }, "computer-move");
        t.setDaemon(true);
        t.start();
    }

    /** Plays the move against the program, or sends it right away. */
    @Override public void send(String text) {
        if (match != null) {
            // A move the match does not accept is reported.
            if (!match.play(text))
                Ui.showError(this, "That move doesn't count here.");
            load();
            return;
        }
        Ui.bg(() -> wisp.games.send(address, text), sent -> {
            if (!sent) Ui.showError(this,
                    "Couldn't send the move. Check that the chat is still encrypted.");
        }, this);
    }

    @Override public void io(GameBoard.Work work) {
        // Every board action reloads the game on completion, on the event thread.
        Ui.bg(() -> { work.run(); return null; }, r -> load(), this);
    }

    // --- render ---

    private void render() {
        // Nothing is drawn until the first load has set a game.
        if (game == null) return;
        boolean alone = match != null && match.alone;
        setTitle(alone ? GameNames.title(kind) : GameNames.title(kind) + " with " + name);
        title.setText(GameNames.title(kind));
        // The board size is shown for games that are not races.
        String with = "with " + name + (game.board != null && !kind.race()
                ? " · " + game.board.replace('x', '×') : "");
        colour.setText(kind.race()
                ? GameNames.level(game) + (alone ? "" : " · with " + name)
                : alone ? (game.meFirst ? "You go first" : "You go second") : with);

        board.show(game);

        boolean playing = game.status == Game.Status.PLAYING;
        boolean myTurn = game.myTurn();
        showPlayers(playing, myTurn, alone);

        // The state of the game first, then any notices.
        List<String> lines = new ArrayList<String>();
        if (game.status == Game.Status.OVER && alone) {
            lines.add("Solved in " + GameText.clock(game.mySeconds)
                    + (game.myMoves >= 0 ? " with " + game.myMoves + " moves" : "") + "!");
        } else if (game.status == Game.Status.OVER) {
            lines.add(GameNames.over(game, name));
        } else if (!playing) {
            lines.add("The game hasn't started yet.");
        } else if (game.scoring() && board.scoringLine(game) != null) {
            lines.add(board.scoringLine(game));
        } else if (myTurn) {
            // The chosen move, or the board's hint.
            String label = board.moveLabel(game);
            // Sea battle always shows the board's hint, never a move label.
            lines.add(label != null && kind != GameKind.SEA_BATTLE ? "Move " + label : board.hint(game));
        } else if (kind.race()) {
            // A race has no one to wait for.
            lines.add(board.hint(game));
        } else if (match != null) {
            // There is no opponent to wait for: the program is playing.
            lines.add("Your computer is thinking…");
        } else if (moveWaits) {
            lines.add("Your move goes with your next message to " + name + ".");
        } else {
            lines.add("Waiting for " + name + "'s move.");
        }
        if (playing && game.drawOffer == Game.Offer.MINE) lines.add("You offered a draw.");
        if (playing && game.drawOffer == Game.Offer.THEIRS) lines.add(name + " offers a draw.");
        // Say when a move from the other side is not allowed, differs or is missing.
        if (playing && game.problem != Game.Problem.NONE) {
            String number = GameText.moveNumber(kind, game.problemPly);
            // NONE shares an arm with MISSING because the switch must be exhaustive, but the guard
            // above keeps NONE from reaching it.
            lines.add(switch (game.problem) {
                case ILLEGAL -> name + "'s move " + number + " isn't allowed here.";
                case CONFLICT -> name + " sent a different move " + number + ".";
                case MISSING, NONE -> "Move " + number + " from " + name + " is missing.";
            });
        }
        String note = board.note(game);
        if (note != null) lines.add(note);
        StringBuilder html = new StringBuilder("<html>");
        for (int i = 0; i < lines.size(); i++)
            html.append(i == 0 ? "" : "<br>").append(ThreadPanel.escape(lines.get(i)));
        status.setText(html.append("</html>").toString());

        // Playing alone, a complete move is played at once.
        String moveText = board.moveText(game);
        // A complete move in a solo game plays itself. The return is there because send reloads
        // and renders again.
        if (alone && playing && moveText != null) { send(moveText); return; }

        // A move can go along with the next message: in a real conversation, where that is a choice.
        boolean shared = playing && myTurn && !thinking && canShare(moveText);
        how.setVisible(shared);
        boolean waits = shared && along.isSelected();
        wordsRow.setVisible(shared && !waits);
        hint.setText(waits
                ? "Free: it goes along with your next message to " + name + " when there's room."
                : "A few words fit in the same text, for free.");
        // A match against the program has no conversation for a move to travel with.
        send.setText(match != null ? "Play" : (waits ? "Play · free" : "Send · 1 text"));
        // In a race the button appears only once a complete move exists.
        send.setVisible(playing && myTurn && !thinking && (!kind.race() || moveText != null));
        send.setEnabled(moveText != null);
        // showLeft runs after the send button is enabled, because it may disable the button again
        // when the words are too long.
        if (shared) showLeft();

        clear.setVisible(playing && myTurn && board.hasSelection());

        showActions();
    }

    /** Both players and whose turn it is; not shown for races or games played alone. */
    private void showPlayers(boolean playing, boolean myTurn, boolean alone) {
        boolean shown = !kind.race() && !alone;
        them.setVisible(shown);
        me.setVisible(shown);
        if (!shown) return;
        // The two markers are opposite: whichever side you are not playing is shown on the
        // opponent's line.
        String theirs = kind.colours ? (game.meWhite() ? "  ●" : "  ○") : "";
        String mine = kind.colours ? (game.meWhite() ? "  ○" : "  ●") : "";
        // A match against the program has no number to call it by.
        String theirName = match != null ? "Your computer" : name;
        them.setText("<html>" + ThreadPanel.escape(theirName) + theirs
                + (playing && !myTurn ? "  <font color='" + hex(Theme.muted) + "'>· "
                        + (moveWaits ? "Move waits" : "Next to move") + "</font>" : "")
                + "</html>");
        me.setText("<html>You" + mine
                + (playing && myTurn ? "  <font color='" + hex(Theme.seal) + "'>· Your turn</font>" : "")
                + "</html>");
    }

    private static String hex(Color c) {
        // The colour becomes a lowercase HTML hex string, for example (255, 128, 0) gives #ff8000.
        return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }

    /**
     * Whether the choice of when the move goes out is offered: only in a conversation, and only
     * when a complete move leaves at least 10 characters in its text.
     */
    private boolean canShare(String moveText) {
        if (match != null || kind.race() || address == null) return false;
        // Before a move is chosen, the choice is shown for every game kind except sea battle.
        if (moveText == null) return kind != GameKind.SEA_BATTLE;
        // The choice is offered only if the move leaves at least 10 characters free in its text.
        return WispEngine.charsLeftWithMove(moveText, "", wisp.compressTexts()) >= 10;
    }

    private void showLeft() {
        String moveText = game == null ? null : board.moveText(game);
        String typed = words.getText().trim();
        // The count is shown only when sending right away with a complete move; in every other
        // case the label is blanked.
        if (how.isVisible() && !along.isSelected() && moveText != null) {
            boolean fits = WispEngine.fitsWithMove(moveText, typed, wisp.compressTexts());
            left.setText(fits ? WispEngine.charsLeftWithMove(moveText, typed, wisp.compressTexts()) + " left"
                    : "Too long for one text");
            left.setForeground(fits ? Theme.seal : Theme.error);
            // Send is turned off while the words do not fit with the move in one text.
            send.setEnabled(fits);
        } else {
            left.setText(" ");
        }
    }

    /** Goes with your next message, or is sent now if it cannot wait. */
    private void waitMove(String text) {
        // If the move cannot be queued, it is sent right away. The window closes only when either
        // path succeeds.
        Ui.bg(() -> wisp.waitMove(address, kind, text) || wisp.games.send(address, text),
                ok -> { if (!ok) Ui.showError(this,
                        "Couldn't send the move. Check that the chat is still encrypted."); else dispose(); },
                this);
    }

    /** A move and a few words in the same text. */
    private void sendWithWords(String text, String typed) {
        Ui.bg(() -> wisp.sendMoveWith(address, text, typed),
                sent -> { if (!sent) Ui.showError(this,
                        "Couldn't send the move. Check that the chat is still encrypted."); },
                this);
    }

    /** Config key for how moves in this game go out. */
    private String modeKey() { return "movemode." + address + "." + kind.code; }
    /** Config key for when a move was last played in this game. */
    private String playedKey() { return "moveplayed." + address + "." + kind.code; }

    private void ask(int ply) {
        String number = GameText.moveNumber(kind, ply);
        // The request is sent only when the first option, "Ask again", is chosen; closing the
        // dialog cancels it.
        if (JOptionPane.showOptionDialog(this,
                "Sends \"waiting for " + number + "\" (1 text). Use it when their move seems lost.",
                "Ask " + name + " about their move?", JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE, null,
                new Object[] {"Ask again", "Cancel"}, "Cancel") == 0) {
            send(GameText.waiting(kind, ply));
        }
    }

    /** Everything that is not the move itself, out of the way but one click from home. */
    private void showMenu() {
        if (game == null) return;
        boolean playing = game.status == Game.Status.PLAYING;
        boolean alone = match != null && match.alone;
        JPopupMenu menu = new JPopupMenu();
        if (playing && kind.draws && game.drawOffer == Game.Offer.NONE) {
            JMenuItem draw = new JMenuItem("Offer a draw");
            draw.addActionListener(e -> send(GameText.drawOffer(kind)));
            menu.add(draw);
        }
        // Asking about the other side's move is offered a day after your last move.
        long played = 0;
        // A missing or unreadable time counts as 0, so the ask entry is not held back by it.
        try { played = address == null ? 0 : Long.parseLong(wisp.config.get(playedKey(), "0")); }
        catch (NumberFormatException ignored) { }
        if (playing && match == null && !kind.race() && !game.myTurn() && !game.scoring() && !moveWaits
                && game.problem == Game.Problem.NONE && System.currentTimeMillis() - played > 86_400_000L) {
            JMenuItem ask = new JMenuItem("Ask " + name);
            // The ply asked about is the next one, numbered by the count of moves played so far.
            ask.addActionListener(e -> ask(game.moves.size()));
            menu.add(ask);
        }
        if (playing && !alone) {
            // The separator is added only when something sits above "Give up".
            if (menu.getComponentCount() > 0) menu.addSeparator();
            JMenuItem giveUp = new JMenuItem("Give up");
            giveUp.setForeground(Theme.error);
            giveUp.addActionListener(e -> {
                if (JOptionPane.showOptionDialog(this,
                        match != null ? "Give up this game?"
                                : "Give up this game? This sends 1 text.", "Hibbem",
                        JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                        new Object[] {"Give up", "Cancel"}, "Cancel") == 0) {
                    send(GameText.resign(kind));
                }
            });
            menu.add(giveUp);
        }
        // The popup opens only when it has at least one entry, just below the button.
        if (menu.getComponentCount() > 0) menu.show(more, 0, more.getHeight());
    }

    /** The board's own rare buttons, plus the few this window owns: resend, ask, accept a draw. */
    private void showActions() {
        // The action row is rebuilt from scratch on every render.
        actions.removeAll();
        List<GameBoard.Extra> all = new ArrayList<GameBoard.Extra>(board.extras(game));
        boolean playing = game.status == Game.Status.PLAYING;
        // A finished match against the program can be played again at once.
        if (match != null && !playing)
            all.add(new GameBoard.Extra("New game", () -> {
                if (match.alone) ComputerGames.alone(getOwner(), wisp, kind);
                else ComputerGames.newGame(getOwner(), wisp, kind);
            }));
        if (moveWaits && match == null)
            all.add(new GameBoard.Extra("Send my move now · 1 text", () -> Ui.bg(
                    () -> wisp.sendWaitingMove(address, kind),
                    sent -> { if (!sent) Ui.showError(this,
                            "Couldn't send the move. Check that the chat is still encrypted."); },
                    this)));
        // A match against the program sends no texts: there is nothing to resend.
        int resendPly = match == null && !moveWaits ? game.moveToResend() : -1;
        if (resendPly >= 0) {
            String text = resendText(resendPly);
            // No button is added when there is no text for that move.
            if (text != null)
                all.add(new GameBoard.Extra(
                        "Send move " + GameText.moveNumber(kind, resendPly) + " again",
                        () -> send(text)));
        }
        // Asking again sends a text each time.
        if (playing && game.problem != Game.Problem.NONE && match == null && !kind.race())
            all.add(new GameBoard.Extra("Ask again", () -> ask(game.problemPly)));
        if (playing && kind.draws && game.drawOffer == Game.Offer.THEIRS)
            all.add(new GameBoard.Extra("Accept the draw", () -> send(GameText.drawAgreed(kind))));

        more.setVisible(playing);
        for (GameBoard.Extra e : all) {
            // Against the program, a trailing cost such as " · 1 text" or " · 2 texts" is removed,
            // since nothing is sent.
            String label = match != null ? e.label().replaceFirst(" · \\d+ texts?$", "") : e.label();
            JButton b = new JButton(label);
            b.putClientProperty("JButton.buttonType", "borderless");
            b.setForeground(Theme.accent);
            b.addActionListener(ev -> e.action().run());
            actions.add(b);
        }
        actions.revalidate();
        actions.repaint();
    }

    private String resendText(int ply) {
        String move = game.moves.get(ply);
        // Your first shot is ply 0 if you go first and ply 1 otherwise. Only that shot is resent
        // with your seal.
        boolean firstShot = ply == (game.meFirst ? 0 : 1);
        if (kind == GameKind.SEA_BATTLE && firstShot)
            return GameText.seaBattle(ply, move, game.mySeal);
        return GameText.move(kind, ply, move);
    }
}
