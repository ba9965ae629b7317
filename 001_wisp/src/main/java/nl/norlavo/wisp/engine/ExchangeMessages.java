/*
 * Turns each ExchangeException reason into one fixed English sentence for display, so the engine
 * only ever reports the enum value.
 */
package nl.norlavo.wisp.engine;

/** English words for an exchange refusal.
 *
 * <p>The engine only produces the reason; the words belong to the interface. */
public final class ExchangeMessages {
    /**
     * The private constructor allows only static use; no instances can be made.
     */
    private ExchangeMessages() {}

    public static String english(ExchangeException.Reason reason) {
        // Every Reason value has a case here. A null reason throws NullPointerException at the
        // switch, before any case runs.
        switch (reason) {
            case NO_IDENTITY:    return "Set up your own identity first.";
            case NOT_A_WISP_CODE: return "That's not a Hibbem code.";
            case WRONG_STEP:     return "That code is for a different step.";
            case NO_PENDING:     return "There's nothing to answer: start again.";
            case OWN_CODE:
                return "That's your own identity. If it came from their "
                    + "device, it has the same 24 words as this one: each "
                    + "device needs its own.";
            case INVALID:        return "The other side's data couldn't be checked. Start again.";
            case NOT_A_PHONE_NUMBER:
                return "Encryption only works with regular phone numbers, not "
                    + "with short codes, paid numbers or names.";
            case NOT_ALLOWED_NUMBER:
                return "That number isn't in your allowed numbers. You can "
                    + "change them in Settings.";
            case NO_CODE_YET:
                return "Their code hasn't arrived yet. Wait a moment, or ask "
                    + "them to resend it.";
            case WRONG_CODE:
                return "That phone didn't receive the code texted to this "
                    + "number. Are you both in the right chat?";
            case TOO_SOON:
                return "A code was just sent. Wait half a minute before "
                    + "sending a new one.";
            case OTHER_VERSION:
                return "This comes from a different version of Hibbem. Update Hibbem on both devices and try again.";
            case SMS_EXCHANGE_OFF:
                // The number of texts in this sentence is fixed wording; nothing in the engine
                // computes it.
                return "Setting up over SMS is turned off (it costs about 23 "
                    + "texts). Meet in person, or turn it on in Settings.";
        }
        // A switch statement without a default does not guarantee a return, so this line is needed
        // to compile. At run time it is reached only by a Reason value added without a case above.
        throw new IllegalStateException();
    }
}
