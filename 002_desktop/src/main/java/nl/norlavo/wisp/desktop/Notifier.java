package nl.norlavo.wisp.desktop;

/** A desktop notification for a received message. */
public interface Notifier {
    void show(String title, String body);

    /**
     * Does nothing, for when no notifications are wanted.
     */
    Notifier NONE = (title, body) -> {};
}
