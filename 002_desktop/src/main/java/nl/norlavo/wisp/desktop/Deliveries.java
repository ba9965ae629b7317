package nl.norlavo.wisp.desktop;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import nl.norlavo.wisp.crypto.Frames;
import nl.norlavo.wisp.delivery.DeliveryReports;
import nl.norlavo.wisp.delivery.SetupProgress;
import nl.norlavo.wisp.engine.ContactStatus;
import nl.norlavo.wisp.engine.Platform;

/**
 * Tracks the delivery of sent texts: maps the transport's report keys back to
 * the message and setup text they carry, and builds the setup's progress line.
 */
final class Deliveries {

    private final DesktopStore store;
    private final UnaryOperator<String> normalize;
    private final Platform.Clock clock;

    /** How long a status can wait for its send's receipt before it's noise. */
    private static final long EARLY_MS = 10 * 60_000L;

    /** Statuses reported before their transport number existed, with their age. */
    private final Map<String, Early> early = new LinkedHashMap<>();

    Deliveries(DesktopStore store, UnaryOperator<String> normalize, Platform.Clock clock) {
        this.store = store;
        this.normalize = normalize;
        this.clock = clock;
    }

    /**
     * Start progress for a send about to go out.
     *
     * @return the id to bind the send's numbers to, or -1 when the send carries
     *         no setup text
     */
    synchronized int setupFor(String address, List<String> frames, int kind) {
        if (frames.isEmpty()) return -1;
        SetupProgress started = SetupProgress.start(frames, kind, clock.now());
        if (started != null) {
            store.setSetupProgress(normalize.apply(address), started.serialize());
            return started.messageId;
        }
        // Kinds 2 and 3 never fall back to a stored setup: a send that started none carries no
        // setup text of its own.
        if (kind == Frames.TYPE_HANDSHAKE_INIT || kind == Frames.TYPE_HANDSHAKE_RESPONSE) return -1;
        // Other kinds continue the chat's stored setup, so their frames count on the same progress
        // id.
        SetupProgress p = load(address);
        return p == null ? -1 : p.messageId;
    }

    /** The index of a setup text among its setup's parts, or -1. */
    static int piece(String frame, int setupId) {
        if (setupId < 0) return -1;
        Frames.Frame f = Frames.parse(frame);
        return f != null && f.multipart && f.messageId == setupId ? f.index : -1;
    }

    /** Whether this text's fate is worth learning: the bubble marks it, or a
     * setup's progress counts it. */
    static boolean wantsReport(long messageId, int piece) {
        return messageId >= 0 || piece >= 0;
    }

    /**
     * Tie the numbers a send got to the text it carried, and replay statuses
     * that arrived before this moment.
     */
    synchronized void sent(String address, Modem.Sent sent, long messageId, int setupId, int piece) {
        for (String key : sent.keys) {
            // A setup id is stored only with a piece, so a plain message's report never touches a
            // setup's progress.
            store.expectReport(key, address, messageId, piece >= 0 ? setupId : -1, piece);
        }
        // Progress is counted before replaying early statuses, so an early "arrived" lands on a
        // text already marked sent.
        if (piece >= 0) update(address, setupId, p -> p.sent(piece));
        for (String key : sent.keys) {
            Early e = early.remove(key);
            // A held status older than EARLY_MS is dropped rather than replayed; it is removed
            // either way.
            if (e != null && clock.now() - e.at < EARLY_MS) report(key, e.status);
        }
    }

    private record Early(int status, long at) {}

    private interface Change { void apply(SetupProgress p); }

    /** A text's fate arrived: mark its bubble and count it on its setup.
     * @return whether anything on screen should update */
    synchronized boolean report(String key, int status) {
        DeliveryReports.Outcome outcome = DeliveryReports.outcome(status);
        // Pending reports change nothing, so they are neither stored nor held back.
        if (outcome == DeliveryReports.Outcome.PENDING) return false;
        boolean delivered = outcome == DeliveryReports.Outcome.DELIVERED;

        DesktopStore.Expected e = store.reported(key, delivered ? DesktopStore.REPORT_DELIVERED : DesktopStore.REPORT_FAILED);
        if (e == null) {
            // A status can arrive before its send was recorded: hold it, in a
            // bounded map, until sent() replays it.
            if (early.size() > 500) early.remove(early.keySet().iterator().next());
            early.put(key, new Early(status, clock.now()));
            return false;
        }
        if (e.messageId >= 0) {
            int[] parts = store.partOutcomes(e.messageId);
            // parts holds the counts that outcome() compares: any failed part marks the whole
            // message 5, else it becomes 4 only once complete() accepts the delivered against the
            // total.
            if (parts[2] > 0) store.setStatus(e.messageId, DesktopStore.STATUS_NOT_DELIVERED);
            else if (DeliveryReports.complete(parts[1], parts[0])) store.setStatus(e.messageId, DesktopStore.STATUS_DELIVERED);
        }
        if (e.piece >= 0) update(e.address, e.setupId, p -> {
            if (delivered) p.arrived(e.piece); else p.failed(e.piece);
        });
        return true;
    }

    /**
     * The progress line for a chat's setup, or null when there is nothing to
     * show: sent-of-total while sending, with arrived and undelivered counts.
     */
    synchronized String line(String address, ContactStatus status) {
        SetupProgress p = load(address);
        if (p == null) return null;
        SetupProgress.Line what = p.line(
                status != null && status.state == ContactStatus.State.WAITING_FOR_THEM, clock.now());
        if (what == null) return null;
        if (what == SetupProgress.Line.REQUEST_ARRIVED)
            return "All " + p.total + " texts of your setup arrived. Waiting for their answer.";
        StringBuilder text = new StringBuilder(what == SetupProgress.Line.REQUEST_SENDING
                ? "Sending your encryption setup\u2026 "
                : "Sending your answer\u2026 ");
        text.append(p.sentCount()).append(" of ").append(p.total).append(" sent");
        if (p.showArrived()) text.append(" \u00b7 ").append(p.arrivedCount()).append(" arrived");
        if (p.failedCount() > 0) text.append(" \u00b7 ").append(p.failedCount()).append(" not delivered");
        return text.toString();
    }

    private void update(String address, int setupId, Change c) {
        SetupProgress p = load(address);
        // A progress whose id differs belongs to a newer setup, so a late report for an old one is
        // ignored.
        if (p == null || p.messageId != setupId) return;
        c.apply(p);
        store.setSetupProgress(normalize.apply(address), p.serialize());
    }

    private SetupProgress load(String address) {
        return SetupProgress.parse(store.setupProgress(normalize.apply(address)));
    }
}
