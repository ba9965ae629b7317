/*
 * The Swing panel for one conversation. The constructor builds the panel top to bottom: header,
 * notices, search bar, the scrolling message column and the composer. It ends with a first
 * reload() and a background load of the stored draft. reload() collects everything from the store
 * and engine on a background thread through Ui.bg, and applies the result on the event thread. It
 * then calls showStatus, which derives the readable, compressedPlain, disguised and sharing flags.
 * Those flags then steer showBanner, updateSmsHint and sendCurrent, and most buttons go through
 * run(), which does its work in the background and then reloads.
 */
package nl.norlavo.wisp.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

import nl.norlavo.wisp.desktop.DesktopLists;
import nl.norlavo.wisp.desktop.DesktopStore;
import nl.norlavo.wisp.desktop.Spam;
import nl.norlavo.wisp.desktop.WispDesktop;
import nl.norlavo.wisp.desktop.voice.Player;
import nl.norlavo.wisp.desktop.voice.Voice;
import nl.norlavo.wisp.engine.Arriving;
import nl.norlavo.wisp.engine.ChatRefs;
import nl.norlavo.wisp.engine.ChatView;
import nl.norlavo.wisp.engine.ContactStatus;
import nl.norlavo.wisp.engine.Disappearing;
import nl.norlavo.wisp.engine.Disguise;
import nl.norlavo.wisp.engine.PasswordHint;
import nl.norlavo.wisp.engine.PendingAutomatic;
import nl.norlavo.wisp.engine.Reactions;
import nl.norlavo.wisp.engine.Reply;
import nl.norlavo.wisp.engine.Secret;
import nl.norlavo.wisp.engine.WispEngine;
import nl.norlavo.wisp.game.GameText;
import nl.norlavo.wisp.search.TextSearch;

/** A conversation with one number: header with the lock state, the messages, and the composer. */
final class ThreadPanel extends JPanel {

  private final WispDesktop wisp;
  /**
   * The conversation key handed to every store, engine and dialog call; other numbers of the same
   * contact come from wisp.sameNumber(address).
   */
  private final String address;
  /**
   * Called when this conversation is deleted from here, either from the menu or by blocking with
   * delete, so the host can drop the panel.
   */
  private final Runnable onClosed;

  private final JLabel avatar = new JLabel();
  private final JLabel name =
      Ui.label("", java.awt.Font.BOLD, 18, Theme.onBg);

  private final JLabel number =
      Ui.label("", java.awt.Font.PLAIN, 15, Theme.muted);
  private final JLabel security =
      Ui.label("", java.awt.Font.PLAIN, 13, Theme.muted);

  private final JPanel banner = new RoundPanel(Theme.sealContainer);
  private final JLabel bannerText = new JLabel();
  private final JPanel bannerButtons =
      new JPanel(new FlowLayout(FlowLayout.RIGHT, Ui.s(6), Ui.s(0)));

  /**
   * Renders the loaded messages; its callbacks, set in the constructor, route clicks back into
   * this panel.
   */
  private final MessagesView messages;
  private final javax.swing.JScrollPane scroll;
  private final JButton earlier = new JButton("Load earlier messages");
  /**
   * Page size for history: limit starts at one page and each "Load earlier" click adds another, so
   * 300, then 600, then 900.
   */
  private static final int PAGE = 300;
  /**
   * How many of the newest messages reload asks the store for. Search and quote jumps also raise
   * it, so their target falls inside the loaded window.
   */
  private int limit = PAGE;

  /**
   * Paints its own prompt while empty; showStatus and reload set its hint text and colour.
   */
  private final HintArea input = new HintArea();
  private final JLabel smsHint = Ui.label("", java.awt.Font.PLAIN, 12, Theme.muted);
  private final JLabel receiving =
      Ui.label("", java.awt.Font.PLAIN, 12, Theme.muted);
  private final JLabel sendingSetup =
      Ui.label("", java.awt.Font.PLAIN, 12, Theme.muted);

  // Setup through another app: these come from the engine on every reload.
  /** Our shared setup is out: waiting for their answer from the other app. */
  private volatile boolean sharedSetupOut;
  /** We answered a shared setup: waiting for their first message. */
  private volatile boolean sharedAnswered;
  /** A shared setup ran out before their answer came. */
  private volatile boolean sharedExpired;

  /** They started setting up through another app rather than in person. */
  private volatile boolean theyShare;

  /**
   * Shown whenever something is arriving in pieces; asks for confirmation before the engine stops
   * requesting the rest.
   */
  private final JButton stopWaiting = new JButton("Stop waiting");
  /**
   * Shown only once the first arriving item has used MAX_RESEND_REQUESTS requests; each click asks
   * once more, with no confirmation.
   */
  private final JButton askAgain = new JButton("Ask again");

  private final JButton send = new JButton("Send");
  private final JButton mic = new JButton();
  private final JButton pen = new JButton();
  private final JButton gameButton = new JButton();
  /**
   * The voice note player in use, or null; togglePlay and stopPlaying keep it and playingId in
   * step.
   */
  private Player player;
  /**
   * Id of the voice note being played, -1 for none; the background decode compares against it to
   * drop results that are no longer wanted.
   */
  private long playingId = -1;

  /** Opens the music dialog. */
  private final JButton musicButton = new JButton("\u266a");

  /** Whether games and music show in the overflow menu. */
  private boolean gamesInMenu, musicInMenu;

  /** One button for everything that can be attached. */
  private final JButton attach = new JButton("+");
  /**
   * Copied from the latest reload; they decide whether the attach popup offers Game and Song
   * entries.
   */
  private boolean gamesHere, musicHere;
  /**
   * Display name from the latest reload. It stays empty until the first reload completes, so
   * several messages fall back to the address while it is empty.
   */
  private String theirName = "";


  /** "Looks like a password" with a way to send the same text as a secret. */
  private final JPanel passwordHint = new JPanel(new FlowLayout(FlowLayout.LEFT, Ui.s(8), 0));

  /** What you're about to reply to, with a way to drop it: a reply is offered, not imposed. */
  private final JPanel replyBar = new JPanel(new FlowLayout(FlowLayout.LEFT, Ui.s(8), 0));
  private final JLabel replyLabel = new JLabel();
  /**
   * Reference of the message being replied to, computed in the background by startReply; non-null
   * means reply mode, which also changes the text count in updateSmsHint.
   */
  private byte[] replyRef;

  /** What the hint was dismissed for: typing more brings it back. */
  private String passwordHintDismissed;

  /**
   * Set by reload from the blocked flag, before showStatus runs, so showBanner sees this reload's
   * value.
   */
  private boolean blocked;
  /**
   * True when any incoming plain text in view was judged likely spam; reload sets it before
   * showStatus, and showBanner uses it to pick the spam banner.
   */
  private boolean potentialSpam;
  /**
   * An encrypted, confirmed chat with readable mode on: texts go out compressed but not encrypted.
   * showStatus derives it; the banner, hint and send path read it.
   */
  private boolean readable;

  /** Refreshes the status line while disguised, for the minutes left. */
  private javax.swing.Timer disguiseTick;

  /** A plain chat whose texts go out compressed. */
  private boolean compressedPlain;

  /**
   * True while disguise time is left for this encrypted chat; showStatus recomputes it on each
   * call.
   */
  private boolean disguised;
  /**
   * Set by showStatus; while true the Send button becomes Copy and sendCurrent hands texts to
   * sendShared instead of the SMS path.
   */
  private boolean sharing;
  private boolean shareDisguised;
  /**
   * The last loaded ContactStatus. It is null until the first reload completes, which is why
   * updateSmsHint, attachmentsHere, meantFor and sendCurrent check for null.
   */
  private ContactStatus status;
  /**
   * Kept in a field so the constructor and removeNotify pass the same Runnable object; writing
   * this::musicChanged twice would create two separate objects.
   */
  private final Runnable musicChanged = this::musicChanged;

  /**
   * Runs the view update through invokeLater, so it lands on the event thread whatever thread the
   * music listener fires on.
   */
  private void musicChanged() {
    SwingUtilities.invokeLater(() -> messages.setSongPlaying(wisp.music.playingMessage()));
  }

  private final GameCards gameCards = new GameCards();


  /**
   * Built in the constructor because it needs this panel, a live name supplier and a callback to
   * reload; the game button, game cards and attach popup all route through it.
   */
  private final ChatGames chatGames;
  /**
   * Games for this chat from the latest reload; when games are off here, the list holds only the
   * invitations that came in meanwhile.
   */
  private List<nl.norlavo.wisp.game.Game> games = new ArrayList<>();

  /**
   * Pending automatic sends from the latest reload; showStatus passes them to ChatView.of to pick
   * the label and banner.
   */
  private List<PendingAutomatic> pending = new ArrayList<>();
  /**
   * True makes the next reload jump to the newest message whatever the scroll position. It starts
   * true and is set again after sending, pasting, drawing and recording.
   */
  private boolean firstLoad = true;

  /**
   * Field initializers run before this body wherever they stand in the file, so searchBar,
   * shareRow and the other components already exist here.
   */
  ThreadPanel(WispDesktop wisp, String address, Runnable onClosed) {
    super(new BorderLayout());
    this.wisp = wisp;
    this.address = address;
    this.onClosed = onClosed;
    setBackground(Theme.bg);

    // Header: avatar, name and number on one line, lock state under it.
    JPanel header = new JPanel(new BorderLayout(Ui.s(12), Ui.s(0)));
    header.setBackground(Theme.bg);
    header.setBorder(
        new CompoundBorder(
            new MatteBorder(0, 0, 1, 0, Theme.divider), Ui.pad(12, 18, 12, 12)));
    JPanel who = new JPanel();
    who.setOpaque(false);
    who.setLayout(new javax.swing.BoxLayout(who, javax.swing.BoxLayout.Y_AXIS));
    JPanel nameRow = new JPanel();
    nameRow.setOpaque(false);
    nameRow.setLayout(new javax.swing.BoxLayout(nameRow, javax.swing.BoxLayout.X_AXIS));
    nameRow.setAlignmentX(LEFT_ALIGNMENT);
    nameRow.add(name);
    nameRow.add(Box.createHorizontalStrut(Ui.s(10)));
    nameRow.add(number);
    who.add(nameRow);
    who.add(Box.createVerticalStrut(Ui.s(2)));
    who.add(security);
    // The lock line opens the security screen.
    security.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
    security.setIconTextGap(Ui.s(6));
    security.addMouseListener(
        new java.awt.event.MouseAdapter() {
          @Override
          public void mouseClicked(java.awt.event.MouseEvent e) {
            openSecurity();
          }
        });
    header.add(avatar, BorderLayout.WEST);
    header.add(who, BorderLayout.CENTER);
    // The overflow menu; showMenu builds its items fresh on every click, so the Block/Unblock
    // label and the games and music entries follow the latest reload.
    JButton more = new JButton("\u22ef");
    more.putClientProperty("JButton.buttonType", "toolBarButton");
    more.setFont(Theme.font(Font.BOLD, 20));
    more.addActionListener(e -> showMenu(more));
    JButton find = new JButton(Ui.magnifier(Theme.onBg, 20));
    find.putClientProperty("JButton.buttonType", "toolBarButton");
    find.setToolTipText("Search in this chat (Ctrl+F)");
    find.addActionListener(e -> openSearch());
    // Given name::getText rather than the current text, so it reads the header name when it needs
    // it, after reloads have filled it in.
    chatGames = new ChatGames(wisp, address, this, name::getText, this::reload);
    gameButton.setIcon(Ui.game(Theme.onBg, 20));
    gameButton.putClientProperty("JButton.buttonType", "toolBarButton");
    gameButton.setToolTipText("Games");
    gameButton.addActionListener(e -> chatGames.menu(gameButton, games));
    // Hidden here and again on every reload; games are reached through the attach popup and the
    // game cards.
    gameButton.setVisible(false);

    musicButton.putClientProperty("JButton.buttonType", "toolBarButton");
    musicButton.setFont(Theme.font(Font.BOLD, 19));
    musicButton.setToolTipText("Music");
    musicButton.addActionListener(e -> openMusic());
    // Hidden here and again on every reload; songs are reached through the attach popup and the
    // song bubbles.
    musicButton.setVisible(false);
    javax.swing.JPanel actions = new javax.swing.JPanel(new FlowLayout(FlowLayout.RIGHT, Ui.s(2), 0));
    actions.setOpaque(false);
    actions.add(gameButton);
    actions.add(musicButton);
    actions.add(find);
    actions.add(more);
    header.add(actions, BorderLayout.EAST);
    // Ctrl+F opens the search while focus is anywhere in the chat.
    getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW)
        .put(javax.swing.KeyStroke.getKeyStroke(
            java.awt.event.KeyEvent.VK_F, java.awt.event.InputEvent.CTRL_DOWN_MASK), "search");
    getActionMap().put("search", new javax.swing.AbstractAction() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent e) {
        openSearch();
      }
    });

    // Banner (pending automatic, key change), in a padded wrapper.
    banner.setLayout(new BorderLayout(Ui.s(8), Ui.s(6)));
    banner.setBorder(Ui.pad(12, 16, 8, 10));
    bannerText.setForeground(Theme.onSealContainer);
    bannerText.setFont(Theme.font(Font.PLAIN, 14));
    bannerButtons.setOpaque(false);
    banner.add(bannerText, BorderLayout.CENTER);
    banner.add(bannerButtons, BorderLayout.SOUTH);
    javax.swing.JPanel bannerWrap = new javax.swing.JPanel(new BorderLayout());
    bannerWrap.setOpaque(false);
    bannerWrap.setBorder(Ui.pad(10, 14, 0, 14));
    bannerWrap.add(banner);
    // Starts hidden; setBanner shows it only for a non-null text.
    banner.setVisible(false);

    JPanel top = new JPanel(new BorderLayout());
    top.setOpaque(false);
    top.add(header, BorderLayout.NORTH);
    // The banner and the game cards stack as notices under the header.
    javax.swing.JPanel notices = new javax.swing.JPanel(new BorderLayout());
    notices.setOpaque(false);
    notices.add(bannerWrap, BorderLayout.NORTH);
    notices.add(gameCards, BorderLayout.CENTER);
    top.add(notices, BorderLayout.CENTER);
    // buildSearchBar fills and returns the searchBar field, hidden until openSearch.
    top.add(buildSearchBar(), BorderLayout.SOUTH);
    add(top, BorderLayout.NORTH);

    // The MessagesView callbacks, in order: delete, voice play, drawing viewer, song, secret. Play
    // is null when Voice.available() is false; opening a song first stops any voice note.
    messages = new MessagesView(this::confirmDelete,
        Voice.available() ? this::togglePlay : null,
        m -> new DrawingViewer(SwingUtilities.getWindowAncestor(this), m.drawing).setVisible(true),
        m -> { stopPlaying(); MusicDialog.open(SwingUtilities.getWindowAncestor(this), wisp, address, m.song, m.id); },
        this::openSecret);
    // Loads and parses a stored voice note for the view; a missing note or any failure to read or
    // parse returns null.
    messages.setVoiceSource(id -> {
      try {
        byte[] stored = wisp.store.voice(id);
        return stored == null ? null : nl.norlavo.wisp.voice.VoiceNote.parse(stored);
      } catch (Exception e) {
        return null;
      }
    });
    // Shows how far the playing song is.
    messages.setSongProgress(wisp.music::progress);
    messages.setReplyActions(this::startReply, this::react, this::goToQuoted, this::reactionsClicked);
    // A game link opens only a game whose kind is in the latest reload's games list; any other
    // kind is ignored.
    messages.setOnOpenGame(kind -> {
      if (games.stream().anyMatch(g -> g.kind == kind)) chatGames.open(kind);
    });
    messages.setOnOpenList(id -> ListDialog.open(SwingUtilities.getWindowAncestor(this), wisp, address, theirName, id));
    // The disguise line in the chat offers to disguise our texts too.
    messages.setOnDisguiseLine(this::disguiseFromLine);
    messages.setOnInPersonLine(() -> new InPersonDialog(SwingUtilities.getWindowAncestor(this), wisp, address, wisp.nameOf(address), wisp::changed).setVisible(true));
    // Added here and removed in removeNotify, so a closed chat stops reacting to music changes.
    wisp.music.addListener(musicChanged);

    javax.swing.JPanel column = new javax.swing.JPanel(new BorderLayout());
    column.setBackground(Theme.bg);
    JPanel earlierWrap = new JPanel(new FlowLayout(FlowLayout.CENTER));
    earlierWrap.setOpaque(false);
    earlier.putClientProperty("JButton.buttonType", "borderless");
    // Adds one page and reloads: at limit 300 the click loads the newest 600.
    earlier.addActionListener(e -> { limit += PAGE; reload(); });
    earlierWrap.add(earlier);
    earlier.setVisible(false);
    column.add(earlierWrap, BorderLayout.NORTH);
    column.add(messages, BorderLayout.CENTER);

    scroll = new javax.swing.JScrollPane(column,
        javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scroll.setBorder(null);
    scroll.getViewport().setBackground(Theme.bg);
    scroll.getVerticalScrollBar().setUnitIncrement(Ui.s(24));
    // Keeps the view on the latest message across size changes while the reader was at
    // the bottom. `pinned` is only refreshed on a plain scroll (or steady size), so a
    // resize is not mistaken for the reader scrolling up.
    javax.swing.JViewport viewport = scroll.getViewport();
    // Single-element arrays so the listener lambda can update them: pinned says the reader was at
    // the bottom, and sizes holds the last extent and view size.
    final boolean[] pinned = {true};
    final Dimension[] sizes = {null, null};
    viewport.addChangeListener(e -> {
      final javax.swing.JScrollBar bar = scroll.getVerticalScrollBar();
      Dimension extent = viewport.getExtentSize(), view = viewport.getViewSize();
      // The first event only records the sizes; a change counts as a resize only once there is an
      // earlier size to compare with.
      boolean resized = sizes[0] != null
          && (!extent.equals(sizes[0]) || !view.equals(sizes[1]));
      if (resized && pinned[0]) {
        // Deferred to after the current event, when the scroll bar range matches the new size;
        // pinned stays as it was across the resize.
        SwingUtilities.invokeLater(() -> bar.setValue(bar.getMaximum()));
      } else {
        // Within 40 pixels of the end counts as the bottom: value 960, visible 400 and maximum
        // 1400 give 1360 >= 1360, so pinned.
        pinned[0] = bar.getValue() + bar.getVisibleAmount() >= bar.getMaximum() - 40;
      }
      sizes[0] = extent;
      sizes[1] = view;
    });
    add(scroll, BorderLayout.CENTER);

    // Compose: multi-line field, Enter to send, Shift+Enter for a line break.
    JPanel composer = new JPanel(new BorderLayout(Ui.s(10), Ui.s(0)));
    composer.setBackground(Theme.bg);
    composer.setBorder(Ui.pad(8, 14, 14, 14));
    input.setLineWrap(true);
    input.setWrapStyleWord(true);
    input.setFont(Theme.font(Font.PLAIN, 15.5f));
    input.setBorder(Ui.pad(9, 14, 9, 14));
    input.addKeyListener(new java.awt.event.KeyAdapter() {
      @Override
      public void keyPressed(java.awt.event.KeyEvent e) {
        // Enter is consumed so the text area doesn't insert a newline; with Shift held the event
        // passes through and the area adds the line break.
        if (e.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER && !e.isShiftDown()) {
          e.consume();
          sendCurrent();
        }
      }

      @Override
      public void keyReleased(java.awt.event.KeyEvent e) {
        // Updated on key release because keyPressed fires before the text changes; the count,
        // button and password hint then reflect what is typed.
        updateSmsHint();
        updateSendButton();
      }
    });
    JScrollPane inputScroll = new JScrollPane(input);
    inputScroll.setBorder(BorderFactory.createLineBorder(Theme.divider, 1, true));
    inputScroll.putClientProperty("JComponent.roundRect", true);
    inputScroll.setPreferredSize(Ui.dim(100, 44));
    send.putClientProperty("JButton.buttonType", "default");
    // Kept out of the root pane's default button, which would otherwise also take Enter presses.
    send.setDefaultCapable(false);
    send.setBackground(Theme.accent);
    send.setForeground(Theme.onAccent);
    send.setFont(Theme.font(Font.BOLD, 14.5f));
    send.setPreferredSize(Ui.dim(84, 44));
    send.addActionListener(e -> sendCurrent());
    mic.setIcon(Ui.mic(Theme.onAccent, 22));
    mic.setToolTipText("Record a voice note");
    mic.putClientProperty("JButton.buttonType", "default");
    mic.setDefaultCapable(false);
    mic.setBackground(Theme.accent);
    mic.setPreferredSize(Ui.dim(56, 44));
    // Hidden until updateSendButton shows it in place of Send, when the field is empty and voice
    // notes are available and allowed.
    mic.setVisible(false);
    mic.addActionListener(e -> recordVoice());
    pen.setIcon(Ui.pen(Theme.onAccent, 22));
    pen.setToolTipText("Draw something");
    pen.putClientProperty("JButton.buttonType", "default");
    pen.setDefaultCapable(false);
    pen.setBackground(Theme.accent);
    pen.setPreferredSize(Ui.dim(56, 44));
    pen.setVisible(false);
    pen.addActionListener(e -> draw());

    // Holds mic and send side by side; updateSendButton keeps exactly one of them visible.
    javax.swing.JPanel sendSlot = new javax.swing.JPanel(new FlowLayout(FlowLayout.RIGHT, Ui.s(8), 0));
    sendSlot.setOpaque(false);
    sendSlot.add(mic);
    sendSlot.add(send);

    attach.putClientProperty("JButton.buttonType", "toolBarButton");
    attach.setFont(Theme.font(Font.BOLD, 24));
    attach.setForeground(Theme.accent);
    attach.setToolTipText("Attach a drawing, voice note, secret, game or song");
    attach.setVisible(false);
    attach.addActionListener(e -> showAttach());
    javax.swing.JPanel attachSlot = new javax.swing.JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    attachSlot.setOpaque(false);
    attachSlot.setBorder(Ui.pad(0, 0, 0, 8));
    attachSlot.add(attach);

    // A quiet line, an escape hatch that earns one click, and a way to clear it.
    JLabel hintText = new JLabel("Looks like a password");
    hintText.setFont(Theme.font(Font.PLAIN, 13));
    hintText.setForeground(Theme.onBg);
    JButton asSecret = new JButton("Send as secret");
    asSecret.putClientProperty("JButton.buttonType", "borderless");
    asSecret.setForeground(Theme.seal);
    asSecret.setFont(Theme.font(Font.BOLD, 13));
    // Takes the stripped typed text, clears the field and hands the text to SecretDialog, so it
    // does not also go out as a normal message.
    asSecret.addActionListener(e -> {
      String typed = input.getText().strip();
      input.setText("");
      SecretDialog.send(
          SwingUtilities.getWindowAncestor(ThreadPanel.this), wisp, address, typed);
    });
    JButton hideHint = new JButton("\u2715");
    hideHint.putClientProperty("JButton.buttonType", "borderless");
    hideHint.setForeground(Theme.muted);
    hideHint.setToolTipText("Hide this hint");
    hideHint.addActionListener(e -> {
      // Remembers the exact stripped text it was dismissed for; updatePasswordHint keeps it hidden
      // only while the field still holds that text.
      passwordHintDismissed = input.getText().strip();
      updatePasswordHint();
    });
    passwordHint.setOpaque(false);
    passwordHint.add(hintText);
    passwordHint.add(asSecret);
    passwordHint.add(hideHint);
    passwordHint.setVisible(false);

    JPanel hintRow = new JPanel(new FlowLayout(FlowLayout.LEFT, Ui.s(4), Ui.s(0)));
    hintRow.setOpaque(false);
    hintRow.add(sendingSetup);
    hintRow.add(receiving);

    stopWaiting.putClientProperty("JButton.buttonType", "borderless");
    stopWaiting.setForeground(Theme.accent);
    stopWaiting.setFont(Theme.font(Font.BOLD, 12));
    stopWaiting.setVisible(false);
    // The engine call runs only after OK, through run(), so the chat reloads and the arriving line
    // updates.
    stopWaiting.addActionListener(e -> {
      if (JOptionPane.showConfirmDialog(this,
              "<html>Hibbem stops asking for the missing pieces. Each request costs a text"
                      + " and makes the other phone send the pieces again.<br>If they still"
                      + " arrive, the message shows up anyway.</html>", "Stop waiting?",
              JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
        run(() -> wisp.engine.stopWaiting(address));
      }
    });
    // After a few automatic requests Hibbem asks no longer, by itself. Asking is
    // deliberate from here, and each one costs a text.
    askAgain.putClientProperty("JButton.buttonType", "borderless");
    askAgain.setForeground(Theme.accent);
    askAgain.setFont(Theme.font(Font.BOLD, 12));
    askAgain.setVisible(false);
    // No confirmation here: the explanation sits in the arriving line, and run() reloads
    // afterwards.
    askAgain.addActionListener(e -> run(() -> wisp.engine.askAgain(address)));
    hintRow.add(askAgain);
    hintRow.add(stopWaiting);
    hintRow.add(smsHint);
    javax.swing.JPanel north = new javax.swing.JPanel();
    north.setOpaque(false);
    north.setLayout(new javax.swing.BoxLayout(north, javax.swing.BoxLayout.Y_AXIS));
    passwordHint.setAlignmentX(LEFT_ALIGNMENT);
    hintRow.setAlignmentX(LEFT_ALIGNMENT);
    replyBar.setOpaque(false);
    replyLabel.setFont(Theme.font(java.awt.Font.PLAIN, 13));
    replyLabel.setForeground(Theme.muted);
    JButton cancelReply = new JButton("\u2715");
    cancelReply.putClientProperty("JButton.buttonType", "borderless");
    cancelReply.setForeground(Theme.muted);
    cancelReply.setToolTipText("Don't reply");
    cancelReply.addActionListener(e -> endReply());
    replyBar.add(replyLabel);
    replyBar.add(cancelReply);
    replyBar.setVisible(false);
    replyBar.setAlignmentX(LEFT_ALIGNMENT);
    // Must run before shareRow is added below. It also replaces the field's paste action, so
    // Ctrl+V works while sharing.
    buildShareRow();
    north.add(shareRow);
    north.add(replyBar);
    north.add(passwordHint);
    north.add(hintRow);
    composer.add(north, BorderLayout.NORTH);
    composer.add(attachSlot, BorderLayout.WEST);
    composer.add(inputScroll, BorderLayout.CENTER);
    composer.add(sendSlot, BorderLayout.EAST);
    add(composer, BorderLayout.SOUTH);

    // The first reload starts before the draft loads; both run in the background and their results
    // come back separately.
    reload();
    // A draft survives restarts and moving between chats.
    Ui.bg(() -> wisp.draft(address), draft -> {
      // The stored draft is applied only if nothing was typed meanwhile; draftReady turns true
      // either way, and only from then on do saves write back.
      if (draft != null && input.getText().isEmpty()) {
        input.setText(draft);
        updateSmsHint();
        updateSendButton();
      }
      draftReady = true;
    }, this);
  }

  // ------------------------------------------------------------------ search

  private final JPanel searchBar = new JPanel(new BorderLayout(Ui.s(8), 0));
  private final JTextField searchField = new JTextField();
  private final JLabel searchCount = Ui.label("", java.awt.Font.PLAIN, 13, Theme.muted);
  /**
   * Prepared index of the whole visible history; null while the bar is closed or the index is
   * still being built.
   */
  private TextSearch.Prepared searchable;
  /**
   * Matching message ids from TextSearch, oldest first: hit = size - 1 is the newest and step(-1)
   * moves to older ones.
   */
  private List<Long> hits = List.of();
  private int hit = -1;
  /** Opening a result outside the loaded window widens the window and lands here afterwards. */
  private long scrollTo = -1;

  /**
   * Every document change re-runs search. Enter steps to an older hit, Shift+Enter to a newer one,
   * and Escape closes the bar.
   */
  private JPanel buildSearchBar() {
    searchBar.setBackground(Theme.bg);
    searchBar.setBorder(new CompoundBorder(
        new MatteBorder(0, 0, 1, 0, Theme.divider), Ui.pad(8, 18, 8, 12)));
    searchField.putClientProperty("JTextField.placeholderText", "Search in this chat");
    searchField.setFont(Theme.font(java.awt.Font.PLAIN, 14.5f));
    searchField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
      @Override public void insertUpdate(javax.swing.event.DocumentEvent e) { search(); }
      @Override public void removeUpdate(javax.swing.event.DocumentEvent e) { search(); }
      @Override public void changedUpdate(javax.swing.event.DocumentEvent e) { search(); }
    });
    searchField.addKeyListener(new java.awt.event.KeyAdapter() {
      @Override
      public void keyPressed(java.awt.event.KeyEvent e) {
        if (e.getKeyCode() == java.awt.event.KeyEvent.VK_ESCAPE) closeSearch();
        else if (e.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER)
          step(e.isShiftDown() ? 1 : -1);
      }
    });
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, Ui.s(4), 0));
    buttons.setOpaque(false);
    buttons.add(searchCount);
    buttons.add(searchButton("\u25B2", "Older (Enter)", () -> step(-1)));
    buttons.add(searchButton("\u25BC", "Newer (Shift+Enter)", () -> step(1)));
    buttons.add(searchButton("\u2715", "Close (Esc)", this::closeSearch));
    searchBar.add(searchField, BorderLayout.CENTER);
    searchBar.add(buttons, BorderLayout.EAST);
    searchBar.setVisible(false);
    return searchBar;
  }

  private JButton searchButton(String text, String tip, Runnable action) {
    JButton b = new JButton(text);
    b.putClientProperty("JButton.buttonType", "toolBarButton");
    b.setToolTipText(tip);
    b.addActionListener(e -> action.run());
    return b;
  }

  /**
   * Builds the index once per opening, from every visible message of all the contact's numbers.
   * Drawings are searched by caption and other messages by GameText.shown of the body.
   */
  private void openSearch() {
    searchBar.setVisible(true);
    searchField.requestFocusInWindow();
    searchField.selectAll();
    // Reopening while an index is kept only shows and focuses the bar; closeSearch clears the
    // index, so the next opening rebuilds it with newer messages.
    if (searchable != null) return;
    Set<String> same = wisp.sameNumber(address);
    Ui.bg(() -> {
      List<TextSearch.Entry> entries = new ArrayList<>();
      for (DesktopStore.Message m : wisp.visible(address, wisp.store.messages(same, Integer.MAX_VALUE)))
        entries.add(new TextSearch.Entry(m.id, m.drawing != null ? m.drawing.caption : GameText.shown(m.body)));
      return TextSearch.prepare(entries);
    }, prepared -> {
      // The bar may have been closed while the index was built; the result is dropped then.
      if (!searchBar.isVisible()) return;
      searchable = prepared;
      // Covers whatever was typed while the index was being built.
      search();
    }, this);
  }

  private void search() {
    // Nothing happens until the index is ready; openSearch calls this once it is.
    if (searchable == null) return;
    String q = searchField.getText();
    hits = TextSearch.messagesWith(searchable, q);
    // Start at the newest hit.
    hit = hits.size() - 1;
    showHit();
  }

  private void step(int direction) {
    if (hits.isEmpty()) return;
    // Clamped to the hit range: with 5 hits at index 0, step(-1) stays at 0, and at index 4
    // step(1) stays at 4.
    hit = Math.max(0, Math.min(hits.size() - 1, hit + direction));
    showHit();
  }

  private void showHit() {
    String q = searchField.getText();
    if (q.isBlank()) searchCount.setText("");
    else searchCount.setText(hits.isEmpty() ? "No results" : (hits.size() - hit) + " of " + hits.size());
    // id is -1 when there is no current hit; the view still gets the query, and nothing is
    // scrolled.
    long id = hit >= 0 && hit < hits.size() ? hits.get(hit) : -1;
    messages.setSearch(q, id);
    if (id < 0) return;
    int index = searchable.indexOf(id);
    // Position of the oldest loaded message in the index order. With 1000 indexed and limit 300 it
    // is 700; a hit at index 650 sets limit to 350 + 20 = 370, which loads it 20 messages from the
    // top.
    int loadedFrom = Math.max(0, searchable.size() - limit);
    if (index < loadedFrom) {
      // Older than what is loaded: widen the window and jump there once it is.
      limit = (searchable.size() - index) + 20;
      scrollTo = id;
      reload();
    } else {
      scrollToMessage(id);
    }
  }

  // --------------------------------------------------------------- replying

  private byte[] contentOf(DesktopStore.Message m) {
    byte[] voice = null;
    if (m.voice) {
      // A voice note that can't be read is referenced without its audio.
      try { voice = wisp.store.voice(m.id); } catch (Exception ignored) {}
    }
    return Reply.content(m.body == null ? "" : m.body, voice, m.attachment);
  }

  /** One line is enough: a reply points at the message, it doesn't repeat it. */
  private static String quoteLine(DesktopStore.Message m) {
    // Newlines become spaces; over 90 characters the line is cut to 89 plus an ellipsis, so 120
    // characters show as 90.
    String line = m.body == null ? "" : m.body.replace('\n', ' ').trim();
    return line.length() > 90 ? line.substring(0, 89) + "\u2026" : line;
  }

  /**
   * Resolves the quotes and reaction chips in view. When something stays unresolved and
   * older messages aren't loaded, a longer stretch of the history is checked.
   */
  private Object[] refsFor(List<DesktopStore.Message> list, Set<String> same, String theirName) {
    List<Reactions.Stored> reactions = wisp.reactions(address);
    boolean any = !reactions.isEmpty()
        || list.stream().anyMatch(m -> Reply.refOf(m.attachment) != null);
    if (!any) return new Object[] {Map.of(), Map.of()};
    List<DesktopStore.Message> pool = list;
    ChatRefs.Result refs = resolve(pool, reactions);
    // A wider pool is read only when the view is full, list.size() >= limit, which is the only
    // case with older messages left out.
    if (refs.unresolved && list.size() >= limit) {
      pool = wisp.visible(address, wisp.store.messages(same, 1000));
      refs = resolve(pool, reactions);
    }
    Map<Long, DesktopStore.Message> byId = new java.util.HashMap<>();
    for (DesktopStore.Message m : pool) byId.put(m.id, m);

    Map<Long, MessagesView.Quote> quotes = new java.util.HashMap<>();
    for (Map.Entry<Long, Long> e : refs.quoted.entrySet()) {
      // A negative target id, or a target outside the pool, gives an empty quote with id -1.
      DesktopStore.Message t = e.getValue() >= 0 ? byId.get(e.getValue()) : null;
      quotes.put(e.getKey(), t == null
          ? new MessagesView.Quote("", null, -1)
          : new MessagesView.Quote(t.outgoing ? "You" : theirName, quoteLine(t), t.id));
    }

    Map<Long, MessagesView.Reacted> reacted = new java.util.HashMap<>();
    for (Map.Entry<Long, List<Reactions.Stored>> e : refs.reactions.entrySet()) {
      String theirs = null, mine = null;
      boolean waiting = false;
      // Later entries overwrite earlier ones in list order; for our own chip the waiting flag
      // comes from the same entry as the emoji.
      for (Reactions.Stored s : e.getValue()) {
        if (s.emoji.isEmpty()) continue;         // a reaction taken back
        if (s.mine) { mine = s.emoji; waiting = s.waiting; }
        else theirs = s.emoji;
      }
      if (theirs == null && mine == null) continue;
      reacted.put(e.getKey(), new MessagesView.Reacted(theirs, mine, waiting));
    }
    return new Object[] {quotes, reacted};
  }

  private ChatRefs.Result resolve(List<DesktopStore.Message> messages,
      List<Reactions.Stored> reactions) {
    List<ChatRefs.Row> rows = new ArrayList<>();
    for (DesktopStore.Message m : messages) {
      // Failed sends take no part in resolving references.
      if (m.status == DesktopStore.STATUS_FAILED) continue;
      rows.add(new ChatRefs.Row(m.id, m.outgoing, contentOf(m), Reply.refOf(m.attachment)));
    }
    return ChatRefs.resolve(rows, reactions);
  }

  private void startReply(DesktopStore.Message m) {
    // The reference is computed in the background.
    Ui.bg(() -> Reply.ref(m.outgoing, contentOf(m)), ref -> {
      replyRef = ref;
      replyLabel.setText((m.outgoing ? "Replying to yourself: " : "Replying to " + theirName + ": ")
          + quoteLine(m));
      replyBar.setVisible(true);
      revalidate();
      input.requestFocusInWindow();
      // Replies count with replySmsCount, so the text count changes as reply mode starts and ends.
      updateSmsHint();
    }, this);
  }

  private void endReply() {
    replyRef = null;
    replyBar.setVisible(false);
    revalidate();
    updateSmsHint();
  }

  /** Toggles: reacting with the emoji you already chose takes it back. */
  private void react(DesktopStore.Message m, String emoji) {
    Ui.bg(() -> {
      // Finds our current emoji on the same reference; picking it again sends an empty emoji,
      // which takes it back, and any other emoji replaces it.
      String current = wisp.reactions(address).stream()
          .filter(s -> s.mine && Arrays.equals(s.ref, Reply.ref(m.outgoing, contentOf(m))))
          .map(s -> s.emoji).findFirst().orElse(null);
      wisp.react(address, Reply.ref(m.outgoing, contentOf(m)), emoji.equals(current) ? "" : emoji);
      return null;
    }, r -> reload(), this);
  }

  /** A quote that points outside the loaded window widens it the way search does. */
  private void goToQuoted(long id) {
    if (messages.bubbleOf(id) != null) {
      scrollToMessage(id);
      return;
    }
    // At least 1000, matching the wider pool refsFor reads, so a quote resolved from that pool can
    // be loaded and scrolled to.
    limit = Math.max(limit, 1000);
    scrollTo = id;
    reload();
  }

  /** Explains when the reactions go out, and offers to send them now or remove them. */
  private void reactionsClicked(DesktopStore.Message m, javax.swing.JComponent anchor) {
    javax.swing.JPopupMenu popup = new javax.swing.JPopupMenu();
    // The name is escaped for & and < so it shows literally inside the HTML label.
    JLabel text = new JLabel("<html><div style='width:" + Ui.s(240) + "px'>Goes along with "
        + "your next message to " + theirName.replace("&", "&amp;").replace("<", "&lt;")
        + ", for free.</div></html>");
    text.setFont(Theme.font(Font.PLAIN, 14));
    text.setBorder(javax.swing.BorderFactory.createEmptyBorder(Ui.s(10), Ui.s(14), Ui.s(6), Ui.s(14)));
    popup.add(text);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, Ui.s(8), Ui.s(6)));
    buttons.setOpaque(false);
    JButton now = new JButton("Send now \u00b7 1 text");
    // Sends the waiting reactions now, at the cost of one text, then reloads.
    now.addActionListener(e -> { popup.setVisible(false); run(() -> wisp.sendReactions(address)); });
    JButton remove = new JButton("Remove");
    remove.addActionListener(e -> {
      popup.setVisible(false);
      // Sends an empty emoji for this message, which takes our reaction back, then reloads.
      Ui.bg(() -> { wisp.react(address, Reply.ref(m.outgoing, contentOf(m)), ""); return null; },
          r -> reload(), this);
    });
    buttons.add(now);
    buttons.add(remove);
    popup.add(buttons);
    popup.show(anchor, 0, anchor.getHeight() + Ui.s(4));
  }

  /** Scrolls after layout settles, or the bubble bounds are still stale. */
  private void scrollToMessage(long id) {
    SwingUtilities.invokeLater(() -> {
      // Lays the view out first so bubbleOf returns a bubble with current bounds.
      messages.doLayout();
      javax.swing.JComponent b = messages.bubbleOf(id);
      if (b == null) return;
      java.awt.Rectangle r = b.getBounds();
      // Grows the target by 40 scaled pixels above and below, so the bubble isn't flush against
      // the edge.
      r.grow(0, Ui.s(40));   // a little air
      messages.scrollRectToVisible(r);
    });
  }

  private void closeSearch() {
    searchBar.setVisible(false);
    // Dropping the index means the next openSearch rebuilds it, so messages that arrived meanwhile
    // become searchable.
    searchable = null;
    hits = List.of();
    hit = -1;
    searchField.setText("");
    messages.setSearch(null, -1);
    input.requestFocusInWindow();
  }

  // ------------------------------------------------------------------ drafts

  /** Set once the stored draft is loaded; until then nothing is written back. */
  private boolean draftReady;

  void saveDraft() {
    // A disabled field means reload has cleared it, for a sender that can't be replied to or a
    // blocked short code; saving then would store an empty draft.
    if (!draftReady || !input.isEnabled()) return;
    String text = input.getText();
    // Written in the background, then wisp.changed() is called on completion.
    Ui.bg(() -> { wisp.saveDraft(address, text); return null; }, r -> wisp.changed(), this);
  }

  /** Writes the draft right away, on this thread. */
  void saveDraftNow() {
    // The same guard as saveDraft, but written synchronously; a RuntimeException is printed rather
    // than thrown, so the caller carries on.
    if (!draftReady || !input.isEnabled()) return;
    try {
      wisp.saveDraft(address, input.getText());
    } catch (RuntimeException e) {
      System.err.println("Couldn't save the draft: " + e.getMessage());
    }
  }

  /** Deleting the chat should not write the draft back. */
  void forgetDraft() {
    // With draftReady false, both save methods return early.
    draftReady = false;
  }

  String address() {
    return address;
  }

  void focusInput() {
    input.requestFocusInWindow();
  }

  /** From the disguise line in an encrypted chat: offers to disguise our texts too. */
  private void disguiseFromLine() {
    // Works only in an encrypted chat whose number is confirmed. If disguise time is left it says
    // so, if disguise isn't allowed it points to Settings, and otherwise it asks and starts
    // disguising.
    ContactStatus st = status;
    if (st == null || !st.isEncrypted() || st.unconfirmedOtherNumber()) return;
    String who = theirName.isEmpty() ? address : theirName;
    if (wisp.disguiseLeft(address) > 0) {
      JOptionPane.showMessageDialog(this, "Your texts to " + who + " are disguised too.");
    } else if (!wisp.allowDisguise()) {
      JOptionPane.showMessageDialog(this,
          "First turn on \"Ultra paranoid disguise mode\" in Settings (\u2630 \u2192 Settings\u2026), "
              + "under Use with care.", "Disguise your texts too?", JOptionPane.PLAIN_MESSAGE);
    } else if (SecurityDialog.askDisguise(this, who)) {
      Ui.bg(() -> { wisp.startDisguise(address); return null; }, r -> reload(), this);
    }
  }

  /**
   * The order in the background matters: timers are swept, then messages are read, old secrets are
   * covered and the list is read again, lists are replayed, then status, spam, games, setup and
   * reactions are collected. Everything goes back in one array and is applied on the event thread.
   */
  void reload() {
    final Set<String> same = wisp.sameNumber(address);
    final java.awt.Window window = SwingUtilities.getWindowAncestor(this);
    // Catching up from off-screen must not mark read.
    final boolean seen = isShowing() && window != null && window.isActive();
    Ui.bg(() -> {
      // Run timers that are due before reading the messages.
      wisp.engine.sweepTimers();
      List<DesktopStore.Message> raw = wisp.store.messages(same, limit);
      // expireSecrets changes stored messages, so the list is read again to show the covered ones.
      if (expireSecrets(raw)) raw = wisp.store.messages(same, limit);
      List<DesktopStore.Message> list = wisp.visible(address, raw);
      // The engine is told what was read only when the chat is visible in the active window.
      if (seen) wisp.engine.read(address, WispDesktop.entries(list));
      wisp.store.markRead(same);
      List<byte[]> listTexts = new ArrayList<>();
      // Only incoming messages with a nonzero list id count; the first attachment byte is dropped
      // before the rest goes to wisp.lists.replay.
      for (DesktopStore.Message m : list) if (!m.outgoing && DesktopLists.listIdOf(m.attachment) != 0)
          listTexts.add(java.util.Arrays.copyOfRange(m.attachment, 1, m.attachment.length));
      wisp.lists.replay(address, listTexts);
      // Per list id: title, row count and rows marked done, for the list cards in the view.
      Map<Integer, MessagesView.ListNow> listsNow = new java.util.HashMap<>();
      for (nl.norlavo.wisp.lists.SharedList l : wisp.lists.lists(address)) {
        int done = 0;
        for (nl.norlavo.wisp.lists.SharedList.Row row : l.rows()) if (row.done) done++;
        listsNow.put(l.id, new MessagesView.ListNow(l.title(), l.rows().size(), done));
      }
      ContactStatus st = wisp.engine.status(address);
      // Every plain incoming text in view is checked.
      Set<Long> spam = new java.util.HashSet<>();
      // A null check means no spam filter for this chat, and no message is marked.
      Spam.Chat check = wisp.spamCheck(address);
      if (check != null) for (DesktopStore.Message m : list) {
        if (!m.outgoing && !m.encrypted && check.likelySpam(m.body)) spam.add(m.id);
      }
      boolean gamesHere = wisp.games.available(address);
      // Without games here, only the invitations that came in while they were off.
      java.util.List<nl.norlavo.wisp.game.Game> chatGames = gamesHere
          ? wisp.games.games(address) : wisp.games.invitationsWhileOff(address);
      Map<nl.norlavo.wisp.game.GameKind, Boolean> firstIfAccepted = new java.util.HashMap<>();
      for (nl.norlavo.wisp.game.Game g : chatGames)
        firstIfAccepted.put(g.kind, wisp.games.meFirstIfAccepted(address, g));
      String setupLine = wisp.setupProgress(address, st);
      // When the engine has no progress line but the first message will finish setup, the line
      // asks for that message.
      if (setupLine == null && wisp.engine.firstMessageFinishes(address))
        setupLine = "Send " + wisp.nameOf(address) + " a message to finish setting up encryption.";
      // Written on the background thread, hence volatile. They exclude each other in order:
      // answered wins over out, and out wins over expired.
      sharedAnswered = wisp.engine.waitingForTheirFirstMessage(address);
      sharedSetupOut = !sharedAnswered && wisp.engine.sharedSetupOut(address);
      sharedExpired = !sharedAnswered && !sharedSetupOut && wisp.engine.sharedSetupExpired(address);
      theyShare = wisp.engine.inPerson(address).theyShare;
      // Positions matter, since the apply step reads by index: 0 list, 1 status, 2 name, 3
      // pending, 4 maySend, 5 arriving, 6 setup line, 7 spam ids, 8 blocked, 9 games here, 10
      // games, 11 first-if-accepted, 12 music here, 13 refs, 14 lists, 15 disguised waiting, 16
      // waiting move kinds. Adding a value means changing both sides.
      return new Object[] {list, st, wisp.nameOf(address),
          wisp.engine.pendingAutomatic(address), wisp.engine.maySend(address),
          wisp.engine.arriving(address),
          setupLine, spam, wisp.isBlocked(address),
          gamesHere, chatGames, firstIfAccepted,
          wisp.music.enabled() && st.isEncrypted(), refsFor(list, same, wisp.nameOf(address)),
          listsNow, wisp.disguisedWaiting(address),
          wisp.waitingMoves(address).stream().map(nl.norlavo.wisp.engine.WaitingMove::kind)
              .collect(java.util.stream.Collectors.toSet())};
    }, r -> {
      @SuppressWarnings("unchecked") List<DesktopStore.Message> list = (List<DesktopStore.Message>) r[0];
      // Scroll to the newest on open, or when already at the bottom.
      javax.swing.JScrollBar bar = scroll.getVerticalScrollBar();
      // Measured before setMessages changes the content height; the same 40-pixel slack as the
      // viewport listener.
      boolean atBottom = firstLoad
          || bar.getValue() + bar.getVisibleAmount() >= bar.getMaximum() - 40;
      @SuppressWarnings("unchecked") Set<Long> spam = (Set<Long>) r[7];
      // Set before showStatus runs below, which calls showBanner, so the spam and block banners
      // use this reload's values.
      potentialSpam = !spam.isEmpty();
      blocked = (Boolean) r[8];
      theirName = (String) r[2];
      messages.setTheirName(theirName);
      Object[] refs = (Object[]) r[13];
      @SuppressWarnings("unchecked") Map<Long, MessagesView.Quote> quotes = (Map<Long, MessagesView.Quote>) refs[0];
      @SuppressWarnings("unchecked") Map<Long, MessagesView.Reacted> reacted = (Map<Long, MessagesView.Reacted>) refs[1];
      messages.setRefs(quotes, reacted);
      ContactStatus loadedStatus = (ContactStatus) r[1];
      // Replies are offered only in an encrypted chat with a confirmed number where sending is
      // allowed.
      messages.setRepliesHere(loadedStatus.isEncrypted() && !loadedStatus.unconfirmedOtherNumber() && (Boolean) r[4]);
      @SuppressWarnings("unchecked") Map<Integer, MessagesView.ListNow> listsNow = (Map<Integer, MessagesView.ListNow>) r[14];
      messages.setLists(listsNow);
      messages.setQuietReadable(!loadedStatus.isEncrypted());
      messages.setMessages(list, spam);
      // Shown when the view came back full: 300 messages at limit 300 means there may be older
      // ones.
      earlier.setVisible(list.size() >= limit);
      @SuppressWarnings("unchecked") List<PendingAutomatic> pendingList = (List<PendingAutomatic>) r[3];
      pending = pendingList;
      @SuppressWarnings("unchecked") List<Arriving> onItsWay = (List<Arriving>) r[5];
      // The disguised line shows only while nothing else is arriving.
      @SuppressWarnings("unchecked") List<int[]> disguisedIn = (List<int[]>) r[15];
      // The disguised progress shows only when nothing else is arriving; otherwise the regular
      // arriving line wins.
      String disguisedLine = onItsWay.isEmpty() ? disguisedReceivingText(disguisedIn) : "";
      receiving.setText(disguisedLine.isEmpty() ? receivingText(onItsWay) : disguisedLine);
      receiving.setForeground(disguisedLine.isEmpty() ? Theme.muted : Theme.disguise);
      String setupLine = (String) r[6];
      sendingSetup.setText(setupLine == null ? "" : setupLine + "   ");
      stopWaiting.setVisible(!onItsWay.isEmpty());
      // Based on the first arriving item only, the same one receivingText describes.
      askAgain.setVisible(!onItsWay.isEmpty() && onItsWay.get(0).requests >= WispEngine.MAX_RESEND_REQUESTS);
      showStatus(loadedStatus, theirName);
      boolean gamesHere = (Boolean) r[9];
      @SuppressWarnings("unchecked")
      java.util.List<nl.norlavo.wisp.game.Game> chatGames =
          (java.util.List<nl.norlavo.wisp.game.Game>) r[10];
      @SuppressWarnings("unchecked")
      Map<nl.norlavo.wisp.game.GameKind, Boolean> firstIfAccepted =
          (Map<nl.norlavo.wisp.game.GameKind, Boolean>) r[11];
      games = chatGames;
      boolean musicHere = (Boolean) r[12];
      this.gamesHere = gamesHere;
      this.musicHere = musicHere;
      // Reset on each reload, so the overflow menu offers no games or music entries.
      gamesInMenu = false;
      musicInMenu = false;
      gameButton.setVisible(false);
      musicButton.setVisible(false);
      messages.setSongPlaying(wisp.music.playingMessage());

      @SuppressWarnings("unchecked") Set<Integer> movesWaiting = (Set<Integer>) r[16];
      gameCards.waitingMoves(movesWaiting);
      gameCards.show(chatGames, theirName, firstIfAccepted, !gamesHere, this.chatGames);
      // Senders that aren't a number can't be replied to.
      boolean named = !WispEngine.canReplyTo(address);
      // status was just set by showStatus above, so this reflects the current reload.
      boolean continueFirst = status != null && status.mustContinueFirst();
      // Writing needs the engine to allow sending, a sender that can be replied to, and no pending
      // continue step.
      boolean mayWrite = (Boolean) r[4] && !named && !continueFirst;
      input.setEnabled(mayWrite);
      send.setEnabled(mayWrite);
      // One hint wins, in this order: a sender that can't be replied to, then a pending continue,
      // then blocked short codes. The first and last also clear the field; the continue case keeps
      // what was typed.
      if (named) {
        input.setText("");
        input.hint = "You can't reply to " + String.valueOf(r[2]);
        input.repaint();
      } else if (continueFirst) {
        input.hint = status.continuing == ContactStatus.Continuing.WAITING
            ? "Waiting for " + String.valueOf(r[2]) + " to continue\u2026"
            : "Continue encryption first";
        input.repaint();
      } else if (!(Boolean) r[4]) {
        input.setText("");
        input.hint = "Texts to short codes are blocked (Settings)";
        input.repaint();
      }
      updateSendButton();
      // A pending jump from search or a quote; otherwise stay at the bottom.
      if (scrollTo >= 0) {
        final long id = scrollTo;
        // Cleared before scrolling, so later reloads don't jump back to it.
        scrollTo = -1;
        scrollToMessage(id);
      } else if (atBottom) {
        SwingUtilities.invokeLater(() -> {
          // Lay out first so the maximum is current.
          scroll.validate();
          // Runs after validate so the maximum includes the messages just set.
          bar.setValue(bar.getMaximum());
        });
      }
      // From here on only a user at the bottom, or a fresh firstLoad = true, triggers the jump to
      // the newest.
      firstLoad = false;
    }, this);
  }

  /**
   * Sets the header, then derives readable, compressedPlain, disguised and sharing in that order,
   * since each later flag excludes the earlier ones. The status line text is built up and partly
   * overridden along the way; at the end the banner and text count are refreshed.
   */
  private void showStatus(ContactStatus st, String displayName) {
    status = st;
    name.setText(Ui.plain(displayName));
    number.setText(displayName.equals(address) ? "" : Ui.plain(address));
    avatar.setIcon(Ui.avatar(displayName, address, 42));

    boolean encrypted = st.isEncrypted();
    ChatView view = ChatView.of(st, pending);
    String text;
    switch (view.label) {
      case ENCRYPTED_VERIFIED:
        text = "Encrypted and verified";
        break;
      case ENCRYPTED:
        text = "Encrypted, not verified";
        break;
      case WAITING:
        text = "Waiting for them to accept";
        break;
      case REQUEST:
        text = "They want to encrypt this chat";
        break;
      case RECONNECT:
        text = "Encryption needs to be set up again";
        break;
      case CONTINUE:
        text = "Continue after your restore";
        break;
      case NOT_ENCRYPTED:
        text = wisp.identity.exists() ? "Regular SMS, not encrypted"
            : "Set up your identity to encrypt";
        break;
      case OTHER_NUMBER:
        text = wisp.nameOf(st.otherNumber.contact) + "'s other number · not confirmed";
        break;
      default:
        // Fails loudly on a label constant this switch doesn't handle.
        throw new IncompatibleClassChangeError();
    }
    // The other-number note stays when the chat is also encrypted.
    if (st.otherNumber != null && st.isEncrypted()) {
      text += " · " + wisp.nameOf(st.otherNumber.contact) + "'s other number";
    }
    // The disappearing-messages timer, if any.
    if (st.timer.seconds > 0) {
      text += " · ⏱ " + Disappearing.words(st.timer.seconds);
    }
    // readable needs an encrypted, confirmed chat; compressedPlain needs an unencrypted chat whose
    // number can be replied to. Both need readable mode on, and each replaces the whole status
    // text.
    readable = encrypted && !st.unconfirmedOtherNumber() && wisp.readableOn(address);
    compressedPlain = !encrypted && !st.unconfirmedOtherNumber()
        && wisp.readableOn(address) && WispEngine.canReplyTo(address);
    if (readable) text = "Not encrypted · compressed only";
    else if (compressedPlain) text = "Not encrypted · texts compressed";
    // Milliseconds of disguise left, asked only for an encrypted, non-readable, confirmed chat; 0
    // otherwise.
    long disguisedLeft = encrypted && !readable && !st.unconfirmedOtherNumber()
        ? wisp.disguiseLeft(address) : 0;
    disguised = disguisedLeft > 0;
    // Replaces the whole text, including any timer note, with the minutes left rounded up by
    // minutes().
    if (disguised) text = "Encrypted · disguised · " + minutes(disguisedLeft) + " min left";
    if (disguised) {
      // Without a tick the minutes left would freeze until the next reload.
      if (disguiseTick == null) {
        // Every 20 seconds, redraws from the stored status with the header name, so the minutes
        // count down between reloads. Only one tick runs at a time, and it stops once disguise
        // ends.
        disguiseTick = new javax.swing.Timer(20000, e -> {
          if (status != null) showStatus(status, name.getText());
        });
        disguiseTick.start();
      }
    } else if (disguiseTick != null) {
      disguiseTick.stop();
      disguiseTick = null;
    }

    // Sharing needs an encrypted, non-readable, confirmed chat with sharing turned on; its note is
    // appended after any disguise text.
    sharing = encrypted && !readable && !st.unconfirmedOtherNumber()
        && wisp.sharingOn(address);
    shareDisguised = sharing && wisp.shareDisguised(address);
    if (sharing) text += shareDisguised ? " · sharing, disguised" : " · sending by sharing";
    send.setText(sharing ? "Copy" : "Send");
    send.setToolTipText(sharing ? "Encrypt and copy, to paste in another app" : null);
    showShareRow();

    security.setText(text);
    // Readable shows red, with the open padlock.
    Color tone = readable ? Theme.error : disguised ? Theme.disguise : encrypted ? Theme.seal : Theme.muted;
    security.setIcon(Ui.lock(encrypted && !readable, tone, 13));
    security.setForeground(tone);
    // Only the prompt changes colour: the text you type stays in the usual one.
    input.hintColor = !readable && !disguised ? null
        : new Color(tone.getRed(), tone.getGreen(), tone.getBlue(), 170);
    // The prompt follows the same priority as the tone, plus the other-number case, which points
    // to the contact's own chat.
    input.hint = readable ? "Unencrypted message" : disguised ? "Disguised message"
        : encrypted ? "Encrypted message"
        : st.unconfirmedOtherNumber()
            ? "Reply in your chat with " + wisp.nameOf(st.otherNumber.contact)
                + ", or confirm this number first"
            : "Message";
    input.repaint();
    showBanner(view, displayName);
    updateSmsHint();
  }

  // --------------------------------------------------------------- sharing

  private final JPanel shareRow = new JPanel(new BorderLayout(Ui.s(8), 0));
  private final JLabel shareText = new JLabel();
  private final JButton shareDisguise = new JButton("Disguise");

  /** A short-lived note in the share row, shown in red when it is an error. */
  private String shareNote;
  private boolean shareNoteError;
  /**
   * At most one running; showShareNote stops the old timer before starting a new one.
   */
  private javax.swing.Timer shareNoteTimer;

  /**
   * Builds the row shown while sharing, with disguise toggle, paste and stop, and swaps in the
   * field's paste action.
   */
  private void buildShareRow() {
    shareRow.setBackground(Theme.surfaceHigh);
    shareRow.setBorder(Ui.pad(6, 12, 6, 6));
    shareText.setFont(Theme.font(Font.PLAIN, 13.5f));
    shareText.setForeground(Theme.onBg);

    shareDisguise.putClientProperty("JButton.buttonType", "roundRect");
    shareDisguise.setFont(Theme.font(Font.PLAIN, 13));
    shareDisguise.setForeground(Theme.disguise);
    shareDisguise.addActionListener(e -> {
      // Toggles from the current flag; the note shows right away while the change runs in the
      // background, and the reload afterwards redraws the button.
      boolean on = !shareDisguised;
      String who = theirName.isEmpty() ? address : theirName;
      run(() -> wisp.setShareDisguised(address, on));
      showShareNote(on
          ? "Your shared messages to " + who + " go as English sentences now. "
              + "Still encrypted, and free."
          : "Your shared messages go as code again.", false);
    });

    // Pastes their message from the clipboard into the chat.
    JButton paste = new JButton("Paste");
    paste.putClientProperty("JButton.buttonType", "roundRect");
    paste.setBackground(Theme.accent);
    paste.setForeground(Theme.onAccent);
    paste.setFont(Theme.font(Font.BOLD, 13));
    paste.setToolTipText("Paste their message from the clipboard (Ctrl+V in the field works too)");
    paste.addActionListener(e -> {
      // An empty or blank clipboard, or one that can't be read, gives an error note instead of a
      // paste.
      String clip = clipboardText();
      if (clip != null && !clip.isBlank()) pasteShared(clip, false);
      else showShareNote("Nothing to paste: copy their message first.", true);
    });

    JButton stop = new JButton("✕");
    stop.putClientProperty("JButton.buttonType", "borderless");
    stop.setForeground(Theme.onBg);
    stop.setToolTipText("Stop sending by sharing");
    stop.getAccessibleContext().setAccessibleName("Stop sending by sharing");
    stop.addActionListener(e -> {
      // Captured before the reload turns shareDisguised off, so the notice can tell disguise has
      // ended too.
      boolean wasDisguised = shareDisguised;
      shareNote = null;
      run(() -> wisp.setSharing(address, false));
      if (wasDisguised)
        JOptionPane.showMessageDialog(this, "Texts go by SMS now, not disguised.");
    });

    JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, Ui.s(6), 0));
    actions.setOpaque(false);
    actions.add(shareDisguise);
    actions.add(paste);
    actions.add(stop);

    shareRow.add(shareText, BorderLayout.CENTER);
    shareRow.add(actions, BorderLayout.EAST);
    shareRow.setAlignmentX(LEFT_ALIGNMENT);
    shareRow.setVisible(false);

    // While sharing, Ctrl+V in the field opens their message when the clipboard holds one,
    // recognised by its shape; anything else pastes as it always did.
    javax.swing.Action plainPaste = input.getActionMap().get("paste-from-clipboard");
    input.getActionMap().put("paste-from-clipboard", new javax.swing.AbstractAction() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent e) {
        // The clipboard is checked only while sharing; otherwise Ctrl+V behaves as before.
        String clip = sharing ? clipboardText() : null;
        if (clip != null && WispDesktop.looksShared(clip)) pasteShared(clip, true);
        else if (plainPaste != null) plainPaste.actionPerformed(e);
      }
    });
  }

  private void showShareRow() {
    shareRow.setVisible(sharing);
    if (!sharing) return;
    String who = theirName.isEmpty() ? address : theirName;
    // A note, while its timer runs, replaces the plain "Sharing with" line.
    shareText.setText(Ui.plain(shareNote != null ? shareNote : "Sharing with " + who));
    shareText.setForeground(shareNote != null && shareNoteError ? Theme.error : Theme.onBg);
    shareDisguise.setText(shareDisguised ? "✓ Disguised" : "Disguise");
    shareDisguise.setToolTipText(shareDisguised
        ? "Shared as English sentences. Click to stop"
        : "Share as English sentences");
  }

  private void showShareNote(String note, boolean error) {
    shareNote = note;
    shareNoteError = error;
    if (shareNoteTimer != null) shareNoteTimer.stop();
    // Fires once after 15 seconds, clears the note and redraws the row; a newer note restarts the
    // wait.
    shareNoteTimer = new javax.swing.Timer(15000, e -> { shareNote = null; showShareRow(); });
    shareNoteTimer.setRepeats(false);
    shareNoteTimer.start();
    showShareRow();
  }

  /** No text on the clipboard, a machine that refuses clipboard access: all of them say no. */
  private static String clipboardText() {
    try {
      java.awt.datatransfer.Clipboard c =
          java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
      // No text flavour gives null, as does any exception while reading.
      if (!c.isDataFlavorAvailable(java.awt.datatransfer.DataFlavor.stringFlavor)) return null;
      return (String) c.getData(java.awt.datatransfer.DataFlavor.stringFlavor);
    } catch (Exception e) {
      return null;
    }
  }

  private void pasteShared(String text, boolean typed) {
    String who = theirName.isEmpty() ? address : theirName;
    // Land on the newest message after the reload.
    firstLoad = true;
    Ui.bg(() -> wisp.paste(address, text), r -> {
      switch (r) {
        case OPENED -> showShareNote("Pasted. " + who + "'s message is in the chat.", false);
        case WAITING -> showShareNote("Part of a message: paste the rest too.", false);
        case NOT_OPENED -> showShareNote(
            "This doesn't open in this chat. Was it sent to you by " + who + "?", true);
        // Typed into the field, it stays ordinary text.
        case NOT_HIBBEM -> {
          // Pasted into the field, text that isn't a shared message goes in as ordinary text;
          // break leaves the switch, and the reload below still runs.
          if (typed) {
            input.replaceSelection(text);
            break;
          }
          showShareNote(
              "That isn't a Hibbem message. Copy the whole message they shared.", true);
        }
      }
      reload();
    }, this);
  }

  /** Never a silent failure: a send that can't happen leaves the message where it was. */
  private void sendShared(String text) {
    // Sentences are used when share disguise is on, or while plain disguise still has time left.
    boolean asSentences = wisp.shareDisguised(address)
        || (disguised && wisp.disguiseLeft(address) > 0);
    String who = theirName.isEmpty() ? address : theirName;
    Ui.bg(() -> {
      // The stored draft is cleared before the message is made, since the field was already
      // emptied.
      wisp.saveDraft(address, "");
      return wisp.sendShared(address, text, asSentences);
    }, texts -> {
      if (texts == null) {
        // A null result puts the text back in the field, so nothing typed is lost.
        input.setText(text);
        showShareNote("Couldn't make the message to share. It wasn't sent.", true);
      } else {
        // Multiple texts are joined with newlines into one clipboard string, ready to paste in the
        // other app.
        java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
            .setContents(new java.awt.datatransfer.StringSelection(String.join("\n", texts)), null);
        showShareNote("Copied. Paste it to " + who + " in your other app.", false);
      }
      reload();
    }, this);
  }

  /** Minutes, never zero: "0 minutes left" tells the user nothing is left. */
  private static long minutes(long ms) {
    // Rounds up: 1 ms and 60,000 ms both give 1, and 60,001 ms gives 2.
    return (ms + 59_999) / 60_000;
  }

  /**
   * Checked in order: blocked, readable, disguised, likely spam, then the banner ChatView chose.
   * The first that applies returns, so only one banner shows; buttons are cleared first on every
   * call.
   */
  private void showBanner(ChatView view, String who) {
    bannerButtons.removeAll();
    // Above the safety banners: a deliberate choice outranks them.
    if (blocked) {
      bannerButtons.add(bannerButton("Unblock",
          () -> run(() -> wisp.unblock(address))));
      setBanner("You blocked this number. Texts from it don't reach you on this computer.");
      return;
    }
    if (readable) {
      bannerButtons.add(bannerButton("Encrypt again",
          () -> run(() -> wisp.setReadable(address, false))));
      setBanner("⚠ Not encrypted. Your texts to " + who + " can be read by the carriers.");
      return;
    }
    if (disguised) {
      bannerButtons.add(bannerButton("Stop disguising",
          () -> run(() -> wisp.stopDisguise(address))));
      setBanner("Disguised · " + minutes(wisp.disguiseLeft(address))
          + " min left. Your messages to " + who
          + " go out as English sentences: still encrypted, 4 to 7 texts each.");
      return;
    }
    if (potentialSpam) {
      bannerButtons.add(bannerButton("Not spam",
          () -> run(() -> wisp.spam.markNotSpam(address, true))));
      bannerButtons.add(bannerButton("Block", () -> askBlock()));
      setBanner("This looks like spam. Don't open its links or pay anything you didn't expect.");
      return;
    }
    String text;
    switch (view.banner) {
      case APPROVE_AUTOMATIC: {
        PendingAutomatic automatic = view.automatic;
        bannerButtons.add(bannerButton("Deny",
            () -> run(() -> wisp.engine.denyAutomatic(automatic.id))));
        bannerButtons.add(bannerButton("Allow",
            () -> run(() -> wisp.engine.approveAutomatic(automatic.id))));
        // "text" for exactly one, "texts" otherwise.
        text = "Hibbem wants to send " + automatic.sms + " " + (automatic.sms == 1 ? "text" : "texts")
                + " to " + who + " to " + automatic.purpose() + ".";
        break;
      }
      case IN_PERSON: {
        // Offers Continue when they started through another app, and in-person verification
        // otherwise; the dialog gets theyShare to match.
        bannerButtons.add(bannerButton(theyShare ? "Continue" : "Verify in person",
            () -> new InPersonDialog(SwingUtilities.getWindowAncestor(this), wisp, address,
                who, wisp::changed, theyShare).setVisible(true)));
        text = theyShare
            ? who + " started setting up encryption with you through another app, and "
                + "their code is here. Continuing sends your code (1 text); then paste what "
                + who + " sends you there."
            : who + " started verifying in person with you, and their code is here. "
                + "Verifying sends your code (1 text), then you scan each other's QR codes.";
        break;
      }
      case OTHER_NUMBER: {
        String contact = wisp.nameOf(status.otherNumber.contact);
        bannerButtons.add(bannerButton("No",
            () -> run(() -> wisp.engine.declineOtherNumber(address))));
        bannerButtons.add(bannerButton("Yes, it's theirs",
            () -> run(() -> wisp.engine.confirmOtherNumber(address))));
        text = "These encrypted messages come from " + contact + "'s encryption: "
            + contact + " texted you from this number, or someone is forwarding "
            + "their messages (they can't read them). Did you check with " + contact
            + " in person that " + address + " is their number? Until you say yes, "
            + "your replies here aren't encrypted.";
        break;
      }
      case DISAPPEARING: {
        long seconds = status.timer.theirs;
        bannerButtons.add(bannerButton("Not now",
            () -> run(() -> wisp.engine.declineTimer(address))));
        bannerButtons.add(bannerButton("OK",
            () -> run(() -> wisp.engine.acceptTimer(address))));
        // A requested timer of 0 seconds means they want disappearing messages turned off.
        text = seconds == 0
            ? who + " wants to stop disappearing messages in this chat. OK sends 1 text."
            : who + " wants messages in this chat to disappear after "
                + Disappearing.words(seconds) + ". They go from both sides "
                + Disappearing.words(seconds) + " after they were read or sent, also "
                + "plain texts. Screenshots and copies can't be stopped. OK sends 1 text.";
        break;
      }
      case UNENCRYPTED_RUN: {
        bannerButtons.add(bannerButton("Turn off", () -> {
          if (JOptionPane.showConfirmDialog(this,
                  "New messages to " + who + " will be sent as regular SMS.",
                  "Turn off encryption?", JOptionPane.OK_CANCEL_OPTION)
              == JOptionPane.OK_OPTION) run(() -> wisp.engine.reset(address));
        }));
        bannerButtons.add(bannerButton("Keep encryption",
            () -> run(() -> wisp.engine.keepEncryption(address))));
        text = who + "'s recent messages weren't encrypted. If " + who + " no longer "
            + "uses Hibbem, they can't read your messages. It could also be someone "
            + "pretending to be " + who + ".";
        break;
      }
      case KEY_CHANGED:
        bannerButtons.add(bannerButton("Verify", this::openSecurity));
        text = who + "'s safety number has changed. They may have a new phone, or "
            + "someone may be listening in. Verify before you send anything sensitive.";
        break;
      case SET_UP_AGAIN:
        acceptButtons(view);
        text = smsOff(view, who + " set up encryption again with the identity you "
            + "know. That's usual after a new phone or a restore, but someone resending "
            + "an old setup of theirs looks the same, and accepting that breaks your "
            + "encrypted chat. Accept only if " + who + " says they set up again. "
            + "Accepting sends about 11 texts.");
        break;
      case SET_UP_AGAIN_NEW_IDENTITY:
        acceptButtons(view);
        text = smsOff(view, who + " set up encryption again, but with a different "
            + "identity. That happens with a new phone without the recovery phrase, "
            + "but it can also be someone pretending to be " + who + ". Only accept "
            + "if you're sure, and verify afterwards.");
        break;
      case REQUEST:
        acceptButtons(view);
        text = smsOff(view, who + " wants to encrypt this chat. Accepting sends about "
            + "11 texts, which may cost money on your plan.");
        break;
      case ANSWER_ELSEWHERE:
        bannerButtons.add(bannerButton("Not my number",
            () -> run(() -> wisp.engine.ignoreRefusedAnswer(address))));
        bannerButtons.add(bannerButton("It's my number",
            () -> run(() -> wisp.engine.acceptAnswerAnyway(address))));
        text = who + "'s answer to your encryption setup was sent to "
            + status.answerMeantFor + ", but your number in Settings is "
            + status.ownNumber + ". If " + status.answerMeantFor + " is your "
            + "number, accept it (and correct it in Settings). If not, someone "
            + "passed your setup on: don't accept.";
        break;
      case OVER_LIMIT:
        // Over the limit shows no banner.
        text = null;
        break;
      case WAITING:
        // Three forms: the shared codes ran out; a plain outgoing request with nothing shared; or
        // a shared setup in progress, either answered or with our code out.
        if (sharedExpired) {
          bannerButtons.add(bannerButton("Start again", () ->
              new InPersonDialog(SwingUtilities.getWindowAncestor(this), wisp, address,
                  who, wisp::changed, true).setVisible(true)));
          bannerButtons.add(bannerButton("Cancel",
              () -> run(() -> wisp.engine.startOver(address))));
          text = "The codes for setting up with " + who + " through another app ran out: "
              + "they count for an hour, and " + who + "'s answer didn't come in time. "
              + "Start again to send a new code (1 text).";
          break;
        }
        if (!sharedAnswered && !sharedSetupOut) {
          bannerButtons.add(bannerButton("Cancel",
              () -> run(() -> wisp.engine.cancelOutgoing(address))));
          text = "Waiting for " + who
              + " to accept encryption. Until then, messages go as regular SMS.";
          break;
        }
        bannerButtons.add(bannerButton(sharedAnswered ? "Copy answer again" : "Continue",
            () -> new InPersonDialog(SwingUtilities.getWindowAncestor(this), wisp, address,
                who, wisp::changed, true).setVisible(true)));
        bannerButtons.add(bannerButton("Cancel", () -> run(() -> wisp.engine.startOver(address))));
        text = sharedAnswered
            ? "Almost done: waiting for " + who + "'s first message. Until then, "
                + "messages go as regular SMS."
            : "Waiting for " + who + "'s answer from the other app. Until then, "
                + "messages go as regular SMS.";
        break;
      case CONTINUE:
        bannerButtons.add(bannerButton("Continue · 1 text",
            () -> run(() -> wisp.engine.continueEncryption(address))));
        bannerButtons.add(bannerButton("Set up again", this::openSecurity));
        text = "You restored a backup. Continue encryption with " + who
            + ": one text, and their phone answers.";
        break;
      case CONTINUING:
        bannerButtons.add(bannerButton("Send again · 1 text",
            () -> run(() -> wisp.engine.continueEncryption(address))));
        bannerButtons.add(bannerButton("Set up again", this::openSecurity));
        text = "Waiting for " + who + "'s phone to continue encryption. No answer? "
            + "Their backup may not have the key: set up again instead.";
        break;
      case RECONNECT:
        bannerButtons.add(bannerButton("Set up", this::openSecurity));
        text = "You know " + who
            + "'s identity, but encryption needs to be set up again.";
        break;
      case NONE:
      default:
        text = null;
        break;
    }
    setBanner(text);
  }

  private void setBanner(String text) {
    banner.setVisible(text != null);
    // Escaped before wrapping, so names and numbers with < or & show as text, not markup.
    if (text != null) bannerText.setText("<html>" + escape(text) + "</html>");
    banner.revalidate();
  }



  /** Blocks this number. Does nothing if you leave the dialog without confirming. */
  private void askBlock() {
    // After a block with delete, the draft is forgotten before closing, so nothing is written back
    // for the deleted chat.
    askBlock(this, wisp, address, () -> { forgetDraft(); onClosed.run(); });
  }

  /**
   * Asks to block a number, optionally deleting the conversation too; {@code deleted} runs
   * after a delete.
   */
  static void askBlock(java.awt.Component parent, WispDesktop wisp, String address,
      Runnable deleted) {
    String who = wisp.nameOf(address);
    javax.swing.JCheckBox alsoDelete =
        new javax.swing.JCheckBox("Also delete the conversation");
    Object[] content = {
        "<html>You won't get texts from this number on this computer.<br>"
            + "Hibbem keeps this list; your phone has its own.</html>",
        alsoDelete};
    if (JOptionPane.showConfirmDialog(parent, content, "Block " + who + "?",
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
        != JOptionPane.OK_OPTION) return;
    // Read after the dialog closes. The block, and the delete if chosen, run in the background;
    // deleted runs only after a delete.
    boolean delete = alsoDelete.isSelected();
    Ui.bg(() -> {
      wisp.block(address);
      if (delete) wisp.deleteConversation(address);
      return null;
    }, r -> {
      if (delete) deleted.run();
      wisp.changed();
    }, parent);
  }

  /**
   * Not now is always offered; Accept only when setting up over SMS is allowed, and smsOff then
   * explains the other way.
   */
  private void acceptButtons(ChatView view) {
    bannerButtons.add(bannerButton("Not now",
        () -> run(() -> wisp.engine.declineRequest(address))));
    if (view.acceptOverSms) {
      bannerButtons.add(bannerButton("Accept", () -> run(() -> wisp.engine.acceptRequest(address))));
    }
  }

  /** Where a setup request was sent, unless it is known to have been sent to us. */
  private String meantFor() {
    ContactStatus st = status;
    // requestMeantForUs has three states: TRUE adds nothing, FALSE adds a warning, and null only
    // says where it was sent.
    if (st == null || st.requestMeantFor == null || Boolean.TRUE.equals(st.requestMeantForUs)) return "";
    return Boolean.FALSE.equals(st.requestMeantForUs)
        ? " But it was sent to " + st.requestMeantFor + ", not to your number: someone may "
            + "have passed it on. Don't accept unless they tell you they sent it to you."
        : " It was sent to " + st.requestMeantFor + ".";
  }

  /**
   * Appends where the request was sent, then, when SMS setup is off, how to set up in person
   * instead.
   */
  private String smsOff(ChatView view, String text) {
    text += meantFor();
    return view.acceptOverSms
        ? text
        : text + " Setting up over SMS is off in Settings: meet and verify in person "
            + "(the lock line above, then Verify in person), or turn it on in Settings.";
  }

  /** What we're waiting for, and how far it has come. */
  static String receivingText(java.util.List<Arriving> onItsWay) {
    // Only the first item is described in detail: 3 of 7 received after one request, with 2 items
    // waiting, gives "Receiving a long message… 3 of 7 · asked again for the missing pieces (+1
    // more)". The trailing spaces separate it from the next label in the row.
    if (onItsWay.isEmpty()) return "";
    Arriving first = onItsWay.get(0);
    String what = switch (first.kind) {
      case SETUP -> "an encryption setup";
      case MESSAGE -> "a long message";
    };
    return "Receiving " + what + "\u2026 " + first.received + " of " + first.total
        + (first.requests >= WispEngine.MAX_RESEND_REQUESTS ? " \u00b7 automatic requests used up"
            : first.requests > 0 ? " \u00b7 asked again for the missing pieces" : "")
        + (onItsWay.size() > 1 ? " (+" + (onItsWay.size() - 1) + " more)" : "") + "   ";
  }

  /** Progress of disguised messages still coming in. */
  static String disguisedReceivingText(java.util.List<int[]> waiting) {
    if (waiting.isEmpty()) return "";
    // w[0] counts what has come; when w[1] is positive it is the total. So {3, 5} shows "3 of 5",
    // {1, 0} "1 text so far" and {2, 0} "2 texts so far".
    int[] w = waiting.get(0);
    return "Receiving a disguised message\u2026 "
        + (w[1] > 0 ? w[0] + " of " + w[1]
            : w[0] + (w[0] == 1 ? " text so far" : " texts so far"))
        + (waiting.size() > 1 ? " (+" + (waiting.size() - 1) + " more)" : "") + "   ";
  }

  private JButton bannerButton(String label, Runnable action) {
    JButton b = new JButton(label);
    b.putClientProperty("JButton.buttonType", "borderless");
    b.setForeground(Theme.onSealContainer);
    b.setFont(Theme.font(Font.BOLD, 14));
    b.addActionListener(e -> action.run());
    return b;
  }

  /** A background step that may throw; the chat reloads after it. */
  private interface Action { void run() throws Exception; }

  private void run(Action action) {
    // Runs the step in the background, then reloads.
    Ui.bg(() -> { action.run(); return null; }, r -> reload(), this);
  }

  /** Shows how many texts the typed message takes, and how it goes out. */
  private void updateSmsHint() {
    String t = input.getText().trim();
    smsHint.setForeground(Theme.muted);
    // Nothing shows for an empty field, before the first status, or for plain SMS that goes out
    // uncompressed.
    if (t.isEmpty() || status == null || !(status.isEncrypted() || compressedPlain)) {
      smsHint.setText(" ");
      return;
    }
    if (readable || compressedPlain) {
      int plain = WispDesktop.plainSmsCount(t);
      int compressed = nl.norlavo.wisp.engine.Readable.smsCount(t);
      // The cheaper of plain and compressed. Plain 3 and compressed 2 give "2 texts · compressed ·
      // not encrypted"; plain 1 and compressed 2 give just "1 text" in a compressed plain chat.
      // Readable always says NOT encrypted.
      int n = Math.min(plain, compressed);
      String line = (n == 1 ? "1 text" : n + " texts")
          + (readable ? " \u00b7 NOT encrypted"
              : compressed <= n ? " \u00b7 compressed \u00b7 not encrypted" : "");
      if (compressed <= n) {
        line += " \u00b7 about " + nl.norlavo.wisp.engine.Readable.charsLeft(t) + " left";
      }
      smsHint.setText(line);
      smsHint.setForeground(readable ? Theme.error : Theme.muted);
      return;
    }
    if (sharing) {
      // Shared texts are free; disguise while sharing comes from either plain disguise or share
      // disguise.
      boolean sentences = disguised || shareDisguised;
      smsHint.setText(sentences && !Disguise.fits(t, wisp.compressTexts())
          ? "Too long to disguise: shorten it, or stop disguising"
          : sentences ? "shared \u00b7 free \u00b7 encrypted \u00b7 disguised"
              : "shared \u00b7 free \u00b7 encrypted");
      smsHint.setForeground(sentences ? Theme.disguise : Theme.muted);
      return;
    }
    if (disguised) {
      boolean compress = wisp.compressTexts();
      smsHint.setText(Disguise.fits(t, compress)
          ? "about " + Disguise.estimateTexts(t, compress) + " texts \u00b7 encrypted \u00b7 disguised"
          : "Too long to disguise: shorten it, or stop disguising");
      smsHint.setForeground(Theme.disguise);
      return;
    }
    // Replies are counted with their reference.
    int n = replyRef != null
        ? WispEngine.replySmsCount(t)
        : WispEngine.smsCount(t, wisp.compressTexts());
    String line = n == 1 ? "1 text" : n + " texts";
    // Shown unless the show_chars_left setting is set to something other than true; it defaults to
    // true.
    if (Boolean.parseBoolean(wisp.config.get("show_chars_left", "true"))) {
      line += " \u00b7 about " + WispEngine.charsLeft(t, wisp.compressTexts()) + " left";
    }
    smsHint.setText(line);
  }

  /** Whether attachments, voice notes and the password hint are offered here. */
  private boolean attachmentsHere() {
    return input.isEnabled() && status != null && status.isEncrypted()
        && !status.unconfirmedOtherNumber();
  }

  /** Voice appears when the field is empty, the way it does on a phone. */
  private void updateSendButton() {
    boolean here = attachmentsHere();
    // The mic replaces Send only with an empty field, voice available, and a voice mode of 0 or
    // more.
    boolean voice = here && input.getText().trim().isEmpty()
        && Voice.available() && SettingsDialog.voiceMode(wisp.config) >= 0;
    attach.setVisible(here);
    // Kept hidden; drawing is reached from the attach popup.
    pen.setVisible(false);
    mic.setVisible(voice);
    send.setVisible(!voice);
    updatePasswordHint();
  }

  private void updatePasswordHint() {
    String typed = input.getText().strip();
    // Shown in encrypted, confirmed chats when the text looks like a password and isn't the text
    // it was dismissed for.
    boolean show = attachmentsHere() && !typed.equals(passwordHintDismissed)
        && PasswordHint.looksLikePassword(typed);
    // Returns when visibility is unchanged, so typing doesn't revalidate on every key.
    if (passwordHint.isVisible() == show) return;
    passwordHint.setVisible(show);
    revalidate();
  }

  /** Spelled out, not icons, each with what it costs. */
  private void showAttach() {
    javax.swing.JPopupMenu p = new javax.swing.JPopupMenu();
    java.awt.Window owner = SwingUtilities.getWindowAncestor(this);
    JLabel heading = new JLabel("Attach");
    heading.setFont(Theme.font(Font.PLAIN, 12.5f));
    heading.setForeground(Theme.muted);
    heading.setBorder(Ui.pad(4, 12, 4, 12));
    p.add(heading);

    addAttach(p, "Drawing\u2026", "1\u201310 texts, shown before you send", this::draw);
    // Voice notes follow the same condition as the mic button.
    if (Voice.available() && SettingsDialog.voiceMode(wisp.config) >= 0)
      addAttach(p, "Voice note\u2026", "about 1 text per second", this::recordVoice);
    addAttach(p, "Secret\u2026", "1 text \u00b7 they can see it once",
        () -> SecretDialog.send(owner, wisp, address, null));
    addAttach(p, "List\u2026", "groceries, packing: 1 text per change",
        () -> ListDialog.choose(attach, wisp, address, theirName));
    if (gamesHere) addAttach(p, "Game\u2026", "1 text per move",
        () -> chatGames.menu(attach, games));
    if (musicHere) addAttach(p, "Song\u2026", "1 text",
        this::openMusic);

    // A negative y equal to the popup's height places it above the button.
    p.show(attach, 0, -p.getPreferredSize().height);
  }

  private static void addAttach(javax.swing.JPopupMenu p, String title, String cost, Runnable action) {
    javax.swing.JMenuItem item = new javax.swing.JMenuItem("<html>" + title
        + "<br><span style='font-size:90%;color:#"
        + String.format("%06x", Theme.muted.getRGB() & 0xffffff) + "'>" + cost + "</span></html>");
    item.addActionListener(e -> action.run());
    p.add(item);
  }

  private void draw() {
    // Stops any voice note first; the callback sets firstLoad so the reload lands on the new
    // drawing.
    stopPlaying();
    new DrawingDialog(SwingUtilities.getWindowAncestor(this), wisp, address, name.getText(), () -> { firstLoad = true; reload(); }).setVisible(true);
  }

  private void recordVoice() {
    int mode = SettingsDialog.voiceMode(wisp.config);
    // A negative voice mode means voice notes are off, and nothing opens.
    if (mode < 0) return;
    stopPlaying();
    // Stop the music while recording.
    wisp.music.stop();
    new VoiceDialog(SwingUtilities.getWindowAncestor(this), wisp, address,
        name.getText(), mode, () -> { firstLoad = true; reload(); }).setVisible(true);
  }

  /** Plays a voice note, or stops it when it was already playing. */
  private void togglePlay(DesktopStore.Message m) {
    // Clicking the note that is playing only stops it; any other click stops what is playing, then
    // starts this one.
    boolean wasPlaying = playingId == m.id;
    stopPlaying();
    if (wasPlaying) return;
    // Music stops for the voice note.
    wisp.music.stop();
    long id = m.id;
    playingId = id;
    // Marked as playing at once, before decoding finishes in the background.
    messages.setPlaying(id);
    Ui.bg(() -> {
      byte[] stored = wisp.store.voice(id);
      try {
        return stored == null ? null
            : nl.norlavo.wisp.voice.VoiceCodec.decode(nl.norlavo.wisp.voice.VoiceNote.parse(stored));
      } catch (RuntimeException e) {
        return null;
      }
    }, pcm -> {
      // Another note may have been started, or this one stopped, in the meantime.
      if (playingId != id) return;
      if (pcm == null) {
        stopPlaying();
        Ui.showError(this, "This voice note couldn't be played.");
        return;
      }
      try {
        // A one-slot array, so the end callback can compare against the player it belongs to; when
        // a newer player has replaced it, the old one ending doesn't stop the new one.
        final Player[] p = new Player[1];
        p[0] = Player.play(pcm, () -> SwingUtilities.invokeLater(() -> {
          if (player == p[0]) stopPlaying();
        }));
        player = p[0];
        messages.startedPlaying();
      } catch (java.io.IOException e) {
        stopPlaying();
        Ui.showError(this, "The sound couldn't be played: " + e.getMessage());
      }
    }, this);
  }

  private void stopPlaying() {
    // Clears all three, so the view, the player and playingId agree that nothing plays.
    if (player != null) player.stop();
    player = null;
    playingId = -1;
    messages.setPlaying(-1);
  }

  @Override
  public void removeNotify() {
    // Runs when the panel leaves its hierarchy: stops the voice note and unregisters the music
    // listener registered in the constructor.
    stopPlaying();
    wisp.music.removeListener(musicChanged);
    super.removeNotify();
  }

  private void sendCurrent() {
    // Checked in order: empty or disabled does nothing; an unconfirmed other number asks first;
    // text too long to disguise is refused; sharing goes to sendShared; everything else runs
    // below.
    String text = input.getText().trim();
    if (text.isEmpty() || !input.isEnabled()) return;
    // Replies to an unconfirmed other number aren't encrypted: ask first.
    if (status != null && status.unconfirmedOtherNumber()) {
      if (JOptionPane.showConfirmDialog(this, "This isn't encrypted. Send anyway?",
          "Hibbem", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
    }
    if ((disguised || (sharing && shareDisguised)) && !Disguise.fits(text, wisp.compressTexts())) {
      JOptionPane.showMessageDialog(this,
          "Too long to disguise. Shorten it, or stop disguising to send it normally.",
          "Hibbem", JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    // Sharing is checked again against the stored setting, so a flag left from the last showStatus
    // alone doesn't route the text to the clipboard.
    if (sharing && wisp.sharingOn(address)) {
      if (replyRef != null) endReply();
      input.setText("");
      updateSmsHint();
      updateSendButton();
      firstLoad = true;
      sendShared(text);
      return;
    }
    // The reply reference is taken before the reply bar is cleared.
    byte[] ref = status != null && status.isEncrypted() && !readable && !disguised ? replyRef : null;
    if (replyRef != null) endReply();
    input.setText("");
    updateSmsHint();
    updateSendButton();
    // The reload after sending lands on the newest message.
    firstLoad = true;
    run(() -> {
      wisp.saveDraft(address, "");
      // Path priority: reply first, then readable or compressed plain, then disguised while time
      // is left, else a normal send; the stored draft is cleared before any of them.
      if (ref != null) wisp.sendReply(address, text, ref);
      else if (((readable || compressedPlain) && wisp.readableOn(address))) wisp.sendReadable(address, text);
      else if (disguised && wisp.disguiseLeft(address) > 0) wisp.sendDisguised(address, text);
      else wisp.send(address, text);
    });
  }

  private void confirmDelete(DesktopStore.Message m) {
    if (JOptionPane.showConfirmDialog(this,
            "Delete this message?\nIt goes from this computer only. The other phone keeps its copy.",
            "Hibbem", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
      // Deletes only the local copy, then reloads.
      run(() -> wisp.store.deleteMessage(m.id));
    }
  }

  private void openSecurity() {
    new SecurityDialog(SwingUtilities.getWindowAncestor(this), wisp, address, this::reload)
        .setVisible(true);
  }

  private void showMenu(JButton anchor) {
    javax.swing.JPopupMenu p = new javax.swing.JPopupMenu();
    JMenuItem security = new JMenuItem("Encryption…");
    security.addActionListener(e -> openSecurity());
    JMenuItem rename = new JMenuItem("Name…");
    rename.addActionListener(e -> {
      String n = (String) JOptionPane.showInputDialog(this, "Name for " + address,
          "Hibbem", JOptionPane.PLAIN_MESSAGE, null, null, wisp.nameOf(address).equals(address) ? "" : wisp.nameOf(address));
      // Cancel returns null and nothing runs; the current name is prefilled only when it differs
      // from the address.
      if (n != null) run(() -> { wisp.store.setName(address, n); wisp.changed(); });
    });
    JMenuItem delete = new JMenuItem("Delete conversation…");
    delete.addActionListener(e -> {
          if (JOptionPane.showConfirmDialog(this,
                  "<html>Delete your conversation with " + escape(wisp.nameOf(address))
                      + "?<br>Encryption with this contact stays on.</html>", "Hibbem",
                  JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            forgetDraft();
            Ui.bg(() -> { wisp.deleteConversation(address); return null; },
                r -> { onClosed.run(); wisp.changed(); }, this);
          }
        });
    JMenuItem block = new JMenuItem(blocked ? "Unblock" : "Block…");
    block.addActionListener(e -> {
      if (blocked) run(() -> wisp.unblock(address));
      else askBlock();
    });
    // reload resets gamesInMenu and musicInMenu to false, so these items appear only while
    // something has set them since.
    if (gamesInMenu) {
      JMenuItem gamesItem = new JMenuItem("Games…");
      gamesItem.addActionListener(e -> chatGames.menu(anchor, games));
      p.add(gamesItem);
    }
    if (musicInMenu) {
      JMenuItem musicItem = new JMenuItem("Music…");
      musicItem.addActionListener(e -> openMusic());
      p.add(musicItem);
    }
    if (gamesInMenu || musicInMenu) p.addSeparator();

    p.add(security);
    p.add(rename);
    p.addSeparator();
    p.add(block);
    p.add(delete);
    p.show(anchor, 0, anchor.getHeight());
  }

  /**
   * Covers over incoming secrets left unopened for a week (604,800,000 ms). Returns whether
   * any were, so reload() reads the list again.
   */
  private boolean expireSecrets(List<DesktopStore.Message> messages) throws Exception {
    boolean any = false;
    long now = System.currentTimeMillis();
    for (DesktopStore.Message m : messages) {
      // Only incoming messages carrying a secret are checked.
      Secret s = m.outgoing ? null : MessagesView.secretOf(m);
      if (s == null) continue;
      // 604,800,000 ms is 7 × 24 × 3600 × 1000, one week; the recorded gone time is the message
      // date plus a week, not now.
      if (now - m.date > 604_800_000L) {
        wisp.engine.secretGone(m.id, Secret.expiredLabel(s.label), m.date + 604_800_000L);
        any = true;
      }
    }
    return any;
  }

  private void openSecret(DesktopStore.Message m) {
    Secret s = MessagesView.secretOf(m);
    if (s == null) return;
    // Decided on the event thread before the background step, so the dialog shown matches the
    // label written.
    boolean expired = System.currentTimeMillis() - m.date > 604_800_000L;
    java.awt.Window owner = SwingUtilities.getWindowAncestor(this);
    Ui.bg(() -> {
      // Shown and gone are the same moment: the secret is over for you either way.
      wisp.engine.secretGone(m.id,
          expired ? Secret.expiredLabel(s.label) : Secret.openedLabel(s.label),
          expired ? m.date + 604_800_000L : System.currentTimeMillis());
      return true;
    }, ok -> {
      reload();
      if (expired) {
        JOptionPane.showMessageDialog(owner,
            "This secret wasn't opened within a week, so it's gone unseen.", "Hibbem",
            JOptionPane.INFORMATION_MESSAGE);
      } else {
        SecretDialog.view(owner, s);
      }
    }, this);
  }

  private void openMusic() {
    // Passes no song and id -1, unlike the song bubbles, which pass their own song and message id.
    MusicDialog.open(SwingUtilities.getWindowAncestor(this), wisp, address, null, -1);
  }

  // --------------------------------------------------------------- helpers

  static String escape(String s) {
    // The & goes first so the entities added afterwards aren't escaped again: "a<b&c" becomes
    // "a&lt;b&amp;c".
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /** The input paints its own prompt while it is empty. */
  static final class HintArea extends JTextArea {
    String hint = "Message";
    /**
     * Null means the prompt uses Theme.muted; showStatus sets a translucent tone for readable and
     * disguised chats.
     */
    Color hintColor;

    HintArea() {
      // One row of 20 columns is the starting size; line wrap and the enclosing scroll pane handle
      // longer text.
      super(1, 20);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
      super.paintComponent(graphics);
      if (getText().isEmpty() && hint != null) {
        Graphics2D g = (Graphics2D) graphics.create();
        Ui.antialias(g);
        g.setColor(hintColor != null ? hintColor : Theme.muted);
        g.setFont(getFont());
        Insets in = getInsets();
        // Drawn 2 pixels in from the left inset, with its baseline one font ascent below the top
        // inset, where the first typed line would start.
        g.drawString(hint, in.left + 2, in.top + g.getFontMetrics().getAscent());
        g.dispose();
      }
    }
  }

  /** Rounded surface with a fixed colour, used for the seal container. */
  static final class RoundPanel extends JPanel {
    private final Color color;

    RoundPanel(Color color) {
      this.color = color;
      // Not opaque, so the corners outside the rounded shape show the parent behind them.
      setOpaque(false);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
      Graphics2D g = (Graphics2D) graphics.create();
      Ui.antialias(g);
      g.setColor(color);
      // Fills the whole bounds with corners of 18 scaled pixels.
      g.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), Ui.s(18), Ui.s(18)));
      g.dispose();
    }
  }
}
