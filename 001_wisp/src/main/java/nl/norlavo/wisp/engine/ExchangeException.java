package nl.norlavo.wisp.engine;

/** Why a key exchange was refused.
 *
 * <p>An enum rather than a sentence; each interface turns the reason into
 * words of its own. */
public final class ExchangeException extends Exception {
    /**
     * Exceptions are Serializable, and a fixed id keeps the serialized form readable while the
     * fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    public enum Reason {
        /** There is no identity yet. */
        NO_IDENTITY,
        /** The text is not a Hibbem code at all. */
        NOT_A_WISP_CODE,
        /** The code belongs to another step. */
        WRONG_STEP,
        /** An answer to a code that was never asked for. */
        NO_PENDING,
        /** The other side's data could not be checked. */
        INVALID,
        /** Our own identity came back to us. */
        OWN_CODE,
        /** Not a regular phone number. */
        NOT_A_PHONE_NUMBER,
        /** A number that is not on the user's allowed list. */
        NOT_ALLOWED_NUMBER,
        /** The other side's code has not arrived yet. */
        NO_CODE_YET,
        /** The code was not received on the number it was sent to. */
        WRONG_CODE,
        /** The other side runs a different version. */
        OTHER_VERSION,
        /** A code went out for this contact moments ago. */
        TOO_SOON,
        /** Setting up over SMS is turned off. */
        SMS_EXCHANGE_OFF
    }

    /**
     * Callers branch on this field, not on the message.
     */
    public final Reason reason;

    public ExchangeException(Reason reason) {
        // The message is only the constant's name, not text meant for the user; ExchangeMessages
        // supplies the words.
        super(reason.name());
        this.reason = reason;
    }

    public ExchangeException(Reason reason, Throwable cause) {
        super(reason.name(), cause);
        this.reason = reason;
    }
}
