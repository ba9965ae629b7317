/*
 * Runs one modeless music window over the app's music player. A static field holds the single
 * instance, and open() reuses it: it points the window at a chat, optionally puts a song on screen
 * and starts that song. The field shown is the song that every control acts on, and showNew
 * replaces it. The player's change listener and a 250 ms timer keep the play button, slider and
 * clock in step with the player. Lookups of names and likes, and sharing, go through Ui.bg with
 * callbacks that update the widgets. Closing removes the listener, stops the timer and clears the
 * static field, so the next open builds a new dialog.
 */
package nl.norlavo.wisp.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import nl.norlavo.wisp.desktop.DesktopMusic;
import nl.norlavo.wisp.desktop.WispDesktop;
import nl.norlavo.wisp.music.Score;
import nl.norlavo.wisp.music.Song;
import nl.norlavo.wisp.music.Style;
import nl.norlavo.wisp.music.Synth;

/**
 * The music screen: style picker, the song on screen, playback, likes, and
 * sharing. Modeless, and there is exactly one of it.
 *
 * Opened without a chat it offers a chat to share with; opened from a chat it
 * shares to that chat.
 */
final class MusicDialog extends JDialog {

    /** There is one music, so there is one dialog for it; later opens bring it forward. */
    private static MusicDialog open;

    private final WispDesktop wisp;

    /** The chat this is for, or null when it was opened without one. */
    private String address;

    /** What the screen is showing, which is what play and like and share act on. */
    private Song shown;
    /**
     * The id of the message the shown song came from, passed to play; it is -1 when the song came
     * from no message, such as from next() or the liked list.
     */
    private long shownMessage = -1;

    /* --- widgets ------------------------------------------------------- */
    private final JLabel forChat = Ui.label(" ", Font.PLAIN, 12.5f, Theme.muted);
    /**
     * One toggle per Style, added in Style.values() order; selectedStyles maps a button's index
     * back to a style, so the two orders must stay the same.
     */
    private final List<JToggleButton> styleButtons = new ArrayList<>();
    private final JLabel hint = Ui.label(" ", Font.PLAIN, 12.5f, Theme.muted);

    private final JLabel title = Ui.label(" ", Font.BOLD, 26f, Theme.onBg);
    private final JLabel details = Ui.label(" ", Font.PLAIN, 13.5f, Theme.muted);
    /**
     * The position is kept in thousandths of the song, from 0 to 1000, so value / 1000.0 is the
     * fraction given to seek or play; 250 means a quarter of the way in.
     */
    private final JSlider slider = new JSlider(0, 1000, 0);
    private final JLabel time = Ui.label(" ", Font.PLAIN, 12.5f, Theme.muted);
    private final JButton like = new JButton();
    private final JButton play = new JButton();
    private final JPanel likedList = new JPanel();

    /**
     * Polls progress four times a second; it is started after the listener is added and stopped in
     * windowClosed.
     */
    private final Timer tick = new Timer(250, e -> showProgress());
    /** Called by the music player from any thread; handled on the event thread. */
    private final Runnable changed = () -> SwingUtilities.invokeLater(this::onSongChanged);

    /**
     * The heart state of the shown song, set at once on a click and corrected when the background
     * isLiked lookup answers.
     */
    private boolean liked;
    /** The slider is changing for a reason of its own, not because the user moved it. */
    private boolean settingSlider;

    /** Open it, or bring the one that is open forward, on what you asked for. */
    static void open(Window owner, WispDesktop wisp, String address, Song song, long messageId) {
        // A dialog that is already open is reused, so a later open only changes its chat and song;
        // address is set before showForChat reads it.
        MusicDialog d = open;
        if (d == null) {
            d = new MusicDialog(owner, wisp);
            MusicDialog.open = d;
        }
        d.address = address;
        d.showForChat();
        if (song != null) {
            // Checked before showNew, so a song that is already playing is left running instead of
            // being started again from 0.
            boolean already = song.equals(wisp.music.playing());
            d.showNew(song, messageId);
            // Start it, unless it is already playing.
            if (!already) d.start(0);
        }
        d.setVisible(true);
        d.toFront();
    }

    private MusicDialog(Window owner, WispDesktop wisp) {
        // DISPOSE_ON_CLOSE makes closing fire windowClosed, where the listener, timer and static
        // field are released.
        super(owner, "Music", ModalityType.MODELESS);
        this.wisp = wisp;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel body = new JPanel();
        body.setBackground(Theme.bg);
        body.setBorder(Ui.pad(14, 18, 14, 18));
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        body.add(left(forChat));
        body.add(Box.createVerticalStrut(Ui.s(6)));

        JPanel styles = new JPanel(new GridLayout(0, 4, Ui.s(6), Ui.s(6)));
        styles.setOpaque(false);
        // Each button starts selected if the player's saved styles contain its style.
        EnumSet<Style> on = wisp.music.styles();
        for (Style style : Style.values()) {
            JToggleButton b = new JToggleButton(style.label, on.contains(style));
            b.putClientProperty("JButton.buttonType", "roundRect");
            b.setFocusable(false);
            b.addActionListener(e -> stylesChanged());
            styleButtons.add(b);
            styles.add(b);
        }
        body.add(left(styles));
        body.add(Box.createVerticalStrut(Ui.s(6)));
        body.add(left(hint));
        body.add(Box.createVerticalStrut(Ui.s(16)));

        body.add(left(title));
        body.add(left(details));
        body.add(Box.createVerticalStrut(Ui.s(8)));

        // Dragging shows the time under the thumb; letting go seeks or starts there.
        slider.setOpaque(false);
        slider.setFocusable(false);
        slider.getAccessibleContext().setAccessibleName("Position in the song");
        // While the thumb is dragged only the clock text changes: on a 180 s song, value 500 gives
        // 1:30 / 3:00. On release, the shown song seeks if it is playing, and otherwise starts at
        // that fraction.
        slider.addChangeListener(e -> {
            // Ignores changes made by setSlider, which would otherwise seek or start playback on
            // every timer tick.
            if (settingSlider) return;
            // seconds()[1] is the length of the playing song, which is why the dragged time is
            // only shown when the playing song is the shown one.
            int total = wisp.music.seconds()[1];
            double to = slider.getValue() / 1000.0;
            if (slider.getValueIsAdjusting()) {
                if (playingThis() && total > 0)
                    time.setText(clock((int) Math.round(to * total)) + " / " + clock(total));
                return;
            }
            // Playing jumps. Anything else starts here, rather than from the top.
            if (playingThis()) wisp.music.seek(to);
            else start(to);
        });
        body.add(left(slider));

        JPanel timeRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        timeRow.setOpaque(false);
        timeRow.add(time);
        body.add(left(timeRow));
        body.add(Box.createVerticalStrut(Ui.s(8)));

        JPanel controls = new JPanel(new FlowLayout(FlowLayout.CENTER, Ui.s(10), 0));
        controls.setOpaque(false);

        like.setFont(Theme.font(Font.PLAIN, 20f));
        like.putClientProperty("JButton.buttonType", "toolBarButton");
        like.addActionListener(e -> toggleLike());

        play.setFont(Theme.font(Font.BOLD, 15f));
        // Play doubles as Stop for the shown song; pressing it on any other state starts the shown
        // song from the top.
        play.addActionListener(e -> {
            if (playingThis()) wisp.music.stop();
            else start(0);
        });

        JButton next = new JButton("⏭");
        next.setFont(Theme.font(Font.PLAIN, 20f));
        next.putClientProperty("JButton.buttonType", "toolBarButton");
        next.setToolTipText("Next song");
        next.addActionListener(e -> {
            // Keep playing if it was playing.
            boolean was = playingThis();
            // The next song is shown with message id -1 and only started if the old one was
            // playing.
            showNew(wisp.music.next(), -1);
            if (was) start(0);
        });

        JButton share = new JButton("Share…");
        share.addActionListener(e -> share());

        controls.add(like);
        controls.add(play);
        controls.add(next);
        controls.add(share);
        body.add(left(controls));
        body.add(Box.createVerticalStrut(Ui.s(10)));

        body.add(left(Ui.label("<html><div style='width:420px'>"
                + "Each song is made on this computer from one number. Sharing sends only that number, "
                + "so it costs one text."
                + "</div></html>", Font.PLAIN, 12.5f, Theme.muted)));

        // The liked songs list.
        body.add(Box.createVerticalStrut(Ui.s(14)));
        body.add(left(Ui.label("Liked songs", Font.BOLD, 15f, Theme.onBg)));
        body.add(Box.createVerticalStrut(Ui.s(4)));
        likedList.setOpaque(false);
        likedList.setLayout(new BoxLayout(likedList, BoxLayout.Y_AXIS));
        JPanel likedTop = new JPanel(new BorderLayout());
        likedTop.setOpaque(false);
        likedTop.add(likedList, BorderLayout.NORTH);
        // likedTop pins the list to the top of the viewport, so a short list stays at the top of
        // the scroll area.
        JScrollPane scroll = new JScrollPane(likedTop);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.setPreferredSize(Ui.dim(460, 160));
        body.add(left(scroll));

        setContentPane(body);

        // Show what is playing, or else the next song.
        showHint();
        // Shows the playing song with its own message id, so like and share act on it; when
        // nothing plays it takes next(). showHint needs the style buttons, so it runs after they
        // are built.
        Song playing = wisp.music.playing();
        showNew(playing != null ? playing : wisp.music.next(),
                playing != null ? wisp.music.playingMessage() : -1);
        loadLiked();

        pack();
        setLocationRelativeTo(owner);

        // Playback can change from elsewhere.
        wisp.music.addListener(changed);
        // The timer starts after the window is packed, so the first tick finds all widgets in
        // place.
        tick.start();

        // Clearing the static field on close means the next open() builds a fresh dialog with its
        // own listener and running timer instead of reusing this one.
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent e) {
                wisp.music.removeListener(changed);
                tick.stop();
                MusicDialog.open = null;
            }
        });
    }

    /** Keep Y_AXIS children from centring themselves. */
    private static JPanel left(Component c) {
        JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);
        // Alignment 0 with the child in CENTER makes each row start at the left edge and fill the
        // width.
        p.setAlignmentX(0f);
        p.add(c, BorderLayout.CENTER);
        return p;
    }

    private void showForChat() {
        if (address == null) {
            forChat.setText(" ");
            return;
        }
        // Copied so the background lookup names the chat that was asked for, even if address
        // changes before the lookup returns.
        String to = address;
        Ui.bg(() -> wisp.nameOf(to),
                name -> forChat.setText("To share with " + name), this);
    }

    /** The song on screen is the one that is playing, so Play is Stop. */
    private boolean playingThis() {
        return shown != null && shown.equals(wisp.music.playing());
    }

    /** Start the song on screen at the given fraction of its length. */
    private void start(double from) {
        // play returns false when playback could not start, and the message then points to the
        // external player it depends on.
        if (!wisp.music.play(shown, shownMessage, from)) {
            Ui.showError(this, "Couldn't play it. Hibbem plays music through GStreamer (gst-launch-1.0): is it installed?");
        }
    }

    /** The styles as they are selected. */
    private EnumSet<Style> selectedStyles() {
        // Empty when no button is selected; stylesChanged treats that as no filter and keeps the
        // shown song.
        EnumSet<Style> on = EnumSet.noneOf(Style.class);
        for (int i = 0; i < styleButtons.size(); i++)
            if (styleButtons.get(i).isSelected()) on.add(Style.values()[i]);
        return on;
    }

    /** Describe the selected styles. */
    private void showHint() {
        hint.setText(DesktopMusic.hint(selectedStyles()));
    }

    private void stylesChanged() {
        EnumSet<Style> on = selectedStyles();
        // If saving the styles throws IOException, the error is shown, but the hint and the song
        // on screen still follow the buttons.
        try {
            wisp.music.setStyles(on);
        } catch (IOException ex) {
            Ui.showError(this, "The styles couldn't be kept: " + ex.getMessage());
        }
        showHint();

        // Move on from a song that is not in the styles chosen.
        Style style = shown.style();
        // A song with no style counts as outside any non-empty selection. So picking one style
        // while a song of another style plays shows next(), and starts it because the old song was
        // playing.
        if (!on.isEmpty() && (style == null || !on.contains(style))) {
            // Keep playing if it was playing.
            boolean was = playingThis();
            showNew(wisp.music.next(), -1);
            if (was) start(0);
        }
    }

    /** Put a song on screen. */
    private void showNew(Song s, long messageId) {
        shown = s;
        shownMessage = messageId;
        title.setText(s.title());
        Score score = s.score();
        // The length is found by building a Synth over the score and truncating its seconds to a
        // whole number.
        int seconds = (int) new Synth(score, 8000).seconds();
        Style style = s.style();
        details.setText((style != null ? style.label : "") + " · " + score.bpm
                + " bpm · " + clock(seconds));

        // Cleared first so the heart never shows the previous song's state while the lookup runs.
        liked = false;
        updateLike();
        // isLiked runs through Ui.bg; its answer is compared with shown because showNew may have
        // run again before it arrives.
        Ui.bg(() -> wisp.music.isLiked(s), l -> {
            if (!s.equals(shown)) return; // already moved on
            liked = l;
            updateLike();
        }, this);
        showPlayState();
    }

    /** Playback changed elsewhere: follow it, so the button does not keep saying Stop. */
    private void onSongChanged() {
        // Reached on the event thread through the changed Runnable. A different song playing is
        // put on screen with its message id; a stop (null) or the same song only refreshes the
        // button and slider.
        Song now = wisp.music.playing();
        if (now != null && !now.equals(shown)) showNew(now, wisp.music.playingMessage());
        else showPlayState();
    }

    private void showPlayState() {
        boolean on = playingThis();
        play.setText(on ? "■  Stop" : "▶  Play");
        // Resets to 0 when the shown song is not playing, unless the user holds the thumb, so a
        // drag that will start playback is not pulled back.
        if (!on && !slider.getValueIsAdjusting()) {
            setSlider(0);
            time.setText(" ");
        }
        showProgress();
    }

    /** Move the slider and clock along while the shown song plays, unless the user is dragging. */
    private void showProgress() {
        if (!playingThis() || slider.getValueIsAdjusting()) return;
        // Converts the progress() fraction to slider units: 0.4237 becomes 424.
        setSlider((int) Math.round(wisp.music.progress() * 1000));
        int[] s = wisp.music.seconds();
        time.setText(clock(s[0]) + " / " + clock(s[1]));
    }

    /** Move the thumb without reading it back as the user having moved it. */
    private void setSlider(int value) {
        // The flag stays set only for the duration of setValue, which is when the change listener
        // runs.
        settingSlider = true;
        slider.setValue(value);
        settingSlider = false;
    }

    private static String clock(int seconds) {
        // Minutes are not padded and seconds take two digits: 125 gives 2:05 and 0 gives 0:00.
        // Locale.ROOT keeps the digits ASCII.
        return seconds / 60 + ":" + String.format(Locale.ROOT, "%02d", seconds % 60);
    }

    private void updateLike() {
        like.setText(liked ? "♥" : "♡");
        like.setForeground(liked ? Theme.seal : Theme.onBg);
        like.setToolTipText(liked ? "Unlike" : "Like");
    }

    private void toggleLike() {
        Song s = shown;
        // The heart flips at once. The background call then saves the change and returns the new
        // liked list, which redraws the list below. s and nowLiked are captured, so moving to
        // another song does not change what is saved.
        boolean nowLiked = !liked;
        liked = nowLiked;
        updateLike();
        Ui.bg(() -> {
            if (nowLiked) wisp.music.like(s); else wisp.music.unlike(s);
            return wisp.music.liked();
        }, this::showLiked, this);
    }

    private void loadLiked() {
        Ui.bg(wisp.music::liked, this::showLiked, this);
    }

    /**
     * Rebuilds every row on each call; an empty list shows one prompt row instead.
     */
    private void showLiked(List<Song> songs) {
        likedList.removeAll();
        if (songs.isEmpty()) {
            likedList.add(left(Ui.label("Click the heart to keep a song here.",
                    Font.PLAIN, 12.5f, Theme.muted)));
        }
        for (Song s : songs) {
            JPanel row = new JPanel(new BorderLayout(Ui.s(8), 0));
            row.setOpaque(false);
            row.setBorder(Ui.pad(4, 0, 4, 0));
            Style style = s.style();
            // The title is escaped with ThreadPanel.escape before it goes into the HTML label.
            JLabel name = Ui.label("<html><b>" + ThreadPanel.escape(s.title())
                    + "</b>  <span style='color:#888'>"
                    + (style != null ? style.label : "") + "</span></html>",
                    Font.PLAIN, 14f, Theme.onBg);
            // Only playable songs get a click handler. A click shows the song with no message id
            // and starts it from the top.
            if (s.playable()) {
                name.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                name.setToolTipText("Play");
                name.addMouseListener(new MouseAdapter() {
                    @Override public void mouseClicked(MouseEvent e) {
                        showNew(s, -1);
                        start(0);
                    }
                });
            }
            JButton unlike = new JButton("Unlike");
            unlike.putClientProperty("JButton.buttonType", "borderless");
            // Unliking from a row also clears the heart above when that row's song is the one
            // shown, then redraws from the returned list.
            unlike.addActionListener(e -> Ui.bg(() -> {
                wisp.music.unlike(s);
                return wisp.music.liked();
            }, list -> {
                if (s.equals(shown)) {
                    liked = false;
                    updateLike();
                }
                showLiked(list);
            }, this));
            row.add(name, BorderLayout.CENTER);
            row.add(unlike, BorderLayout.EAST);
            likedList.add(left(row));
        }
        likedList.revalidate();
        likedList.repaint();
    }

    /* --- sharing -------------------------------------------------------- */

    private void share() {
        // Captured now, so the share sends the song that was on screen when Share was pressed.
        Song s = shown;
        // Opened from a chat, you share to that chat: there is no choosing.
        if (address != null) {
            String to = address;
            Ui.bg(() -> wisp.nameOf(to), name -> confirmShare(s, to, name), this);
            return;
        }
        // Collects encrypted conversations as address and name pairs in the background; only these
        // are offered.
        Ui.bg(() -> {
            List<String[]> chats = new ArrayList<>();
            for (WispDesktop.Conversation c : wisp.conversations())
                if (wisp.engine.status(c.address).isEncrypted())
                    chats.add(new String[]{c.address, c.name});
            return chats;
        }, chats -> {
            if (chats.isEmpty()) {
                JOptionPane.showMessageDialog(this,
                        "No encrypted chats yet. Set up encryption in a chat first, then share from here.",
                        "Share", JOptionPane.PLAIN_MESSAGE);
                return;
            }
            String[] names = new String[chats.size()];
            for (int i = 0; i < names.length; i++) names[i] = chats.get(i)[1];
            // The picker shows names only, so the choice is matched back by name and the first
            // chat with that name wins. Cancel returns null, which matches none.
            Object picked = JOptionPane.showInputDialog(this, "Share with", "Share",
                    JOptionPane.PLAIN_MESSAGE, null, names, names[0]);
            for (String[] c : chats) {
                if (c[1].equals(picked)) {
                    confirmShare(s, c[0], c[1]);
                    return;
                }
            }
        }, this);
    }

    private void confirmShare(Song s, String to, String name) {
        int choice = JOptionPane.showOptionDialog(this,
                "<html><div style='width:340px'>" + ThreadPanel.escape(name)
                        + " gets it as one encrypted text. Their Hibbem makes the same song from it. "
                        + "With an older Hibbem, it shows after they update."
                        + "</div></html>",
                "Share “" + s.title() + "”?",
                JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null,
                new Object[]{"Send · 1 text", "Cancel"}, "Send · 1 text");
        // Send is option index 0, the same value as YES_OPTION; Cancel (1) and closing the dialog
        // (-1) both return here.
        if (choice != JOptionPane.YES_OPTION) return;

        // share returns whether the song was sent, and either outcome is reported.
        Ui.bg(() -> wisp.music.share(to, s), ok -> JOptionPane.showMessageDialog(this,
                ok ? "Shared with " + name : "Couldn't share it. Check that the chat is still encrypted.",
                "Share", JOptionPane.PLAIN_MESSAGE), this);
    }
}
