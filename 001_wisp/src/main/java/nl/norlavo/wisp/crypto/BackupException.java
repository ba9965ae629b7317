package nl.norlavo.wisp.crypto;

/**
 * Backup failure with the coarse reason the UI explains to the user.
 * Never carries secrets.
 */
public final class BackupException extends Exception {
    private static final long serialVersionUID = 1L;

    public enum Reason {
        /** Not a backup file: another file, or too short or malformed to be one. */
        NOT_A_BACKUP,
        /** Made by a newer version in a format this build does not read. */
        UNSUPPORTED_VERSION,
        /** Sealed with a YubiKey and opened without its response. */
        NEEDS_YUBIKEY,
        /** The tag does not verify: another identity's key, or a damaged file. */
        WRONG_KEY_OR_DAMAGED,
    }

    public final Reason reason;

    /**
     * Package-private, so only this package raises these. Callers read the reason field.
     */
    BackupException(Reason reason) {
        // Only the reason's name goes into the message, so nothing from the file enters it.
        super(reason.name());
        this.reason = reason;
    }
}
