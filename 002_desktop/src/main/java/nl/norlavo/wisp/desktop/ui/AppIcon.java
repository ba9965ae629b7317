package nl.norlavo.wisp.desktop.ui;

import java.awt.AWTEvent;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The Hibbem icon, for whatever window shows up.
 *
 * The artwork is one PNG; the sizes a title bar and taskbar want are scaled
 * down from it here with bicubic interpolation, rather than left to Swing.
 */
final class AppIcon {
    private AppIcon() {}

    /**
     * Ascending, so the list comes out smallest first and biggest last.
     */
    private static final int[] SIZES = { 16, 24, 32, 48, 64, 128, 256 };

    /** The icon at every size this app draws its frames at, biggest last. */
    static List<Image> images() {
        List<Image> out = new ArrayList<>();
        try (InputStream in = AppIcon.class.getResourceAsStream("hibbem-icon.png")) {
            // With no artwork on the classpath the list is empty, and install() then registers
            // nothing.
            if (in == null) return out;
            BufferedImage source = ImageIO.read(in);
            for (int size : SIZES) {
                BufferedImage scaled = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = scaled.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.setRenderingHint(RenderingHints.KEY_RENDERING,
                        RenderingHints.VALUE_RENDER_QUALITY);
                // The whole source is stretched to size × size, so a source that isn't square is
                // distorted, not cropped.
                g.drawImage(source, 0, 0, size, size, null);
                g.dispose();
                // If reading or drawing throws partway, the sizes already made stay in the
                // returned list.
                out.add(scaled);
            }
        } catch (Exception ignored) {
            // no artwork, no icon
        }
        return out;
    }

    /** Give every window this app opens the icon, unless it already has one. */
    static void install() {
        List<Image> icons = images();
        if (icons.isEmpty()) return;
        // A toolkit-wide listener sees every window opened after this call; windows already open
        // are left alone.
        Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
            if (e.getID() != WindowEvent.WINDOW_OPENED) return;
            Window w = ((WindowEvent) e).getWindow();
            // Only a window with no icon images gets these, so one given its own icon keeps it.
            if (w.getIconImages().isEmpty()) w.setIconImages(icons);
        }, AWTEvent.WINDOW_EVENT_MASK);
    }
}
