package nl.norlavo.wisp.desktop.ui;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.norlavo.wisp.desktop.Backends;
import nl.norlavo.wisp.desktop.Config;

/**
 * Working out how big this screen wants things. On Linux the desktop's scale
 * is looked up from the system; on Windows and macOS Java reports the scale
 * itself and {@link #apply} leaves that alone. The result can be overridden in
 * Settings ({@code size}).
 */
public final class DisplayScale {

    private DisplayScale() {}

    /** The scale that was applied, for showing, or 0 where none was set. */
    public static float apply(Config config) {
        String setting = config.get("size", "auto");
        float scale;
        if (!"auto".equals(setting)) {
            try {
                // "150%" and "150" both give 1.5; text that isn't a number falls back to 1, which
                // is still applied below.
                scale = Float.parseFloat(setting.replace("%", "")) / 100f;
            } catch (NumberFormatException e) {
                scale = 1f;
            }
        } else {
            // On Windows and macOS Java reports the scale itself: leave the JVM's
            // uiScale untouched and let FlatLaf use it. On Linux we work it out ourselves.
            scale = Backends.isLinux() ? detectLinux() : 0f;
        }
        if (scale > 0f) {
            // Clamped to 0.75–4, e.g. a setting of 500% gives 4.
            scale = Math.max(0.75f, Math.min(4f, scale));
            // Linux only: switch off Java's own scaling so exactly one scale applies.
            if (Backends.isLinux()) System.setProperty("sun.java2d.uiScale.enabled", "false");
            System.setProperty("flatlaf.uiScale", String.valueOf(scale));
        }
        return scale;
    }

    /** The monitor scale, else GDK_SCALE, else GNOME's "scaling-factor", each
     *  multiplied by the GNOME text scaling factor; the text factor alone if none is found. */
    static float detectLinux() {
        float text = 1f;
        String t = run("gsettings", "get", "org.gnome.desktop.interface", "text-scaling-factor");
        // Missing gsettings or unreadable output leaves the text factor at 1.
        if (t != null) try { text = Float.parseFloat(t.trim()); } catch (NumberFormatException ignored) {}

        // The monitor scale, and whether the compositor rescales X11 windows.
        String state = run("gdbus", "call", "--session", "--dest", "org.gnome.Mutter.DisplayConfig",
                "--object-path", "/org/gnome/Mutter/DisplayConfig",
                "--method", "org.gnome.Mutter.DisplayConfig.GetCurrentState");
        float monitor = state == null ? 0f : monitorScale(state);
        if (monitor > 0f) {
            // If the X screen is clearly narrower than the current mode, the compositor
            // already does the scaling, so only the text factor is left to apply.
            int panelWidth = currentModeWidth(state);
            int xWidth = xScreenWidth(run("xrandr", "--current"));
            // The 0.9 margin is a tolerance: e.g. a 3840 wide mode shown on a 1920 wide X screen
            // counts as scaled by the compositor, so the monitor factor isn't applied twice.
            boolean compositorScales = panelWidth > 0 && xWidth > 0 && xWidth < panelWidth * 0.9;
            return (compositorScales ? 1f : monitor) * text;
        }
        // GDK_SCALE, when set.
        String gdk = System.getenv("GDK_SCALE");
        if (gdk != null) try { return Float.parseFloat(gdk) * text; } catch (NumberFormatException ignored) {}
        // GNOME's scaling-factor: the whole number at the end of the output, e.g. "uint32 2" gives 2.
        String f = run("gsettings", "get", "org.gnome.desktop.interface", "scaling-factor");
        if (f != null) {
            Matcher m = Pattern.compile("(\\d+)\\s*$").matcher(f.trim());
            // A zero or missing number is skipped, so a scale of 0 is never returned from here.
            if (m.find() && Integer.parseInt(m.group(1)) > 0) return Integer.parseInt(m.group(1)) * text;
        }
        return text;               // nothing else detectable: only the text factor
    }

    /** The scale of the primary logical monitor in {@code GetCurrentState}, else the largest found, else 0. */
    static float monitorScale(String state) {
        Matcher m = Pattern.compile(
                "\\((-?\\d+), (-?\\d+), ([0-9.]+), uint32 \\d+, (true|false), \\[")
                .matcher(state);
        float best = 0f;
        while (m.find()) {
            float s = Float.parseFloat(m.group(3));
            // The first logical monitor flagged primary wins outright; the others only count if
            // none is primary.
            if (m.group(4).equals("true")) return s;
            best = Math.max(best, s);
        }
        return best;
    }

    /** Width of the first mode flagged {@code is-current} in {@code GetCurrentState}, 0 if none. */
    static int currentModeWidth(String state) {
        Matcher m = Pattern.compile(
                "\\('[^']*', (\\d+), (\\d+), [0-9.]+, [0-9.]+, \\[[^\\]]*\\], \\{[^}]*'is-current': <true>")
                .matcher(state);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** X11 screen width from {@code xrandr --current} ("current NNNN x HHHH"). 0 if undetectable. */
    static int xScreenWidth(String xrandr) {
        if (xrandr == null) return 0;
        Matcher m = Pattern.compile("current (\\d+) x (\\d+)").matcher(xrandr);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** Run a command and return its output, with stdin closed so it can't wait for input.
     *  Null if it couldn't run, didn't finish in time or failed. */
    private static String run(String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // Closing stdin keeps a command that asks for input from blocking.
            p.getOutputStream().close();
            // Output is read to the end before waiting, so a full pipe can't hold the process up;
            // stderr is merged into it.
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The 3 second limit starts only once output has ended, and a late process is left
            // running.
            if (!p.waitFor(3, TimeUnit.SECONDS)) return null;
            return p.exitValue() == 0 ? out : null;
        } catch (Exception e) {
            return null;
        }
    }

}
