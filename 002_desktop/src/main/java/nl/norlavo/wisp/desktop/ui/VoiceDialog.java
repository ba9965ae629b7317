/*
 * A modal dialog that records a voice note, lets the user play back the encoded result and sends
 * it to one address. Opening the window starts a Recorder; a 100 ms timer shows time and cost
 * while it runs, and when the recorder ends, recordingEnded prepares and encodes the audio off the
 * EDT into recorded. play decodes recorded and plays it; send hands it to the engine and closes on
 * success. The fields recorder, recorded, player, sending and closed together describe the
 * dialog's state; render rebuilds the whole body from them after every change, and every callback
 * checks closed and its own recorder or take before touching state.
 */
package nl.norlavo.wisp.desktop.ui;

import java.awt.Font;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import nl.norlavo.wisp.desktop.WispDesktop;
import nl.norlavo.wisp.desktop.voice.Player;
import nl.norlavo.wisp.desktop.voice.Recorder;
import nl.norlavo.wisp.voice.VoiceCodec;
import nl.norlavo.wisp.voice.VoiceNote;
import nl.norlavo.wisp.voice.VoicePrep;

/**
 * Record, review, send. Recording starts when the dialog opens, and closing it stops
 * the microphone.
 */
final class VoiceDialog extends JDialog {

    private final WispDesktop wisp;
    private final String address;
    /**
     * Codec mode passed unchanged to VoiceCodec.encode and VoiceNote.smsCount, so the shown cost
     * and the encoded note use the same setting.
     */
    private final int mode;
    private final Runnable onSent;    // run after a successful send

    private final JPanel body = new JPanel();
    private final JLabel time = Ui.label("0:00", Font.BOLD, 34f, Theme.onBg);
    private final JLabel cost = Ui.label(" ", Font.PLAIN, 14.5f, Theme.muted);
    private final JLabel note = Ui.label(" ", Font.PLAIN, 13.5f, Theme.muted);

    /**
     * A Swing timer, so showProgress runs on the EDT; it is restarted per recording and stopped
     * when the recording ends or the dialog closes.
     */
    private final Timer tick = new Timer(100, e -> showProgress());

    private Recorder recorder;
    /**
     * Unlike recorder, this is not cleared when the recording ends, so the background encode can
     * still tell whether a newer recording began while it ran.
     */
    private Recorder latest;  // the most recently started recorder
    /**
     * Guards against a second send while the first is still running in the background.
     */
    private boolean sending;
    private VoiceNote recorded;
    private Player player;
    /**
     * Set once by close(); late callbacks from the recorder, decoder, player or sender check it
     * and do nothing.
     */
    private boolean closed;

    VoiceDialog(Window owner, WispDesktop wisp, String address, String name, int mode,
                Runnable onSent) {
        super(owner, "Voice note to " + name, ModalityType.APPLICATION_MODAL);
        this.wisp = wisp;
        this.address = address;
        this.mode = mode;
        this.onSent = onSent;

        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBorder(Ui.pad(22, 26, 20, 26));
        body.setBackground(Theme.surface);
        setContentPane(body);
        // The close button goes through close() so the microphone and playback are always stopped
        // before disposal.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            // Recording starts only once the dialog is actually shown, not at construction.
            @Override public void windowOpened(WindowEvent e) { record(); }
            @Override public void windowClosing(WindowEvent e) { close(); }
        });
        render();
        setLocationRelativeTo(owner);
    }

    private void record() {
        stopPlaying();
        recorded = null;
        note.setText(" ");
        note.setForeground(Theme.muted);
        // A fresh Recorder per take; its end callback is moved to the EDT and tagged with r, so
        // recordingEnded can ignore a recorder that has since been replaced.
        var r = new Recorder(VoicePrep.Options.DEFAULT);
        recorder = r;
        latest = r;
        try {
            r.start(() -> SwingUtilities.invokeLater(() -> recordingEnded(r)));
        } catch (IOException e) {
            // Clearing recorder makes render show the idle buttons with the error, and makes the
            // restarted timer return early.
            recorder = null;
            note.setText("The microphone couldn't be opened: " + e.getMessage());
        }
        tick.restart();
        render();
    }

    /** Live progress: the clock, and how many texts this recording will cost. */
    private void showProgress() {
        var r = recorder;
        if (r == null) {
            return;
        }
        // Integer division at 8000 samples per second: 44,000 samples gives 5, shown as "0:05 /
        // 0:15".
        int seconds = r.samples() / 8000;
        int max = 15;
        time.setText(String.format("0:%02d / 0:%02d", seconds, max));

        // Until speech has been heard the cost stays at 0 texts, whatever the prepared frame
        // count.
        int frames = r.heardSpeech() ? r.preparedFrames() : 0;
        cost.setText(texts(frames == 0 ? 0 : VoiceNote.smsCount(mode, frames)));
        if (r.tooLoud()) {
            note.setText("Your microphone is set too loud: everything clips. "
                + "Lower it in your sound settings.");
            note.setForeground(Theme.error);
        }
    }

    private void recordingEnded(Recorder r) {
        // Ignores an end callback from a recorder that was replaced by Record again, or that
        // arrives after the dialog closed.
        if (closed || r != recorder) {
            return;
        }
        tick.stop();
        // Runs before recorder is cleared, because showProgress reads nothing once it is null.
        showProgress();  // one final read: the clock, the price, the input level
        recorder = null;
        if (r.failure() != null) {
            note.setText(r.failure());
            render();
            return;
        }
        note.setText("Getting it ready…");
        render();
        // Prepared and encoded off the EDT; review plays exactly what will be sent.
        Ui.bg(
            () -> {
                // An empty preparation gives null rather than an encoded note, and that null is
                // shown below as "Nothing was recorded.".
                var prepared = VoicePrep.prepare(r.pcm(), r.options());
                return prepared.length == 0
                    ? null
                    : VoiceCodec.encode(prepared, mode, true);
            },
            v -> {
                // recorder is already null here, so latest is the way to detect that Record again
                // started a newer take during encoding.
                if (closed || r != latest) {
                    return;
                }
                recorded = v;
                note.setText(r.tooLoud()
                    ? "Your microphone is set too loud: everything clips. "
                        + "Lower it in your sound settings."
                    : v == null ? "Nothing was recorded." : v.label());
                if (v != null) {
                    cost.setText(texts(v.smsCount()));
                }
                render();
            },
            this);
    }

    private void play() {
        // The play button doubles as stop: pressing it during playback stops it and returns
        // without decoding.
        if (player != null) {
            stopPlaying();
            render();
            return;
        }
        var v = recorded;
        // Decoding runs off the EDT.
        Ui.bg(() -> VoiceCodec.decode(v), pcm -> {
            if (closed || recorded != v) {
                return;  // re-recorded while decoding: don't play the old take
            }
            try {
                // The one-element array lets the completion callback compare against the exact
                // player it belongs to, so a callback from a stopped player cannot clear a newer
                // one.
                final Player[] started = new Player[1];
                started[0] = Player.play(pcm, () -> SwingUtilities.invokeLater(() -> {
                    if (player == started[0]) {
                        player = null;  // finished on its own
                        render();
                    }
                }));
                player = started[0];
            } catch (IOException e) {
                note.setText("The sound couldn't be played: " + e.getMessage());
            }
            render();
        }, this);
    }

    private void send() {
        var v = recorded;
        // Does nothing without an encoded take or while a send is in flight.
        if (v == null || sending) {
            return;
        }
        sending = true;
        stopPlaying();
        // Sending runs off the EDT; the engine refuses if the chat isn't encrypted.
        Ui.bg(() -> wisp.engine.sendVoice(address, v), sent -> {
            sending = false;
            if (sent) {
                onSent.run();
                // onSent runs first, then close; on failure the dialog stays open so the take can
                // be retried or cancelled.
                close();
            } else {
                note.setText("It couldn't be sent: this chat isn't encrypted (any more).");
                render();
            }
        }, this);
    }

    private void stopPlaying() {
        if (player != null) {
            player.stop();
        }
        player = null;
    }

    private void close() {
        // close() is reached from Cancel, the window's close button and a successful send, so
        // repeated calls must be harmless.
        if (closed) {
            return;
        }
        closed = true;
        tick.stop();
        if (recorder != null) {
            // Stopping the recorder fires its end callback later, which then sees closed and
            // returns.
            recorder.stop();
        }
        stopPlaying();
        dispose();
    }

    private void render() {
        // The whole body is rebuilt each time; time, cost and note are reused labels, so their
        // text survives a rebuild.
        body.removeAll();
        boolean recording = recorder != null;

        add(Ui.label(recording ? "Recording…" : "Voice note", Font.BOLD, 20f, Theme.onBg));
        body.add(Box.createVerticalStrut(Ui.s(12)));
        add(time);
        add(cost);
        body.add(Box.createVerticalStrut(Ui.s(6)));
        add(note);
        body.add(Box.createVerticalStrut(Ui.s(18)));

        var buttons = new JPanel();
        buttons.setOpaque(false);
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
        if (recording) {
            // Only stops the recorder; the state change and rebuild happen when its end callback
            // reaches recordingEnded.
            buttons.add(button("Stop", true, () -> {
                if (recorder != null) {
                    recorder.stop();
                }
            }));
        } else {
            if (recorded != null) {
                buttons.add(button("Send · " + texts(recorded.smsCount()), true, this::send));
                buttons.add(button(player != null ? "Stop playing" : "Play", false, this::play));
            }
            // Record again is the primary button only when there is no take to send.
            buttons.add(button("Record again", recorded == null, this::record));
        }
        buttons.add(button("Cancel", false, this::close));
        add(buttons);

        body.revalidate();
        body.repaint();
        // pack resizes the dialog to the new content; the minimum width keeps it from shrinking
        // when there are fewer buttons.
        pack();
        setMinimumSize(Ui.dim(380, 0));
    }

    private static String texts(int n) {
        // 1 gives "1 text"; 0 and every other count take the plural, as in "0 texts".
        return n == 1 ? "1 text" : n + " texts";
    }

    private JButton button(String text, boolean primary, Runnable action) {
        var b = new JButton(text);
        if (primary) {
            b.setBackground(Theme.accent);
            b.setForeground(Theme.onAccent);
            b.setFont(Theme.font(Font.BOLD, 14.5f));
        } else {
            // FlatLaf's borderless button type, so secondary actions stand back from the
            // accent-coloured primary one.
            b.putClientProperty("JButton.buttonType", "borderless");
        }
        b.setAlignmentX(LEFT_ALIGNMENT);
        // The unbounded maximum width lets BoxLayout stretch each button across the dialog.
        b.setMaximumSize(Ui.dim(Integer.MAX_VALUE, 42));
        b.addActionListener(e -> action.run());
        return b;
    }

    private void add(JComponent c) {
        // BoxLayout aligns children by their alignmentX, so every child gets the same left
        // alignment to line up.
        c.setAlignmentX(LEFT_ALIGNMENT);
        body.add(c);
    }
}
