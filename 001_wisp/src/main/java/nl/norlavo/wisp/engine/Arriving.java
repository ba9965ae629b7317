package nl.norlavo.wisp.engine;

import nl.norlavo.wisp.crypto.Frames;

/** A message or setup that hasn't finished coming in yet. */
public final class Arriving {
    public enum Kind { MESSAGE, SETUP }

    public final int messageId;
    public final Kind kind;
    public final int received;
    public final int total;
    public final int requests;
    public final long firstSeen;

    public Arriving(int messageId, int frameType, int received, int total, int requests,
                    long firstSeen) {
        this.messageId = messageId;
        // frame type 10 carries a message, anything else a setup
        this.kind = frameType == Frames.TYPE_SEALED ? Kind.MESSAGE : Kind.SETUP;
        this.received = received;
        this.total = total;
        this.requests = requests;
        this.firstSeen = firstSeen;
    }
}
