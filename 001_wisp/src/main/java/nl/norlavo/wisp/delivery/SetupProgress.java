package nl.norlavo.wisp.delivery;

import java.util.BitSet;
import java.util.List;

import nl.norlavo.wisp.crypto.Frames;

/**
 * Progress of a multipart pairing message: which parts left the radio, which
 * were reported as arrived and which as failed.
 *
 * <p>The progress is tied to its message by id and part count, and can be
 * stored as a single line and read back.
 */
public final class SetupProgress {

    /** Which direction of the pair is speaking. */
    public static final int REQUEST = 1;
    public static final int ANSWER = 2;

    /** The time after which an unfinished answer is no longer shown. */
    public static final long ANSWER_SHOWN_MS = 30 * 60 * 1000L;

    /** How long a fully sent message may go without any report before it counts as unheard. */
    public static final long NO_REPORTS_AFTER_MS = 2 * 60 * 1000L;

    public final int what;
    public final int messageId;
    public final int total;
    public final long startedAt;

    private final BitSet sent = new BitSet();
    private final BitSet arrived = new BitSet();
    private final BitSet failed = new BitSet();

    /**
     * Progress for an outgoing message, read from its first frame: kind 2 becomes a
     * request, kind 3 an answer. {@code null} for other kinds or a single-part message.
     */
    public static SetupProgress start(List<String> frames, int kind, long now) {
        // An empty list gives no first frame to read the id and part count from.
        if (frames.isEmpty()) return null;
        if (kind != Frames.TYPE_HANDSHAKE_INIT && kind != Frames.TYPE_HANDSHAKE_RESPONSE) return null;
        Frames.Frame first = Frames.parse(frames.get(0));
        if (first != null && first.multipart) {
            return new SetupProgress(kind == Frames.TYPE_HANDSHAKE_INIT ? REQUEST : ANSWER, first.messageId, first.total, now);
        }
        return null;
    }

    public SetupProgress(int what, int messageId, int total, long startedAt) {
        this.what = what;
        this.messageId = messageId;
        this.total = total;
        this.startedAt = startedAt;
    }

    /** A part has left the radio. */
    public void sent(int index) {
        // Indexes outside 0 to total-1 are dropped silently, so a stray report cannot raise the
        // counts past total.
        if (index >= 0 && index < total) sent.set(index);
    }

    /** The handset reports a part as received; this also counts it as sent and no longer failed. */
    public void arrived(int index) {
        if (index >= 0 && index < total) {
            // A report can come in before the radio's sent callback; marking it sent here keeps
            // sentCount at least arrivedCount.
            sent.set(index);
            arrived.set(index);
            // A later arrival overrides an earlier failure for the same part.
            failed.clear(index);
        }
    }

    /** The handset reports a part as lost; ignored once the part has arrived. */
    public void failed(int index) {
        // Arrival is final: a late failure report for a part that arrived is not counted.
        if (index >= 0 && index < total && !arrived.get(index)) failed.set(index);
    }

    public int sentCount() {
        return sent.cardinality();
    }

    public int arrivedCount() {
        return arrived.cardinality();
    }

    public int failedCount() {
        return failed.cardinality();
    }

    public boolean complete() {
        // With total zero this is true straight away.
        return arrivedCount() == total;
    }

    /**
     * All parts sent, no report either way, and at least
     * {@link #NO_REPORTS_AFTER_MS} gone by since the start.
     */
    public boolean noReports(long now) {
        // Any single report, arrived or failed, means the other side is heard, so this stays
        // false.
        return sentCount() == total && arrivedCount() == 0 && failedCount() == 0
                && now - startedAt >= NO_REPORTS_AFTER_MS;
    }

    /**
     * The state as a single line:
     * "what|messageId|total|startedAt|sent|arrived|failed", the last three as hex bit masks.
     */
    public String serialize() {
        // Example: a request with id 7 and 3 parts, parts 0 and 1 sent and part 0 arrived, gives
        // "1|7|3|<startedAt>|3|1|0".
        return what + "|" + messageId + "|" + total + "|" + startedAt + "|"
                + bits(sent) + "|" + bits(arrived) + "|" + bits(failed);
    }

    /** Takes a stored line back apart; {@code null} if it is not legible. */
    public static SetupProgress parse(String line) {
        if (line == null) return null;

        // The limit -1 keeps trailing empty fields, so a line cut short after a bar fails the
        // count check rather than shifting fields.
        String[] fields = line.split("\\|", -1);
        if (fields.length != 7) return null;
        try {
            SetupProgress progress = new SetupProgress(
                    Integer.parseInt(fields[0]),
                    Integer.parseInt(fields[1]),
                    Integer.parseInt(fields[2]),
                    Long.parseLong(fields[3]));
            // Only one 64-bit word is stored per mask, which is why totals above 64 are rejected
            // below.
            progress.sent.or(BitSet.valueOf(new long[]{Long.parseUnsignedLong(fields[4], 16)}));
            progress.arrived.or(BitSet.valueOf(new long[]{Long.parseUnsignedLong(fields[5], 16)}));
            progress.failed.or(BitSet.valueOf(new long[]{Long.parseUnsignedLong(fields[6], 16)}));
            // The total is checked only after parsing; anything outside 1 to 64 gives null like an
            // unreadable line.
            return progress.total > 0 && progress.total <= 64 ? progress : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The first 64 bits of the set as hex. */
    private static String bits(BitSet set) {
        long[] words = set.toLongArray();
        // An empty set has no words, so it is written as "0".
        return Long.toHexString(words.length == 0 ? 0L : words[0]);
    }

    /** What the chat shows about the pairing message. */
    public enum Line {
        REQUEST_SENDING, REQUEST_ARRIVED, ANSWER_SENDING
    }

    /**
     * The line to show, or {@code null} for none. A request is shown only while we
     * wait for them, as arrived once every part arrived. An answer is shown while it
     * is unfinished and no older than {@link #ANSWER_SHOWN_MS}.
     */
    public Line line(boolean waitingForThem, long now) {
        if (what == REQUEST) {
            // A request line is shown only while waiting for the other side; after that it
            // disappears even when incomplete.
            if (!waitingForThem) return null;
            return complete() ? Line.REQUEST_ARRIVED : Line.REQUEST_SENDING;
        }
        // Measured from startedAt, not from the last part sent.
        return !complete() && now - startedAt <= ANSWER_SHOWN_MS
                ? Line.ANSWER_SENDING : null;
    }

    /** Whether to show the message as arrived: some part arrived, or every part was sent. */
    public boolean showArrived() {
        // Every part sent already counts as arrived here, even with no reports.
        return arrivedCount() > 0 || sentCount() == total;
    }
}
