/*
 * Builds a modal window that shows one chat's encryption state and safety number and offers the
 * actions that fit that state. `refresh` loads the contact's status, name and setup progress
 * through `Ui.bg`, then hands them to `render`, which clears the panel and rebuilds it from
 * scratch. Every engine-changing button goes through `act`, which runs the call the same way and
 * then calls the owner's `onChange` callback and `refresh`. The dialog also registers `refresh`
 * with `wisp.onChange` so outside changes redraw it, and removes that listener once the window is
 * closed. `askDisguise`, `askSharing` and `wrap` are static so other windows can reuse them.
 */
package nl.norlavo.wisp.desktop.ui;

import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import nl.norlavo.wisp.crypto.SafetyNumber;
import nl.norlavo.wisp.desktop.WispDesktop;
import nl.norlavo.wisp.engine.ContactStatus;
import nl.norlavo.wisp.engine.Disappearing;
import nl.norlavo.wisp.engine.OtherNumber;
import nl.norlavo.wisp.engine.WispEngine;

/** "Encryption" window: state, safety number, verification and chat settings. */
final class SecurityDialog extends JDialog {
  private final WispDesktop wisp;
  private final String address;
  /**
   * Callback to the caller. `act` and the verification flows run it after each finished change,
   * before this dialog refreshes itself.
   */
  private final Runnable onChange;
  /**
   * Content pane and single container for the whole view. Each `render` empties it and appends the
   * blocks again in order.
   */
  private final JPanel body = new JPanel();

  SecurityDialog(Window owner, WispDesktop wisp, String address, Runnable onChange) {
    // Application modal, so once shown the dialog blocks input to the other windows until it is
    // disposed.
    super(owner, "Encryption", ModalityType.APPLICATION_MODAL);
    this.wisp = wisp;
    this.address = address;
    this.onChange = onChange;
    body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
    body.setBorder(Ui.pad(22, 26, 20, 26));
    body.setBackground(Theme.surface);
    setContentPane(body);
    // The same Runnable object is kept for both registering and removing. A second evaluation of
    // `this::refresh` is not guaranteed to be an equal object, so `removeOnChange` might not find
    // it.
    Runnable changed = this::refresh;
    wisp.onChange(changed);
    addWindowListener(new WindowAdapter() {
      // `windowClosed` fires after `dispose()`, which the Close button calls. Without this removal
      // `wisp` would keep a reference to the dialog and keep redrawing it.
      @Override public void windowClosed(WindowEvent e) {
        wisp.removeOnChange(changed);
      }
    });
    // `render` packs again after filling the body, so the size set here is only the starting size.
    refresh();
    setMinimumSize(Ui.dim(480, 300));
    pack();
    setLocationRelativeTo(owner);
  }

  private void refresh() {
    // Status and names are loaded off the EDT, then rendered.
    Ui.bg(() -> {
      ContactStatus status = wisp.engine.status(address);
      // The values are passed by position in an untyped array. The consumer casts by index, so the
      // order here must match `r[0]`..`r[3]` in the consumer. The Boolean is autoboxed here and
      // unboxed there.
      return new Object[] {
        status, wisp.nameOf(address), wisp.identity.exists(),
        wisp.setupProgress(address, status),
      };
    }, r -> render((ContactStatus) r[0], (String) r[1], (Boolean) r[2], (String) r[3]), this);
  }

  private void render(ContactStatus status, String name, boolean hasIdentity, String sendingSetup) {
    body.removeAll();
    boolean encrypted = status.isEncrypted();

    // Calls the private `add(JComponent)` below, which also left-aligns. Spacers use `body.add`
    // directly.
    add(Ui.label(Ui.plain(name), Font.BOLD, 24f, Theme.onBg));
    body.add(Box.createVerticalStrut(Ui.s(10)));

    // State headline + explanation.
    String title;
    String text;
    // Every state not listed, such as a chat that was never set up, falls to the plain-SMS text in
    // `default`.
    switch (status.state) {
      case ENCRYPTED -> {
        title = status.verified ? "Encrypted and verified" : "Encrypted, not verified";
        // `keyChanged` is tested before `verified`, so a changed key shows the warning even on a
        // chat that is still marked verified.
        text = status.keyChanged
            ? name + "'s safety number has changed. That happens with a new phone or a reinstall, " +
                "but can also mean someone is listening in. Compare the number again."
            : status.verified
                ? "Messages with " + name + " are end-to-end encrypted, and you've verified it's really them."
                : "Messages with " + name + " are end-to-end encrypted. To be sure no one is in " +
                    "between, compare the safety number below with " + name + "'s phone.";
      }
      case WAITING_FOR_THEM -> {
        title = "Waiting for them to accept";
        text = "We sent a request to " + name + ". Encryption starts as soon as their phone answers.";
      }
      case REQUEST_FROM_THEM -> {
        title = "They want to encrypt this chat";
        text = name + " asked to encrypt your chat. Accept it from the conversation.";
      }
      case NEEDS_RECONNECT -> {
        title = "Encryption needs to be set up again";
        text = "You know " + name + "'s identity. Set up encryption again; if it's unchanged, " +
            "they stay verified.";
      }
      default -> {
        title = "Regular SMS, not encrypted";
        text = "Messages with " + name + " are regular SMS; your carrier can read them. " +
            "Set up encryption so only the two of you can.";
      }
    }
    // Colour and icon follow `isEncrypted()`, not the title. All three encrypted titles get the
    // seal colour, and every other state stays neutral.
    JLabel head = Ui.label(title, Font.BOLD, 16f, encrypted ? Theme.seal : Theme.onBg);
    head.setIcon(Ui.lock(encrypted, encrypted ? Theme.seal : Theme.muted, 16));
    head.setIconTextGap(Ui.s(8));
    add(head);
    body.add(Box.createVerticalStrut(Ui.s(6)));
    // Without an own identity, no state text is shown. Only the pointer to identity setup appears.
    add(wrap(hasIdentity ? text
        : "Set up your own identity first (Settings → Your identity)."));

    // A null progress string means there is nothing to report, so no extra line and no spacer are
    // added.
    if (sendingSetup != null) {
      body.add(Box.createVerticalStrut(Ui.s(6)));
      add(Ui.label(sendingSetup, Font.PLAIN, 13f, Theme.muted));
    }

    // Safety number card.
    if (status.safetyNumber != null) {
      body.add(Box.createVerticalStrut(Ui.s(16)));
      ThreadPanel.RoundPanel card = new ThreadPanel.RoundPanel(Theme.bg);
      card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
      card.setBorder(Ui.pad(16, 18, 16, 18));
      card.add(Ui.label("Safety number", Font.PLAIN, 13f, Theme.muted));
      card.add(Box.createVerticalStrut(Ui.s(8)));
      // Any double space in the formatted number becomes three spaces, which widens the visible
      // gaps between groups in the monospaced font.
      JTextArea num = new JTextArea(SafetyNumber.formatted(status.safetyNumber)
          .replace("  ", "   "));
      num.setEditable(false);
      num.setOpaque(false);
      // `Ui.s` scales the 19-point size, and the result is rounded because `Font` takes an int
      // size.
      num.setFont(new Font(Font.MONOSPACED, Font.BOLD, Math.round(Ui.s(19f))));
      num.setForeground(Theme.onBg);
      num.setAlignmentX(LEFT_ALIGNMENT);
      card.add(num);
      card.add(Box.createVerticalStrut(Ui.s(8)));
      card.add(Ui.label("If " + name + " sees the same number, no one is in between.",
          Font.PLAIN, 13f, Theme.muted));
      add(card);
    }

    // Other-number state.
    if (status.otherNumber != null) {
      body.add(Box.createVerticalStrut(Ui.s(12)));
      // This address is itself another number of `otherNumber.contact`. Until the user confirms
      // it, only incoming encrypted texts use that contact's encryption.
      String contactName = wisp.nameOf(status.otherNumber.contact);
      add(wrap(status.otherNumber.confirmed()
          ? "This is " + contactName + "'s other number, confirmed by you. " +
              "It uses " + contactName + "'s encryption."
          : "Encrypted texts from this number open with " + contactName + "'s encryption. " +
              "Replies aren't encrypted until you confirm, in the chat, that the number is " +
              contactName + "'s."));
    }
    // These are numbers linked to this chat. Each gets its own Forget button, and the lambda
    // captures the loop variable, so each button forgets exactly its own address.
    for (OtherNumber other : wisp.engine.otherNumbers(address)) {
      body.add(Box.createVerticalStrut(Ui.s(8)));
      add(wrap("Also texts from: " + wisp.nameOf(other.address)
          + (other.confirmed() ? " (confirmed by you)" : " (not confirmed)")));
      add(button("Forget " + other.address, false,
          () -> act(() -> wisp.engine.forgetOtherNumber(other.address))));
    }

    // Disappearing messages: visible as soon as they matter in this chat.
    if (encrypted || status.timer.seconds > 0) {
      // The timer block also shows when encryption is off but a timer is still set, so a running
      // timer stays visible. Only the encrypted case gets the Change and Withdraw buttons.
      disappearing(status, name);
    }

    // Hint that the other side needs Hibbem too.
    if (hasIdentity && !encrypted) {
      body.add(Box.createVerticalStrut(Ui.s(14)));
      JTextArea hint = wrap("ⓘ " + name + " needs Hibbem too. Without it, " + name
          + " gets texts that can't be read.");
      hint.setFont(Theme.font(Font.PLAIN, 13f));
      hint.setForeground(Theme.seal);
      add(hint);
    }

    // Actions depend on the state.
    body.add(Box.createVerticalStrut(Ui.s(18)));
    JPanel row = new JPanel();
    row.setOpaque(false);
    row.setLayout(new BoxLayout(row, BoxLayout.Y_AXIS));

    boolean waitingForThem = status.state == ContactStatus.State.WAITING_FOR_THEM;
    // Example: encrypted and verified shows "Scan codes again". Encrypted but unverified
    // (`compareOnly`) shows only "The numbers match". Unencrypted shows "Verify in person" and the
    // another-app option, plus SMS setup when not waiting and `smsExchangeAllowed` is set.
    boolean compareOnly = encrypted && !status.verified;
    if (hasIdentity && !compareOnly) {
      // Verifying or re-verifying a known chat: trusted in-person exchange.
      row.add(button(encrypted ? "Scan codes again" : "Verify in person", true,
          () -> new InPersonDialog(this, wisp, address, name, () -> { onChange.run(); refresh(); })
              .setVisible(true)));
    }
    if (hasIdentity && !encrypted) {
      // Without meeting in person: codes passed on through another app.
      row.add(button("Through another app · 1 text", false,
          () -> new InPersonDialog(this, wisp, address, name,
              () -> { onChange.run(); refresh(); }, true).setVisible(true)));
    }
    if (hasIdentity && !encrypted && !waitingForThem && status.smsExchangeAllowed) {
      row.add(button("Set up over SMS", false, () -> {
        // `name` is HTML-escaped because the message is rendered as HTML. Plain-text messages such
        // as the turn-off prompt use it as is.
        int ok = JOptionPane.showConfirmDialog(this,
            "<html>This sends about 12 texts to " + ThreadPanel.escape(name)
                + ", and their phone answers with about 11.<br>"
                + "Texts may cost money on your plans.</html>",
            "Set up over SMS?", JOptionPane.OK_CANCEL_OPTION);
        if (ok == JOptionPane.OK_OPTION) {
          act(() -> wisp.engine.startSmsExchange(address));
        }
      }));
    }
    if (compareOnly) {
      row.add(button("The numbers match", true, () -> {
        int ok = JOptionPane.showConfirmDialog(this,
            "<html>Only do this if you compared the safety number with "
                + ThreadPanel.escape(name) + "<br>"
                + "in person or on a call where you recognized their voice, and every digit "
                + "matches.</html>",
            "Mark as verified?", JOptionPane.OK_CANCEL_OPTION);
        if (ok != JOptionPane.OK_OPTION) {
          return;
        }
        // Expected number = the one shown here; bail if it changed under us meanwhile.
        String expected = status.safetyNumber;
        Ui.bg(() -> wisp.engine.markVerified(address, expected),
            marked -> {
              if (!marked) {
                JOptionPane.showMessageDialog(this,
                    "<html>While you were comparing, encryption with "
                        + ThreadPanel.escape(name) + " was set up again with a different key,"
                        + "<br>so nothing was marked. Compare the new safety number "
                        + "before you mark it verified.</html>",
                    "The safety number changed", JOptionPane.WARNING_MESSAGE);
              }
              onChange.run();
              refresh();
            }, this);
      }));
    }
    // Unfinished setup steps: offer to clear them.
    if (wisp.engine.halfSetUp(address)) {
      // The trailing sentence only applies while the chat is not encrypted, because existing
      // encryption survives `startOver`.
      String tail = encrypted ? ""
          : " Until you set it up again, messages to " + ThreadPanel.escape(name)
              + " go as regular SMS.";
      row.add(button("Start setup again", false, () -> {
        int ok = JOptionPane.showConfirmDialog(this,
            "<html><body style='width: " + Ui.s(320) + "px'>Codes, setups and restore steps with "
                + ThreadPanel.escape(name) + " that haven't finished are cleared, "
                + "on this computer. Encryption that already works stays." + tail + "</html>",
            "Start setup again?", JOptionPane.OK_CANCEL_OPTION);
        if (ok == JOptionPane.OK_OPTION) {
          act(() -> wisp.engine.startOver(address));
        }
      }));
    }
    if (encrypted) {
      JButton off = button("Turn off encryption", false, () -> {
        int ok = JOptionPane.showConfirmDialog(this,
            "New messages to " + name + " will be sent as regular SMS.",
            "Turn off encryption?", JOptionPane.OK_CANCEL_OPTION);
        if (ok == JOptionPane.OK_OPTION) {
          // `reset` is what the user confirmed as turning off encryption. It runs through `act`,
          // so the view redraws in the unencrypted state afterwards.
          act(() -> wisp.engine.reset(address));
        }
      });
      off.setForeground(Theme.error);
      row.add(off);
    }
    // Temporary disguise for an hour: only offered on encrypted chats whose
    // number is confirmed.
    if (encrypted
        && (status.otherNumber == null || status.otherNumber.confirmed())
        && wisp.allowDisguise()) {
      long left = wisp.disguiseLeft(address);
      // `left` is in milliseconds and is rounded up to whole minutes. For example, 1 ms gives 1,
      // 60_000 gives (60_000+59_999)/60_000 = 1, and 60_001 gives 2, so "0 min left" never shows.
      String label = left > 0
          ? "Disguised · " + ((left + 59_999) / 60_000) + " min left · Stop"
          : "Disguise texts for an hour…";
      JButton disguise = button("<html><u>" + label + "</u></html>", false, () -> {
        // The state is read again at click time because the label was built from `left` at render
        // time and may be stale by then.
        if (wisp.disguiseLeft(address) > 0) {
          act(() -> wisp.stopDisguise(address));
        } else if (askDisguise(this, name)) {
          act(() -> wisp.startDisguise(address));
        }
      });
      disguise.setFont(Theme.font(Font.PLAIN, 13f));
      disguise.setForeground(Theme.disguise);
      row.add(disguise);
    }
    // Send typed messages as encrypted code that you pass on yourself.
    if (encrypted
        && (status.otherNumber == null || status.otherNumber.confirmed())
        && wisp.allowSharing()) {
      boolean on = wisp.sharingOn(address);
      JButton share = button("<html><u>" + (on ? "Sending by sharing · Stop"
          : "Send by sharing…") + "</u></html>", false, () -> {
        // As with disguise, the current state decides at click time whether this button stops
        // sharing or asks to start it.
        if (wisp.sharingOn(address)) {
          act(() -> wisp.setSharing(address, false));
        } else if (askSharing(this, name)) {
          act(() -> wisp.setSharing(address, true));
        }
      });
      share.setFont(Theme.font(Font.PLAIN, 13f));
      share.setForeground(Theme.accent);
      row.add(share);
    }

    // Send text messages without encryption, only compressed. Encrypted chats
    // confirm it with a hold button; unencrypted chats get a checkbox.
    if (encrypted
        && (status.otherNumber == null || status.otherNumber.confirmed())
        && wisp.allowReadable()) {
      boolean on = wisp.readableOn(address);
      JButton readable = button("<html><u>" + (on
          ? "Not encrypted · compressed only · Encrypt again" : "Send without encryption…")
          + "</u></html>", false, () -> {
        // Turning readable texts off is immediate. Turning them on always goes through the
        // hold-to-confirm dialog in `askReadable`.
        if (wisp.readableOn(address)) {
          act(() -> wisp.setReadable(address, false));
        } else {
          askReadable(name);
        }
      });
      readable.setFont(Theme.font(Font.PLAIN, 12.5f));
      readable.setForeground(Theme.muted);
      row.add(readable);
    }
    // Unencrypted chats get a checkbox instead of the link. It appears only if the address can be
    // replied to and is not an unconfirmed other number.
    if (!encrypted && !status.unconfirmedOtherNumber() && WispEngine.canReplyTo(address)
        && wisp.allowReadable()) {
      body.add(Box.createVerticalStrut(Ui.s(16)));
      JCheckBox cb = new JCheckBox(Ui.plain("Compress texts to " + name),
          wisp.readableOn(address));
      cb.setFont(Theme.font(Font.BOLD, 14f));
      // The checkbox state is read when the event fires. The rebuilt checkbox then takes its value
      // from `readableOn` again.
      cb.addActionListener(e -> act(() -> wisp.setReadable(address, cb.isSelected())));
      add(cb);
      add(wrap("Longer messages take fewer texts: about 240 characters a text instead of "
          + "160, more in Cyrillic, Greek or Arabic. Still not encrypted."));
      JTextArea warn = wrap(name + " needs Hibbem to read them. Without it, " + name
          + " gets a code like #wK3xQ9… instead of your words.");
      warn.setForeground(Theme.seal);
      add(warn);
      boolean knownWisp = status.state == ContactStatus.State.REQUEST_FROM_THEM
          || status.state == ContactStatus.State.NEEDS_RECONNECT;
      add(wrap(knownWisp ? name + " uses Hibbem: you've had encryption or a setup request from them."
          : "Hibbem doesn't know yet whether " + name + " has it. Ask " + name
              + " before you turn this on."));
    }
    // Disposing closes the window, which triggers the `windowClosed` listener that unregisters
    // `refresh`.
    row.add(button("Close", false, this::dispose));
    add(row);

    // The component tree changed, possibly while visible, so layout is redone and the dialog is
    // resized to fit the new content.
    body.revalidate();
    body.repaint();
    pack();
  }

  /**
   * Confirmation before sending without encryption: keeping encryption is the
   * default button, and holding the other button for three seconds turns
   * readable texts on for this chat.
   */
  private void askReadable(String name) {
    // This dialog is owned by this window and is modal, so `setVisible(true)` at the end blocks
    // until one of the two buttons disposes it.
    JDialog dialog = new JDialog(this, "Send texts the carriers can read?", ModalityType.APPLICATION_MODAL);
    JPanel content = new JPanel();
    content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
    content.setBorder(BorderFactory.createEmptyBorder(Ui.s(18), Ui.s(20), Ui.s(16), Ui.s(20)));
    JLabel head = Ui.label("Send texts the carriers can read?", Font.BOLD, 17f, Theme.onBg);
    head.setAlignmentX(LEFT_ALIGNMENT);
    content.add(head);
    content.add(Box.createVerticalStrut(Ui.s(10)));
    JLabel story = Ui.label("<html><body style='width: " + Ui.s(330) + "px'>"
        + "Until you encrypt again, texts to " + ThreadPanel.escape(name) + " are only compressed: about "
        + "240 characters per text instead of 135. They look scrambled, but anyone who sees "
        + "them can turn them back into words. " + ThreadPanel.escape(name) + "'s phone shows them as not encrypted."
        + "<br><br>Voice notes, drawings and everything else stay encrypted.</html>",
        Font.PLAIN, 13.5f, Theme.muted);
    story.setAlignmentX(LEFT_ALIGNMENT);
    content.add(story);
    content.add(Box.createVerticalStrut(Ui.s(16)));
    // "Keep encryption" on top, the hold button below it.
    JButton keep = button("Keep encryption", true, dialog::dispose);
    content.add(keep);
    content.add(Box.createVerticalStrut(Ui.s(8)));
    // The hold time is 3_000 ms. The callback closes this dialog first and then changes the
    // setting through `act`, which refreshes the encryption window.
    HoldButton send = new HoldButton("Hold to send readable texts", 3_000L, () -> {
      dialog.dispose();
      act(() -> wisp.setReadable(address, true));
    });
    send.setAlignmentX(LEFT_ALIGNMENT);
    content.add(send);
    dialog.setContentPane(content);
    dialog.getRootPane().setDefaultButton(keep);
    dialog.pack();
    dialog.setLocationRelativeTo(SecurityDialog.this);
    dialog.setVisible(true);
  }

  /** Per-chat expiry block: current value plus the choose-and-ask flow. */
  private void disappearing(ContactStatus status, String name) {
    body.add(Box.createVerticalStrut(Ui.s(16)));
    // `seconds` is the timer in effect. A non-null `ours` is the user's pending proposal, where 0
    // means a request to stop.
    Disappearing.Chat chat = status.timer;
    add(Ui.label("Disappearing messages: "
        + (chat.seconds == 0 ? "off" : "after " + Disappearing.words(chat.seconds)),
        Font.BOLD, 15f, Theme.onBg));
    body.add(Box.createVerticalStrut(Ui.s(4)));
    if (chat.ours != null) {
      add(wrap(chat.ours == 0
          ? "You asked " + name + " to stop them. Waiting for " + name + " to agree."
          : "You asked " + name + " for " + Disappearing.words(chat.ours)
              + ". Waiting for " + name + " to agree."));
      // Withdrawing sends one text, so it is offered only while the chat is encrypted. Otherwise
      // the pending text stays without a button.
      if (status.isEncrypted()) {
        add(button("Withdraw · 1 text", false,
            () -> act(() -> wisp.engine.withdrawTimer(address))));
      }
    } else {
      add(wrap(chat.seconds == 0
          ? "Messages stay until you delete them."
          : "Messages go from both sides " + Disappearing.words(chat.seconds)
              + " after they were read or sent."));
    }
    if (status.isEncrypted()) {
      // Array holder so the action can anchor the menu under its own button.
      JButton[] pick = new JButton[1];
      // "Turn on…" appears only when no timer is active and nothing is pending. Any other case
      // offers "Change…" with the current seconds.
      pick[0] = button(chat.seconds == 0 && chat.ours == null ? "Turn on…" : "Change…",
          false, () -> chooseTimer(pick[0], name, chat.seconds));
      add(pick[0]);
    }
  }

  /** Preset menu; each pick goes through a confirmation that names the recipient. */
  private void chooseTimer(JButton under, String name, long current) {
    List<Long> presets = new ArrayList<>();
    // 0 is put first so "Off" heads the menu, followed by the library presets in their own order.
    presets.add(0L);
    presets.addAll(Disappearing.PRESETS);
    GameMenu menu = new GameMenu();
    menu.heading("Make messages with " + name + " disappear after");
    for (long preset : presets) {
      // The preset equal to the current timer is marked "Now" and gets a no-op action, so choosing
      // it proposes nothing.
      boolean active = preset == current;
      menu.item(GameMenu.badge(Ui.periodIcon(preset, Theme.seal, 20)),
          preset == 0 ? "Off" : Disappearing.words(preset),
          active ? "Now" : preset == 0 ? "Messages stay until you delete them" : null,
          active, active ? () -> {} : () -> askTimer(name, preset));
    }
    menu.show(under);
  }

  private void askTimer(String name, long seconds) {
    String text = seconds == 0
        ? "This asks " + ThreadPanel.escape(name) + " to stop disappearing messages."
            + "<br>Until they agree, messages keep disappearing."
        : "New messages will disappear from both sides "
            + Disappearing.words(seconds) + " after they were read or sent,<br>"
            + "also plain texts in this chat. It starts once "
            + ThreadPanel.escape(name) + " agrees.<br>"
            + "Hibbem can't stop screenshots or copies on their side.";
    Object[] options = {"Ask " + name + " · 1 text", "Cancel"};
    // The proposal is sent only for index 0 (the Ask option). Cancel returns 1 and closing the
    // window returns `CLOSED_OPTION`, and both skip it.
    if (JOptionPane.showOptionDialog(this, "<html>" + text + "</html>", "Ask " + name + "?",
        JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
        null, options, options[0]) == 0) {
      act(() -> wisp.engine.proposeTimer(address, seconds));
    }
  }

  /** The disguise confirmation. */
  static boolean askDisguise(Component parent, String name) {
    // Returns true only on OK. Cancel or closing the window returns false, and the caller then
    // leaves disguise off.
    return JOptionPane.showConfirmDialog(parent,
        "<html><body style='width: " + Ui.s(330) + "px'>"
            + "For one hour, your messages to " + ThreadPanel.escape(name) + " are encrypted as always, "
            + "but go out as English sentences instead of scrambled letters, for example:<br><br>"
            + "<i>“Tom came over. I don't dare disagree with that.”</i><br><br>"
            + "Every message then costs 4 to 7 texts instead of 1, a long one more. "
            + "If one of those texts gets lost on the way, the whole message doesn't "
            + "arrive: missing texts aren't asked for again. "
            + "Only typed messages are disguised. " + ThreadPanel.escape(name)
            + " needs a Hibbem that reads them (Android 2.0.53 or newer, or this computer's).</html>",
        "Disguise your texts to " + name + "?", JOptionPane.OK_CANCEL_OPTION)
        == JOptionPane.OK_OPTION;
  }

  /** The sharing confirmation. */
  static boolean askSharing(Component parent, String name) {
    String who = ThreadPanel.escape(name);
    Object[] options = {"Turn on", "Not now"};
    // True only when "Turn on" (index 0) is picked. "Not now" or closing the window yields false.
    return JOptionPane.showOptionDialog(parent,
        "<html><body style='width: " + Ui.s(330) + "px'>Typed messages to " + who + " go out as "
            + "encrypted code that you copy and pass on yourself, through mail or another app. "
            + "Paste what " + who + " sends you into this chat to read it.<br><br>"
            + "It stays encrypted. Texts from " + who + " still arrive. "
            + "Voice notes, drawings and secrets still go by SMS. "
            + "Hibbem can't tell whether you really passed a message on: it shows as shared, without ticks.</html>",
        "Send by sharing?", JOptionPane.DEFAULT_OPTION,
        JOptionPane.PLAIN_MESSAGE, null, options, options[0]) == 0;
  }

  /**
   * Unlike Runnable, this lets engine calls that throw checked exceptions be passed to `act`
   * directly.
   */
  private interface Act { void run() throws Exception; }

  /**
   * `onChange` and `refresh` run only in the completion callback given to `Ui.bg`, so they follow
   * the action rather than racing it.
   */
  private void act(Act action) {
    // Run the action off the EDT, then notify and re-render.
    Ui.bg(() -> { action.run(); return null; }, r -> { onChange.run(); refresh(); }, this);
  }

  /**
   * Primary buttons are filled with the accent colour. Others carry the "JButton.buttonType"
   * client property set to "borderless", which look-and-feels that read it use as a style hint.
   */
  private JButton button(String text, boolean primary, Runnable action) {
    JButton b = new JButton(text);
    if (primary) {
      b.setBackground(Theme.accent);
      b.setForeground(Theme.onAccent);
      b.setFont(Theme.font(Font.BOLD, 14.5f));
    } else {
      b.putClientProperty("JButton.buttonType", "borderless");
    }
    b.setAlignmentX(LEFT_ALIGNMENT);
    // The unbounded maximum width lets the vertical BoxLayout stretch each button to the panel's
    // width, while the height stays capped at a scaled 42.
    b.setMaximumSize(Ui.dim(Integer.MAX_VALUE, 42));
    b.addActionListener(e -> action.run());
    return b;
  }

  /**
   * This overload is more specific than the inherited `add(Component)`, so every JComponent
   * argument in this class ends up here and gets left alignment. Mixed alignments would make
   * BoxLayout offset the rows.
   */
  private void add(JComponent c) {
    c.setAlignmentX(LEFT_ALIGNMENT);
    body.add(c);
  }

  /**
   * A read-only, transparent, borderless text area that word-wraps. It looks like a label but can
   * break long sentences. The 34 columns set its preferred width, which fixes how wide `pack`
   * makes the dialog.
   */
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
    area.setColumns(34);
    return area;
  }
}
