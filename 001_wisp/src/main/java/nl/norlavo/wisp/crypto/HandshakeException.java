package nl.norlavo.wisp.crypto;

import java.security.GeneralSecurityException;

/**
 * Handshake failure. Carries only a coarse reason.
 */
public final class HandshakeException extends GeneralSecurityException {
    /**
     * Fixed so the serialized form stays stable.
     */
    private static final long serialVersionUID = 1L;

    public enum Reason {
        /** Not a valid Init/Response: wrong size or encoding. */
        MALFORMED,
        /** A protocol version this build does not speak. */
        UNSUPPORTED_VERSION,
        /** Init where a Response was expected, or vice versa. */
        WRONG_TYPE,
        /** The signature does not verify under the claimed identity key. */
        BAD_SIGNATURE,
        /** The peer's identity key is our own. */
        OWN_KEY,
        MISMATCH,
        /** Timestamp outside the replay window — too old. */
        TOO_OLD,
        /** Timestamp too far in the future. */
        FROM_THE_FUTURE,
        ;
    }

    public final Reason reason;

    HandshakeException(Reason reason) {
        // The message is only the reason's name, so nothing from the peer's bytes enters it.
        super(reason.name());
        this.reason = reason;
    }

    HandshakeException(Reason reason, Throwable cause) {
        super(reason.name(), cause);
        this.reason = reason;
    }
}
