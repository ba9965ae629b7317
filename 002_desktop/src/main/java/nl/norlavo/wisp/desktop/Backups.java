/*
 * Builds and restores encrypted backups. create() gathers contacts with the engine's link keys,
 * the encrypted and plain messages that do not disappear, liked songs and selected config settings
 * into one BackupContent. It then seals that content with the identity's backup key. restore()
 * opens a file with the same key, adds missing contacts, and gives link keys back to contacts the
 * engine does not report as encrypted. It passes messages to RestoreMessages through an adapter
 * over DesktopStore, then writes settings and songs and calls wisp.changed(). Message type codes
 * and flag bits are written in create() and read back in the adapter, so both sides must change
 * together.
 */
package nl.norlavo.wisp.desktop;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import nl.norlavo.wisp.crypto.BackupContent;
import nl.norlavo.wisp.crypto.BackupException;
import nl.norlavo.wisp.crypto.BackupFormat;
import nl.norlavo.wisp.crypto.RestoreMessages;
import nl.norlavo.wisp.engine.Attachment;
import nl.norlavo.wisp.engine.StoredContact;

/**
 * Encrypted backups of contacts, messages, settings and liked songs. A YubiKey
 * is not supported here yet, so backups that need one can't be restored on
 * this computer.
 */
public final class Backups {
    /**
     * Source of the store, engine, identity and config used by both create() and restore().
     */
    private final WispDesktop wisp;

    Backups(WispDesktop wisp) {
        this.wisp = wisp;
    }

    /** What a restore brought back. */
    public static final class Summary {
        public final int contacts;
        public final int messages;

        /**
         * contacts counts only contacts newly added by restore(); messages is the count
         * RestoreMessages.apply returns.
         */
        Summary(int contacts, int messages) {
            this.contacts = contacts;
            this.messages = messages;
        }
    }

    /** A plain explanation for a failed restore. */
    public static String explain(BackupException e) {
        return switch (e.reason) {
            case NOT_A_BACKUP -> "That isn't a Hibbem backup file.";
            case UNSUPPORTED_VERSION -> "This backup was made by a newer version of Hibbem. Update Hibbem first.";
            case NEEDS_YUBIKEY -> "This backup needs its YubiKey. Restore it on your phone; this computer can't use a YubiKey yet.";
            case WRONG_KEY_OR_DAMAGED -> "This backup can't be opened with this identity. Restore the 24 words it was made with first.";
        };
    }

    /** A file name that says when the backup was made. */
    public static String fileName(LocalDate day) {
        // LocalDate prints as year-month-day with zero padding, so these names sort by the day
        // they were made.
        return "hibbem-backup-" + day + ".hibbembak";
    }

    /** Settings worth saving, by config key, backup name and type. */
    private static final String[][] SETTINGS = {
            {"allow_sms_exchange", "allow_sms_exchange", "boolean"},
            {"ask_automatic", "ask_automatic", "boolean"},
            {"block_short_codes", "block_short_codes", "boolean"},
            {"numbers_rule", "allowed_numbers", "string"},
            {"numbers_custom", "allowed_numbers_custom", "string"},
            {"compress_texts", "compress_texts", "boolean"},
            {"show_chars_left", "show_chars_left", "boolean"},
            {"games", "games", "boolean"},
            {"music", "music", "boolean"},
            {"music_styles", "music_styles", "set"},
            {"spam_filter", "spam_filter", "boolean"},
            {"not_spam", "not_spam", "set"},
    };

    /** Makes an encrypted backup of all conversations, contacts and settings. */
    public byte[] create() throws Exception {
        DesktopStore store = wisp.store;
        var contacts = new ArrayList<BackupContent.Contact>();
        for (StoredContact c : store.allContacts())
            contacts.add(new BackupContent.Contact(c.address, c.identityKey, c.verified,
                    wisp.engine.linkKey(c.address), c.updatedAt));
        var messages = new ArrayList<BackupContent.Message>();
        for (DesktopStore.Backed m : store.encryptedMessages()) {
            // Disappearing messages and secret attachments are left out.
            if (wisp.engine.disappears(m.address, m.date) || Attachment.isSecret(m.attachment))
                continue;
            // Voice wins over an attachment: type 1 for voice, 2 for another attachment, 0 for
            // text only. The payload below follows the same choice. A disguised, shared message
            // gets flags 1|8|16 = 25.
            int type = m.voice != null ? 1 : m.attachment != null ? 2 : 0;
            // Flags: 1 encrypted, 8 disguised, 16 shared.
            messages.add(new BackupContent.Message(m.address, m.date, m.outgoing, m.body, type,
                    m.voice != null ? m.voice : m.attachment,
                    1 | (m.disguised ? 8 : 0)
                            | (m.shared ? 16 : 0)));
        }
        // Each row is read by position: address, date, outgoing, body, warning level.
        for (Object[] p : store.plainMessages()) {
            String address = (String) p[0];
            long date = (Long) p[1];
            if (wisp.engine.disappears(address, date))
                continue;
            int warn = (int) p[4];
            // Flags: 2 warned, 4 warned with the stronger warning.
            int flags = warn == DesktopStore.WARN_NONE ? 0 : 2
                    | (warn == DesktopStore.WARN_READABLE ? 4 : 0);
            messages.add(new BackupContent.Message(address, date, (boolean) p[2], (String) p[3], 0, null, flags));
        }
        // Encrypted and plain messages are merged into one date order. List.sort is stable, so
        // equal dates keep the order they were added in.
        messages.sort((a, b) -> Long.compare(a.date, b.date));
        long now = System.currentTimeMillis();
        var songs = new ArrayList<BackupContent.Song>();
        List<byte[]> liked = store.likedSongs();
        // The list position becomes a timestamp: the first song gets now, the second now - 1, and
        // so on. Restoring them by likedAt keeps the original order.
        for (int i = 0; i < liked.size(); i++)
            songs.add(new BackupContent.Song(liked.get(i), now - i));

        byte[] content = new BackupContent(now, contacts, messages, settings(), songs).serialize();
        byte[] key = wisp.identity.load().backupKey();
        // The key is zeroed in finally, so it is cleared even when sealing throws.
        try {
            return BackupFormat.seal(key, content, null, null, new SecureRandom());
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    /** Restores a backup file. Contacts already present are kept. */
    public Summary restore(byte[] file) throws Exception {
        // The YubiKey check runs before the backup key is loaded, so such files are refused
        // without touching the identity.
        if (BackupFormat.yubiKeyChallenge(file) != null)
            throw new IOException("This backup needs its YubiKey. Restore it on your phone; this computer can't use a YubiKey yet.");
        byte[] key = wisp.identity.load().backupKey();
        BackupContent content;
        try {
            content = BackupContent.deserialize(BackupFormat.open(key, file, null));
        } finally {
            Arrays.fill(key, (byte) 0);
        }

        DesktopStore store = wisp.store;
        int contacts = 0;
        for (BackupContent.Contact c : content.contacts) {
            // An existing contact is neither replaced nor counted. The link-key step below still
            // applies to it.
            if (store.contact(c.address) == null) {
                store.putContact(c.address, c.identityKey, c.verified, false, false);
                contacts++;
            }
            // The link key is restored only when the engine does not already report the address as
            // encrypted, so a live link is not replaced by an older one.
            if (!wisp.engine.status(c.address).isEncrypted())
                wisp.engine.restoredFromBackup(c.address, c.linkKey);
        }
        int messages = RestoreMessages.apply(content.messages, new RestoreMessages.Target() {
            public Long existing(String address, long date) {
                // Lookups go through wisp.sameNumber, so the backup's address is matched by the
                // same rule the rest of the app uses for numbers.
                return store.messageAt(wisp.sameNumber(address), date);
            }

            public boolean hasText(long id) {
                return store.hasBody(id);
            }

            public boolean supports(int attachmentType) {
                // These match the type codes create() writes: 1 for voice, 2 for another
                // attachment.
                return attachmentType == 1 || attachmentType == 2;
            }

            public boolean hasAttachment(long id, int type) throws Exception {
                return type == 1 ? store.voice(id) != null : store.attachment(id) != null;
            }

            public Long insert(String address, long date, boolean outgoing) {
                return store.addRestored(address, date, outgoing);
            }

            public void put(long id, String text, boolean withText, int attachmentType,
                            byte[] attachment, boolean keptForNewer) throws Exception {
                // The body, attachment and keep mark are written in one transaction. The lambda
                // returns null only because transaction() takes a value-returning block.
                store.transaction(() -> {
                    if (withText)
                        store.putBody(id, text);
                    if (attachmentType == 1)
                        store.putVoice(id, attachment);
                    if (attachmentType == 2)
                        store.putAttachment(id, attachment);
                    if (keptForNewer)
                        store.keepForNewer(id);
                    return null;
                });
            }

            public void mark(long id, int flags) {
                // Reads the same bits create() sets: 8 for disguised, 0x10 (16) for shared. Bit 1
                // is not read here.
                if ((flags & 8) != 0)
                    store.markDisguised(id);
                if ((flags & 0x10) != 0)
                    store.markShared(id);
            }

            public boolean plainTexts() {
                return true;
            }

            public boolean hasPlain(String address, long date, boolean outgoing, String body) {
                return store.hasPlain(wisp.sameNumber(address), date, outgoing, body,
                        2000L);
            }

            public boolean insertPlain(String address, long date, boolean outgoing, String body, int flags) {
                // Flag 4 is tested first, so 6 maps back to WARN_READABLE, 2 to WARN_PLAIN and 0
                // to WARN_NONE, which undoes the encoding in create().
                int warn = (flags & 4) != 0 ? DesktopStore.WARN_READABLE
                        : (flags & 2) != 0 ? DesktopStore.WARN_PLAIN : DesktopStore.WARN_NONE;
                store.addRestoredPlain(address, date, outgoing, body, warn);
                return true;
            }
        });
        // Settings and songs are written after the messages. wisp.changed() comes last so that
        // listeners see the full restore.
        restoreSettings(content);
        for (BackupContent.Song s : content.songs)
            store.likeSong(s.song, s.likedAt);
        wisp.changed();
        return new Summary(contacts, messages);
    }

    // Settings ---------------------------------------------------------

    /** The configured settings to save, each under its backup name. */
    private List<BackupContent.Setting> settings() {
        List<BackupContent.Setting> out = new ArrayList<>();
        for (String[] s : SETTINGS) {
            // A key missing from the config is left out of the backup, so restoring never writes a
            // value this computer did not have set.
            String v = wisp.config.get(s[0], null);
            if (v == null)
                continue;
            switch (s[2]) {
                case "boolean" -> out.add(new BackupContent.Setting(s[1], Boolean.parseBoolean(v)));
                case "string" -> out.add(new BackupContent.Setting(s[1], v));
                // The "set" type is stored as comma-separated text. Blank parts are dropped, the
                // rest are trimmed, and LinkedHashSet drops repeats while keeping first order, so
                // "a, b,,a" becomes {a, b}.
                default -> {
                    Set<String> set = new LinkedHashSet<>();
                    for (String part : v.split(","))
                        if (!part.isBlank())
                            set.add(part.trim());
                    out.add(new BackupContent.Setting(s[1], set));
                }
            }
        }
        return out;
    }

    /** Restores the saved settings, skipping missing values and values of the wrong type. */
    private void restoreSettings(BackupContent content) throws IOException {
        for (String[] s : SETTINGS) {
            Object v = content.setting(s[1]);
            // A value that is missing, or of a type other than the one SETTINGS names, leaves that
            // config key unchanged.
            if (s[2].equals("boolean") && v instanceof Boolean boolValue)
                wisp.config.set(s[0], String.valueOf(boolValue));
            else if (s[2].equals("string") && v instanceof String textValue)
                wisp.config.set(s[0], textValue);
            else if (s[2].equals("set") && v instanceof Set<?> set) {
                List<String> parts = new ArrayList<>();
                for (Object o : set)
                    if (o instanceof String item)
                        parts.add(item);
                // Non-string items are skipped. The rest are joined with bare commas, the form
                // settings() splits again.
                wisp.config.set(s[0], String.join(",", parts));
            }
        }
    }
}
