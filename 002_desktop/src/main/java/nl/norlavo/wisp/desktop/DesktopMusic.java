package nl.norlavo.wisp.desktop;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import nl.norlavo.wisp.desktop.voice.SongOut;
import nl.norlavo.wisp.music.Score;
import nl.norlavo.wisp.music.Song;
import nl.norlavo.wisp.music.Style;

/**
 * The desktop front over the music core: the liked songs in the store, the
 * style switches in the config, and one player with a pluggable output.
 */
public final class DesktopMusic {

    /** Where songs are sounded. */
    public interface Outputs {
        /**
         * Start sounding the score at the given fraction of its length. Throws
         * when it can't be played; the done hook gets whether the song played
         * to the end.
         */
        Output start(Score score, double from, Consumer<Boolean> done) throws IOException;
    }

    /** Plays through gst-launch-1.0. */
    static final Outputs GSTREAMER = (score, from, done) -> {
        if (!SongOut.available()) throw new IOException("GStreamer (gst-launch-1.0) isn't installed");
        SongOut out = SongOut.play(score, from, done);
        return new Output() {
            public long position() { return out.position(); }
            public long totalFrames() { return out.totalFrames(); }
            public void seek(long frame) { out.seek(frame); }
            public void stop() { out.stop(); }
        };
    };

    /** One running song. */
    public interface Output {
        long position();
        long totalFrames();
        void seek(long frame);
        void stop();
    }

    private final WispDesktop wisp;
    private final SecureRandom random = new SecureRandom();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /** How songs are sounded; a host can swap it. */
    private volatile Outputs outputs = GSTREAMER;
    private Playing current;

    private static final class Playing {
        final Song song;
        final long messageId;
        Output output;
        Playing(Song song, long messageId) { this.song = song; this.messageId = messageId; }
    }

    DesktopMusic(WispDesktop wisp) { this.wisp = wisp; }

    public void useOutputs(Outputs outputs) { this.outputs = outputs; }

    // ---- Settings ----

    public boolean enabled() { return Boolean.parseBoolean(wisp.config.get("music", "false")); }

    public void setEnabled(boolean on) throws IOException {
        wisp.config.set("music", String.valueOf(on));
        if (!on) stop();
        wisp.changed();
    }

    /** The switched-on styles. Empty means all of them. */
    public EnumSet<Style> styles() {
        EnumSet<Style> on = EnumSet.noneOf(Style.class);
        // Unparsable codes and unknown styles are skipped, so a damaged setting reads as fewer
        // styles or all.
        for (String code : wisp.config.get("music_styles", "").split(",")) try {
            Style style = Style.of(Integer.parseInt(code.trim()));
            if (style != null) on.add(style);
        } catch (NumberFormatException ignored) {}
        return on;
    }

    public void setStyles(Set<Style> on) throws IOException {
        List<String> codes = new ArrayList<>();
        // Written in enum order whatever the set's order.
        for (Style style : Style.values()) if (on.contains(style)) codes.add(String.valueOf(style.code));
        wisp.config.set("music_styles", String.join(",", codes));
    }

    /** The style one roll draws from: the switched-on styles, none meaning all. */
    public static Style pick(Set<Style> on, SecureRandom random) {
        // An empty set draws from every style.
        List<Style> from = new ArrayList<>(on.isEmpty() ? EnumSet.allOf(Style.class) : EnumSet.copyOf(on));
        return from.get(random.nextInt(from.size()));
    }

    /** One automatic song: a draw among the styles switched on. */
    public Song next() { return Song.random(pick(styles(), random), random); }

    /** The blurb under the switches. */
    public static String hint(Set<Style> on) {
        return on.isEmpty() ? "All styles, shuffled. Switch styles on to choose some."
                : on.size() == 1 ? "Only this style. Switch more on to mix them, or all off for every style."
                : "Shuffled among the styles switched on. All off means every style.";
    }

    // ---- The saved songs ----

    public List<Song> liked() {
        List<Song> songs = new ArrayList<>();
        for (byte[] blob : wisp.store.likedSongs()) try { songs.add(Song.parse(blob)); }
        catch (IllegalArgumentException ignored) {}   // one bad row must not hide the rest
        return songs;
    }

    public boolean isLiked(Song song) { return liked().contains(song); }

    public void like(Song song) throws Exception {
        wisp.store.likeSong(song.serialize());
        wisp.changed();
    }

    public void unlike(Song song) {
        wisp.store.unlikeSong(song.serialize());
        wisp.changed();
    }

    /** Send a song to a chat. Never to a stranger: encrypted contacts only. */
    public boolean share(String address, Song song) {
        if (!wisp.engine.status(address).isEncrypted()) return false;
        boolean sent = wisp.engine.sendSong(address, song);
        if (sent) wisp.changed();
        return sent;
    }

    // ---- The player ----

    /** A poke for the UI: the player started, finished, or changed states. */
    public void addListener(Runnable l) { listeners.add(l); }
    public void removeListener(Runnable l) { listeners.remove(l); }

    public synchronized Song playing() { return current != null ? current.song : null; }
    public synchronized long playingMessage() { return current != null ? current.messageId : -1; }

    /** How far along, or 0 when nothing that can be scrubbed is playing. */
    public synchronized double progress() {
        if (current == null || current.output == null) return 0;
        // Guarded against a zero length and capped at 1 when position overshoots.
        return Math.min(1.0, (double) current.output.position() / Math.max(1, current.output.totalFrames()));
    }

    /** Elapsed and total seconds for the bar's label. */
    public synchronized int[] seconds() {
        if (current == null || current.output == null) return new int[]{0, 0};
        // Assumes outputs run at 44100 frames per second, e.g. 88200 frames reads as 2 s.
        final int rate = SongOut.RATE;   // frames per second
        return new int[]{(int) (current.output.position() / rate),
                (int) (current.output.totalFrames() / rate)};
    }

    /**
     * Play a song from the given fraction of its length, replacing whatever
     * plays. messageId is the message the song arrived on, or -1.
     *
     * @return false when the song can't be played
     */
    public boolean play(Song song, long messageId, double from) {
        if (!song.playable()) return false;
        // Captured by the done hook, so a finish from a song that was since replaced is recognised
        // and ignored.
        Playing prospective = new Playing(song, messageId);
        synchronized (this) {
            // The old output is stopped first; its own finish then finds current changed and does
            // nothing.
            if (current != null && current.output != null) current.output.stop();
            current = prospective;
            try {
                current.output = outputs.start(song.score(), from, playedToEnd -> finished(prospective, playedToEnd));
            } catch (IOException e) {
                current = null;
                changed();
                return false;
            }
        }
        // Listeners run outside the lock, so a listener calling back into the player cannot
        // deadlock with it.
        changed();
        return true;
    }

    /** Jump to a fraction of the playing song; no-op when nothing plays. */
    public synchronized void seek(double to) {
        if (current == null || current.output == null) return;
        long frame = Math.round(Math.max(0, Math.min(1, to)) * current.output.totalFrames());
        current.output.seek(frame);
    }

    /** Stop the playing song. */
    public void stop() {
        synchronized (this) {
            if (current == null) return;
            if (current.output != null) current.output.stop();
            current = null;
        }
        changed();
    }

    /**
     * The output ended. When a song not tied to a message played to the end
     * and music is on, the next random song starts.
     */
    private void finished(Playing finished, boolean playedToEnd) {
        synchronized (this) {
            // A stale finish must not clear or restart a newer song.
            if (current != finished) return;   // stopped or replaced before the end
            current = null;
        }
        // Only a random song that ran to the end chains on; a failed next play falls through to a
        // plain change.
        if (playedToEnd && finished.messageId < 0 && enabled() && play(next(), -1, 0)) return;
        changed();
    }

    private void changed() { for (Runnable l : listeners) l.run(); }
}
