package nl.norlavo.wisp.engine;

import java.util.List;

/** Hands a frame straight to whatever is registered at {@code address}. */
public interface LocalTransport {
    /** @return whether the frame arrived */
    boolean deliver(String address, String frame);

    /** Delivers one frame of several; by default the same as
     *  {@link #deliver(String, String)}. */
    default boolean deliver(String address, String frame, int index, int count) {
        // The index and count are dropped by default; an implementation that needs them overrides
        // this method.
        return deliver(address, frame);
    }

    /** Always {@code true} by default. */
    default boolean smsAfterAll(String address, long messageId, List<String> frames) {
        // Returns true without looking at the frames.
        return true;
    }
}
