package nl.norlavo.wisp.desktop;

import java.io.IOException;
import java.util.List;

/**
 * A way of sending and receiving SMS.
 */
public interface Modem extends AutoCloseable {

    interface Listener {
        /** A message arrived. */
        void onSms(String sender, String text, long timestamp) throws Exception;

        /** A delivery report for a message sent with one earlier. */
        default void onDeliveryReport(String key, int status) {}
    }

    final class Sent {
        public final int parts;
        public final List<String> keys;

        public Sent(int parts, List<String> keys) {
            this.parts = parts;
            this.keys = List.copyOf(keys);
        }
    }

    void start(Listener listener) throws IOException;

    /** Send one message; with a report, the returned keys match its delivery reports. */
    Sent send(String to, String text, boolean report) throws IOException;

    /** One line about the modem. */
    String describe();

    @Override
    void close();

    /**
     * The key a sent message and its report are matched with: the last nine digits of the
     * number and the message reference.
     */
    static String reportKey(String number, int reference) {
        // Keeping the last nine digits lets "+31612345678" and "0612345678" give the same key,
        // "612345678".
        String digits = number.replaceAll("[^0-9]", "");
        if (digits.length() > 9) digits = digits.substring(digits.length() - 9);
        // Only the low byte of the reference is used, so keys run from 0 to 255 per number.
        return digits + '/' + (reference & 0xFF);
    }
}
