package nl.norlavo.wisp.crypto;

import java.util.List;

/**
 * Puts a backup's messages back into a store. Only what is missing is added,
 * so restoring the same backup twice adds nothing the second time.
 */
public final class RestoreMessages {
    /** Flag of an encrypted message; the other flags are the Target's to mark. */
    private static final int ENCRYPTED = 1;

    /** The store the messages go into. */
    public interface Target {
        /** The id of the message at exactly this date in this conversation, or null. */
        Long existing(String address, long date);

        /** Whether the message already has its text. */
        boolean hasText(long id);

        /** Whether this store can hold an attachment of this type. */
        boolean supports(int attachmentType);

        /** Whether the message already has an attachment of this (supported) type. */
        boolean hasAttachment(long id, int type) throws Exception;

        /** Adds an encrypted message without content; its id, or null when not added. */
        Long insert(String address, long date, boolean outgoing);

        /**
         * Stores the text when withText and the attachment unless its type is 0,
         * and marks the message kept for a newer version when keptForNewer.
         */
        void put(long id, String text, boolean withText, int attachmentType,
                 byte[] attachment, boolean keptForNewer) throws Exception;

        /** Marks a newly added message with the flags it had. */
        void mark(long id, int flags);

        /** Whether plain (unencrypted) messages are restored too. */
        boolean plainTexts();

        /** Whether a plain message like this one is already here. */
        boolean hasPlain(String address, long date, boolean outgoing, String body);

        /** Adds a plain message with its warning flags; true when added. */
        boolean insertPlain(String address, long date, boolean outgoing, String body, int flags);
    }

    private RestoreMessages() { }

    /** Restores the messages; returns how many encrypted messages got anything. */
    public static int apply(List<BackupContent.Message> messages, Target target) throws Exception {
        boolean plainTexts = target.plainTexts();
        // Only encrypted messages are counted. Plain ones inserted below are not.
        int restored = 0;
        for (BackupContent.Message m : messages) {
            if ((m.flags & ENCRYPTED) == 0) {
                // A plain message counts as already here when its address, date, direction and
                // body match.
                if (plainTexts && !target.hasPlain(m.address, m.date, m.outgoing, m.body)) {
                    target.insertPlain(m.address, m.date, m.outgoing, m.body, m.flags);
                }
                continue;
            }
            // Type 0 means text only, so it is never "supported". supported means a real
            // attachment this store can hold.
            boolean supported = m.attachmentType != 0 && target.supports(m.attachmentType);
            int type = supported ? m.attachmentType : 0;
            // An encrypted message is matched by conversation and exact date only.
            Long id = target.existing(m.address, m.date);
            if (id != null) {
                // Already here: only the text and a supported attachment it lacks are added.
                boolean withText = m.body != null && !target.hasText(id);
                // Setting the type to 0 makes put skip an attachment the message already has.
                if (supported && target.hasAttachment(id, type)) {
                    type = 0;
                }
                if (withText || type != 0) {
                    // Existing messages are never marked as kept for a newer version.
                    target.put(id, m.body, withText, type, type == 0 ? null : m.attachment, false);
                    restored++;
                }
                continue;
            }
            id = target.insert(m.address, m.date, m.outgoing);
            // When the store declines the message, it gets no content, no flags and no count.
            if (id == null) {
                continue;
            }
            // An attachment this store can't hold is left out; the message is kept for a newer version.
            target.put(id, m.body, m.body != null, type, supported ? m.attachment : null,
                    m.attachmentType != 0 && !supported);
            // Flags are set only on messages added here. Existing ones keep theirs.
            target.mark(id, m.flags);
            restored++;
        }
        return restored;
    }
}
