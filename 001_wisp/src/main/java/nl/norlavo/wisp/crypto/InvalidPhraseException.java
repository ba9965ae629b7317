package nl.norlavo.wisp.crypto;

/**
 * Recovery phrase failure with the coarse reason the UI needs to point
 * the user at their mistake. Never carries secrets.
 */
public final class InvalidPhraseException extends Exception {
    private static final long serialVersionUID = 1L;

    public enum Reason {
        /** The phrase has the wrong number of words. */
        WRONG_COUNT,
        /** A word that is not in the word list. */
        UNKNOWN_WORD,
        /** All words known but the checksum is wrong: typo or swapped word. */
        BAD_CHECKSUM,
    }

    public final Reason reason;
    /** Position of the offending word. */
    public final int position;
    /** The offending word, or null. */
    public final String word;

    InvalidPhraseException(Reason reason, int position, String word) {
        // Only the reason's name goes into the message; the offending word and its position stay
        // in their own fields.
        super(reason.name());
        this.reason = reason;
        this.position = position;
        this.word = word;
    }
}
