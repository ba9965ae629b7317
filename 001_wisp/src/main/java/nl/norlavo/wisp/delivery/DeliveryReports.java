package nl.norlavo.wisp.delivery;

/**
 * Reading the delivery reports a phone gives back.
 *
 * <p>The TP-Status byte is read here in broad terms only: delivered, still
 * pending, or failed.
 */
public final class DeliveryReports {

    private DeliveryReports() {
    }

    public enum Outcome {
        /** The handset got the message. */
        DELIVERED,
        /** Still forwarding; ask again later. */
        PENDING,
        /** Delivery was given up. */
        FAILED
    }

    /**
     * What a report says about the handset having the message.
     *
     * <p>0-31 means the recipient received the short message, 32-63 means the
     * service centre is still trying, and everything higher counts as failed.
     * A negative status counts as pending.
     */
    public static Outcome outcome(int tpStatus) {
        // Negative values never come from a status byte; they are read as no report yet, so the
        // message stays pending.
        if (tpStatus < 0) return Outcome.PENDING;
        if (tpStatus <= 0x1F) return Outcome.DELIVERED;
        if (tpStatus <= 0x3F) return Outcome.PENDING;
        return Outcome.FAILED;
    }

    /**
     * Whether the handset has the message in full: the reports have to cover every
     * part, not just the first.
     */
    public static boolean complete(int deliveredParts, int totalParts) {
        // A zero or negative part count is never complete, even with reports in hand.
        return totalParts > 0 && deliveredParts >= totalParts;
    }
}
