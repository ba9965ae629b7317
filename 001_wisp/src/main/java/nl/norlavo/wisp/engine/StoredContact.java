/*
 * Holds one address's stored record: its identity key, three status flags and a long, all fixed at
 * construction and never changed after.
 */
package nl.norlavo.wisp.engine;

/**
 * One address as the database knows it.
 */
public final class StoredContact {
    public final String address;
    public final byte[] identityKey;
    public final boolean verified, keyChanged, awaitingConfirmation;
    public final long updatedAt;

    public StoredContact(
            String address, byte[] identityKey, boolean verified, boolean keyChanged,
            boolean awaitingConfirmation, long updatedAt) {
        this.address = address;
        // Kept by reference without copying, so changes to the caller's array show through here.
        this.identityKey = identityKey;
        this.verified = verified;
        this.keyChanged = keyChanged;
        this.awaitingConfirmation = awaitingConfirmation;
        this.updatedAt = updatedAt;
    }
}
