/*
 * Holds the app's palette in public static colour fields and turns it into a FlatLaf look and
 * feel. apply(String) resolves light or dark (asking the OS when the mode is neither "light" nor
 * "dark"), fills every colour field for that scheme, passes the key colours and shape settings to
 * FlatLaf as global extra defaults, installs the matching FlatLaf theme and then rescales the
 * default font. font(int, float) and avatarColor(String) are helpers for custom widgets and read
 * the font state apply leaves in UIManager. The colour fields stay null until apply has run, so it
 * must come before any widget reads them.
 */
package nl.norlavo.wisp.desktop.ui;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.util.UIScale;

import java.awt.Color;
import java.awt.Font;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.UIManager;

import nl.norlavo.wisp.desktop.Backends;

/**
 * The palette, and one {@link #apply(String)} call that hands it to FlatLaf, so every
 * standard control inherits it and only the custom widgets (bubbles, the seal, the board)
 * paint themselves.
 */
public final class Theme {

    /**
     * The resolved scheme, not the requested mode: with "system" it holds whatever
     * systemPrefersDark() answered.
     */
    public static boolean dark;

    // Surfaces
    public static Color bg;
    public static Color surface;
    public static Color surfaceHigh;
    public static Color onBg;
    public static Color muted;
    public static Color divider;

    // Chat bubbles
    public static Color bubbleIn;
    public static Color bubbleInStroke;
    public static Color onBubbleIn;
    public static Color bubbleOut;
    public static Color onBubbleOut;

    // Identity & accent
    public static Color accent;
    public static Color onAccent;
    public static Color seal;
    public static Color error;

    // Status containers. Recomputed by apply().
    public static Color sealContainer;
    public static Color onSealContainer;
    public static Color dangerContainer;
    public static Color onDangerContainer;
    public static Color disguise;
    public static Color disguiseContainer;
    public static Color onDisguiseContainer;

    // Chess board
    public static Color boardLight;
    public static Color boardDark;
    public static Color pieceWhite;
    public static Color pieceWhiteEdge;
    public static Color pieceBlack;
    public static Color pieceBlackEdge;

    private Theme() {}

    // Avatar backgrounds.
    static final int[] AVATAR_COLORS = {
        0x3D5A80, 0x8E5BD1, 0x2F8FA0, 0xB5652B, 0x5E7A99,
        0xC4507F, 0x4F8A5B, 0x7A6A58,
    };

    /** Applies the palette and sets up FlatLaf. Call before the first window is shown. */
    public static void apply(String mode) {
        // "dark" forces dark and "light" forces light; any other value, "system" or null included,
        // falls back to the OS setting.
        dark = "dark".equals(mode)
            || (!"light".equals(mode) && systemPrefersDark());

        // Both branches assign the same full set of fields, so switching scheme by calling apply
        // again leaves no colour from the previous scheme behind.
        if (dark) {
            bg              = color(0x10161F);
            surface         = color(0x151D28);
            surfaceHigh     = color(0x1F2935);
            onBg            = color(0xE4EAF0);
            muted           = color(0x8391A0);
            divider         = color(0x222D3A);
            bubbleIn        = color(0x1C2632);
            bubbleInStroke  = color(0x1C2632); // same as the fill: no visible border
            onBubbleIn      = color(0xE4EAF0);
            bubbleOut       = color(0x2B7A8A);
            onBubbleOut     = color(0xF2FAFB);
            accent          = color(0x3F9AAC);
            onAccent        = color(0x06161A);
            seal            = color(0xD9A441);
            error           = color(0xF0705A);
            sealContainer    = color(0x352A15);
            onSealContainer  = color(0xF2D9A6);
            dangerContainer  = color(0x4A1F19);
            onDangerContainer = color(0xF8D5CE);
            disguise           = color(0xA796C7);
            disguiseContainer  = color(0x2A2335);
            onDisguiseContainer = color(0xE6DEF2);
            boardLight      = color(0x2A3440);
            boardDark       = color(0x1E5866);
            pieceWhite      = color(0xE9EEF2);
            pieceWhiteEdge  = color(0x9AA6B2);
            pieceBlack      = color(0x0A0F14);
            pieceBlackEdge  = color(0x5A6672);
        } else {
            bg              = color(0xE9EDF1);
            surface         = color(0xF7F9FB);
            surfaceHigh     = color(0xDCE2E8);
            onBg            = color(0x16202A);
            muted           = color(0x66727F);
            divider         = color(0xD3DAE1);
            bubbleIn        = color(0xFFFFFF);
            bubbleInStroke  = color(0xD3DAE1);
            onBubbleIn      = color(0x16202A);
            bubbleOut       = color(0x0F4C5C);
            onBubbleOut     = color(0xEAF6F8);
            accent          = color(0x0F4C5C);
            onAccent        = color(0xFFFFFF);
            seal            = color(0xB7791F);
            error           = color(0xC2412D);
            sealContainer    = color(0xF3E4C4);
            onSealContainer  = color(0x4F3405);
            dangerContainer  = color(0xF9DCD6);
            onDangerContainer = color(0x5A1A10);
            disguise           = color(0x5E4A78);
            disguiseContainer  = color(0xECE6F2);
            onDisguiseContainer = color(0x2A2035);
            boardLight      = color(0xF3EEE3);
            boardDark       = color(0x5F8F98);
            pieceWhite      = color(0xFBFAF7);
            pieceWhiteEdge  = color(0x8A96A2);
            pieceBlack      = color(0x16202A);
            pieceBlackEdge  = color(0x05090D);
        }

        // Hand all of this to FlatLaf as global extra defaults before its LaFs are set
        // up, then let FlatLaf do the widget work.
        var extra = new HashMap<String, String>();
        // FlatLaf treats keys starting with @ as theme variables that its own defaults derive
        // further colours from, so these three reach controls that are never named here.
        extra.put("@accentColor", hex(accent));
        extra.put("@background",  hex(bg));
        extra.put("@foreground",  hex(onBg));
        extra.put("Component.arc", "14");
        // An arc of 999 is far larger than any button or thumb height, so the ends become full
        // half-circles.
        extra.put("Button.arc", "999");
        extra.put("TextComponent.arc", "14");
        extra.put("Component.focusWidth", "1");
        extra.put("ScrollBar.thumbArc", "999");
        extra.put("ScrollBar.width", "10");
        extra.put("ScrollBar.thumbInsets", "2,2,2,2");
        // The title band shares the window background.
        extra.put("TitlePane.unifiedBackground", "true");
        // Default buttons in the accent colour.
        extra.put("Button.default.background", hex(accent));
        extra.put("Button.default.foreground", hex(onAccent));
        extra.put("Button.default.focusedBackground", hex(accent));
        // The hover and pressed shades move away from the base: brighter on a dark background,
        // darker on a light one, so the change stays visible in either scheme.
        extra.put("Button.default.hoverBackground", hex(dark ? accent.brighter() : accent.darker()));
        extra.put("Button.default.pressedBackground", hex(dark ? accent.brighter() : accent.darker()));
        extra.put("Button.default.borderColor", hex(accent));
        extra.put("Button.default.focusedBorderColor", hex(accent));
        extra.put("Button.default.focusColor", hex(seal));
        // Selected list rows use the raised surface colour, focused or not.
        extra.put("List.selectionBackground", hex(surfaceHigh));
        extra.put("List.selectionForeground", hex(onBg));
        extra.put("List.selectionInactiveBackground", hex(surfaceHigh));
        extra.put("List.selectionInactiveForeground", hex(onBg));
        extra.put("OptionPane.background", hex(surface));
        extra.put("Panel.background", hex(bg));
        // The extra defaults are read when a FlatLaf theme is installed, so they have to be
        // registered before the setup call below or they would not take effect.
        FlatLaf.setGlobalExtraDefaults(extra);

        // setup() installs the look and feel; it is what puts "defaultFont" into UIManager for the
        // lines below.
        if (dark) FlatDarkLaf.setup(); else FlatLightLaf.setup();

        // Base font size 15, scaled with the display.
        var base = UIManager.getFont("defaultFont");
        if (base != null) {
            // The size is absolute, not relative to the theme's default: at 150% display scaling
            // UIScale.scale(15f) gives 22.5.
            UIManager.put("defaultFont", base.deriveFont(UIScale.scale(15f)));
        }
        // Pushes the new look and font to any components that already exist.
        FlatLaf.updateUI();
    }

    /** Does the OS prefer a dark colour scheme? */
    static boolean systemPrefersDark() {
        // Windows asks the registry; every other platform falls through to gsettings. Any failure
        // to run or read the command counts as light.
        if (Backends.isWindows()) {
            // "0x0" = the AppsUseLightTheme value is 0 = dark.
            try {
                var p = new ProcessBuilder("reg", "query",
                    "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize",
                    "/v", "AppsUseLightTheme")
                    .redirectErrorStream(true).start();
                // readAllBytes blocks until the command closes its output, so the process has
                // normally ended before waitFor; merging stderr into the same stream means an
                // error message is read too, instead of being left unread.
                String out = new String(p.getInputStream().readAllBytes());
                p.waitFor(3, TimeUnit.SECONDS);
                return out.contains("0x0");
            } catch (Exception e) {
                return false;
            }
        }
        // GNOME-family: the colour-scheme setting.
        try {
            var p = new ProcessBuilder("gsettings", "get",
                "org.gnome.desktop.interface", "color-scheme")
                .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes()).trim();
            p.waitFor(3, TimeUnit.SECONDS);
            // The GNOME setting prints a quoted value such as 'prefer-dark', so a substring check
            // is enough.
            return out.contains("dark");
        } catch (Exception e) {
            return false;  // no gsettings: assume light
        }
    }

    /**
     * Derives from the already scaled default font, but the size passed in is scaled again on its
     * own, so font(Font.BOLD, 14.5f) gives 14.5 at 100% and 21.75 at 150%. Without an installed
     * default font it starts from a plain 15pt sans-serif.
     */
    public static Font font(int style, float size) {
        var base = UIManager.getFont("defaultFont");
        if (base == null) base = new Font(Font.SANS_SERIF, Font.PLAIN, 15);
        return base.deriveFont(style, UIScale.scale(size));
    }

    /** A stable avatar colour for a key, picked from the first byte of its SHA-256. */
    static Color avatarColor(String key) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256")
                .digest(key.getBytes(StandardCharsets.UTF_8));
            // The first digest byte, as 0..255, picks one of the eight entries: a first byte of
            // 0xC3 is 195, and 195 % 8 = 3 picks the fourth colour. The same key always gives the
            // same colour, and since 256 divides evenly by 8 each colour is equally likely.
            return color(AVATAR_COLORS[(h[0] & 0xFF) % AVATAR_COLORS.length]);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required algorithm on every Java platform; this fallback only keeps the
            // method from throwing.
            return color(AVATAR_COLORS[0]);
        }
    }

    private static Color color(int rgb) {
        return new Color(rgb);
    }

    private static String hex(Color color) {
        // Writes #RRGGBB in upper case and drops alpha: color(0x0F4C5C) becomes "#0F4C5C".
        return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
    }
}
