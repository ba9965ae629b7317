/*
 * Rebuilds a vertical stack of game cards from a list of games each time show is called, clearing
 * the old ones first. For each game, card works out a title and, for race kinds, first lets race
 * fill the card, then falls back to a switch on the game's status. Text, details and buttons are
 * gathered in a Card, and build turns that into Swing components whose buttons and clicks call
 * back into Actions. The set given to waitingMoves is read by later show calls, so it should be
 * set before showing.
 */
package nl.norlavo.wisp.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import nl.norlavo.wisp.game.Game;
import nl.norlavo.wisp.game.GameKind;
import nl.norlavo.wisp.game.GameText;

/** The panel above the thread with a card for every game with this person: an
 *  invitation to answer, a game in play, or a game that is over.
 *
 *  Rebuilt from the game list each time it is shown. */
final class GameCards extends JPanel {
    /**
     * Codes of the game kinds whose move is queued to go with the next message, checked against
     * kind.code; empty until waitingMoves is called.
     */
    private Set<Integer> waiting = Set.of();

    /**
     * Only stores the set; cards already shown keep their old text until the next show rebuilds
     * them.
     */
    void waitingMoves(Set<Integer> kinds) {
        waiting = kinds;
    }

    /** What the cards' buttons and clicks do. */
    interface Actions {
        void play(GameKind kind);

        void noThanks(GameKind kind);

        void withdraw(GameKind kind);

        /**
         * Used by the card for a game we withdrew that the other person then accepted late.
         */
        void playAfterAll(GameKind kind);

        void open(GameKind kind);

        void close(GameKind kind);

        /**
         * Both this and keepPlaying answer a new invitation that arrives while a game of that kind
         * is still being played.
         */
        void startOver(GameKind kind);

        void keepPlaying(GameKind kind);

        /**
         * Called from the card's "Send my move now" button while a move is queued.
         */
        void sendWaiting(GameKind kind);
    }

    /**
     * Starts hidden; show makes it visible once at least one card exists.
     */
    GameCards() {
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setVisible(false);
    }

    /** One card per game. {@code meFirstIfAccepted} tells, per kind, whether you would
     *  move first after accepting an invitation. */
    void show(List<Game> games, String name, Map<GameKind, Boolean> meFirstIfAccepted,
              boolean gamesOff, GameCards.Actions a) {
        // Clearing first keeps cards from an earlier call from piling up.
        removeAll();
        for (Game g : games) {
            // A withdrawn game gets no card unless it was accepted late.
            if (g.status == Game.Status.WITHDRAWN && !g.lateAccept) continue;
            // A kind missing from the map counts as false, so the colour offered is the one for
            // not moving first.
            Boolean meFirst = meFirstIfAccepted.get(g.kind);
            add(card(g, name, meFirst != null && meFirst, gamesOff, a));
        }
        // Hidden while there are no cards.
        setVisible(getComponentCount() > 0);
        revalidate();
        repaint();
    }

    /**
     * Example: a Go game whose board is "19x19" gets its title followed by " · 19×19"; a race gets
     * its level in lower case instead.
     */
    private JPanel card(Game game, String name, boolean firstIfAccepted, boolean gamesOff, Actions a) {
        GameKind kind = game.kind;
        String gameName = GameNames.name(kind);
        String title = GameNames.title(kind);
        if (kind == GameKind.GO && game.board != null) {
            title += " · " + game.board.replace('x', '×');
        }
        if (kind.race()) {
            // Locale.ROOT keeps the lower-casing the same whatever the user's default locale is.
            title += " · " + GameNames.level(game).toLowerCase(Locale.ROOT);
        }
        String colour = GameNames.colour(kind, firstIfAccepted);

        Card c = new Card(kind, title);
        // Races fill in their own card where they can; the rest falls through to here.
        if (!kind.race() || !race(c, game, name, a))
        switch (game.status) {
            case INVITED_BY_THEM -> {
                // Kinds without colours get the sea-battle wording, with no colour mentioned.
                c.line(kind.colours
                        ? name + " invites you · you play " + colour
                        : name + " invites you · they shoot first", false);
                c.buttons("Play", () -> a.play(kind), "No thanks", () -> a.noThanks(kind));
            }
            case CROSSED -> {
                c.line(kind.colours
                        ? "You both invited each other to " + gameName + ". You'd play " + colour + "."
                        : "You both invited each other to sea battle.", false);
                c.buttons("Play", () -> a.play(kind), "No thanks", () -> a.noThanks(kind));
            }
            case INVITED_BY_ME -> {
                c.line("Waiting for " + name + " to say yes", false);
                c.detail("No answer? " + name + " may need to update Hibbem or turn games on.");
                // A null primary label means only the secondary button is drawn.
                c.buttons(null, null, "Withdraw", () -> a.withdraw(kind));
            }
            case WITHDRAWN -> {
                c.line(name + " wants to play " + gameName + " after all.", false);
                c.buttons("Play", () -> a.playAfterAll(kind), "No thanks", () -> a.noThanks(kind));
            }
            case PLAYING -> {
                if (game.newInvite) {
                    c.line(name + " started a new game of " + gameName + ". Start over?", false);
                    c.buttons("Start over", () -> a.startOver(kind), "Keep playing",
                            () -> a.keepPlaying(kind));
                    // Leaving the switch here means this card gets no status line and no
                    // click-to-open, only the two choices.
                    break;
                }
                boolean moveWaiting = waiting.contains(kind.code);
                // Order matters: scoring wins over a queued move, which wins over whose turn it
                // is.
                if (game.scoring()) {
                    c.line("Settling the dead stones", true);
                } else if (moveWaiting) {
                    c.line("Your move goes with your next message", true);
                } else if (game.myTurn()) {
                    c.line("Your turn", true);
                } else {
                    c.line("Waiting for " + name, false);
                }
                // A queued move suppresses the resend notice; a negative value from moveToResend
                // means nothing needs resending.
                int resend = moveWaiting ? -1 : game.moveToResend();
                if (moveWaiting) {
                    // Our move is still waiting to be sent.
                    c.buttons("Send my move now · 1 text", () -> a.sendWaiting(kind), null, null);
                } else if (resend >= 0) {
                    c.detail(name + " didn't get your move " + GameText.moveNumber(kind, resend) + ".");
                } else if (game.theyWaitFor >= 0 && game.myTurn()) {
                    c.detail(name + " is waiting for your move.");
                }
                // The problem and draw-offer notes are added on top of any note above; build joins
                // all notes with spaces.
                if (game.problem != Game.Problem.NONE) {
                    c.detail("A move from " + name + " didn't fit the game.");
                }
                if (game.drawOffer == Game.Offer.THEIRS) {
                    c.detail(name + " offers a draw.");
                }
                c.opens(() -> a.open(kind));
            }
            case OVER -> {
                c.line(GameNames.over(game, name), false);
                // With no moves there is no board to look back at.
                if (!game.moves.isEmpty()) c.opens(() -> a.open(kind));
                c.buttons(null, null, "Close", () -> a.close(kind));
            }
        }
        // Added last, so this note follows whatever the status produced, on every card.
        if (gamesOff) {
            c.detail("Playing turns on games (Settings → Experimental).");
        }
        return c.build();
    }

    /** Fills in a race's card; false when the status is left to the ordinary card. */
    private static boolean race(Card c, Game game, String name, GameCards.Actions a) {
        GameKind kind = game.kind;
        String gameName = GameNames.name(kind);
        switch (game.status) {
            case INVITED_BY_THEM -> {
                c.line(name + " challenges you", false);
                c.detail("Your clock starts when you open the puzzle.");
                c.buttons("Play", () -> a.play(kind), "No thanks", () -> a.noThanks(kind));
            }
            case CROSSED -> {
                c.line("You both challenged each other to a " + gameName + " race.", false);
                c.buttons("Play", () -> a.play(kind), "No thanks", () -> a.noThanks(kind));
            }
            case PLAYING -> {
                // Returning false hands a new invitation to the ordinary PLAYING branch, which
                // offers Start over.
                if (game.newInvite) return false;
                // A negative seconds value means that player hasn't solved it yet; our time is
                // checked first, so once we have solved it our line wins.
                if (game.mySeconds >= 0) {
                    c.line("You solved it in " + GameText.clock(game.mySeconds) + " · waiting for " + name, false);
                } else if (game.theirSeconds >= 0) {
                    c.line(name + " solved it in " + GameText.clock(game.theirSeconds) + " · your clock is running", true);
                } else {
                    c.line("Solve it before " + name + " does", true);
                }
                c.opens(() -> a.open(kind));
            }
            case OVER -> {
                c.line(GameNames.over(game, name), false);
                // Both times, once both are known.
                if (game.mySeconds >= 0 && game.theirSeconds >= 0) {
                    c.detail("You " + GameText.clock(game.mySeconds) + " · " + name + " "
                            + GameText.clock(game.theirSeconds));
                }
                c.opens(() -> a.open(kind));
                c.buttons(null, null, "Close", () -> a.close(kind));
            }
            // Other statuses, such as INVITED_BY_ME and WITHDRAWN, use the ordinary card.
            default -> { return false; }
        }
        return true;
    }

    /** One card: title and line on top, details under them, buttons at the bottom. */
    private static final class Card {
        final GameKind kind;
        final String title;
        String line = "";
        String primary;
        String secondary;
        /**
         * Picks the line's colour in build: the highlight colour when it's on us, muted otherwise.
         */
        boolean yours;
        final List<String> detail = new ArrayList<>();
        Runnable primaryAction;
        Runnable secondaryAction;
        /** Opening the board is a click on the card rather than a button. */
        Runnable opens;

        Card(GameKind kind, String title) {
            this.kind = kind;
            this.title = title;
        }

        /**
         * Each call replaces the line, so the last call wins.
         */
        void line(String s, boolean yours) {
            line = s;
            this.yours = yours;
        }

        void detail(String s) {
            detail.add(s);
        }

        void opens(Runnable s) {
            opens = s;
        }

        /**
         * A null label leaves that button out; the action is then never used.
         */
        void buttons(String primary, Runnable primaryAction, String secondary, Runnable secondaryAction) {
            this.primary = primary;
            this.primaryAction = primaryAction;
            this.secondary = secondary;
            this.secondaryAction = secondaryAction;
        }

        JPanel build() {
            JPanel card = new ThreadPanel.RoundPanel(Theme.surface);
            card.setLayout(new BorderLayout(0, Ui.s(6)));
            card.setBorder(Ui.pad(10, 12, 10, 12));

            JPanel head = new JPanel(new BorderLayout(Ui.s(12), 0));
            head.setOpaque(false);
            head.add(new JLabel(GameMenu.badge(kind)), BorderLayout.WEST);
            Color mood = yours ? Theme.seal : Theme.muted;
            JLabel words = new JLabel("<html><b>" + ThreadPanel.escape(title)
                    + "</b><br><span style='color:" + String.format("#%06x", mood.getRGB() & 0xFFFFFF)
                    + "'>" + ThreadPanel.escape(line) + "</span></html>");
            words.setForeground(Theme.onBg);
            words.setFont(Theme.font(Font.PLAIN, 14f));
            head.add(words, BorderLayout.CENTER);
            if (opens != null) {
                // A chevron shows the card can be opened.
                JLabel chevron = new JLabel("›");
                chevron.setForeground(Theme.muted);
                chevron.setFont(Theme.font(Font.BOLD, 20f));
                head.add(chevron, BorderLayout.EAST);
            }
            card.add(head, BorderLayout.NORTH);

            if (!detail.isEmpty()) {
                // All notes go into one HTML label so the text wraps inside the card; the text is
                // escaped before it is placed in the markup.
                JLabel more = new JLabel("<html>" + ThreadPanel.escape(String.join(" ", detail)) + "</html>");
                more.setForeground(Theme.muted);
                more.setFont(Theme.font(Font.PLAIN, 12.5f));
                more.setBorder(Ui.pad(0, 46, 0, 0));
                card.add(more, BorderLayout.CENTER);
            }

            if (primary != null || secondary != null) {
                JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, Ui.s(6), 0));
                buttons.setOpaque(false);
                // Adding the secondary button first puts the primary one rightmost in the
                // right-aligned row.
                if (secondary != null) buttons.add(button(secondary, false, secondaryAction));
                if (primary != null) buttons.add(button(primary, true, primaryAction));
                card.add(buttons, BorderLayout.SOUTH);
            }
            if (opens != null) {
                // Copied into a local so the listener keeps the action set at build time.
                Runnable open = opens;
                card.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                card.setToolTipText("Open the board");
                MouseAdapter click = new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // Only a left click opens; other buttons are ignored.
                        if (e.getButton() == MouseEvent.BUTTON1) open.run();
                    }
                };
                card.addMouseListener(click);
                // The same listener goes on the text label too, so a click on the words also opens
                // the board.
                words.addMouseListener(click);
            }

            // The outer panel adds the margin around each rounded card so the stacked cards stand
            // apart.
            JPanel wrap = new JPanel(new BorderLayout());
            wrap.setOpaque(false);
            wrap.setBorder(Ui.pad(8, 14, 0, 14));
            wrap.add(card);
            return wrap;
        }

        private static JButton button(String label, boolean main, Runnable action) {
            JButton b = new JButton(label);
            // A client-property hint to the look and feel asking for a rounded button; one that
            // doesn't read it ignores it.
            b.putClientProperty("JButton.buttonType", "roundRect");
            if (main) {
                b.setBackground(Theme.accent);
                b.setForeground(Theme.onAccent);
            }
            b.setFont(Theme.font(main ? Font.BOLD : Font.PLAIN, 13.5f));
            // Not focusable, so clicking a card button doesn't take keyboard focus.
            b.setFocusable(false);
            b.addActionListener(e -> action.run());
            return b;
        }
    }
}
