package nl.norlavo.wisp.desktop.ui;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/** Emoji drawn as small pictures.
 *
 *  Anything without a packaged picture returns {@code null}; the caller falls back to
 *  text. */
final class Emoji {
    private Emoji() {}

    /** The emoji strings we can draw, and the file that draws each. Both forms of the
     *  heart map to the one picture. */
    private static final Map<String, String> FILES = Map.of(
            "\uD83D\uDC4D", "thumbs-up",
            "\u2764\uFE0F", "heart",
            "\u2764", "heart",
            "\uD83D\uDE02", "laughing",
            "\uD83D\uDE2E", "surprised",
            "\uD83D\uDE22", "sad",
            "\uD83D\uDE4F", "thanks");

    /** Pictures already read, by file name. */
    private static final Map<String, BufferedImage> LOADED = new HashMap<>();

    /** The emoji as an icon scaled to {@code designSize}, greyed when {@code grey}, or
     *  {@code null} if {@code emoji} has no picture. */
    static Icon icon(String emoji, int designSize, boolean grey) {
        // Returns null rather than an icon so the caller can fall back to drawing the emoji as
        // text.
        BufferedImage img = image(emoji);
        if (img == null) return null;
        // The size is given in design units and scaled through Ui.s, so the picture matches the
        // text size on any screen scale.
        int px = Ui.s(designSize);
        Image scaled = img.getScaledInstance(px, px, Image.SCALE_SMOOTH);
        if (grey) scaled = GrayFilter.createDisabledImage(scaled);
        return new ImageIcon(scaled);
    }

    /** The packaged picture, loaded once and kept. {@code null} when we don't draw it or
     *  the picture is missing or unreadable. */
    private static synchronized BufferedImage image(String emoji) {
        String file = FILES.get(emoji);
        if (file == null) return null;
        // Entries are keyed by file name, so both heart strings share one cached picture. A null
        // result from the lambda stores nothing, so a missing or unreadable picture is tried again
        // on the next call.
        return LOADED.computeIfAbsent(file, f -> {
            try (InputStream in = Emoji.class.getResourceAsStream(
                    "/nl/norlavo/wisp/desktop/emoji/" + f + ".png")) {
                // getResourceAsStream gives null when the picture isn't packaged; ImageIO.read
                // gives null when no reader understands it. Both end as "no picture".
                return in == null ? null : ImageIO.read(in);
            } catch (IOException e) {
                return null;
            }
        });
    }
}
