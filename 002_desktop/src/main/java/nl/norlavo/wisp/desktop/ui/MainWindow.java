/*
 * Builds the main window: a list of conversations on the left and, on the right, a card area that
 * shows either a placeholder or a single ThreadPanel. When the conversation data changes, a short
 * one-shot timer is restarted; when it fires, reloadAll fetches the conversations through Ui.bg
 * and rebuilds the list model, keeping the open conversation selected. Selecting a row calls open,
 * which swaps in a new ThreadPanel. The thread field holds the open panel and is shared by the
 * list rebuild, the window events, and the per-row and main menus. The main menu also covers
 * settings, backup and restore, the about box, and games or music when those are enabled.
 */
package nl.norlavo.wisp.desktop.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import nl.norlavo.wisp.desktop.WispDesktop;
import nl.norlavo.wisp.desktop.WispDesktop.Conversation;
import nl.norlavo.wisp.engine.Attachment;
import nl.norlavo.wisp.game.GameMessage;

public final class MainWindow extends JFrame {

  /**
   * Page opened in the browser when the donate option is chosen in the about dialog.
   */
  static final String DONATE = "https://actie.unicef.nl/fundraisers/example-fundraiser";

  private final WispDesktop wisp;

  /**
   * Backing model for the conversation list. It is cleared and refilled on every reload, so row
   * indexes are valid only until the next refresh.
   */
  private final DefaultListModel<Conversation> model = new DefaultListModel<>();
  private final JList<Conversation> list = new JList<>(model);
  /**
   * Card panel with a "none" placeholder card and, while a conversation is open, a "thread" card
   * holding the current ThreadPanel.
   */
  private final JPanel right = new JPanel(new CardLayout());
  private final JLabel empty = Ui.label("No conversations yet. Start one with New chat.",
      SwingConstants.CENTER, 14f, Theme.muted);
  /**
   * Banner across the top of the window. It is visible only when a modem problem was passed to the
   * constructor.
   */
  private final JLabel warning = new JLabel();

  /**
   * The open conversation panel, or null when nothing is open. The close callback, deletion and
   * blocking set it back to null, so every use checks for null first.
   */
  private ThreadPanel thread;
  /**
   * Non-repeating 150 ms timer. Each restart pushes the reload back, so a burst of change
   * notifications leads to a single reloadAll about 150 ms after the last one.
   */
  private final javax.swing.Timer refresh;
  /**
   * Set while showConversations rebuilds the model, so that the clear and reselect steps don't
   * fire the selection listener and reopen the conversation.
   */
  private boolean updatingList;

  public MainWindow(WispDesktop wisp, String modemProblem) {
    super("Hibbem");
    this.wisp = wisp;
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override public void windowClosing(WindowEvent e) {
        if (thread != null) {
          // Saves the draft of the open conversation while the window is closing.
          thread.saveDraftNow();
        }
      }

      @Override public void windowActivated(WindowEvent e) {
        // A message may have arrived while we were minimised; catch up.
        if (thread != null) {
          thread.reload();
        }
      }
    });
    // The sizes pass through Ui.dim and Ui.s, so the 760×480 minimum and 1000×660 default are in
    // unscaled units.
    setMinimumSize(Ui.dim(760, 480));
    setSize(Ui.s(1000), Ui.s(660));

    JPanel left = new JPanel(new BorderLayout());
    left.setBackground(Theme.surface);
    left.setPreferredSize(Ui.dim(340, 100));
    left.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Theme.divider));

    JPanel top = new JPanel(new BorderLayout());
    top.setOpaque(false);
    top.setBorder(Ui.pad(16, 20, 10, 12));
    JLabel wordmark = new JLabel("Hibbem");
    wordmark.setFont(Theme.font(Font.BOLD, 34f));
    wordmark.setForeground(Theme.onBg);
    JPanel actions = new JPanel();
    actions.setOpaque(false);
    actions.setLayout(new BoxLayout(actions, BoxLayout.X_AXIS));
    JButton newChat = new JButton("New chat");
    newChat.setBackground(Theme.accent);
    newChat.setForeground(Theme.onAccent);
    newChat.setFont(Theme.font(Font.BOLD, 14f));
    // The dialog gets a snapshot of the current rows and calls open with the address it settles
    // on.
    newChat.addActionListener(e -> NewChatDialog.show(this, wisp,
        Collections.list(model.elements()), this::open));
    JButton menu = new JButton("☰");
    menu.putClientProperty("JButton.buttonType", "toolBarButton");
    menu.setFont(Theme.font(Font.PLAIN, 20f));
    menu.addActionListener(e -> showMenu(menu));
    actions.add(newChat);
    actions.add(Box.createHorizontalStrut(Ui.s(4)));
    actions.add(menu);
    top.add(wordmark, BorderLayout.WEST);
    top.add(actions, BorderLayout.EAST);
    left.add(top, BorderLayout.NORTH);

    list.setCellRenderer(new Row());
    list.setBackground(Theme.surface);
    list.setFixedCellHeight(Ui.s(76));
    // A small fixed width keeps the list's preferred width below the viewport, so it stretches to
    // the viewport width (horizontal scrolling is off). It also spares the list from measuring
    // each row with the renderer.
    list.setFixedCellWidth(10);
    list.addListSelectionListener(e -> {
      // Opens only on the final selection event of a gesture and never during a programmatic
      // rebuild. The null check covers the moment the model is cleared.
      if (!e.getValueIsAdjusting() && !updatingList && list.getSelectedValue() != null) {
        open(list.getSelectedValue().address);
      }
    });
    // The popup trigger is checked on both press and release because platforms differ in which
    // mouse event carries it. locationToIndex returns -1 on an empty list, hence the i >= 0 guard.
    list.addMouseListener(new MouseAdapter() {
      @Override public void mouseReleased(MouseEvent e) {
        int i = list.locationToIndex(e.getPoint());
        if (e.isPopupTrigger() && i >= 0) {
          conversationMenu(model.get(i), e);
        }
      }

      @Override public void mousePressed(MouseEvent e) {
        int i = list.locationToIndex(e.getPoint());
        if (e.isPopupTrigger() && i >= 0) {
          conversationMenu(model.get(i), e);
        }
      }
    });
    JScrollPane scroll = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scroll.setBorder(null);
    // Card panel switching between the scrolling list and the empty-state label. showConversations
    // reaches it by walking up from the list.
    JPanel listArea = new JPanel(new CardLayout());
    listArea.add(scroll, "list");
    JPanel emptyWrap = new JPanel(new BorderLayout());
    emptyWrap.setBackground(Theme.surface);
    empty.setHorizontalAlignment(SwingConstants.CENTER);
    emptyWrap.add(empty);
    listArea.add(emptyWrap, "empty");
    left.add(listArea, BorderLayout.CENTER);

    JPanel placeholder = new JPanel(new BorderLayout());
    placeholder.setBackground(Theme.bg);
    JLabel pick = Ui.label("Pick a conversation", SwingConstants.CENTER, 15f, Theme.muted);
    pick.setHorizontalAlignment(SwingConstants.CENTER);
    pick.setIcon(Ui.lock(true, Theme.divider, 40));
    pick.setVerticalTextPosition(SwingConstants.BOTTOM);
    pick.setHorizontalTextPosition(SwingConstants.CENTER);
    pick.setIconTextGap(Ui.s(14));
    placeholder.add(pick);
    right.add(placeholder, "none");

    JPanel root = new JPanel(new BorderLayout());
    warning.setOpaque(true);
    warning.setBackground(Theme.sealContainer);
    warning.setForeground(Theme.onSealContainer);
    warning.setFont(Theme.font(Font.PLAIN, 13.5f));
    warning.setBorder(Ui.pad(8, 16, 8, 16));
    // modemProblem is null when sending and receiving work. Otherwise its text is embedded in the
    // banner.
    warning.setVisible(modemProblem != null);
    if (modemProblem != null) {
      warning.setText("Can't send or receive: " + modemProblem + "  (see ☰ → Settings)");
    }
    root.add(warning, BorderLayout.NORTH);
    root.add(left, BorderLayout.WEST);
    root.add(right, BorderLayout.CENTER);
    setContentPane(root);

    refresh = new javax.swing.Timer(150, e -> reloadAll());
    refresh.setRepeats(false);
    // The change callback may fire off the event thread, so the timer restart is handed to the
    // event dispatch thread with invokeLater.
    wisp.onChange(() -> SwingUtilities.invokeLater(refresh::restart));
    // Initial load, so the list fills without waiting for a change notification.
    reloadAll();
  }

  private void reloadAll() {
    // Fetching the conversations is passed to Ui.bg with showConversations as the callback for the
    // result. The open thread is reloaded straight away, without waiting for that result.
    Ui.bg(wisp::conversations, this::showConversations, this);
    if (thread != null) {
      thread.reload();
    }
  }

  private void showConversations(List<Conversation> conversations) {
    updatingList = true;
    // Remembers the open conversation's address so that its row can be selected again after the
    // model is rebuilt.
    String selected = thread != null ? thread.address() : null;
    model.clear();
    int sel = -1;
    for (Conversation c : conversations) {
      model.addElement(c);
      // Uses the last matching row if addresses repeat. When no row matches, or no thread is open,
      // sel stays -1 and nothing is selected.
      if (c.address.equals(selected)) {
        sel = model.size() - 1;
      }
    }
    if (sel >= 0) {
      list.setSelectedIndex(sel);
    }
    // The flag is cleared only after setSelectedIndex, so reselecting the open conversation
    // doesn't call open again. open would return early anyway for the same address.
    updatingList = false;
    ((CardLayout) ((JPanel) list.getParent().getParent().getParent()).getLayout())
        .show((JPanel) list.getParent().getParent().getParent(),
            conversations.isEmpty() ? "empty" : "list");
  }

  /**
   * Opening the conversation that is already shown does nothing, so its panel and draft stay as
   * they are. Otherwise the current panel's draft is saved and the panel removed before the new
   * ThreadPanel is added as the "thread" card.
   */
  void open(String address) {
    if (thread != null && thread.address().equals(address)) {
      return;
    }
    if (thread != null) {
      thread.saveDraft();
      right.remove(thread);
    }
    thread =
        new ThreadPanel(
            wisp,
            address,
            () -> {
              // Close callback for the panel: drops it, clears thread and shows the placeholder
              // card.
              right.remove(thread);
              thread = null;
              ((CardLayout) right.getLayout()).show(right, "none");
            });
    right.add(thread, "thread");
    ((CardLayout) right.getLayout()).show(right, "thread");
    thread.focusInput();
    // Schedules a list reload after a conversation is opened.
    refresh.restart();
  }

  /**
   * The menu for one row offers Block or Unblock, and Delete. The blocked state is read once, when
   * the menu is built, so the label and the action match the state at that moment.
   */
  private void conversationMenu(Conversation c, java.awt.event.MouseEvent e) {
    javax.swing.JPopupMenu p = new javax.swing.JPopupMenu();
    javax.swing.JMenuItem delete = new javax.swing.JMenuItem("Delete conversation…");
    delete.addActionListener(a -> {
      // The contact name is passed through ThreadPanel.escape before it goes into the HTML
      // message.
      if (JOptionPane.showConfirmDialog(
          this,
          "<html>Delete your conversation with "
              + ThreadPanel.escape(c.name)
              + "?<br>Encryption with this contact stays on.</html>",
          "Hibbem",
          JOptionPane.OK_CANCEL_OPTION)
          != JOptionPane.OK_OPTION) {
        return;
      }
      if (thread != null && thread.address().equals(c.address)) {
        // The draft is forgotten before deleting so that it isn't saved back when the panel goes
        // away.
        thread.forgetDraft();
      }
      Ui.bg(() -> {
        wisp.deleteConversation(c.address);
        return null;
      }, r -> {
        // Checked again once the deletion is done, because another conversation may have been
        // opened in the meantime. The panel is removed only if it still shows the deleted
        // conversation.
        if (thread != null && thread.address().equals(c.address)) {
          right.remove(thread);
          thread = null;
          ((CardLayout) right.getLayout()).show(right, "none");
        }
        // Reports the change through wisp.changed() after the deletion.
        wisp.changed();
      }, this);
    });
    boolean blocked = wisp.isBlocked(c.address);
    javax.swing.JMenuItem block = new javax.swing.JMenuItem(blocked ? "Unblock" : "Block…");
    block.addActionListener(a -> {
      if (blocked) {
        // Unblocking runs through Ui.bg with no result callback.
        Ui.bg(() -> {
          wisp.unblock(c.address);
          return null;
        }, null, this);
      } else {
        // ThreadPanel.askBlock handles the confirmation. The callback then closes the panel if it
        // shows the blocked conversation, dropping its draft first.
        ThreadPanel.askBlock(this, wisp, c.address, () -> {
          if (thread != null && thread.address().equals(c.address)) {
            thread.forgetDraft();
            right.remove(thread);
            thread = null;
            ((CardLayout) right.getLayout()).show(right, "none");
          }
        });
      }
    });
    p.add(block);
    p.add(delete);
    p.show(list, e.getX(), e.getY());
  }

  /**
   * Explains what the backup contains and asks to go on. It then asks for a target file, prefilled
   * with a name from Backups.fileName for today's date, and writes the bytes from
   * wisp.backups.create through Ui.bg. Cancelling either dialog stops without writing.
   */
  private void backUp() {
    if (JOptionPane.showConfirmDialog(this,
        "<html><div style='width:420px'>"
            + "<b>What's in it:</b> your contacts, who you verified, and your encrypted "
            + "conversations, voice notes and drawings included. It's encrypted with your "
            + "24 words, so you can store it anywhere. It also opens on your phone.<br><br>"
            + "<b>What isn't:</b> the running encryption with each contact. Reusing it would be "
            + "unsafe, so after restoring you set up encryption once more with each contact; "
            + "anyone you verified stays verified. Regular texts, names and settings aren't "
            + "included either.</div></html>",
        "Back up",
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
      return;
    }
    javax.swing.JFileChooser chooser = new javax.swing.JFileChooser();
    chooser.setSelectedFile(new java.io.File(nl.norlavo.wisp.desktop.Backups.fileName(
        java.time.LocalDate.now())));
    if (chooser.showSaveDialog(this) != javax.swing.JFileChooser.APPROVE_OPTION) {
      return;
    }
    java.io.File file = chooser.getSelectedFile();
    Ui.bg(() -> {
      java.nio.file.Files.write(file.toPath(), wisp.backups.create());
      return null;
    }, r -> JOptionPane.showMessageDialog(this,
        "Backup saved. Keep your 24 words separate from this file.", "Back up",
        JOptionPane.PLAIN_MESSAGE), this);
  }

  /**
   * Reads the chosen file and passes it to wisp.backups.restore through Ui.bg. On success it shows
   * the restored contact and message counts along with the next steps.
   */
  private void restoreBackup() {
    javax.swing.JFileChooser chooser = new javax.swing.JFileChooser();
    chooser.setDialogTitle("Restore a backup");
    if (chooser.showOpenDialog(this) != javax.swing.JFileChooser.APPROVE_OPTION) {
      return;
    }
    java.io.File file = chooser.getSelectedFile();
    Ui.bg(() -> {
      try {
        return wisp.backups.restore(java.nio.file.Files.readAllBytes(file.toPath()));
      } catch (nl.norlavo.wisp.crypto.BackupException e) {
        throw new java.io.IOException(nl.norlavo.wisp.desktop.Backups.explain(e), e);
      }
    }, s -> JOptionPane.showMessageDialog(this,
        "<html><div style='width:380px'>"
            + "Contacts: " + s.contacts + "<br>"
            + "Encrypted messages: " + s.messages + "<br><br>"
            + "Next: open each chat and choose <b>Set up</b> in its banner. "
            + "In person costs just two texts; over SMS about 23. "
            + "Until then, new messages from them can't be read, so do it soon."
            + "</div></html>",
        "Backup restored",
        JOptionPane.PLAIN_MESSAGE), this);
  }

  /**
   * Builds the main menu anew each time it opens, under the anchor button. The games and music
   * items depend on whether those features are currently enabled.
   */
  private void showMenu(JButton anchor) {
    javax.swing.JPopupMenu p = new javax.swing.JPopupMenu();
    javax.swing.JMenuItem settings = new javax.swing.JMenuItem("Settings…");
    settings.addActionListener(e -> {
      try {
        // SettingsDialog.show returns true when settings were changed, and only then is a restart
        // requested. Any exception is shown through Ui.showError.
        if (SettingsDialog.show(this, wisp)) {
          JOptionPane.showMessageDialog(this, "Restart Hibbem to apply the new settings.");
        }
      } catch (Exception ex) {
        Ui.showError(this, ex.getMessage());
      }
    });
    javax.swing.JMenuItem about = new javax.swing.JMenuItem("About Hibbem and texts sent…");
    about.addActionListener(e -> {
      // sent[0] is the total shown and sent[1] the automatic part of it.
      long[] sent = wisp.sentCounts();
      Object[] options = {"Donate to UNICEF…", "Close"};
      // The result is the index of the chosen option. "Close" is the default, and index 0 opens
      // the donate page. Closing the dialog returns a negative value, which opens nothing.
      int choice = JOptionPane.showOptionDialog(this,
          "<html><b>Hibbem</b><br>"
              + "End-to-end encrypted SMS.<br><br>"
              + "Texts sent by Hibbem: " + sent[0] + " (" + sent[1] + " automatic)<br>"
              + ThreadPanel.escape(wisp.modemDescription()) + "<br><br>"
              + "Hibbem collects nothing: no internet, no trackers, no crash reports.<br>"
              + "Privacy policy: PRIVACY.md · questions: privacy@hibbem.example<br><br>"
              + "Hibbem is free software under the GNU General Public License,<br>"
              + "version 3 or later, and comes without any warranty.<br>"
              + "Libraries: Bouncy Castle, dbus-java and SLF4J (MIT); FlatLaf,<br>"
              + "sqlite-jdbc and ZXing (Apache 2.0; SQLite itself is public domain).<br>"
              + "Text compression and disguised texts: letter and word statistics<br>"
              + "from Tatoeba sentences (tatoeba.org, CC BY 2.0 FR).<br>"
              + "Reaction pictures: from Noto Color Emoji (Google, SIL Open Font License 1.1).<br>"
              + "See LICENSE and the README.<br><br>"
              + "Hibbem is free. If you'd like to give something, give it to UNICEF<br>"
              + "through Hibbem's fundraiser (opens actie.unicef.nl in your browser).</html>",
          "About", JOptionPane.DEFAULT_OPTION,
          JOptionPane.PLAIN_MESSAGE, null, options, options[1]);
      if (choice == 0) {
        SettingsDialog.openInBrowser(DONATE);
      }
    });
    javax.swing.JMenuItem backup = new javax.swing.JMenuItem("Back up…");
    backup.addActionListener(e -> backUp());
    javax.swing.JMenuItem restore = new javax.swing.JMenuItem("Restore a backup…");
    restore.addActionListener(e -> restoreBackup());
    p.add(settings);
    p.add(backup);
    p.add(restore);
    // A separator is added only when at least one optional item follows, so the menu never shows
    // two separators in a row.
    if (wisp.games.enabled() || wisp.music.enabled()) {
      p.addSeparator();
    }
    if (wisp.games.enabled()) {
      javax.swing.JMenuItem games = new javax.swing.JMenuItem("Games…", Ui.game(Theme.muted, 16));
      games.addActionListener(e -> ComputerGames.choose(this, wisp));
      p.add(games);
    }
    if (wisp.music.enabled()) {
      javax.swing.JMenuItem music = new javax.swing.JMenuItem("Music…");
      music.addActionListener(e -> MusicDialog.open(this, wisp, null, null, -1L));
      p.add(music);
    }
    p.addSeparator();
    p.add(about);
    p.show(anchor, 0, anchor.getHeight());
  }

  /** A conversation row: avatar, name, last-message preview, timestamp. */
  private static final class Row extends JPanel implements ListCellRenderer<Conversation> {

    /**
     * A single Row instance renders every cell. Each call rewrites all labels, so nothing carries
     * over from the previous row.
     */
    private final JLabel avatar = new JLabel();
    private final JLabel name = new JLabel();
    private final JLabel preview = new JLabel();
    private final JLabel time = new JLabel();
    /**
     * Copied from the current cell so that paintComponent can draw the unread badge and the
     * selection background.
     */
    private int unread;
    private boolean selected;

    Row() {
      super(new BorderLayout(Ui.s(12), Ui.s(0)));
      setBorder(Ui.pad(10, 16, 10, 16));
      JPanel text = new JPanel();
      text.setOpaque(false);
      text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
      JPanel line1 = new JPanel(new BorderLayout(Ui.s(8), Ui.s(0)));
      line1.setOpaque(false);
      line1.add(name, BorderLayout.CENTER);
      line1.add(time, BorderLayout.EAST);
      line1.setAlignmentX(LEFT_ALIGNMENT);
      preview.setAlignmentX(LEFT_ALIGNMENT);
      // Fixed sizes keep BoxLayout from shrinking the labels until the two lines vanish.
      preview.setMinimumSize(Ui.dim(10, 10));
      preview.setPreferredSize(Ui.dim(10, 20));
      preview.setMaximumSize(Ui.dim(Integer.MAX_VALUE, 20));
      name.setMinimumSize(Ui.dim(10, 10));
      name.setPreferredSize(Ui.dim(10, 22));
      text.add(Box.createVerticalGlue());
      text.add(line1);
      text.add(Box.createVerticalStrut(Ui.s(3)));
      text.add(preview);
      text.add(Box.createVerticalGlue());
      add(avatar, BorderLayout.WEST);
      add(text, BorderLayout.CENTER);
    }

    @Override
    public Component getListCellRendererComponent(
        JList<? extends Conversation> list, Conversation c, int index,
        boolean isSelected, boolean focus) {
      selected = isSelected;
      unread = c.unread;
      avatar.setIcon(Ui.avatar(c.name, c.address, 48));

      name.setText(Ui.plain(c.name));
      name.setFont(Theme.font(c.unread > 0 ? Font.BOLD : Font.PLAIN, 15.5f));
      name.setForeground(Theme.onBg);

      // A game is looked for only in messages without an attachment. GameMessage.of gives null
      // when the body isn't a game.
      GameMessage game = c.latest != null && c.latest.attachment == null
          ? GameMessage.of(c.latest.body, c.latest.outgoing, c.name) : null;
      // Songs show their title and style.
      String body = c.latest == null || c.latest.body == null ? ""
          : c.latest.song != null
              ? "♪ " + c.latest.song.title() + " · " + c.latest.song.style().label
          : game != null ? game.card ? game.title + " · " + game.text : game.text
          : flat(c.latest.body.replace("🔑 ", "").replace("⏱ ", "").replace("🛒 ", ""));
      // "You: " is added only for outgoing messages that are neither games nor system lines.
      preview.setText(
          c.latest == null ? "Wants to encrypt this chat"
              : Ui.plain((c.latest.outgoing && game == null
                  && !Attachment.systemLine(c.latest.attachment, true) ? "You: " : "") + body));
      preview.setFont(Theme.font(Font.PLAIN, 13.5f));
      preview.setForeground(c.latest == null ? Theme.seal
          : c.unread > 0 ? Theme.onBg : Theme.muted);
      // The lock shows for encrypted last messages and for conversations with no message yet. It
      // is turned off when a draft or a setup line replaces the preview.
      boolean enc = c.latest == null || c.latest.encrypted;
      String setup = setupLine(c);
      // A draft wins even when messages are unread.
      if (c.draft != null) {
        // An unsent draft takes the place of the last message.
        preview.setText(Ui.plain("Draft: " + flat(c.draft)));
        preview.setForeground(Theme.seal);
        enc = false;
      } else if (setup != null && c.unread == 0) {
        // The setup state shows only when nothing is unread.
        preview.setText(Ui.plain("● " + setup));
        preview.setForeground(Theme.seal);
        enc = false;
      }
      preview.setIcon(enc ? Ui.lock(true, Theme.seal, 12) : null);
      preview.setIconTextGap(Ui.s(5));
      // Reserve space for the unread badge so the text doesn't run under it.
      preview.setBorder(c.unread > 0 ? Ui.pad(0, 0, 0, 34) : null);

      // No time is shown when there is no last message.
      time.setText(c.latest == null ? "" : Ui.shortTime(c.latest.date));
      time.setFont(Theme.font(c.unread > 0 ? Font.BOLD : Font.PLAIN, 12.5f));
      time.setForeground(c.unread > 0 ? Theme.seal : Theme.muted);
      return this;
    }

    /**
     * Collapses each run of Unicode whitespace into one space and trims the ends, so "hi\n\n
     * there " becomes "hi there".
     */
    private static String flat(String s) {
      return s.replaceAll("(?U)\\s+", " ").trim();
    }

    /** The setup state as a preview line, or null when there is none. */
    private static String setupLine(Conversation c) {
      // Falls back to the address when the contact has no name.
      String name = c.name == null ? c.address : c.name;
      // A switch expression over the enum has to cover every constant, so a new setup state won't
      // compile until a line is added here.
      return switch (c.setup) {
        case NONE -> null;
        case THEY_STARTED -> "Started meeting in person · Click to continue";
        case THEY_STARTED_SHARING -> "Started setting up through another app · Click to continue";
        case REQUEST -> "Wants to encrypt · Click to answer";
        case WAITING_FOR_ANSWER -> "Waiting for " + name + "'s answer";
        case SHARED_EXPIRED -> "The codes ran out · Click to start again";
        case WAITING_FOR_FIRST_MESSAGE -> "Waiting for " + name + "'s first message";
        case WRITE_TO_FINISH -> "Write " + name + " to finish the setup";
      };
    }

    @Override
    protected void paintComponent(Graphics graphics) {
      // Paints on a copy of the Graphics so that antialiasing, colour and font changes don't leak
      // to the caller. The copy is disposed at the end.
      Graphics2D g = (Graphics2D) graphics.create();
      Ui.antialias(g);
      g.setColor(Theme.surface);
      g.fillRect(0, 0, getWidth(), getHeight());
      if (selected) {
        g.setColor(Theme.surfaceHigh);
        g.fillRoundRect(Ui.s(6), Ui.s(3), getWidth() - Ui.s(12), getHeight() - Ui.s(6),
            Ui.s(16), Ui.s(16));
      }
      if (unread > 0) {
        // Counts above 99 are shown as "99+".
        String n = unread > 99 ? "99+" : String.valueOf(unread);
        g.setFont(Theme.font(Font.BOLD, 11.5f));
        java.awt.FontMetrics fm = g.getFontMetrics();
        int ph = Ui.s(20);
        // The pill is at least as wide as it is tall, so short counts draw as a circle. For
        // example, with a scale of 1 and a text 8 px wide, the width is max(20, 8+12) = 20, and
        // "99+" at 22 px gives a 34 px pill.
        int pw = Math.max(ph, fm.stringWidth(n) + Ui.s(12));
        int px = getWidth() - Ui.s(16) - pw;
        int py = getHeight() - Ui.s(16) - ph;
        g.setColor(Theme.seal);
        g.fillRoundRect(px, py, pw, ph, ph, ph);
        g.setColor(Theme.onAccent);
        // Centres the text horizontally, then vertically from the font's height and ascent.
        g.drawString(n, px + (pw - fm.stringWidth(n)) / 2,
            py + (ph - fm.getHeight()) / 2 + fm.getAscent());
      }
      g.dispose();
    }

    @Override
    public Color getBackground() {
      // Uses the inherited background while Theme.surface is still null.
      return Theme.surface == null ? super.getBackground() : Theme.surface;
    }
  }
}
