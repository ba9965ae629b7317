package nl.norlavo.wisp.desktop.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import nl.norlavo.wisp.desktop.Backends;
import nl.norlavo.wisp.desktop.Config;
import nl.norlavo.wisp.desktop.WispDesktop;
import nl.norlavo.wisp.desktop.linux.tray.TopBarIcon;
import nl.norlavo.wisp.desktop.touch.TouchInput;

/**
 * The entry point: open the engine with its platform backends, run onboarding, and show
 * the main window. All the real work lives in {@link WispDesktop}.
 */
public final class WispApp {

    private WispApp() {}

    public static void main(String[] args) throws Exception {
        String profile = "default";
        // Only the exact form "--profile NAME" as the first two arguments selects a profile;
        // otherwise "default" is used.
        if (args.length >= 2 && args[0].equals("--profile")) {
            profile = args[1];
        }
        System.setProperty("awt.useSystemAAFontSettings", "on"); // antialiased text
        var config = new Config(profile);
        // Must run before Theme.apply, which sets up the look and feel and reads the display
        // scale.
        DisplayScale.apply(config);  // before the look and feel is set up
        // The theme is applied on the EDT, and startup waits for it.
        SwingUtilities.invokeAndWait(() -> Theme.apply(config.get("theme", "system")));

        // Touch keyboard support.
        TouchInput.start();

        // The app icon, installed before the first frame is created.
        SwingUtilities.invokeAndWait(AppIcon::install);

        WispDesktop wisp;
        try {
            wisp = WispDesktop.open(config);
        } catch (Exception e) {
            SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(
                    null, e.getMessage(), "Hibbem", JOptionPane.ERROR_MESSAGE));
            System.exit(1);
            return;
        }

        final WispDesktop first = wisp;
        boolean[] ok = new boolean[1];
        // The one-element array carries the result out of the EDT lambda; invokeAndWait makes sure
        // it is set before it is read.
        SwingUtilities.invokeAndWait(() -> ok[0] = Onboarding.run(null, first));
        if (!ok[0]) {
            wisp.close();
            System.exit(0);
            return;
        }

        wisp.setNotifier(Backends.notifier());

        // No modem configured: offer the detected ports, and reopen with the chosen one.
        if (config.modem().isEmpty()) {
            String[] port = new String[1];
            SwingUtilities.invokeAndWait(() -> port[0] = PortChooser.findAndChoose(null));
            if (port[0] != null) {
                config.set("modem", "at:" + port[0]);
                wisp.close();
                // If this reopen throws, main exits with the exception instead of the error dialog
                // above.
                wisp = WispDesktop.open(config);
                wisp.setNotifier(Backends.notifier());
            }
        }

        String problem = null;
        try {
            // A start failure does not stop the app; the message is passed to the window, which
            // shows it.
            wisp.start();
        } catch (Exception e) {
            problem = e.getMessage(); // shown in the window
        }

        final WispDesktop openWisp = wisp;
        final String problemText = problem;

        // The tray icon is created before the window, so it reaches the window through
        // this holder, filled in once the window exists.
        final MainWindow[] window = new MainWindow[1];
        TopBarIcon icon = Backends.isLinux() ? TopBarIcon.start(new TopBarIcon.Actions() {
            @Override public void open() {
                // Show the window, un-minimize it and bring it to the front.
                SwingUtilities.invokeLater(() -> {
                    MainWindow w = window[0];
                    if (w == null) return;
                    w.setVisible(true);
                    w.setExtendedState(java.awt.Frame.NORMAL);
                    w.toFront();
                    w.requestFocus();
                });
            }
            @Override public void quit() {
                // Disposing the window ends the app through its windowClosed handler.
                SwingUtilities.invokeLater(() -> {
                    if (window[0] != null) window[0].dispose();
                });
            }
        }) : null;

        if (icon != null) {
            // Total unread count across all chats, recomputed on every store change.
            Runnable count = () -> icon.setUnread(
                    openWisp.store.unreadCounts().values().stream().mapToInt(Integer::intValue).sum());
            openWisp.onChange(count);
            count.run();
        }
        // --hidden only applies when there is a tray icon; without one, a hidden window would
        // leave no way to reach the app.
        boolean hidden = icon != null && Arrays.asList(args).contains("--hidden");

        SwingUtilities.invokeLater(() -> {
            final MainWindow win = new MainWindow(openWisp, problemText);
            win.setIconImages(AppIcon.images());
            window[0] = win;
            // With a tray icon, closing the window only hides it; Quit in the tray ends the app.
            if (icon != null) win.setDefaultCloseOperation(javax.swing.JFrame.HIDE_ON_CLOSE);
            win.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    // close() can take a while, so it runs off the EDT; then the icon
                    // goes and the app exits.
                    new Thread(() -> {
                        try { openWisp.close(); } catch (Exception ignored) {}
                        if (icon != null) icon.close();
                        System.exit(0);
                    }).start();
                }
            });
            win.setLocationRelativeTo(null);
            if (!hidden) win.setVisible(true); // hidden at login: stay in the tray
            // Displayable though unseen, so AWT keeps the program running and Quit's dispose()
            // still fires windowClosed.
            else win.addNotify();
        });
    }
}
