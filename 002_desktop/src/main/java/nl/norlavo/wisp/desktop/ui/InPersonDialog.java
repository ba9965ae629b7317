/*
 * Runs the verification of one contact as a series of screens, with the step field deciding what
 * render() draws and which buttons it offers. Button actions, engine change callbacks and camera
 * frames move the step forward. Engine calls go through work() or Ui.bg, and their results come
 * back to set the step and rebuild the body. In person, one side shows its message as QR images in
 * QrView and the other scans it with the camera (CameraView and QrCollector) or from a picture,
 * and then the roles swap for the reply. Through another app, the setup and the answer travel as
 * clipboard text through copy() and paste(). The closed flag makes late results do nothing, and
 * close() unhooks the engine listener, stops the timer and the camera, and may cancel an outgoing
 * exchange.
 */
package nl.norlavo.wisp.desktop.ui;

import com.google.zxing.common.BitMatrix;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import nl.norlavo.wisp.crypto.QrCodec;
import nl.norlavo.wisp.desktop.WispDesktop;
import nl.norlavo.wisp.desktop.camera.Camera;
import nl.norlavo.wisp.desktop.camera.QrCollector;
import nl.norlavo.wisp.desktop.camera.QrImage;
import nl.norlavo.wisp.engine.ExchangeException;
import nl.norlavo.wisp.engine.ExchangeMessages;
import nl.norlavo.wisp.engine.WispEngine;

/**
 * Verifying a contact: in person, by showing and scanning QR codes, or
 * through another app, by copying and pasting setup texts. Both start with
 * a code texted each way by SMS.
 */
@SuppressWarnings("serial")
final class InPersonDialog extends JDialog {

    /**
     * The screen the dialog is on; render() switches on it once for the text and once for the
     * buttons, and the scanning and showing flags are derived from it.
     */
    private enum Step {
        WAITING_FOR_CODE,   // their code hasn't arrived yet
        CHOOSE,             // show my code or scan theirs
        SHOWING_FIRST,      // they scan your code
        SCANNING_FIRST,     // you scan their code
        SCANNING_REPLY,     // you scan their reply
        SHOWING_REPLY,      // they scan your reply
        DONE,
        SHARE_FIRST,        // through another app: you send your setup
        SHARE_SECOND,       // ...or they send theirs
        SHARE_ANSWERED }    // their setup pasted, answer to copy

    /**
     * Period of the cycle timer: with several small codes, each stays on screen this long before
     * QrView moves to the next.
     */
    private static final int CYCLE_MS = 1300;           // one code on screen
    /**
     * Width of every wrapped text area before scaling; fixHeight passes it through Ui.s.
     */
    private static final int TEXT_WIDTH = 440;

    private final WispDesktop wisp;
    private final String address;
    private final String name;
    /**
     * Starts from the constructor argument but can flip to true later in checkCodes or
     * switchToSharing; it picks the title, the DONE text and the shared flag sent with
     * startInPerson and resendCode.
     */
    private boolean shared;     // through another app: texts travel by that app
    /**
     * Mirrors the engine's view of the far side; shareSteps uses it to pick the list where the
     * other person goes first while still waiting for their code.
     */
    private boolean theyShare;  // their side chose through another app
    /**
     * Stays empty until an answer is resumed in the constructor or returned by paste; copy() does
     * nothing for an empty list.
     */
    private List<String> answerLines = List.of();   // our answer to their setup
    private final Runnable onChange;

    private final JPanel body = new JPanel();
    /**
     * One area serves both error notes and neutral progress notes, coloured by note(); every
     * render hides it again.
     */
    private final JTextArea error = words("");
    /**
     * Holds the scanning progress ("Got 2 of 4 codes…"); only scanning screens add it to the body.
     */
    private final JLabel progress = Ui.label(" ", Font.PLAIN,
            13.5f, Theme.muted);

    private final QrView qr = new QrView();
    private final CameraView preview = new CameraView();
    /**
     * Gathers the parts of a code that came as several QR images; it is reset when a scan starts
     * and when an error stops scanning.
     */
    private final QrCollector collector = new QrCollector();
    private Step step = Step.WAITING_FOR_CODE;
    /**
     * Kept so that switching between one big code and smaller ones can re-encode the same message
     * without asking the engine again.
     */
    private byte[] shownMessage;
    private boolean smallCodes;     // easier to point a desktop camera at

    /**
     * Contacts already asked about; HashSet.add returns false for a repeat, so each other contact
     * is asked at most once per dialog.
     */
    private final Set<String> warnedOtherChat = new HashSet<>();
    /**
     * Held in a field so that close() removes the same instance that the constructor registered.
     */
    private final Runnable engineChanged = this::checkCodes;
    /**
     * Only running while QrView holds more than one code; showCodes starts or stops it.
     */
    private final Timer cycle = new Timer(CYCLE_MS, e -> qr.next());
    /**
     * Decided once when the dialog is built and used for texts and button choices; startCamera
     * looks for a camera again each time.
     */
    private final boolean hasCamera = Camera.find() != null;

    private Camera camera;
    /**
     * Set from the moment a complete code is handed to the engine until its answer or error comes
     * back, so frames read meanwhile are dropped.
     */
    private boolean handling;       // a scanned code is being processed
    private boolean paused;         // scanning stopped after a problem
    /**
     * Once set, late background results and scans are ignored and close() does nothing more.
     */
    private boolean closed;

    InPersonDialog(Window owner, WispDesktop wisp, String address,
            String name, Runnable onChange) {
        this(owner, wisp, address, name, onChange, false);
    }

    /**
     * With shared set, the dialog opens on the through-another-app path; the modality blocks the
     * rest of the application until it goes.
     */
    InPersonDialog(Window owner, WispDesktop wisp, String address,
            String name, Runnable onChange, boolean shared) {
        super(owner, shared ? "Through another app" : "Verify in person",
                Dialog.ModalityType.APPLICATION_MODAL);
        this.shared = shared;
        this.wisp = wisp;

        this.address = address;
        this.name = name;
        this.onChange = onChange;

        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBorder(Ui.pad(22, 26, 20, 26));
        body.setBackground(Theme.surface);
        setContentPane(body);
        // Closing from the window frame must run close(), which does the cleanup and may cancel
        // the exchange, so the default close is turned off and the listener below calls it.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override public void windowClosing(java.awt.event.WindowEvent e) {
                close();
            }
        });

        // Registered before the startup work so an engine change during startup already re-reads
        // the codes.
        wisp.onChange(engineChanged);
        // The work returns one of three things: the answer lines when their setup already came in,
        // Step.SHARE_FIRST when our setup is already out, or null after starting a fresh exchange,
        // in which case checkCodes derives the step.
        work(() -> {
            // Mid share: their setup may have come in meanwhile - resume
            // at the answer rather than redo it - and if ours went out,
            // just wait for theirs.
            if (shared && wisp.engine.waitingForTheirFirstMessage(address))
                return wisp.engine.sharedAnswer(address);
            if (shared && wisp.engine.sharedSetupOut(address))
                return Step.SHARE_FIRST;
            wisp.engine.startInPerson(address, this.shared);
            return null;   // step is recomputed from engine state
        }, r -> {
            if (r instanceof List<?> answer) {
                // Turns each element into a String, since the engine's list is only known here as
                // List<?>.
                answerLines = answer.stream().map(String::valueOf).toList();
                step = Step.SHARE_ANSWERED;
                render();
            } else if (r == Step.SHARE_FIRST) {
                step = Step.SHARE_FIRST;
                render();
            } else {
                checkCodes();
            }
        });
        // Draws the waiting screen at once, before the startup work has answered.
        render();
        setLocationRelativeTo(owner);
    }

    // ===== Engine state -> step =============================================

    /** Re-read: who holds whose code. Cheap, runs on engine changes. */
    private void checkCodes() {
        // Reads four values in one background call and packs them by index: the in-person state,
        // the contact whose chat got a code, that contact's name, and whether this side goes
        // first.
        Ui.bg(() -> {
            WispEngine.InPerson st = wisp.engine.inPerson(address);
            String other = wisp.engine.codeFromOtherChat(address);
            return new Object[] { st, other, other != null ? wisp.nameOf(other) : null,
                    wisp.engine.soundGoesFirst(address) };
        }, r -> {
            // A result that lands after close() must not touch the disposed dialog.
            if (closed) return;
            WispEngine.InPerson st = (WispEngine.InPerson) r[0];
            String other = (String) r[1];

            // Their side chose through another app: the steps shown change.
            if (st.theyShare != theyShare) {
                theyShare = st.theyShare;
                render();
            }
            // Still waiting for their code: follow their choice of sharing
            // through another app.
            if (st.theyShare && !shared && step == Step.WAITING_FOR_CODE) {
                shared = true;
                setTitle("Through another app");
            }
            // Already on the choice screen when their choice lands: switch.
            if (st.theyShare && !shared && step == Step.CHOOSE) {
                switchToSharing();
            }
            // The first screen after their code arrives. Example: shared, with soundGoesFirst
            // answering FALSE, gives SHARE_SECOND; TRUE or null gives SHARE_FIRST; not shared
            // always gives CHOOSE.
            if (step == Step.WAITING_FOR_CODE && st.codeReceived) {
                step = !shared ? Step.CHOOSE
                        : Boolean.FALSE.equals(r[3]) ? Step.SHARE_SECOND
                            : Step.SHARE_FIRST;
                render();
            }
            // A code came in another contact's chat: ask once per contact.
            if (other != null && !st.codeReceived
                    && warnedOtherChat.add(other)) {
                askAboutOtherChat(other, (String) r[2]);
            }
        }, this);
    }

    /** Their code arrived for another chat: its person might be the one
     *  meeting, not this one. Ask once. */
    private void askAboutOtherChat(String other, String otherName) {
        String open = "Open chat with " + otherName;
        // The open option is index 0; "Stay here" (1) and closing the option dialog (-1) both
        // return below.
        int choice = JOptionPane.showOptionDialog(this,
                "<html>You got a code from " + ThreadPanel.escape(otherName)
                + ", not from " + ThreadPanel.escape(name) + ".<br>"
                + "Meeting " + ThreadPanel.escape(otherName) + "? Open that chat."
                + " Verifying with " + ThreadPanel.escape(name) + "? Stay here.</html>",
                "A code from someone else",
                JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, new Object[] { open, "Stay here" }, "Stay here");
        if (choice != 0) return;   // "Stay here"
        // Looked up before close(), which disposes this dialog, then the chain of owners is used
        // to reach the other chat.
        MainWindow main = mainWindow();
        close();
        // The window this was opened from, if it isn't the main window,
        // goes too.
        if (getOwner() != null && getOwner() != main) getOwner().dispose();
        if (main != null) main.open(other);
    }

    /** The main window this one was opened from. Dialogs can be chained,
     *  so walk up the owners, not one level. */
    private MainWindow mainWindow() {
        // Climbs through owners of owners; yields null if no MainWindow is among them, and the
        // caller then skips opening the chat.
        Window w = getOwner();
        while (w != null && !(w instanceof MainWindow)) w = w.getOwner();
        return (MainWindow) w;
    }

    // ===== Actions ==========================================================

    /** Show the first code for them to scan. */
    private void showFirstCode() {
        // The engine's init code is decoded back into message bytes, which showCodes then encodes
        // as one or several QR images.
        work(() -> QrCodec.decode(wisp.engine.qrCreateInit(address)),
                init -> {
                    step = Step.SHOWING_FIRST;
                    showCodes(init);
                    render();
                });
    }

    /** Start scanning their code with the camera. */
    private void scan(Step scanning) {
        // The step is set and drawn before the camera starts so the preview area is already on
        // screen when frames arrive.
        step = scanning;
        collector.reset();
        paused = false;
        render();
        startCamera();
    }

    // ===== Scanning =========================================================

    /** Whatever the camera (or an opened picture) read; ignored while a
     *  code is being processed, scanning is paused or the dialog is closed. */
    private void scanned(String text) {
        // Frames keep coming while the engine checks a code or after a problem; these guards drop
        // them, and also any code that reaches here on a non-scanning screen.
        if (handling || paused || closed) return;
        if (step != Step.SCANNING_FIRST && step != Step.SCANNING_REPLY) return;
        // A code that came as several images completes only when all parts are in; until then each
        // new part updates the progress count.
        QrCollector.Result r = collector.add(text);
        switch (r.kind) {
            case COMPLETE: finishScan(r.text); break;
            case PROGRESS:
                progress.setText("Got " + r.have + " of " + r.total
                        + " codes. Keep the phone in view.");
                break;
            case NOT_OURS:
                progress.setText("That's not a Hibbem code.");
                break;
            // A code from a different protocol version cannot be used, so scanning pauses and the
            // person gets the engine's explanation.
            case OTHER_VERSION:
                stopScanning();
                showError(ExchangeMessages.english(
                        ExchangeException.Reason.OTHER_VERSION));
                break;
        }
    }

    /**
     * Hands a complete code to the engine; the reply scan finishes the exchange, while the first
     * scan produces a reply that this side then shows.
     */
    private void finishScan(String code) {
        // Set before the camera stops so that frames already queued for scanned() are ignored.
        handling = true;
        stopCamera();
        progress.setText("Checking…");
        // Captured now because the step may change before the background work returns.
        boolean last = step == Step.SCANNING_REPLY;
        work(() -> {
            if (last) {
                wisp.engine.qrComplete(address, code); return null;
            }
            return QrCodec.decode(wisp.engine.qrRespond(address, code));
        }, reply -> {
            // On success the flag is cleared here; on an error, work() clears it through
            // stopScanning while the step is still a scanning one.
            handling = false;
            if (last) step = Step.DONE;
            else { step = Step.SHOWING_REPLY; showCodes(reply); }
            // Told after both outcomes, so whatever opened the dialog can update for the new
            // exchange state.
            onChange.run();
            render();
        });
    }

    /** Stop scanning after a problem; the person can try again. */
    private void stopScanning() {
        // Paused keeps later frames out, and render() then offers "Scan again" and keeps the last
        // progress text.
        paused = true;
        handling = false;
        stopCamera();
        render();
    }

    /** Read the code from a picture instead of the camera; it goes through
     *  the same handling as a scanned one. */
    private void openPicture() {
        javax.swing.JFileChooser chooser = new javax.swing.JFileChooser();
        chooser.setDialogTitle("Open a picture of " + name + "'s code");
        chooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
                "Pictures", ImageIO.getReaderFileSuffixes()));
        if (chooser.showOpenDialog(this) != javax.swing.JFileChooser.APPROVE_OPTION)
            return;
        java.io.File file = chooser.getSelectedFile();
        Ui.bg(() -> {
            BufferedImage image = ImageIO.read(file);
            // ImageIO.read yields null for a file it cannot read, so a null result means not a
            // picture, while a null inside the array means a picture without a readable code.
            return image == null ? null : new String[] { QrImage.decode(image) };
        }, r -> {
            if (r == null)
                showError("That file isn't a picture Hibbem can open.");
            else if (r[0] == null)
                showError("No code found in that picture. Use a sharp picture "
                        + "where the whole code is visible.");
            else { error.setVisible(false); paused = false; scanned(r[0]); }
        }, this);
    }

    /** Shown until the engine has said until when the codes count. */
    private static final String VALIDITY = "The codes count for an hour. "
            + "Taking longer? Close this and start again: that sends a new code (1 text).";
    private static final String TAKING_LONGER =
            " Taking longer? Close this and start again: that sends a new code (1 text).";
    /**
     * Zero means the engine hasn't answered yet, and the general VALIDITY text is shown instead.
     */
    private long validUntil;
    /**
     * The step and copy state that validUntil was asked for; a different key means the time must
     * be asked again.
     */
    private String validFor;
    /**
     * Whether our setup still has to go out; the text then says by when to share it rather than
     * until when the codes count.
     */
    private boolean shareBefore;
    /**
     * Set the first time setup or answer lines reach the clipboard; it moves the marked step in
     * shareSteps and renews the validity key.
     */
    private boolean mineCopied;

    /** The steps of sharing through another app, with the current one
     *  marked; the list depends on who goes first. */
    private String shareSteps() {
        // The second list applies when the other person goes first: on SHARE_SECOND and
        // SHARE_ANSWERED, and while waiting once their side has chosen another app.
        boolean second = step == Step.SHARE_SECOND
                || step == Step.SHARE_ANSWERED
                || step == Step.WAITING_FOR_CODE && theyShare;
        // Index of the current step. Example: SHARE_FIRST before copying gives 1, so step 1 gets a
        // tick, step 2 the dot and steps 3 and 4 circles; after copying it gives 2. DONE gives 3,
        // ticking the first three.
        int now = switch (step) {
            case WAITING_FOR_CODE -> 0;
            case CHOOSE, SHOWING_FIRST, SCANNING_FIRST,
                 SCANNING_REPLY, SHOWING_REPLY -> 0;
            case SHARE_FIRST -> mineCopied ? 2 : 1;
            case SHARE_SECOND -> 1;
            case SHARE_ANSWERED -> mineCopied ? 3 : 2;
            case DONE -> 3;
        };
        String[] steps = second
                ? new String[] {
                    "Codes by SMS: one text each way. They prove which number each phone has.",
                    name + "'s setup: " + name + " shares it with you there. Copy it and paste it here.",
                    "Your answer: copy it and send it back to " + name + " in the same app.",
                    name + "'s first message: when it comes in, your messages are encrypted." }
                : new String[] {
                    "Codes by SMS: one text each way. They prove which number each phone has.",
                    "Your setup: copy it and send it to " + name + " in another app. It holds no secrets.",
                    name + "'s answer: " + name + " sends it back. Copy it and paste it here.",
                    "First message: send " + name + " a message. That finishes it on " + name + "'s phone." };
        StringBuilder out = new StringBuilder("How it works");
        for (int i = 0; i < steps.length; i++) {
            out.append('\n').append(i < now ? "✓  " : i == now ? "●  " : "○  ")
               .append(i + 1).append(". ").append(steps[i]);
        }
        return out.toString();
    }

    /** "The codes count until HH:MM. Taking longer? ..." The time is asked
     *  from the engine again whenever the step or the copying changes;
     *  until it answers, the general text is shown. */
    private String validity(boolean mineNext) {
        // A key built from the step and the copy state. Example: copying on SHARE_FIRST turns
        // "SHARE_FIRST/false" into "SHARE_FIRST/true", which resets the time and asks again, since
        // sharing our setup changes it.
        String key = step + "/" + mineCopied;
        if (!key.equals(validFor)) {
            validFor = key;
            validUntil = 0;
            Ui.bg(() -> new Object[] { wisp.engine.sharedValidUntil(address, mineNext),
                    mineNext && !wisp.engine.sharedSetupOut(address) }, r -> {
                // A newer key was asked for meanwhile, so this answer belongs to a screen no
                // longer shown.
                if (!key.equals(validFor)) return;   // stale by now
                long t = (Long) r[0];
                // An unchanged time, including zero, skips the redraw; since render() calls
                // validity again with the same key, no new request follows in any case.
                if (t == validUntil) return;
                validUntil = t;
                shareBefore = (Boolean) r[1];
                render();
            }, this);
        }
        if (validUntil == 0) return VALIDITY;
        String time = new SimpleDateFormat("HH:mm").format(new Date(validUntil));
        // HH:mm uses the default time zone of this computer.
        return shareBefore
                ? "Share it before " + time + "; from then on the codes count for an hour."
                        + TAKING_LONGER
                : "The codes count until " + time + "." + TAKING_LONGER;
    }

    /** Switch to sharing through another app and fix the title; who goes
     *  first decides the step. */
    private void switchToSharing() {
        // The title changes at once, but the screen only changes when the engine says who goes
        // first.
        shared = true;
        setTitle("Through another app");
        Ui.bg(() -> wisp.engine.soundGoesFirst(address), first -> {
            step = Boolean.FALSE.equals(first) ? Step.SHARE_SECOND : Step.SHARE_FIRST;
            render();
        }, this);
    }

    /** Copy our setup, to send by the other app. */
    private void copySetup() {
        // Our setup lines go to copy(), which puts them on the clipboard and marks them copied.
        work(() -> wisp.engine.sharedSetup(address, false), this::copy);
    }

    /** The clipboard gets all the lines, joined by line breaks. */
    private void copy(List<String> lines) {
        // An empty list leaves the clipboard, the copy flag and the screen as they were.
        if (lines.isEmpty()) return;
        mineCopied = true;
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                new StringSelection(String.join("\n", lines)), null);
        // render() hides the note area, so the note below has to come after it to stay visible.
        render();   // the copy changes the running validity text
        progressNote("Copied: " + lines.size() + " lines. Paste them into "
                + "your chat with " + name + " in the other app.");
    }

    private void paste() {
        String text;
        // Any failure to read the clipboard, such as non-text contents, counts as nothing to
        // paste.
        try {
            text = (String) Toolkit.getDefaultToolkit().getSystemClipboard()
                    .getData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            text = null;
        }
        if (text == null || text.isBlank()) {
            showError("Nothing to paste. Copy what " + name + " sent you first.");
            return;
        }
        String pasted = text;
        // The engine sorts the pasted text into outcomes: our answer came back (DONE), their setup
        // came first (ANSWER), only some lines arrived, both sides shared a setup and this side
        // goes first, or not a setup at all.
        work(() -> wisp.engine.pasteSetup(address, pasted, false), r -> {
            switch (r.kind) {
                case DONE -> {
                    step = Step.DONE;
                    onChange.run();
                    render();
                }
                case ANSWER -> {
                    // Their setup came first: show and copy our answer.
                    answerLines = r.answer;
                    step = Step.SHARE_ANSWERED;
                    onChange.run();
                    render();
                    // Copies after render() so the "Copied" note is not hidden again by the
                    // redraw.
                    copy(answerLines);
                }
                case INCOMPLETE ->
                        showError("Got " + r.got + " of " + r.of
                                + " lines. Copy the whole message and paste it again.");
                case YOU_GO_FIRST -> {
                    step = Step.SHARE_FIRST;
                    render();
                    showError(name + " shared a setup too. You go first: ask "
                            + name + " to paste yours.");
                }
                case NOT_A_SETUP ->
                        showError("This isn't a Hibbem setup. Paste what "
                                + name + " sent you.");
                default -> { }
            }
        });
    }

    private void startCamera() {
        // Stopped first so that at most one camera is held at a time.
        stopCamera();
        Camera c = Camera.find();
        if (c == null) return;      // render() already shows the no-camera text
        camera = c;
        preview.clear();
        c.start(new Camera.Listener() {
            private long lastPreview;

            // Each frame is decoded here, outside the Swing thread; anything for the screen goes
            // through SwingUtilities.invokeLater.
            @Override public boolean frame(byte[] grey, int width, int height) {
                String text = QrImage.decode(grey, width, height);
                long now = System.currentTimeMillis();
                // Preview at ~12 fps: full rate buys nothing but repaints.
                if (now - lastPreview >= 80) {
                    lastPreview = now;
                    BufferedImage image = CameraView.toImage(grey, width, height);
                    SwingUtilities.invokeLater(() -> preview.show(image));
                }
                // Hand a found code to the dialog; the result says whether
                // one was found.
                if (text != null) SwingUtilities.invokeLater(() -> scanned(text));
                return text != null;
            }

            @Override public void failed(String message) {
                SwingUtilities.invokeLater(() -> {
                    // A failure from a camera already stopped or replaced is ignored, since
                    // stopCamera clears the field before closing it.
                    if (camera != c) return;    // stopped from here already
                    camera = null;
                    render();
                    showError(message);
                });
            }
        });
    }

    private void stopCamera() {
        if (camera == null) return;
        // The field is cleared before close() so a failure report that arrives meanwhile finds
        // camera != c and is ignored.
        Camera c = camera;
        camera = null;
        c.close();
    }

    /** Show the message as one big code, or as several smaller ones that
     *  cycle. The choice is remembered for the next code. */
    private void showCodes(byte[] message) {
        // Remembered so the size toggle in render() can re-encode this message.
        shownMessage = message;
        List<BitMatrix> codes = new ArrayList<>();
        if (smallCodes) {
            // In small mode the message is split by QrCodec.encodeParts and each part becomes its
            // own QR image; otherwise one image holds the whole message.
            for (String part : QrCodec.encodeParts(message, 4))
                codes.add(QrImage.encode(part));
        } else {
            codes.add(QrImage.encode(QrCodec.encode(message)));
        }
        qr.set(codes);
        // restart() gives the first code a full period on screen; with a single code the timer
        // stops so QrView doesn't repaint for nothing.
        if (codes.size() > 1) cycle.restart(); else cycle.stop();
    }

    // ===== View =============================================================

    private void render() {
        // Each call rebuilds the whole body from the current fields, so any state change only
        // needs a call here to show.
        body.removeAll();
        boolean scanning = step == Step.SCANNING_FIRST || step == Step.SCANNING_REPLY;
        boolean showing = step == Step.SHOWING_FIRST || step == Step.SHOWING_REPLY;

        String title;
        String text;
        // Every step has a case, so the default is only reached if a step is added without a
        // screen text.
        switch (step) {
            case WAITING_FOR_CODE -> {
                title = shared ? "Through another app" : "Verify in person";
                text = "We texted a code to " + name + ". Waiting for "
                        + name + "'s code…\n\n"
                        + (shared
                            ? "Tell " + name + " in the other app to open your chat "
                                + "in Hibbem: their phone already knows it's through another app."
                            : "Ask " + name + " to open Verify in person in their chat "
                                + "with you. It usually takes a few seconds.");
            }
            case CHOOSE -> {
                title = "Verify in person";
                text = "Codes exchanged ✓\n\n"
                        + "Meet " + name + ". One of you shows a code, the other "
                        + "scans it. It doesn't matter who starts.";
            }
            case SHOWING_FIRST -> {
                title = "Verify in person";
                text = "Let " + name + " scan this code with Hibbem. A new code "
                        + "then appears on their phone; scan that one.";
            }
            case SCANNING_FIRST, SCANNING_REPLY -> {
                title = "Scan " + name + "'s code";
                text = !hasCamera
                    ? "No camera found. Open a picture or screenshot of the "
                        + "code on " + name + "'s phone instead."
                    : "Hold " + name + "'s phone in front of the camera, about "
                        + "20 cm away. Ask " + name + " to tap "
                        + "\"Trouble scanning? Show smaller codes\": a "
                        + "computer's camera reads those best.";
            }
            case SHOWING_REPLY -> {
                title = "Almost done";
                text = "Now let " + name + " scan this code. Then you're both done.";
            }
            case DONE -> {
                if (shared) {
                    title = "Encryption is on";
                    text = "Messages with " + name + " are now end-to-end encrypted.\n\n"
                            + "Number checked, not met: " + name
                            + "'s answer came with the code sent to "
                            + name + "'s number, but you didn't scan their "
                            + "phone. Compare the safety numbers on a call "
                            + "where you recognize their voice, to verify.\n\n"
                            + "Your first message finishes the setup on "
                            + name + "'s phone.";
                } else {
                    title = "Encryption is on";
                    text = "Messages with " + name + " are now end-to-end "
                            + "encrypted, and verified: you scanned " + name
                            + "'s phone, and it received the code sent to "
                            + name + "'s number.";
                }
            }
            case SHARE_FIRST -> {
                title = "Through another app";
                text = "Codes exchanged ✓ · you go first\n\n"
                        + "Copy your setup and send it to " + name + " in "
                        + "another messaging app. It holds no secrets: "
                        + "whoever sees it can't read your messages.\n\n"
                        + "Then copy what " + name + " sends back and paste it here.\n\n"
                        + validity(true);
            }
            case SHARE_SECOND -> {
                title = "Through another app";
                text = "Codes exchanged ✓ · " + name + " goes first\n\n"
                        + "Waiting for " + name + "'s setup. Copy it from that app "
                        + "and paste it here.\n\n" + validity(false);
            }
            case SHARE_ANSWERED -> {
                title = "Almost done";
                text = "Got " + name + "'s setup, with your code in it. Copy your "
                        + "answer and send it to " + name + " in the same app.\n\n"
                        + "When " + name + " has pasted it and writes to you, your "
                        + "messages are encrypted. Until then they go as regular SMS.";
            }
            default ->
                throw new AssertionError();
        }

        // Only the DONE screen gets the seal colour and a lock icon in front of its title.
        JLabel t = Ui.label(title, Font.BOLD, 20f,
                step == Step.DONE ? Theme.seal : Theme.onBg);
        if (step == Step.DONE) {
            t.setIcon(Ui.lock(true, Theme.seal, 18));
            t.setIconTextGap(Ui.s(8));
        }
        add(t);
        body.add(Box.createVerticalStrut(Ui.s(8)));
        // Only the through-another-app path shows the numbered list of steps above the text.
        if (shared) {   // the steps of sharing through another app
            body.add(Box.createVerticalStrut(Ui.s(4)));
            add(words(shareSteps()));
            body.add(Box.createVerticalStrut(Ui.s(10)));
        }
        add(words(text));
        body.add(Box.createVerticalStrut(Ui.s(6)));
        // Each redraw starts with no note; notes are shown by note() after render() returns.
        error.setVisible(false);    // hidden until a note is shown
        add(error);

        // Showing screens get the code and a toggle; the toggle re-encodes the same message in the
        // other size and redraws so the button label matches.
        if (showing) {
            body.add(Box.createVerticalStrut(Ui.s(12)));
            add(centered(qr));
            // Smaller codes are easier for some cameras to read.
            body.add(Box.createVerticalStrut(Ui.s(6)));
            add(button(smallCodes ? "Show one big code"
                            : "Trouble scanning? Show smaller codes", false, () -> {
                smallCodes = !smallCodes;
                showCodes(shownMessage);   // re-encode the shown message
                render();
            }));
        }
        if (scanning) {
            // The preview is shown while a camera runs, and also when unpaused with a camera
            // present, since scan() renders before startCamera sets the field.
            if (camera != null || !paused && hasCamera) {
                body.add(Box.createVerticalStrut(Ui.s(12)));
                add(centered(preview));
            }
            body.add(Box.createVerticalStrut(Ui.s(8)));
            // When paused, the label keeps its text, so the last message about the problem stays
            // visible.
            if (!paused) progress.setText(" ");
            add(progress);
        }

        body.add(Box.createVerticalStrut(Ui.s(16)));
        JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
        // SHOWING_REPLY and DONE both only offer Done; close() cancels nothing from those steps.
        switch (step) {
            case WAITING_FOR_CODE -> {
                buttons.add(resendButton("Resend code", true));
                buttons.add(button("Cancel", false, this::close));
            }
            case CHOOSE -> {
                buttons.add(button("Show my code", true, this::showFirstCode));
                buttons.add(button("Scan their code", false,
                        () -> scan(Step.SCANNING_FIRST)));
                buttons.add(button("Not together? Through another app", false, this::switchToSharing));
                buttons.add(resendMine());
                buttons.add(button("Cancel", false, this::close));
            }
            case SHOWING_FIRST -> {
                buttons.add(button("Scan their code", true,
                        () -> scan(Step.SCANNING_REPLY)));
                buttons.add(resendMine());
                buttons.add(button("Cancel", false, this::close));
            }
            case SCANNING_FIRST, SCANNING_REPLY -> {
                // Scanning stopped: offer to try again.
                if (paused) buttons.add(button("Scan again", true, () -> scan(step)));
                // Opening a picture becomes the main button only when there is no camera and
                // scanning is not paused.
                buttons.add(button("Open a picture of the code…",
                        !hasCamera && !paused, this::openPicture));
                buttons.add(resendMine());
                buttons.add(button("Back", false, () -> {
                    stopCamera();
                    paused = false;
                    // Going back from scanning the reply returns to showing our first code, which
                    // QrView still holds; from the first scan it returns to the choice.
                    step = step == Step.SCANNING_REPLY
                            ? Step.SHOWING_FIRST : Step.CHOOSE;
                    render();
                }));
            }
            case SHOWING_REPLY, DONE -> {
                buttons.add(button("Done", true, this::close));
            }
            case SHARE_FIRST -> {
                buttons.add(button("Copy my setup", true, this::copySetup));
                buttons.add(button("Paste from " + name, false, this::paste));
                buttons.add(resendMine());
                buttons.add(button("Close", false, this::close));
            }
            case SHARE_SECOND -> {
                buttons.add(button("Paste from " + name, true, this::paste));
                buttons.add(resendMine());
                buttons.add(button("Close", false, this::close));
            }
            case SHARE_ANSWERED -> {
                buttons.add(button("Copy my answer", true, () -> copy(answerLines)));
                buttons.add(button("Done", false, this::close));
            }
        }
        add(buttons);

        body.revalidate();
        body.repaint();
        // pack() resizes the dialog to the new contents, which differ in height from screen to
        // screen.
        pack();
    }

    /** Resend our code by SMS; the button is disabled while it goes out. */
    private JButton resendButton(String label, boolean primary) {
        // Created without an action so the listener, added next, can refer to the button it
        // disables.
        JButton resend = button(label, primary, null);
        resend.addActionListener(e -> {
            resend.setEnabled(false);
            // Sends the shared flag too, so a resent code belongs to the chosen way of verifying.
            work(() -> { wisp.engine.resendCode(address, shared); return null; },
                    r -> {
                        resend.setEnabled(true);
                        // The confirmation goes through the note area after the button is enabled
                        // again.
                        progressNote("New code sent");
                    });
        });
        return resend;
    }

    /** "Didn't get my code?" - the far side may be missing our code:
     *  resend from wherever we are, without going back. */
    private JButton resendMine() {
        return resendButton(name + " didn't get my code? Send it again", false);
    }

    private void progressNote(String text) { note(text, Theme.muted); }

    private void showError(String message) {
        // Blanks the progress line so only the error text is visible about the problem.
        progress.setText(" ");
        note(message, Theme.error);
    }

    private void note(String text, java.awt.Color color) {
        error.setText(text);
        error.setForeground(color);
        // The new text may wrap to a different number of lines, so the height is recomputed before
        // the dialog is packed.
        fixHeight(error);
        error.setVisible(true);
        pack();
    }

    private void close() {
        // Runs once; the window close, the buttons and askAboutOtherChat can all reach it.
        if (closed) return;
        closed = true;
        cycle.stop();
        stopCamera();
        wisp.removeOnChange(engineChanged);
        // Given up after showing our first code: cancel the outgoing exchange.
        if (!shared && (step == Step.SHOWING_FIRST
                || step == Step.SCANNING_REPLY)) {
            Ui.bg(() -> { wisp.engine.cancelOutgoing(address); return null; }, null, null);
        }
        // The opener is told in every case, including a cancel, before the window goes.
        onChange.run();
        dispose();
    }

    // ===== Plumbing =========================================================

    private interface Work<T> { T run() throws Exception; }

    /**
     * Runs the engine work in the background and wraps its value or exception in Done, so the
     * callback gets either the value or an explained error on screen.
     */
    private <T> void work(Work<T> work, Consumer<T> done) {
        Ui.bg(() -> {
            try { return new Done<T>(work.run(), null); }
            catch (Exception e) { return new Done<T>(null, e); }
        }, d -> {
            // After close() results are dropped, so callbacks never act on a disposed dialog.
            if (closed) return;
            if (d.error == null) { done.accept(d.value); return; }
            // An error while scanning stops the scanning.
            if (step == Step.SCANNING_FIRST || step == Step.SCANNING_REPLY) {
                collector.reset();
                stopScanning();
            }
            showError(Ui.explain(d.error));
        }, this);
    }

    /**
     * Carries either a value or an exception from the background work back to the callback; a null
     * value with no error is a valid result, such as from qrComplete.
     */
    private record Done<T>(T value, Exception error) {}

    private JButton button(String text, boolean primary, Runnable action) {
        JButton b = new JButton(text);
        if (primary) {
            b.setBackground(Theme.accent);
            b.setForeground(Theme.onAccent);
            b.setFont(Theme.font(Font.BOLD, 14.5f));
        } else {
            // Non-primary buttons are only marked with a client property; how that looks is up to
            // the look and feel.
            b.putClientProperty("JButton.buttonType", "borderless");
        }
        b.setAlignmentX(LEFT_ALIGNMENT);
        // Full width, limited height, so BoxLayout stretches buttons across the dialog but not
        // downward.
        b.setMaximumSize(Ui.dim(Integer.MAX_VALUE, 42));
        if (action != null) b.addActionListener(e -> action.run());
        return b;
    }

    /**
     * BoxLayout lines children up by their alignment, so every child of the body is set to the
     * left edge.
     */
    private void add(JComponent c) { c.setAlignmentX(LEFT_ALIGNMENT); body.add(c); }

    private static JComponent centered(JComponent c) {
        JPanel row = new JPanel(new java.awt.FlowLayout(
                java.awt.FlowLayout.CENTER, 0, 0));
        row.setOpaque(false);
        row.add(c);
        // Caps the row at its child's height so the vertical BoxLayout doesn't stretch the row to
        // fill spare space.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE,
                c.getPreferredSize().height));
        return row;
    }

    private static JTextArea words(String text) {
        // Not focusable, so the text areas stay out of the keyboard focus order and the buttons
        // get it.
        JTextArea a = SecurityDialog.wrap(text);
        a.setFocusable(false);
        fixHeight(a);
        return a;
    }

    private static void fixHeight(JTextArea a) {
        int width = Ui.s(TEXT_WIDTH);
        // Cleared first so that getPreferredSize below is computed from the wrapped text rather
        // than returning the size fixed last time.
        a.setPreferredSize(null);
        // Gives the text area its real width so it wraps there; the preferred height then follows
        // from the number of wrapped lines.
        a.setSize(width, Short.MAX_VALUE);
        a.setPreferredSize(new Dimension(width, a.getPreferredSize().height));
        a.setMaximumSize(a.getPreferredSize());
    }

    // ========================================================================
    // QR views
    // ========================================================================

    /** QR codes on a white rounded square. Several codes cycle, with a
     *  small "2 of 4" counter underneath. */
    static final class QrView extends JComponent {
        /**
         * Replaced as a whole by set(); index always points into this list while it is not empty.
         */
        private List<BitMatrix> codes = List.of();
        private int index;

        QrView() {
            setPreferredSize(Ui.dim(320, 320));
            setMaximumSize(getPreferredSize());
        }

        void set(List<BitMatrix> codes) {
            this.codes = codes;
            index = 0;
            repaint();
        }

        /**
         * A single code never moves, so the timer firing with one code changes nothing.
         */
        void next() {
            if (codes.size() > 1) { index = (index + 1) % codes.size(); repaint(); }
        }

        @Override protected void paintComponent(java.awt.Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            Ui.antialias(g);
            g.setColor(Color.WHITE);
            g.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(),
                    Ui.s(14), Ui.s(14)));
            if (!codes.isEmpty()) {
                BitMatrix m = codes.get(index);
                boolean several = codes.size() > 1;
                // Room under the code for the counter, only when several codes cycle.
                int label = several ? Ui.s(16) : 0;
                // Whole pixels per module, at least 1. Example at scale 1 with several codes: 320
                // by 320 leaves 304 above the counter; a 33-module matrix gives 9 per module, 297
                // pixels in all, placed at x 11 and y 3.
                int module = Math.max(1, Math.min(getWidth(),
                        getHeight() - label) / m.getWidth());
                int size = module * m.getWidth();           // whole modules: no blur
                int x0 = (getWidth() - size) / 2;
                int y0 = (getHeight() - label - size) / 2;
                // Antialiasing is off for the modules so their edges stay hard and the camera
                // reads sharp squares.
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_OFF);
                g.setColor(Color.BLACK);
                for (int y = 0; y < m.getHeight(); y++)
                    for (int x = 0; x < m.getWidth(); x++)
                        if (m.get(x, y))
                            g.fillRect(x0 + x * module, y0 + y * module, module, module);
                if (several) {
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                    g.setFont(Theme.font(Font.PLAIN, 11));
                    g.setColor(java.awt.Color.GRAY);
                    String n = (index + 1) + " of " + codes.size();
                    // The counter is centred under the code, 12 scaled pixels below its bottom
                    // edge.
                    g.drawString(n, (getWidth() - g.getFontMetrics().stringWidth(n))
                            / 2, y0 + size + Ui.s(12));
                }
            }
            g.dispose();
        }
    }

    /** Live camera picture, scaled to fit, with rounded corners. */
    static final class CameraView extends JComponent {
        private BufferedImage image;

        CameraView() {
            setPreferredSize(Ui.dim(400, 225));
            setMaximumSize(getPreferredSize());
        }

        /** A grey frame as a picture, scaled down to about 640 pixels wide
         *  at most. */
        static BufferedImage toImage(byte[] grey, int width, int height) {
            // Takes every step-th pixel of every step-th row. Example: 1280 by 720 gives step 2
            // and 640 by 360; 1920 by 1080 gives step 3 and 640 by 360; under 1280 wide the step
            // stays 1.
            int step = Math.max(1, width / 640);
            int w = width / step;
            int h = height / step;
            // Mirrored, like a camera preview usually is.
            BufferedImage img = new BufferedImage(w, h,
                    BufferedImage.TYPE_BYTE_GRAY);
            byte[] row = new byte[w];
            for (int y = 0; y < h; y++) {
                // Start of the source row, skipping step-1 rows between the rows kept.
                int src = y * step * width;
                // Pixel x lands at w-1-x, which mirrors the picture left to right.
                for (int x = 0; x < w; x++) row[w - 1 - x] = grey[src + x * step];
                img.getRaster().setDataElements(0, y, w, 1, row);
            }
            return img;
        }

        void show(BufferedImage image) { this.image = image; repaint(); }
        void clear() { this.image = null; repaint(); }

        @Override protected void paintComponent(java.awt.Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            Ui.antialias(g);
            // Clipping to the rounded rectangle gives the picture and the black fill rounded
            // corners.
            g.setClip(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(),
                    Ui.s(14), Ui.s(14)));
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (image != null) {
                // The smaller of the two ratios keeps the aspect ratio. Example: a 640 by 360
                // frame in 400 by 225 gives 0.625 and fills it exactly; a 4:3 frame leaves black
                // bands at the sides.
                double scale = Math.min((double) getWidth() / image.getWidth(),
                        (double) getHeight() / image.getHeight());
                int w = (int) (image.getWidth() * scale);
                int h = (int) (image.getHeight() * scale);
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2,
                        w, h, null);
            } else {
                // Shown from clear() until the first frame arrives.
                g.setColor(java.awt.Color.LIGHT_GRAY);
                g.setFont(Theme.font(Font.PLAIN, 13));
                String s = "Starting the camera…";
                g.drawString(s, (getWidth() - g.getFontMetrics().stringWidth(s)) / 2,
                        getHeight() / 2);
            }
            g.dispose();
        }
    }
}
