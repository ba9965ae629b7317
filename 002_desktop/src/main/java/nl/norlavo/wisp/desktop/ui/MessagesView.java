/*
 * Renders one conversation as a single tall Swing panel that stacks day headers, centred notice
 * lines, message bubbles, the meta line under a bubble and hanging reaction chips. setMessages
 * rebuilds every child from a message list. It uses grouping rules (same side, under three minutes
 * apart, same day) to decide which messages sit tightly together and which carry their own time.
 * Quotes, reactions, list readings, the other person's name and the click actions are read while
 * rows are built, so they are set before setMessages. The overridden add records each child in
 * rows, and layoutRows walks that list both to measure and to place them. Playback and search
 * state live on the view, and timers and background jobs repaint only the bubble whose message id
 * matches.
 */
package nl.norlavo.wisp.desktop.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import nl.norlavo.wisp.desktop.DesktopLists;
import nl.norlavo.wisp.desktop.DesktopStore;
import nl.norlavo.wisp.engine.Attachment;
import nl.norlavo.wisp.engine.Secret;
import nl.norlavo.wisp.game.GameMessage;
import nl.norlavo.wisp.game.GameText;
import nl.norlavo.wisp.lists.ListText;
import nl.norlavo.wisp.music.Song;
import nl.norlavo.wisp.music.Synth;
import nl.norlavo.wisp.search.TextSearch;
import nl.norlavo.wisp.voice.Waveform;

/** The open conversation as a pile of bubbles (lays itself out as one darn big component). */
final class MessagesView extends JPanel implements Scrollable {

    /**
     * Two messages can group only when their dates are strictly less than 180 000 ms (three
     * minutes) apart; both grouped and timeGoesWithCard compare against this.
     */
    private static final long GROUP_MS = 3 * 60 * 1000;
    /**
     * Inner padding of a text bubble; fit places the text, play button and view-once button from
     * these offsets, and the quote band is drawn relative to them.
     */
    private static final int PAD_X = Ui.s(14);
    private static final int PAD_Y = Ui.s(9);
    /**
     * Margin between the panel edge and bubbles on either side; meta lines and reaction chips add
     * a small extra inset, and notice lines wrap within the width minus twice this.
     */
    private static final int SIDE = Ui.s(18);
    /**
     * Spacing between consecutive bubbles in one run; the larger GAP is used after a meta or
     * notice line, or when either bubble carries a view-once button.
     */
    private static final int GAP_GROUP = Ui.s(3);
    private static final int GAP = Ui.s(12);
    /**
     * Corner radius for ordinary bubble corners; R_TIGHT goes on the sender-side bottom corner,
     * and on the sender-side top corner when the bubble continues a group.
     */
    private static final int R = Ui.s(20);
    private static final int R_TIGHT = Ui.s(5);
    /**
     * Upper bound for the side of a drawing's square; fitDrawing shrinks it when the bubble has
     * less room.
     */
    private static final int DRAWING = Ui.s(220);

    /** Every row component in order, for the layout pass. */
    private final List<JComponent> rows = new ArrayList<>();
    /**
     * Callbacks fixed at construction, each given the message a bubble shows; onPlay and
     * onOpenSong also decide whether a bubble gets a play button, since Bubble only builds one
     * when the matching callback is non-null.
     */
    private final Consumer<DesktopStore.Message> onDelete, onPlay, onOpenDrawing, onOpenSong, onOpenSecret;
    /**
     * Id of the message whose voice note is playing; -1 means none. Bubbles compare their own id
     * against this when painting and choosing the button glyph.
     */
    private long playing = -1;
    /**
     * Same for the song card currently playing, kept apart so a voice note and a song can each be
     * marked at once.
     */
    private long songPlaying = -1;

    MessagesView(Consumer<DesktopStore.Message> onDelete,
                 Consumer<DesktopStore.Message> onPlay,
                 Consumer<DesktopStore.Message> onOpenDrawing,
                 Consumer<DesktopStore.Message> onOpenSong,
                 Consumer<DesktopStore.Message> onOpenSecret) {
        // No layout manager: every child is positioned by doLayout through layoutRows.
        super(null);
        this.onDelete = onDelete;
        this.onPlay = onPlay;
        this.onOpenDrawing = onOpenDrawing;
        this.onOpenSong = onOpenSong;
        this.onOpenSecret = onOpenSecret;
        // Transparent, so whatever is behind the panel shows between bubbles.
        setOpaque(false);
    }

    /**
     * Records the playing voice note and restarts the clock its progress is measured from. The
     * repaint timer runs only while some note plays, and each bubble refreshes its play button's
     * glyph and tooltip.
     */
    void setPlaying(long messageId) {
        playing = messageId;
        playingSince = System.currentTimeMillis();
        // Any negative id stops the timer, so a chat with nothing playing triggers no periodic
        // repaints.
        if (messageId >= 0) progress.start(); else progress.stop();
        for (JComponent c : rows)
            if (c instanceof Bubble b) b.updatePlay();
    }

    /** Called when a clip actually gets going, after setPlaying: the progress bar
     *  runs from this moment instead of from the click. */
    void startedPlaying() { playingSince = System.currentTimeMillis(); }

    // ---- voice note waveforms (decoded once, off the EDT)

    private record VoiceShape(float[] bars, long durationMs) {}
    /**
     * Decoded waveforms per message id. They survive setMessages, so a rebuilt view reuses them
     * instead of decoding again.
     */
    private final java.util.Map<Long, VoiceShape> voiceShapes = new HashMap<>();
    /**
     * Ids already handed to a background decode. Nothing removes them, so each note is decoded at
     * most once, even when that decode only produced the placeholder.
     */
    private final java.util.Set<Long> voiceLoading = new HashSet<>();
    /**
     * Looks a note up by message id; it is called from the background job in voiceShape, not while
     * painting.
     */
    private java.util.function.LongFunction<nl.norlavo.wisp.voice.VoiceNote> voiceSource;
    /**
     * Wall-clock start of the current playback; paintVoice divides the time elapsed since then by
     * the note's duration to fill the bars.
     */
    private long playingSince;
    /** Repaint only while a voice note is playing: one thirtieth of a second is smooth
     *  enough and keeps a quiet chat completely still. */
    private final Timer progress = new Timer(33, e -> {
        // Only the bubble of the playing message is repainted; the others stay untouched.
        for (JComponent c : rows)
            if (c instanceof Bubble b && b.message.id == playing) b.repaint();
    });

    /** Supplies a note on demand (read off the EDT). */
    void setVoiceSource(java.util.function.LongFunction<nl.norlavo.wisp.voice.VoiceNote> source) {
        // Until this is set, voiceShape only returns placeholders and starts no decode.
        this.voiceSource = source;
    }

    /**
     * Returns the cached waveform if there is one. Otherwise it returns a flat 32-bar placeholder
     * right away and starts at most one background decode, whose result goes into the cache and
     * repaints just that bubble.
     */
    private VoiceShape voiceShape(DesktopStore.Message m) {
        VoiceShape known = voiceShapes.get(m.id);
        if (known != null) return known;
        // Instant guess from the text we already have ("Voice message (4 s)"), so the
        // card never waits, the real waveform replaces it once decoded.
        float[] dots = new float[32];
        // Every placeholder bar is 0.08 of full height, so a not-yet-decoded note shows as a flat
        // row of low pills.
        java.util.Arrays.fill(dots, .08f);
        // Takes the first number followed by " s" in the body: "Voice message (4 s)" gives 4000
        // ms. With no match or a null body the duration is 0, and paintVoice then shows no
        // progress fill.
        java.util.regex.Matcher s = java.util.regex.Pattern.compile("(\\d+) s")
                .matcher(m.body == null ? "" : m.body);
        VoiceShape placeholder = new VoiceShape(dots, s.find() ? Long.parseLong(s.group(1)) * 1000 : 0);
        // Set.add returns false once an id is loading or loaded, so repeated paints get the
        // placeholder without queueing another decode.
        if (voiceSource == null || !voiceLoading.add(m.id)) return placeholder;
        // The id is captured as a plain long for both lambdas below.
        long id = m.id;
        // The first lambda builds the shape and falls back to the placeholder on a missing note,
        // any exception or a linkage error; the second stores whatever it produced.
        Ui.bg(() -> {
            try {
                var note = voiceSource.apply(id);
                // A null note yields the placeholder, which is then cached like a real shape, so
                // that note is not looked up again.
                return note == null ? placeholder
                        : new VoiceShape(Waveform.bars(nl.norlavo.wisp.voice.VoiceCodec.decode(note), 32),
                                note.durationMs());
            } catch (Exception | LinkageError e) { return placeholder; }
        }, shape -> {
            voiceShapes.put(id, shape);
            for (JComponent c : rows)   // repaint just this bubble
                if (c instanceof Bubble b && b.message.id == id) b.repaint();
        }, this);
        // The placeholder is painted now; the real bars appear on the repaint issued once the
        // decode finishes.
        return placeholder;
    }

    /** Which music card shows the stop button. */
    void setSongPlaying(long messageId) {
        // Calling again with the same id returns early, doing no repaint work.
        if (songPlaying == messageId) return;
        songPlaying = messageId;
        // The ring's redraw timer only runs while some song plays.
        if (messageId >= 0) songTimer.start(); else songTimer.stop();
        for (JComponent c : rows)
            if (c instanceof Bubble b) b.updatePlay();
    }

    /** A tenth of a second is plenty for a moving ring; nothing runs while silent. */
    private final Timer songTimer = new Timer(100, e -> {
        // Like the voice timer, this repaints only the card whose id matches songPlaying.
        for (JComponent c : rows)
            if (c instanceof Bubble b && b.message.id == songPlaying) b.repaint();
    });
    /** Progress of the song currently playing, clamped to 0..1 when painted. */
    private java.util.function.DoubleSupplier songProgress;

    /**
     * Read only while painting the card of songPlaying; paintSong clamps its value to 0..1.
     */
    void setSongProgress(java.util.function.DoubleSupplier progress) { songProgress = progress; }

    /**
     * Song lengths in whole seconds per message id; a failed render is stored as -1 and never
     * retried.
     */
    private final java.util.Map<Long, Integer> songSeconds = new HashMap<>();
    /**
     * Ids already sent to a background render, so each song renders at most once per view.
     */
    private final java.util.Set<Long> songLoading = new HashSet<>();
    /**
     * Null means no search is active; setSearch turns a blank query into null.
     */
    private String searchQuery;
    /** The message id of the search hit you're on. */
    private long searchCurrent = -1;

    /** The length in seconds, rendered once in the background (8 kHz is plenty for
     *  seconds and keeps it snappy). -1 while rendering/failed. */
    private int songSeconds(DesktopStore.Message m) {
        // Returns the cached length, or -1 while it is still unknown, after starting one
        // background render. The synthesizer runs at 8000 samples per second and its length is
        // cast to int, so 52.9 s becomes 52.
        Integer known = songSeconds.get(m.id);
        if (known != null) return known;
        // Set.add is false for an id already rendering or done, so repaints during rendering start
        // nothing new.
        if (songLoading.add(m.id)) {
            long id = m.id;
            // The song is captured now, so the background job renders the score as it was when
            // this card asked.
            Song song = m.song;
            Ui.bg(() -> {
                try {
                    // The cast truncates toward zero, dropping any fraction of a second.
                    return (int) new Synth(song.score(), 8000).seconds();
                } catch (RuntimeException e) {
                    // Any runtime failure stores -1, so the card's detail line shows only the
                    // style.
                    return -1;
                }
            }, seconds -> {
                // Stored first, so the repaint and layout pass below read the real length.
                songSeconds.put(id, seconds);
                for (JComponent c : rows)
                    if (c instanceof Bubble b && b.message.id == id) b.repaint();
                // A known length lengthens the detail line that fit measures, so the layout is
                // redone to widen the card.
                revalidate();   // song cards widen with the real length
            }, this);
        }
        return -1;
    }

    /** Mark this query's hits in every bubble; its own colour for the one you're on. */
    void setSearch(String query, long currentId) {
        // A null or blank query clears all highlights, because mark returns right after removing
        // them.
        searchQuery = query == null || query.isBlank() ? null : query;
        searchCurrent = currentId;
        // Every bubble recomputes its highlights, so the colour of the previous current hit goes
        // back to the normal shade.
        for (JComponent c : rows)
            if (c instanceof Bubble b) b.mark();
    }

    /** The bubble a message lives in, for scroll-to. */
    JComponent bubbleOf(long messageId) {
        // A linear scan of the rows; it returns null when the id is not among the current bubbles.
        for (JComponent c : rows)
            if (c instanceof Bubble b && b.message.id == messageId) return b;
        return null;
    }

    // ---- replies and reactions

    /** A reply preview ready to paint above the text. The target is -1 when we never had
     *  that message locally, then there's nothing to jump to. */
    record Quote(String name, String line, long target) {}
    /** Reactions under a message: theirs, ours, and whether ours is still waiting to go. */
    record Reacted(String theirs, String mine, boolean mineWaiting) {}

    /** messageId -> reply preview, set before a render. */
    private java.util.Map<Long, Quote> quotes = Map.of();
    /**
     * Reactions keyed by message id; setMessages adds a chip for each entry, and the context menu
     * reads it live to mark our current pick.
     */
    private java.util.Map<Long, Reacted> reacted = Map.of();
    /** Right-click actions. */
    private java.util.function.Consumer<DesktopStore.Message> onReply;
    /**
     * Receives the message and the chosen emoji from the reaction row in the context menu.
     */
    private java.util.function.BiConsumer<DesktopStore.Message, String> onReact;
    /**
     * Receives the id of the quoted message when the quote band is clicked.
     */
    private java.util.function.LongConsumer onOpenQuote;
    /**
     * Receives the message and the chip itself, so whatever opens can anchor to the chip.
     */
    private java.util.function.BiConsumer<DesktopStore.Message, JComponent> onReactionsClicked;
    /** Whether the menu offers reacting and replying. */
    private boolean repliesHere;

    /**
     * Quotes and chips are read when rows are built, so this goes before setMessages; only the
     * context menu reads reactions again later.
     */
    void setRefs(java.util.Map<Long, Quote> quotes, java.util.Map<Long, Reacted> reacted) {
        this.quotes = quotes;
        this.reacted = reacted;
    }

    void setReplyActions(java.util.function.Consumer<DesktopStore.Message> reply,
                         java.util.function.BiConsumer<DesktopStore.Message, String> react,
                         java.util.function.LongConsumer openQuote,
                         java.util.function.BiConsumer<DesktopStore.Message, JComponent> reactionsClicked) {
        this.onReply = reply;
        this.onReact = react;
        this.onOpenQuote = openQuote;
        this.onReactionsClicked = reactionsClicked;
    }
    /**
     * Gates the reaction row and Reply entry of the context menu; Copy and Delete are always
     * offered.
     */
    void setRepliesHere(boolean repliesHere) { this.repliesHere = repliesHere; }

    /**
     * Ids flagged as potential spam, replaced on each setMessages; it is read when building meta
     * lines and when painting incoming bubble outlines.
     */
    private java.util.Set<Long> spam = Set.of();
    /** When set, readable unencrypted messages are not shown in red. */
    private boolean quietReadable;
    /**
     * Takes effect for bubbles painted and meta lines built afterwards; existing meta lines keep
     * their text until the next setMessages.
     */
    void setQuietReadable(boolean quiet) { this.quietReadable = quiet; }
    /**
     * Red only with the unencrypted warning, and not when quiet mode is on and the message is
     * readable. For example: warning, readable, quiet gives false; warning, unreadable, quiet
     * gives true; warning with quiet off gives true.
     */
    private boolean red(DesktopStore.Message m) {
        return m.unencryptedWarning && !(quietReadable && m.readable);
    }

    /** Replace the whole conversation view with these messages. */
    void setMessages(List<DesktopStore.Message> messages, java.util.Set<Long> spam) {
        // Stored before the loop, because the meta lines and bubble painting read it.
        this.spam = spam;
        // Clears both the Swing children and the row list; the overridden add then refills rows in
        // the same order as the children.
        removeAll();
        rows.clear();
        // Each message yields an optional day header, then either a notice line or a bubble
        // followed by an optional reaction chip and an optional meta line.
        for (int i = 0; i < messages.size(); i++) {
            DesktopStore.Message m = messages.get(i);
            // Neighbours feed the grouping tests; null at either end, which grouped treats as "not
            // grouped".
            DesktopStore.Message prev = i > 0 ? messages.get(i - 1) : null;
            DesktopStore.Message next = i + 1 < messages.size() ? messages.get(i + 1) : null;

            // A header comes before the first message and before every message dated on a
            // different day from the one before it.
            if (prev == null || !Ui.sameDay(prev.date, m.date))
                add(new DayLabel(Ui.dayHeader(m.date)));

            // Notices are centred system lines, not bubbles.
            if (Attachment.systemLine(m.attachment, m.outgoing)) {
                // Nonzero only for messages tied to a shopping list; such notices get a sender
                // prefix and link to that list.
                int listId = DesktopLists.listIdOf(m.attachment);
                String body = m.body;
                ListNow now = lists.get(listId);
                // The cart emoji is a surrogate pair, so substring(3) drops it and its space
                // before the list's current title is put in front.
                if (listId != 0 && now != null && body.startsWith("🛒 "))
                    body = "🛒 " + now.title() + " · " + body.substring(3);   // the list's current title
                // A disguise notice's stored body is replaced with wording naming the other
                // person, or "They" when no name is set.
                boolean disguise = Attachment.isNotice(m.attachment, Attachment.NOTICE_DISGUISED);
                if (disguise)
                    body = (them.isEmpty() ? "They" : them)
                            + " sent disguised texts · Click to disguise yours";
                boolean sharedSetup = Attachment.isNotice(m.attachment, Attachment.NOTICE_SHARED_SETUP);
                // A shared-setup notice also counts as in-person, so both get the seal tone and
                // the same click action; only the wording differs.
                boolean inPerson = sharedSetup || Attachment.isNotice(m.attachment, Attachment.NOTICE_IN_PERSON);
                if (inPerson)
                    body = (them.isEmpty() ? "They" : them)
                            + (sharedSetup
                            ? " started setting up encryption through another app · Click to continue"
                            : " started verifying in person · Click to continue");
                // List notices are attributed, "You: …" when outgoing and otherwise the other
                // person's name; other notices show their body alone, and SystemLine appends the
                // time.
                SystemLine line = new SystemLine(m, listId == 0 ? body
                        : ((m.outgoing ? "You" : them) + ": " + body));
                if (inPerson) {
                    line.tone = Theme.seal;
                    // Without an action the line keeps its colour but gets no hand cursor or
                    // click.
                    if (onInPersonLine != null) {
                        line.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
                        line.addMouseListener(new java.awt.event.MouseAdapter() {
                            @Override public void mouseClicked(java.awt.event.MouseEvent e) {
                                // Only the primary button runs the action, so a right-click on the
                                // line does nothing.
                                if (e.getButton() == java.awt.event.MouseEvent.BUTTON1)
                                    onInPersonLine.run();
                            }
                        });
                    }
                }
                if (disguise) {
                    line.tone = Theme.disguise;
                    // The same pattern as in-person lines: a colour always, a click only when an
                    // action is set.
                    if (onDisguiseLine != null) {
                        line.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
                        line.addMouseListener(new java.awt.event.MouseAdapter() {
                            @Override public void mouseClicked(java.awt.event.MouseEvent e) {
                                if (e.getButton() == java.awt.event.MouseEvent.BUTTON1)
                                    onDisguiseLine.run();
                            }
                        });
                    }
                }
                // The change notice links to the list it changed
                if (listId != 0 && onOpenList != null) {
                    // This can add a second hand cursor and listener on top of the ones above when
                    // a list notice is also in-person or disguised; each listener runs its own
                    // action.
                    line.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
                    line.addMouseListener(new java.awt.event.MouseAdapter() {
                        @Override public void mouseClicked(java.awt.event.MouseEvent e) {
                            if (e.getButton() == java.awt.event.MouseEvent.BUTTON1)
                                onOpenList.accept(listId);
                        }
                    });
                }
                // Notice lines never get a meta line or reaction chip; continue skips straight to
                // the next message.
                add(line);
                continue;
            }
            // Game lines that aren't cards show as system lines.
            GameMessage game = gameOf(m);
            // Game messages that are not cards become notice lines showing the game's text.
            if (game != null && !game.card) {
                add(new SystemLine(m, game.text));
                continue;
            }
            // Same-side messages close in time form a group.
            boolean prevSame = grouped(prev, m);
            // nextSame also holds when an incoming message is followed closely by an incoming
            // view-once card; that card cannot group, but this message's time is still left out.
            boolean nextSame = grouped(m, next) || timeGoesWithCard(m, next);

            // prevSame tightens the sender-side top corner, so the bubble visually joins the one
            // above.
            Bubble bubble = new Bubble(m, prevSame);
            add(bubble);
            bubble.mark();   // search highlights survive a rebuild, even mid-search

            Reacted r = reacted.get(m.id);
            // The chip is added right after its bubble, because layoutRows hangs each chip over
            // the previous row's lower edge.
            if (r != null) add(new ReactionChip(m, r));

            // For example 1 gives "1 text" and 3 gives "3 texts"; zero or less gives null, so no
            // count is shown.
            String texts = m.texts > 0
                    ? m.texts + (m.texts == 1 ? " text" : " texts") : null;
            // Only messages without a warning, kept part, disguise, share or spam flag may drop
            // their time inside a group; any of those forces a full meta line so its label is
            // never hidden.
            if (nextSame && !m.unencryptedWarning && !m.keptForNewer && !m.disguised
                    && !m.shared && !spam.contains(m.id)) {
                // Inside a group only the last message shows the time; earlier ones show
                // their own ticks when the group's ticks differ, or just the text count.
                if (m.outgoing && ticksDiffer(messages, i))
                    add(new Meta(m, false, true, !red(m), texts, false));
                else if (texts != null)
                    add(new Meta(m, false, false, !red(m), texts, true));
            } else {
                // The last message of a group, or one standing alone, gets the full meta line with
                // time, ticks and any spam label.
                add(new Meta(m, spam.contains(m.id), false, !red(m), texts, false));
            }
        }
        // Children changed wholesale, so the preferred height and every position are computed
        // again.
        revalidate();
        repaint();
    }

    /** Whether this message's status differs from that of the last message in its group. */
    private boolean ticksDiffer(List<DesktopStore.Message> messages, int i) {
        // Walks forward while neighbours stay grouped to find the group's last message. A sent
        // message followed by a delivered one in the same group gives true, so the earlier one
        // shows its own single tick.
        int last = i;
        while (last + 1 < messages.size() && grouped(messages.get(last), messages.get(last + 1))) last++;
        // Compares the status codes only; time and text count do not matter here.
        return messages.get(i).status != messages.get(last).status;
    }

    // ---- game cards

    /** The other person's name, for notices and game lines. */
    private String them = "";
    /** Opens a game of the given kind. */
    private java.util.function.Consumer<nl.norlavo.wisp.game.GameKind> onOpenGame;

    /**
     * Null becomes empty, and the notices fall back to "They" for an empty name.
     */
    void setTheirName(String name) { this.them = name == null ? "" : name; }

    /** A shopping-list card's live reading: what it's called NOW, how much is on it. */
    record ListNow(String title, int items, int done) {}
    /** Live list cards, keyed by list id, set before each render. */
    private java.util.Map<Integer, ListNow> lists = Map.of();
    /** Opens the list window for one of our lists. */
    private java.util.function.Consumer<Integer> onOpenList;
    /**
     * Runs when a disguise notice is clicked; when null, such lines are not clickable.
     */
    private Runnable onDisguiseLine;
    /** Runs when an in-person or shared-setup notice is clicked. */
    private Runnable onInPersonLine;

    /** Shown when part of a message needs a newer version. */
    static final String KEPT_INFO = "Part of this message needs a newer version of Hibbem. "
            + "It's kept and appears after you update.";

    /**
     * Read both by list notices, for the current title, and by list cards, so it is set before
     * setMessages.
     */
    void setLists(java.util.Map<Integer, ListNow> now) { this.lists = now; }

    /** The reading of a list snapshot message, null for anything else. */
    private ListNow listCardOf(DesktopStore.Message m) {
        // Zero means the message is not tied to a list, and it gets no card.
        int listId = DesktopLists.listIdOf(m.attachment);
        if (listId == 0) return null;
        // The first attachment byte is skipped; only the rest is treated as list text.
        byte[] data = java.util.Arrays.copyOfRange(m.attachment, 1, m.attachment.length);
        // Only plain snapshots become cards; other list data and snapshots with a note fall back
        // to a normal text bubble.
        if (!ListText.isSnapshot(data) || ListText.hasNote(data)) return null;
        // The live reading wins while the list is ours, so an old snapshot card shows today's
        // title and counts.
        ListNow now = lists.get(listId);
        if (now != null) return now;
        // Not one of our lists anymore: count what was sent.
        ListText sent = ListText.parse(data);
        int done = 0;
        // Counts finished items in the snapshot as sent, for lists no longer ours.
        for (ListText.ItemState i : sent.items) if (i.done) done++;
        return new ListNow(sent.title, sent.items.size(), done);
    }

    /**
     * Examples: 1 item, none done gives "1 item"; 4 items, 2 done gives "4 items · 2 done"; 3 of 3
     * gives "All done · 3 items". An empty list shows "0 items", never "All done", because items
     * must be above zero.
     */
    static String listLine(ListNow l) {
        String items = l.items() + (l.items() == 1 ? " item" : " items");
        if (l.items() > 0 && l.done() == l.items()) return "All done · " + items;
        return l.done() == 0 ? items : items + " · " + l.done() + " done";
    }

    void setOnOpenGame(java.util.function.Consumer<nl.norlavo.wisp.game.GameKind> open) {
        this.onOpenGame = open;
    }

    void setOnOpenList(java.util.function.Consumer<Integer> open) { this.onOpenList = open; }

    void setOnDisguiseLine(Runnable action) { this.onDisguiseLine = action; }

    void setOnInPersonLine(Runnable action) { this.onInPersonLine = action; }

    /**
     * Only plain text messages containing the game emoji are parsed; attachments, voice notes and
     * null bodies return null without parsing.
     */
    private GameMessage gameOf(DesktopStore.Message m) {
        if (m == null || m.attachment != null || m.voice || m.body == null
                || !m.body.contains("🎮")) return null;
        return GameMessage.of(m.body, m.outgoing, them);
    }

    /** Would this message stick with its neighbour (same side, close in time, same day)? */
    private boolean grouped(DesktopStore.Message a, DesktopStore.Message b) {
        // All conditions must hold. Two outgoing texts on the same day at 10:00:00 and 10:02:59
        // group; at 10:03:00 they don't, since 180 000 is not below GROUP_MS. The failed and
        // not-delivered checks look only at a, so such a message may still join the group before
        // it but never continues into the next one.
        return a != null && b != null
                && a.outgoing == b.outgoing
                && Math.abs(b.date - a.date) < GROUP_MS
                && !standsAlone(a) && !standsAlone(b)
                && !a.unencryptedWarning && !b.unencryptedWarning
                // A new day starts a new group; a failed message ends one.
                && Ui.sameDay(a.date, b.date)
                && a.status != DesktopStore.STATUS_FAILED
                && a.status != DesktopStore.STATUS_NOT_DELIVERED;
    }

    /** Whether a message's time may be left to the incoming view-once card right after it. */
    private boolean timeGoesWithCard(DesktopStore.Message a, DesktopStore.Message b) {
        // b must be an incoming view-once card; since a.outgoing must equal b.outgoing, a is
        // incoming too. Only a's warning and status are checked, because b stands alone and would
        // always fail grouped.
        if (a == null || b == null || b.outgoing || secretOf(b) == null) return false;
        if (standsAlone(a)) return false;  // another card/secret never absorbs the time
        return a.outgoing == b.outgoing
                && Math.abs(b.date - a.date) < GROUP_MS
                && Ui.sameDay(a.date, b.date)
                && !a.unencryptedWarning
                && a.status != DesktopStore.STATUS_FAILED
                && a.status != DesktopStore.STATUS_NOT_DELIVERED;
    }

    /** Notices, incoming view-once cards and game lines never group. */
    private boolean standsAlone(DesktopStore.Message m) {
        // Outgoing view-once messages are not listed, so our own secrets group like any other
        // bubble.
        GameMessage game = gameOf(m);
        return Attachment.systemLine(m.attachment, m.outgoing) || !m.outgoing && secretOf(m) != null
                || game != null && !game.card;
    }

    /**
     * Every child goes through here, so rows always matches the children in order; the cast means
     * only JComponents can be added.
     */
    @Override
    public Component add(Component c) {
        rows.add((JComponent) c);
        return super.add(c);
    }

    /** Layout pass: stack everything, indent sides by bubble width, paint nothing. */
    private int layoutRows(int width, boolean apply) {
        // One walk serves both measuring (apply false, from getPreferredSize) and placing (apply
        // true, from doLayout), so measured height and actual placement cannot drift apart. y adds
        // each row's height plus spacing chosen from the previous row's kind.
        int y = Ui.s(10);
        // Bubbles may use at most 72% of the width but never less than the floor; at a width of
        // 1000 that is 720.
        int maxBubble = Math.max(Ui.s(160), (int) (width * 0.72));
        JComponent prev = null;
        for (JComponent c : rows) {
            if (c instanceof SystemLine s) {
                // The first row gets a small top gap; a notice after anything else gets more room.
                y += prev == null ? Ui.s(4) : Ui.s(10);
                // fit also stores the wrapped lines that paint draws, so it runs in both modes.
                Dimension d = s.fit(width - 2 * SIDE);
                if (apply) s.setBounds((width - d.width) / 2, y, d.width, d.height);
                y += d.height + Ui.s(4);
            } else if (c instanceof Bubble b) {
                // Bubbles back to back get the small group gap unless either has a view-once
                // button. After a meta or notice line they get the full gap; after a day header or
                // chip nothing is added.
                if (prev instanceof Bubble p) y += b.viewOnce != null || p.viewOnce != null ? GAP : GAP_GROUP;
                else if (prev instanceof Meta || prev instanceof SystemLine) y += GAP;
                // fit also positions the bubble's own children and records its geometry, even
                // while only measuring.
                Dimension d = b.fit(maxBubble);
                // Outgoing bubbles align to the right margin, incoming ones to the left.
                int x = b.message.outgoing ? width - SIDE - d.width : SIDE;
                if (apply) b.setBounds(x, y, d.width, d.height);
                y += d.height;
            } else if (c instanceof Meta m) {
                Dimension d = m.getPreferredSize();
                // Meta lines sit a little further in than their bubble, on the message's side.
                int x = m.message.outgoing ? width - SIDE - d.width - Ui.s(4) : SIDE + Ui.s(4);
                y += Ui.s(3);
                if (apply) m.setBounds(x, y, d.width, d.height);
                y += d.height;
            } else if (c instanceof ReactionChip r) {
                // Tight under its bubble, straddling the bubble's bottom edge.
                Dimension d = r.getPreferredSize();
                int x = r.message.outgoing ? width - SIDE - d.width - Ui.s(10) : SIDE + Ui.s(10);
                // Moves back up so the chip straddles the bottom edge of the bubble above it.
                y -= Ui.s(8);
                // Z-order 0 paints the chip over the bubble it overlaps.
                if (apply) { r.setBounds(x, y, d.width, d.height); setComponentZOrder(r, 0); }
                y += d.height;
            } else { // day label
                Dimension d = c.getPreferredSize();
                // Day headers get more space above them than other rows, except at the very top.
                y += prev == null ? Ui.s(4) : Ui.s(18);
                if (apply) c.setBounds(0, y, width, d.height);
                y += d.height + Ui.s(8);
            }
            prev = c;
        }
        // Adds a bottom margin; the result is the panel's total height.
        return y + Ui.s(12);
    }

    @Override
    public void doLayout() {
        // Places rows for the width the viewport gave the panel.
        layoutRows(getWidth(), true);
    }

    @Override
    public Dimension getPreferredSize() {
        // Width follows the parent, falling back to 600 before the panel has one; height is the
        // full measured stack.
        int w = getParent() != null ? getParent().getWidth() : 600;
        return new Dimension(w, layoutRows(w, false));
    }

    @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
    /**
     * A fixed step per wheel notch or arrow key.
     */
    @Override public int getScrollableUnitIncrement(Rectangle r, int orientation, int direction) { return Ui.s(24); }
    /**
     * A page is the visible height minus a margin, but never less than one unit step.
     */
    @Override public int getScrollableBlockIncrement(Rectangle r, int orientation, int direction) { return Math.max(Ui.s(24), r.height - Ui.s(48)); }
    /**
     * The viewport forces our width, so bubbles wrap to it instead of scrolling sideways.
     */
    @Override public boolean getScrollableTracksViewportWidth() { return true; }
    /**
     * Height is not tracked, so the panel can grow taller than the viewport and scroll.
     */
    @Override public boolean getScrollableTracksViewportHeight() { return false; }

    // ---- pieces

    private static final class DayLabel extends JLabel {
        /**
         * A full-width, centred header; layoutRows gives it the whole row.
         */
        DayLabel(String text) {
            super(text, SwingConstants.CENTER);
            setFont(Theme.font(Font.BOLD, 12.5f));
            setForeground(Theme.muted);
        }
    }

    /** A notice as a centred grey line instead of a bubble. */
    private static final class SystemLine extends JComponent {
        /**
         * Padding inside the pill; fit adds it to the measured text, and paint offsets the first
         * baseline by PY.
         */
        private static final int PX = Ui.s(12), PY = Ui.s(5);
        final DesktopStore.Message message;
        private final String text;
        private List<String> lines = List.of();
        /**
         * Text colour; setMessages switches it for in-person and disguise notices.
         */
        Color tone = Theme.muted;

        SystemLine(DesktopStore.Message m, String shown) {
            message = m;
            // Drops the key, timer and cart markers and one trailing period before " · " and the
            // time are appended.
            String body = shown == null ? "" : shown.replace("🔑 ", "").replace("⏱ ", "").replace("🛒 ", "");
            if (body.endsWith(".")) body = body.substring(0, body.length() - 1);
            // When the attachment reports a positive time, that time is shown instead of the
            // message date, with its day prepended if it differs from the message's day.
            long goneAt = Attachment.secretGoneAt(m.attachment);
            String time = goneAt <= 0 ? Ui.shortTime(m.date)
                    : Ui.sameDay(goneAt, m.date) ? Ui.shortTime(goneAt)
                    : Ui.dayHeader(goneAt) + ", " + Ui.shortTime(goneAt);
            text = body + " · " + time;
            setFont(Theme.font(Font.PLAIN, 13));
            // The tooltip carries the full text, for lines wrapped or cut short by width.
            setToolTipText(Ui.plain(text));
        }

        /** The wrapped height for the given width, and our own preferred size. */
        Dimension fit(int maxWidth) {
            // A greedy word wrap at 85% of the given width minus padding, never narrower than a
            // floor. A single word longer than the line stays on a line of its own, unbroken. It
            // returns the widest line plus padding.
            FontMetrics fm = getFontMetrics(getFont());
            int inner = Math.max(Ui.s(80), (int) (maxWidth * 0.85) - 2 * PX);
            List<String> out = new ArrayList<>();
            StringBuilder line = new StringBuilder();
            for (String word : text.split(" ")) {
                String tryLine = line.length() == 0 ? word : line + " " + word;
                // The length check keeps an over-long first word on the line instead of emitting
                // an empty line before it.
                if (fm.stringWidth(tryLine) > inner && line.length() > 0) {
                    out.add(line.toString());
                    line = new StringBuilder(word);
                } else line = new StringBuilder(tryLine);
            }
            if (line.length() > 0) out.add(line.toString());
            // Stored for paint, which draws whatever the last fit produced, so fit runs before
            // each paint; layoutRows sees to that.
            lines = out;
            int w = 0;
            for (String l : lines) w = Math.max(w, fm.stringWidth(l));
            return new Dimension(w + 2 * PX, lines.size() * fm.getHeight() + 2 * PY);
        }

        @Override
        protected void paintComponent(Graphics base) {
            Graphics2D g = (Graphics2D) base.create();
            Ui.antialias(g);
            g.setColor(Theme.surfaceHigh);
            // A pill.
            g.fillRoundRect(0, 0, getWidth(), getHeight(), Ui.s(16), Ui.s(16));
            g.setColor(tone);
            g.setFont(getFont());
            FontMetrics fm = g.getFontMetrics();
            int y = PY + fm.getAscent();
            for (String l : lines) {
                // Each line is centred on its own width.
                g.drawString(l, (getWidth() - fm.stringWidth(l)) / 2, y);
                y += fm.getHeight();
            }
            g.dispose();
        }
    }

    /** The line under a bubble: time, ✓ / ✓✓ ticks, text count and warnings. */
    private static final class Meta extends JLabel {
        final DesktopStore.Message message;
        /**
         * The label text is built by layering prefixes onto a core. Sending and failure states
         * override the core; otherwise it is the text count, the ticks only, or the time plus
         * ticks for outgoing messages. For example a delivered outgoing message with two texts
         * reads "2 texts · " + time + "  ✓✓".
         */
        Meta(DesktopStore.Message m, boolean potentialSpam, boolean ticksOnly, boolean quiet,
             String texts, boolean textsOnly) {
            message = m;
            // Order matters: failure and sending states win over textsOnly and ticksOnly, so a
            // group member never hides its failure.
            String status = m.status == DesktopStore.STATUS_FAILED ? "Not sent"
                    : m.status == DesktopStore.STATUS_SENDING ? "Sending…"
                    : m.status == DesktopStore.STATUS_NOT_DELIVERED
                    ? "Not delivered · " + Ui.shortTime(m.date)
                    : textsOnly ? texts
                    : ticksOnly ? (m.status == DesktopStore.STATUS_DELIVERED ? "✓✓" : "✓")
                    : Ui.shortTime(m.date)
                    + (m.outgoing ? (m.status == DesktopStore.STATUS_DELIVERED ? "  ✓✓"
                    : m.status == DesktopStore.STATUS_SENT ? "  ✓" : "") : "");
            // Only settled messages get the count or shared prefix; a failing message keeps its
            // state plain.
            boolean settled = m.status != DesktopStore.STATUS_FAILED
                    && m.status != DesktopStore.STATUS_SENDING
                    && m.status != DesktopStore.STATUS_NOT_DELIVERED;
            // The textsOnly line already is the count, so it is not added twice.
            if (texts != null && settled && !textsOnly)
                status = texts + " · " + status;
            // This replaces everything built so far, including count and ticks, with "Shared ·
            // time" for outgoing and "Pasted · time" for incoming.
            if (m.shared && settled)
                status = (m.outgoing ? "Shared · " : "Pasted · ") + Ui.shortTime(m.date);
            // The same rule as red(), with quiet passed in. An unencrypted message that is not red
            // is labelled "Compressed" instead, except on a ticks-only line.
            boolean red = m.unencryptedWarning && !(quiet && m.readable);
            if (red)
                status = (m.readable
                        ? (m.outgoing ? "Unencrypted to save texts · "
                        : "Unencrypted to save texts · could be from anyone · ")
                        : "Not encrypted · could come from anyone · ") + status;
            // Unencrypted but not shown in red: compressed.
            else if (m.unencryptedWarning && !ticksOnly)
                status = "Compressed · " + status;
            // The spam label is added after the warnings, so it reads first.
            if (potentialSpam)
                status = "Potential spam · " + status;
            boolean failed = m.status == DesktopStore.STATUS_FAILED
                    || m.status == DesktopStore.STATUS_NOT_DELIVERED;
            // Disguise is added last and so leads the text; a warning or failure suppresses it.
            boolean disguised = m.disguised && !m.unencryptedWarning && !failed;
            if (disguised) status = "Disguised · " + status;
            setText(status);
            setFont(Theme.font(Font.PLAIN, 12));
            // Error colour for failures, spam and red warnings; the disguise colour next; grey
            // otherwise.
            setForeground(failed || potentialSpam || red ? Theme.error
                    : disguised ? Theme.disguise : Theme.muted);
            // The lock shows for encrypted messages that have not failed, tinted when disguised;
            // kept parts add their own icon through the same call.
            boolean lock = m.encrypted && m.status != DesktopStore.STATUS_FAILED;
            if (lock || m.keptForNewer) {
                setIcon(Ui.metaIcons(lock ? Ui.lock(true, disguised ? Theme.disguise : Theme.seal, 11) : null,
                        m.keptForNewer, Theme.seal));
                setIconTextGap(Ui.s(4));
            }
            // Text to the left of the icons, so on outgoing and kept lines the icons come after
            // the words.
            if (m.outgoing || m.keptForNewer) setHorizontalTextPosition(SwingConstants.LEFT);
            // Tooltip, screen readers and a click all get the same explanation.
            if (m.keptForNewer) {
                // Tooltip, accessible description and the click popup all show the same KEPT_INFO
                // text.
                setToolTipText(KEPT_INFO);
                setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
                getAccessibleContext().setAccessibleDescription(KEPT_INFO);
                addMouseListener(new java.awt.event.MouseAdapter() {
                    @Override public void mouseClicked(java.awt.event.MouseEvent e) {
                        MessagesView.info(Meta.this, KEPT_INFO);
                    }
                });
            }
        }
    }

    /** The pill hanging under a message: their reaction, then ours (greyed while it
     *  still waits to go). */
    private final class ReactionChip extends JComponent {
        final DesktopStore.Message message;
        private final Reacted reacted;

        ReactionChip(DesktopStore.Message m, Reacted reacted) {
            this.message = m;
            this.reacted = reacted;
            // Only our reaction that still waits is clickable; a sent one or theirs alone leaves
            // the chip inert.
            if (reacted.mine() != null && reacted.mineWaiting()) {
                setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
                setToolTipText("Your reaction goes along with your next message, for free");
                addMouseListener(new java.awt.event.MouseAdapter() {
                    @Override public void mouseClicked(java.awt.event.MouseEvent e) {
                        if (onReactionsClicked != null) onReactionsClicked.accept(message, ReactionChip.this);
                    }
                });
            }
            // Their reaction comes first, then ours, marked "(yours, waiting to go)" while it
            // waits.
            getAccessibleContext().setAccessibleName("Reactions: "
                    + (reacted.theirs() == null ? "" : reacted.theirs() + " ")
                    + (reacted.mine() == null ? "" : reacted.mine()
                            + (reacted.mineWaiting() ? " (yours, waiting to go)" : "")));
        }

        /**
         * Created lazily with a LABEL role, so assistive tools treat the chip as text rather than
         * a generic component.
         */
        @Override public javax.accessibility.AccessibleContext getAccessibleContext() {
            if (accessibleContext == null)
                accessibleContext = new javax.swing.JComponent.AccessibleJComponent() {
                    @Override public javax.accessibility.AccessibleRole getAccessibleRole() {
                        return javax.accessibility.AccessibleRole.LABEL;
                    }
                };
            return accessibleContext;
        }

        /**
         * Built afresh for every size query and paint, from the record the chip was made with.
         */
        private java.util.List<Object> parts() {   // Icon for known emoji, String otherwise
            java.util.List<Object> out = new java.util.ArrayList<>();
            if (reacted.theirs() != null) out.add(part(reacted.theirs(), false));
            if (reacted.mine() != null) out.add(part(reacted.mine(), reacted.mineWaiting()));
            return out;
        }

        /**
         * Falls back to the raw symbol as text when no icon is known for it.
         */
        private Object part(String sym, boolean faded) {
            Icon icon = Emoji.icon(sym, 16, faded);
            return icon != null ? icon : sym;
        }

        @Override
        public Dimension getPreferredSize() {
            // Width is a left inset, then each part's width plus a gap, then a trailing inset; the
            // height is fixed.
            int w = Ui.s(8);
            FontMetrics fm = getFontMetrics(Theme.font(Font.PLAIN, 14));
            for (Object o : parts())
                w += (o instanceof Icon i ? i.getIconWidth() : fm.stringWidth((String) o)) + Ui.s(4);
            return new Dimension(w + Ui.s(4), Ui.s(26));
        }

        @Override
        protected void paintComponent(Graphics base) {
            Graphics2D g = (Graphics2D) base.create();
            Ui.antialias(g);
            int w = getWidth(), h = getHeight();
            g.setColor(Theme.bg);   // rim the pill cuts into the bubble with
            // The outer pill in the panel background, the inner one inset by a couple of units,
            // leaving a rim.
            g.fill(new java.awt.geom.RoundRectangle2D.Float(0, 0, w, h, h, h));
            g.setColor(Theme.bubbleIn);
            int inset = Ui.s(2);
            g.fill(new java.awt.geom.RoundRectangle2D.Float(inset, inset, w - 2 * inset, h - 2 * inset, h - 2 * inset, h - 2 * inset));
            int x = Ui.s(8);
            g.setFont(Theme.font(Font.PLAIN, 14));
            FontMetrics fm = g.getFontMetrics();
            for (Object o : parts()) {
                if (o instanceof Icon i) {
                    i.paintIcon(this, g, x, (h - i.getIconHeight()) / 2);
                    x += i.getIconWidth() + Ui.s(4);
                } else {
                    g.setColor(Theme.onBubbleIn);
                    // Centres the glyphs vertically using ascent and descent.
                    g.drawString((String) o, x, (h + fm.getAscent() - fm.getDescent()) / 2);
                    x += fm.stringWidth((String) o) + Ui.s(4);
                }
            }
            g.dispose();
        }
    }

    /** A small info balloon under a component, closing like a menu. */
    static void info(JComponent anchor, String text) {
        // Escapes & and < before wrapping the text in HTML, so it shows literally; the fixed width
        // makes longer text wrap.
        JPopupMenu popup = new JPopupMenu();
        JLabel label = new JLabel("<html><div style='width:" + Ui.s(240) + "px'>"
                + text.replace("&", "&amp;").replace("<", "&lt;") + "</div></html>");
        label.setFont(Theme.font(Font.PLAIN, 14));
        label.setForeground(Theme.onBg);
        label.setBorder(BorderFactory.createEmptyBorder(Ui.s(10), Ui.s(14), Ui.s(12), Ui.s(14)));
        popup.add(label);
        // Opens just below the anchor's left edge.
        popup.show(anchor, 0, anchor.getHeight() + Ui.s(4));
    }

    /**
     * One message drawn as a rounded shape with its own children: a text area that exists even for
     * cards, so Copy and search have text, plus an optional play button and view-once button. fit
     * computes the size and places the children; paintComponent draws the shape, outline and any
     * card content.
     */
    private final class Bubble extends JComponent {
        final DesktopStore.Message message;
        /**
         * Whether this bubble continues a group from above; it tightens the sender-side top
         * corner.
         */
        private final boolean prevSame;
        private final JTextArea text = new JTextArea();
        private final JButton play;
        /**
         * Only incoming view-once messages get this button; it also widens the gap around the
         * bubble and adds a seal outline.
         */
        private JButton viewOnce;

        private final GameMessage game;
        private final ListNow list;
        private final Quote quote;
        /** Geometry recorded by fit() so the painter paints exactly what got measured. */
        private int drawingSize;
        /**
         * Zero when no quote band shows; fit sets it, and the click handler and painters read it.
         */
        private int quoteHeight;

        Bubble(DesktopStore.Message m, boolean prevSame) {
            this.message = m;
            this.prevSame = prevSame;
            // The list reading and quote are taken from the view's maps once, at construction.
            this.list = listCardOf(m);
            this.quote = quotes.get(m.id);
            // A negative target means the original is not held locally, so no click or tooltip is
            // added.
            if (quote != null && quote.target() >= 0) {
                // Only the quote band itself jumps: the message steals no other click.
                addMouseListener(new java.awt.event.MouseAdapter() {
                    @Override public void mouseClicked(java.awt.event.MouseEvent e) {
                        // Clicks below the band fall through to the bubble's other listeners.
                        if (e.getButton() == java.awt.event.MouseEvent.BUTTON1
                                && e.getY() < PAD_Y + quoteHeight && onOpenQuote != null)
                            onOpenQuote.accept(quote.target());
                    }
                });
                setToolTipText("Go to the original message");
            }
            // The caret never scrolls the view.
            ((DefaultCaret) text.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
            // No layout manager: fit sets every child's bounds itself.
            setLayout(null);
            // Voice notes need onPlay; without it the message falls through to the plain text
            // branches.
            if (m.voice && onPlay != null) {
                // The supplier is read at paint time, so the glyph follows playing without
                // rebuilding the button.
                this.play = roundButton(() -> playing == message.id);
                play.addActionListener(e -> onPlay.accept(message));
                add(play);
                updatePlay();
                // The whole bubble plays, not just the button.
                setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
                addMouseListener(new java.awt.event.MouseAdapter() {
                    @Override public void mouseClicked(java.awt.event.MouseEvent e) {
                        if (e.getButton() == java.awt.event.MouseEvent.BUTTON1) onPlay.accept(message);
                    }
                });
            } else if (m.song != null && onOpenSong != null) {
                // A song card's button and whole card open the music window instead of toggling
                // playback here.
                this.play = roundButton(() -> songPlaying == message.id);
                play.addActionListener(e -> onOpenSong.accept(message));
                add(play);
                updatePlay();
                setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
                // The whole card opens the music window.
                java.awt.event.MouseAdapter open = new java.awt.event.MouseAdapter() {
                    @Override public void mouseClicked(java.awt.event.MouseEvent e) {
                        if (e.getButton() == java.awt.event.MouseEvent.BUTTON1) onOpenSong.accept(message);
                    }
                };
                addMouseListener(open);
                // The text area is zero-sized in the card layout but still gets the listener.
                text.addMouseListener(open);
            } else {
                this.play = null;
                // List snapshots open the live list by id each click; the bubble itself keeps no
                // list state.
                int listId = DesktopLists.listIdOf(m.attachment);
                if (listId != 0 && onOpenList != null) {
                    setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
                    java.awt.event.MouseAdapter open = new java.awt.event.MouseAdapter() {
                        @Override public void mouseClicked(java.awt.event.MouseEvent e) {
                            if (e.getButton() == java.awt.event.MouseEvent.BUTTON1)
                                onOpenList.accept(listId);   // the live list each time
                        }
                    };
                    addMouseListener(open);
                    text.addMouseListener(open);   // the text area eats its own clicks
                }
            }

            // Game cards are clickable anywhere on the bubble (children eat their own
            // clicks, so the text gets the same listener).
            this.game = gameOf(m);
            if (game != null && game.card) {
                setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
                setToolTipText("Open the game");
                java.awt.event.MouseAdapter open = new java.awt.event.MouseAdapter() {
                    @Override public void mouseClicked(java.awt.event.MouseEvent e) {
                        if (e.getButton() == java.awt.event.MouseEvent.BUTTON1 && onOpenGame != null)
                            onOpenGame.accept(game.kind);
                    }
                };
                addMouseListener(open);
                text.addMouseListener(open);
            }

            // Only incoming secrets are view-once cards; our own show as text.
            boolean secret = !m.outgoing && secretOf(m) != null;
            if (secret) {
                viewOnce = new JButton("View once");
                viewOnce.setBackground(Theme.seal);
                viewOnce.setForeground(Theme.onAccent);
                viewOnce.setFont(Theme.font(Font.BOLD, 14));
                viewOnce.setFocusable(false);
                viewOnce.putClientProperty("JButton.buttonType", "roundRect");
                // Opening is left to onOpenSecret; this bubble does not change on its own.
                viewOnce.addActionListener(e -> onOpenSecret.accept(message));
                add(viewOnce);
            }

            // Drawing bubbles open large anywhere on the bubble, including the caption.
            if (m.drawing != null) {
                setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
                setToolTipText("Show it large");
                java.awt.event.MouseAdapter open = new java.awt.event.MouseAdapter() {
                    @Override public void mouseClicked(java.awt.event.MouseEvent e) {
                        if (e.getButton() == java.awt.event.MouseEvent.BUTTON1) onOpenDrawing.accept(message);
                    }
                };
                addMouseListener(open);
                text.addMouseListener(open);  // the text area eats its own clicks
            }

            // Chooses the stored text in priority order: drawing caption, song, game card, list
            // card, secret, then the body with game markup rendered and the cart marker dropped.
            // The song text is used only when a button exists, matching songCard. Incoming secrets
            // add a line saying opening removes it from both devices.
            text.setText(m.drawing != null ? m.drawing.caption
                    // Cards paint their own text; this copy is for Copy and search.
                    : m.song != null && play != null ? m.song.title() + " · " + m.song.style().label
                    : gameCard() ? game.title + " · " + game.text
                    : list != null ? list.title() + " · " + listLine(list)
                    : Attachment.isSecret(m.attachment) && m.body != null
                            ? (secret ? m.body.replace("🔑 ", "")
                                + "\nOnce you open it, it's gone from both devices."
                                : m.body.replace("🔑 ", ""))
                    : m.body == null ? "" : GameText.shown(m.body).replace("🛒 ", ""));
            text.setEditable(false);
            text.setLineWrap(true);
            text.setWrapStyleWord(true);
            text.setOpaque(false);
            text.setBorder(null);
            // The same font the text layout in fit is measured with.
            text.setFont(Theme.font(Font.PLAIN, 15.5f));
            // Text colour follows the same priority as the fill: warning, then disguise, then
            // side.
            text.setForeground(red(m)
                    ? Theme.onDangerContainer
                    : m.disguised ? Theme.onDisguiseContainer
                    : m.outgoing ? Theme.onBubbleOut : Theme.onBubbleIn);
            // The selection colours stay readable against each side's bubble colour.
            text.setSelectionColor(m.outgoing ? Theme.accent.brighter() : Theme.surfaceHigh);
            text.setSelectedTextColor(m.outgoing ? Theme.onBubbleOut : Theme.onBubbleIn);
            add(text);

            // The popup trigger fires on press on some platforms and on release on others, so both
            // are handled.
            java.awt.event.MouseAdapter menu = new java.awt.event.MouseAdapter() {
                @Override public void mousePressed(java.awt.event.MouseEvent e) { maybeShow(e); }
                @Override public void mouseReleased(java.awt.event.MouseEvent e) { maybeShow(e); }
                private void maybeShow(java.awt.event.MouseEvent e) {
                    if (!e.isPopupTrigger()) return;
                    JPopupMenu p = new JPopupMenu();
                    // Unsent and still-sending messages can't be reacted or replied to.
                    boolean sent = message.status != DesktopStore.STATUS_FAILED
                            && message.status != DesktopStore.STATUS_SENDING;
                    // The reaction row needs the conversation to allow replies, a sent message and
                    // a handler.
                    if (repliesHere && sent && onReact != null) {
                        JPanel row = new JPanel(new java.awt.FlowLayout(
                                java.awt.FlowLayout.LEFT, Ui.s(2), Ui.s(2)));
                        row.setOpaque(false);
                        Reacted current = reacted.get(message.id);
                        for (String emoji : nl.norlavo.wisp.engine.Reactions.QUICK) {
                            JButton b = new JButton();
                            Icon icon = Emoji.icon(emoji, 24, false);
                            if (icon != null) b.setIcon(icon); else b.setText(emoji);
                            b.putClientProperty("JButton.buttonType", "borderless");
                            // Our current reaction appears pressed.
                            b.setSelected(current != null && emoji.equals(current.mine()));
                            b.getAccessibleContext().setAccessibleName("React " + emoji);
                            // The popup closes before the reaction is sent.
                            b.addActionListener(a -> { p.setVisible(false);
                                onReact.accept(message, emoji); });
                            row.add(b);
                        }
                        p.add(row);
                        JMenuItem reply = new JMenuItem("Reply");
                        // The Reply entry calls onReply without a null check, so setReplyActions
                        // has run whenever onReact is set.
                        reply.addActionListener(a -> onReply.accept(message));
                        p.add(reply);
                        p.addSeparator();
                    }
                    JMenuItem copy = new JMenuItem("Copy");
                    copy.addActionListener(a -> {
                        String sel = text.getSelectedText();   // the selection, or the whole text
                        Toolkit.getDefaultToolkit().getSystemClipboard()
                                .setContents(new StringSelection(sel != null ? sel : text.getText()), null);
                    });
                    JMenuItem delete = new JMenuItem("Delete for me");
                    delete.addActionListener(a -> onDelete.accept(message));
                    p.add(copy);
                    p.add(delete);
                    p.show(e.getComponent(), e.getX(), e.getY());
                }
            };
            text.addMouseListener(menu);   // the text area gets its own copy of the menu listener
            // The bubble listens for the menu as well, for clicks outside the text.
            addMouseListener(menu);
        }

        /** Repaint the search highlights (colour tracks "the one you're on" too). */
        void mark() {
            // Removing everything first means repeated calls never stack highlights. Ranges come
            // from TextSearch as start and end offsets, and one that does not fit the text is
            // skipped.
            Highlighter h = text.getHighlighter();
            h.removeAllHighlights();
            if (searchQuery == null) return;
            // The current hit gets the stronger seal colour, all other hits the container shade.
            Color colour = message.id == searchCurrent ? Theme.seal : Theme.sealContainer;
            Highlighter.HighlightPainter painter = new DefaultHighlighter.DefaultHighlightPainter(colour);
            for (int[] r : TextSearch.find(text.getText(), searchQuery)) {
                try { h.addHighlight(r[0], r[1], painter); } catch (javax.swing.text.BadLocationException ignored) {}
            }
        }

        /** A hand-painted round button: a play triangle, or a stop square while on. */
        private JButton roundButton(java.util.function.BooleanSupplier on) {
            // The circle is sized to the smaller side, and the glyph is drawn on a 36-unit grid
            // scaled to it. At a diameter of 36 the stop square is 12 by 12 around the centre, and
            // the triangle runs from 4 left of centre to 8 right of it.
            JButton b = new JButton() {
                @Override protected void paintComponent(Graphics base) {
                    Graphics2D g = (Graphics2D) base.create();
                    Ui.antialias(g);
                    boolean out = message.outgoing;
                    int d = Math.min(getWidth(), getHeight());
                    g.setColor(out ? Theme.onBubbleOut : Theme.accent);
                    // Rollover only brightens the circle; the glyph colour stays the same.
                    if (getModel().isRollover()) g.setColor(g.getColor().brighter());
                    g.fillOval(0, 0, d, d);

                    g.setColor(out ? Theme.bubbleOut : Theme.onAccent);
                    float c = d / 2f, u = d / 36f;   // glyph units on a 36-unit grid
                    if (on.getAsBoolean()) {
                        g.fill(new java.awt.geom.RoundRectangle2D.Float(
                                c - 6 * u, c - 6 * u, 12 * u, 12 * u, 3 * u, 3 * u));
                    } else {
                        java.awt.geom.Path2D.Float t = new java.awt.geom.Path2D.Float();
                        t.moveTo(c - 4 * u, c - 7 * u);
                        t.lineTo(c + 8 * u, c);
                        t.lineTo(c - 4 * u, c + 7 * u);
                        t.closePath();
                        g.fill(t);
                    }
                    g.dispose();
                }
            };
            // All default button painting is off, so only the circle and glyph show; not
            // focusable, so a click does not take focus from the text.
            b.setContentAreaFilled(false);
            b.setBorderPainted(false);
            b.setRolloverEnabled(true);
            b.setFocusable(false);
            return b;
        }

        /**
         * Bubbles without a button return at once. Song cards compare with songPlaying, voice
         * notes with playing, and the tooltip follows the state.
         */
        void updatePlay() {
            if (play == null) return;
            // A message that is both voice and song counts as voice, matching the constructor's
            // branch order.
            boolean song = message.song != null && !message.voice;
            boolean on = (song ? songPlaying : playing) == message.id;
            play.repaint();
            repaint();   // a card's progress ring lives in our paint, not the button's
            play.setToolTipText(song
                    ? (on ? "Playing: open the music window" : "Play in the music window")
                    : (on ? "Stop" : "Play"));
        }

        /**
         * Four layouts: drawing, fixed-height card for song, game and list, voice note card, and
         * wrapped text. Each sets the children's bounds and returns the whole bubble's size.
         * Painting relies on the geometry recorded here, so fit runs before paint.
         */
        Dimension fit(int maxWidth) {
            if (message.drawing != null) return fitDrawing(maxWidth);
            if (songCard() || gameCard() || list != null) {
                // Cards paint their own text, so the text area is shrunk to nothing.
                text.setBounds(0, 0, 0, 0);
                int pad = Ui.s(8), d = Ui.s(36);
                if (play != null) play.setBounds(pad + Ui.s(2), pad + (Ui.s(44) - d) / 2, d, d);
                FontMetrics tf = getFontMetrics(Theme.font(Font.BOLD, 15));
                FontMetrics df = getFontMetrics(Theme.font(Font.PLAIN, 12));
                // Width follows the longer of the title and the detail line; for songs this may
                // start the length render.
                int need = songCard()
                        ? Math.max(tf.stringWidth(message.song.title()),
                            df.stringWidth(songDetail(songSeconds(message))))
                        : gameCard()
                        ? Math.max(tf.stringWidth(game.title), df.stringWidth(game.text))
                        : Math.max(tf.stringWidth(list.title()), df.stringWidth(listLine(list)));
                // The card is at least the base width, plus room for the icon, text and margin.
                // Then it is capped at the maximum card width and finally at maxWidth, so a narrow
                // view wins over the minimum.
                int w = Math.max(Ui.s(236), pad + Ui.s(48) + need + Ui.s(16));
                return new Dimension(Math.min(Math.min(w, Ui.s(320)), maxWidth), Ui.s(44) + 2 * pad);
            }
            if (voiceNote()) {
                text.setBounds(0, 0, 0, 0);   // nothing to draw, the card is the bubble
                int pad = Ui.s(8), d = Ui.s(36);
                // The button is centred in the card's content height.
                play.setBounds(pad, pad + (Ui.s(40) - d) / 2, d, d);
                return new Dimension(Math.min(Ui.s(236), maxWidth), Ui.s(40) + 2 * pad);
            }
            FontMetrics fm = text.getFontMetrics(text.getFont());
            // Extra left room for the button, so text never runs under it.
            int button = play == null ? 0 : Ui.s(30);  // room between the button and the words
            int longest = 0;
            // The -1 limit keeps trailing empty lines, so their zero width still counts.
            for (String line : text.getText().split("\n", -1))
                longest = Math.max(longest, fm.stringWidth(line));
            // Only plain text bubbles get a band, and its height pushes the text down.
            quoteHeight = quoted() ? quoteHeightFor() : 0;
            if (quoteHeight > 0) longest = Math.max(longest, quoteWidth());
            // The width is the longest unwrapped line plus slack, capped by what maxWidth leaves
            // after padding and button, and never below a floor; longer text wraps at the cap.
            int w = Math.max(Ui.s(24), Math.min(longest + Ui.s(3), maxWidth - 2 * PAD_X - button));
            text.setSize(w, Short.MAX_VALUE);  // height only follows a width
            int h = text.getPreferredSize().height + quoteHeight; // quote shifts the words down, never clips them
            text.setBounds(PAD_X + button, PAD_Y + quoteHeight, w, h - quoteHeight);
            if (play != null) {
                int d = Ui.s(28);
                // The small play button is centred on the text block's height, at its left.
                play.setBounds(PAD_X - Ui.s(6), PAD_Y + (h - d) / 2, d, d);
            }
            if (viewOnce != null) {
                Dimension b = viewOnce.getPreferredSize();
                // The view-once button sits below the text, and the bubble widens to fit it if
                // needed.
                viewOnce.setBounds(PAD_X, PAD_Y + h + Ui.s(8), b.width, b.height);
                return new Dimension(Math.max(w, b.width) + 2 * PAD_X, h + Ui.s(8) + b.height + 2 * PAD_Y);
            }
            return new Dimension(w + button + 2 * PAD_X, h + 2 * PAD_Y);
        }

        /** The drawing on top, its caption (if any) below. */
        private Dimension fitDrawing(int maxWidth) {
            // The drawing is a square no wider than the space left inside the padding.
            drawingSize = Math.min(DRAWING, maxWidth - 2 * PAD_X);
            int h = drawingSize;
            // Without a caption the text area is hidden and the bubble is just the square.
            if (text.getText().isEmpty()) {
                text.setBounds(0, 0, 0, 0);
            } else {
                text.setSize(drawingSize, Short.MAX_VALUE);
                int th = text.getPreferredSize().height;
                text.setBounds(PAD_X, PAD_Y + drawingSize + Ui.s(8), drawingSize, th);
                h += Ui.s(8) + th;
            }
            return new Dimension(drawingSize + 2 * PAD_X, h + 2 * PAD_Y);
        }

        @Override
        protected void paintComponent(Graphics base) {
            Graphics2D g = (Graphics2D) base.create();
            Ui.antialias(g);
            // One pixel less in each direction, with the 0.5 offset below, keeps the outline
            // stroke inside the component.
            float w = getWidth() - 1, h = getHeight() - 1;
            boolean out = message.outgoing;
            // The sender-side bottom corner is always tight; the sender-side top corner is tight
            // only when continuing a group. An outgoing bubble after a grouped one has both right
            // corners tight.
            float tl = !out && prevSame ? R_TIGHT : R;
            float tr = out && prevSame ? R_TIGHT : R;
            float bl = !out ? R_TIGHT : R;
            float br = out ? R_TIGHT : R;
            Path2D.Float p = roundRect(0.5f, 0.5f, w, h, tl, tr, br, bl);

            boolean warn = red(message);
            boolean disguised = message.disguised && !warn;
            // A failed send is grey; warnings come before the disguise colour.
            Color fill = message.status == DesktopStore.STATUS_FAILED ? Theme.surfaceHigh :
                    warn ? Theme.dangerContainer :
                    disguised ? Theme.disguiseContainer :
                            out ? Theme.bubbleOut : Theme.bubbleIn;
            g.setColor(fill);
            g.fill(p);
            // Only one outline is drawn, chosen in order: spam (incoming only), view-once,
            // warning, disguise, then the plain incoming stroke. Outgoing plain bubbles get none.
            if (!out && spam.contains(message.id)) {
                g.setColor(Theme.error);
                g.setStroke(new java.awt.BasicStroke(Ui.s(2f)));
                // The thicker stroke is inset by one unit so it is not clipped at the edges.
                g.draw(roundRect(Ui.s(1f), Ui.s(1f), w - Ui.s(1f), h - Ui.s(1f), tl, tr, br, bl));
            } else if (viewOnce != null) {
                g.setColor(Theme.seal);
                g.setStroke(new java.awt.BasicStroke(Ui.s(2f)));
                g.draw(roundRect(Ui.s(1f), Ui.s(1f), w - Ui.s(1f), h - Ui.s(1f), tl, tr, br, bl));
            } else if (warn) {
                g.setColor(Theme.error);   // thin red outline
                g.draw(p);
            } else if (disguised) {
                g.setColor(Theme.disguise);
                g.draw(p);
            } else if (!out) {
                g.setColor(Theme.bubbleInStroke);
                g.draw(p);
            }
            // drawingSize is above zero only after fitDrawing has run.
            if (message.drawing != null && drawingSize > 0)
                DrawingPainter.paint(g, message.drawing, PAD_X, PAD_Y, drawingSize, 1f);
            if (voiceNote()) paintVoice(g);
            if (songCard()) paintSong(g);
            if (gameCard()) paintGame(g);
            if (list != null) paintList(g);
            if (quoteHeight > 0) paintQuote(g);
            g.dispose();
        }

        /** Only plain text bubbles show a reply's quote band across the top. */
        private boolean quoted() {
            // Cards, drawings and voice notes skip the band even when the message is a reply.
            return quote != null && message.drawing == null && !voiceNote()
                    && !songCard() && !gameCard() && list == null;
        }

        /**
         * Italic when the original is missing, bold for the sender's name when found.
         */
        private Font quoteNameFont() { return Theme.font(quote.line() == null ? Font.ITALIC : Font.BOLD, 12.5f); }
        private int quoteWidth() {
            // A missing original measures the placeholder sentence instead of a name and line.
            String name = quote.line() == null ? "Original message not found" : quote.name();
            int w = getFontMetrics(quoteNameFont()).stringWidth(name);
            if (quote.line() != null)
                w = Math.max(w, getFontMetrics(Theme.font(Font.PLAIN, 13.5f)).stringWidth(quote.line()));
            return w + Ui.s(16);
        }
        private int quoteHeightFor() {
            // The name line plus spacing, and a second line when the original is known.
            int h = getFontMetrics(quoteNameFont()).getHeight() + Ui.s(12);
            if (quote.line() != null) h += getFontMetrics(Theme.font(Font.PLAIN, 13.5f)).getHeight();
            return h;
        }

        private void paintQuote(Graphics2D g) {
            // A light band on plain outgoing bubbles, a dark one on everything else.
            boolean out = message.outgoing && !red(message) && !message.disguised;
            boolean found = quote.line() != null;
            int x = PAD_X - Ui.s(6), y = PAD_Y - Ui.s(3);
            int w = getWidth() - 2 * PAD_X + Ui.s(12);
            int h = quoteHeight - Ui.s(6);
            g.setColor(out ? new Color(255, 255, 255, 38) : new Color(0, 0, 0, 20));
            g.fill(new java.awt.geom.RoundRectangle2D.Float(x, y, w, h, Ui.s(10), Ui.s(10)));
            Color bar = !found ? Theme.muted
                    : out ? new Color(0xF2D49A) : Theme.seal;
            g.setColor(bar);
            g.fillRect(x, y + Ui.s(4), Ui.s(3), h - Ui.s(8));

            Color ink = text.getForeground();
            FontMetrics nf = getFontMetrics(quoteNameFont());
            int tx = x + Ui.s(10), ty = y + Ui.s(5) + nf.getAscent();
            g.setFont(quoteNameFont());
            g.setColor(found ? bar : new Color(ink.getRed(), ink.getGreen(), ink.getBlue(), 170));
            g.drawString(found ? quote.name() : "Original message not found", tx, ty);
            if (!found) return;
            g.setFont(Theme.font(Font.PLAIN, 13.5f));
            FontMetrics lf = g.getFontMetrics();
            String line = quote.line();
            int room = w - Ui.s(16);
            // The first step drops two characters and adds an ellipsis; after that each step
            // removes one real character, since the ellipsis is what gets cut. It stops at one
            // character.
            while (lf.stringWidth(line) > room && line.length() > 1)
                line = line.substring(0, line.length() - 2) + "…";
            g.setColor(new Color(ink.getRed(), ink.getGreen(), ink.getBlue(), 200));
            g.drawString(line, tx, ty + nf.getDescent() + lf.getAscent());
        }

        /**
         * A voice bubble only counts as a voice card with a button and no drawing; otherwise it
         * lays out as text.
         */
        private boolean voiceNote() { return message.voice && play != null && message.drawing == null; }
        private boolean songCard() { return message.song != null && !message.voice && play != null; }
        private boolean gameCard() { return game != null && game.card; }

        /** The game card, same anatomy as songs: round icon, two-line leg. */
        private void paintGame(Graphics2D g) {
            boolean out = message.outgoing;
            // Same geometry as fit's card layout, so the icon circle sits where the song button
            // would be.
            int pad = Ui.s(8), d = Ui.s(36), x = pad + Ui.s(2), y = pad + (Ui.s(44) - d) / 2;
            g.setColor(out ? Theme.onBubbleOut : Theme.accent);
            g.fillOval(x, y, d, d);
            Icon icon = Ui.game(out ? Theme.bubbleOut : Theme.onAccent, 20);
            icon.paintIcon(this, g, x + (d - icon.getIconWidth()) / 2, y + (d - icon.getIconHeight()) / 2);
            paintCard(g, x + d + Ui.s(10), game.title, game.text);
        }

        /** The list card: checklist icon, a ring around it once something is done
         *  (the done fraction), then title and tally. */
        private void paintList(Graphics2D g) {
            boolean out = message.outgoing;
            int pad = Ui.s(8), d = Ui.s(36), x = pad + Ui.s(2), y = pad + (Ui.s(44) - d) / 2;
            g.setColor(out ? Theme.onBubbleOut : Theme.accent);
            g.fillOval(x, y, d, d);
            Icon icon = Ui.checklist(out ? Theme.bubbleOut : Theme.onAccent, 20);
            icon.paintIcon(this, g, x + (d - icon.getIconWidth()) / 2, y + (d - icon.getIconHeight()) / 2);
            // The ring appears only once something is done. It starts at 12 o'clock and a negative
            // extent runs clockwise: 2 of 8 done gives an arc of -90 degrees.
            if (list.done() > 0 && list.items() > 0) {
                Color text = out ? Theme.onBubbleOut : Theme.onBubbleIn;
                float cx = x + d / 2f, cy = y + d / 2f, r = d / 2f + Ui.s(3.5f);
                g.setStroke(new java.awt.BasicStroke(Ui.s(2.5f), java.awt.BasicStroke.CAP_ROUND,
                        java.awt.BasicStroke.JOIN_ROUND));
                // A faint full circle is the track, and the arc over it is the done part.
                g.setColor(new Color(text.getRed(), text.getGreen(), text.getBlue(), out ? 64 : 46));
                g.draw(new java.awt.geom.Ellipse2D.Float(cx - r, cy - r, 2 * r, 2 * r));
                g.setColor(out ? Theme.onBubbleOut : Theme.accent);
                g.draw(new java.awt.geom.Arc2D.Float(cx - r, cy - r, 2 * r, 2 * r, 90,
                        -360f * list.done() / list.items(), java.awt.geom.Arc2D.OPEN));
            }
            paintCard(g, x + d + Ui.s(10), list.title(), listLine(list));
        }

        private String songDetail(int seconds) {
            String style = message.song.style().label;
            // -1 seconds shows the style alone, so the card never shows a made-up length.
            return seconds < 0 ? style : style + " · " + Waveform.clock(seconds * 1000L);
        }

        /** The music button plus a two-line leg: title, then "style · 0:52", and while
         *  playing the elapsed time, moving with the ring. */
        private void paintSong(Graphics2D g) {
            boolean out = message.outgoing;
            Color text = out ? Theme.onBubbleOut : Theme.onBubbleIn;
            int seconds = songSeconds(message);
            // -1 when this card is not playing or no progress supplier is set, and then no ring is
            // drawn.
            double p = songPlaying == message.id && songProgress != null
                    ? Math.max(0, Math.min(1, songProgress.getAsDouble())) : -1;
            if (p >= 0) {
                // Progress ring around the button, filling clockwise from 12 o'clock.
                float cx = play.getX() + play.getWidth() / 2f,
                        cy = play.getY() + play.getHeight() / 2f;
                float r = play.getWidth() / 2f + Ui.s(3.5f);
                g.setStroke(new java.awt.BasicStroke(Ui.s(2.5f), java.awt.BasicStroke.CAP_ROUND,
                        java.awt.BasicStroke.JOIN_ROUND));
                g.setColor(new Color(text.getRed(), text.getGreen(), text.getBlue(), out ? 64 : 46));
                g.draw(new java.awt.geom.Ellipse2D.Float(cx - r, cy - r, 2 * r, 2 * r));
                g.setColor(out ? Theme.onBubbleOut : Theme.accent);
                g.draw(new java.awt.geom.Arc2D.Float(cx - r, cy - r, 2 * r, 2 * r, 90,
                        (float) (-360 * p), java.awt.geom.Arc2D.OPEN));
            }
            // While playing this is elapsed whole seconds, so p 0.5 of a 52-second song gives 26;
            // otherwise the total, or -1, which hides the time.
            int shown = p >= 0 && seconds > 0 ? (int) Math.round(p * seconds) : seconds;
            paintCard(g, play.getX() + play.getWidth() + Ui.s(10),
                    message.song.title(), songDetail(shown));
        }

        /** Two vertically centred lines after the icon: bold title over a smaller detail line. */
        private void paintCard(Graphics2D g, float left, String title, String line) {
            boolean out = message.outgoing;
            Color text = out ? Theme.onBubbleOut : Theme.onBubbleIn;
            // The right margin both lines are cut to.
            float right = getWidth() - Ui.s(12);
            Font tfont = Theme.font(Font.BOLD, 15), dfont = Theme.font(Font.PLAIN, 12);
            FontMetrics tf = g.getFontMetrics(tfont), df = g.getFontMetrics(dfont);
            float gap = Ui.s(2f);
            // The two lines and their gap form one block, centred vertically in the card.
            float block = tf.getAscent() + tf.getDescent() + gap + df.getAscent() + df.getDescent();
            float top = getHeight() / 2f - block / 2;
            g.setFont(tfont);
            g.setColor(text);
            g.drawString(fitted(title, tf, right - left), left, top + tf.getAscent());
            g.setFont(dfont);
            g.setColor(out ? new Color(text.getRed(), text.getGreen(), text.getBlue(), 217)
                    : Theme.muted);
            g.drawString(fitted(line, df, right - left), left,
                    top + tf.getAscent() + tf.getDescent() + gap + df.getAscent());
        }

        /**
         * Drops one character at a time until the text plus an ellipsis fits, keeping at least one
         * character even if it still overflows.
         */
        private static String fitted(String s, FontMetrics fm, float width) {
            if (fm.stringWidth(s) <= width) return s;
            String t = s;
            while (t.length() > 1 && fm.stringWidth(t + "…") > width) t = t.substring(0, t.length() - 1);
            return t + "…";
        }

        /** Button, bars and clock: a row of rounded pills that fill as the note plays. */
        private void paintVoice(Graphics2D g) {
            boolean out = message.outgoing;
            // May return the placeholder and start a decode; the next repaint shows the real bars.
            VoiceShape shape = voiceShape(message);
            float progress = 0;
            boolean on = playing == message.id;
            // For example 2000 ms into a 4000 ms note gives 0.5, so bars whose centre (i + 0.5) /
            // 32 is at most 0.5, indices 0 to 15, fill.
            if (on && shape.durationMs() > 0)
                progress = Math.min(1f, (float) (System.currentTimeMillis() - playingSince) / shape.durationMs());
            // The clock counts up while playing and otherwise shows the total length.
            String clock = Waveform.clock(on ? (long) (progress * shape.durationMs()) : shape.durationMs());

            g.setFont(Theme.font(Font.PLAIN, 12));
            FontMetrics fm = g.getFontMetrics();
            float cy = getHeight() / 2f, right = getWidth() - Ui.s(12);
            float left = play.getX() + play.getWidth() + Ui.s(10);
            // Room for a "0:00"-wide clock is reserved, so the bars end before it.
            float barsRight = right - fm.stringWidth("0:00") - Ui.s(10);
            float[] bars = shape.bars();
            int n = bars.length;
            // The bars share the remaining width equally after n - 1 gaps.
            float gap = Ui.s(2f), w = (barsRight - left - gap * (n - 1)) / n;
            float maxH = Ui.s(26f), minH = Ui.s(3f);
            Color text = out ? Theme.onBubbleOut : Theme.onBubbleIn;
            Color off = new Color(text.getRed(), text.getGreen(), text.getBlue(), out ? 102 : 71);
            Color done = out ? Theme.onBubbleOut : Theme.accent;
            for (int i = 0; i < n; i++) {
                // Quiet stretches still show as a minimum-height pill.
                float h = Math.max(minH, bars[i] * maxH);
                g.setColor((i + .5f) / n <= progress ? done : off);
                g.fill(new java.awt.geom.RoundRectangle2D.Float(
                        left + i * (w + gap), cy - h / 2, w, h, w, w));
            }
            g.setColor(out ? new Color(text.getRed(), text.getGreen(), text.getBlue(), 217) : Theme.muted);
            // The clock is right-aligned and vertically centred.
            g.drawString(clock, right - fm.stringWidth(clock), cy + (fm.getAscent() - fm.getDescent()) / 2f);
        }
    }

    /** A rounded rect where each corner gets its own radius. */
    static Path2D.Float roundRect(float x, float y, float w, float h, float tl, float tr, float br, float bl) {
        // Traced clockwise from the top-left, with a quadratic curve at each corner whose control
        // point is the corner itself; a zero radius leaves a sharp corner.
        Path2D.Float p = new Path2D.Float();
        p.moveTo(x + tl, y);
        p.lineTo(x + w - tr, y);
        p.quadTo(x + w, y, x + w, y + tr);
        p.lineTo(x + w, y + h - br);
        p.quadTo(x + w, y + h, x + w - br, y + h);
        p.lineTo(x + bl, y + h);
        p.quadTo(x, y + h, x, y + h - bl);
        p.lineTo(x, y + tl);
        p.quadTo(x, y, x + tl, y);
        p.closePath();
        return p;
    }

    /** The secret inside a view-once message, or null. */
    static Secret secretOf(DesktopStore.Message m) {
        // Any parse failure gives null, so malformed view-once data is shown and grouped like an
        // ordinary message.
        if (!Attachment.isSecret(m.attachment)) return null;
        try {
            return Attachment.parse(m.attachment).secret();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
