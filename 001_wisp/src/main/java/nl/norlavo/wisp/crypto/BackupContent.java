/*
 * Holds what a backup restores (contacts, messages, settings and liked songs) and turns it into
 * bytes and back. serialize writes a format byte, the creation time and then four counted lists.
 * deserialize reads the same fields in the same order and rebuilds the lists, so both methods must
 * change together whenever a field is added or moved. Any read failure, including input that ends
 * early, becomes a BackupException. setting looks up a restored setting by name.
 */
package nl.norlavo.wisp.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What a backup holds: contacts, messages, settings and liked songs.
 * {@link BackupFormat} seals its serialized form.
 */
public final class BackupContent {
    /**
     * deserialize checks this byte before reading anything else, so content with another first
     * byte ends in UNSUPPORTED_VERSION rather than NOT_A_BACKUP.
     */
    private static final byte FORMAT = 1;

    /** Setting value types in the serialized form. */
    private static final int BOOLEAN = 0;
    /**
     * Each tag is written as a single byte ahead of the value; deserialize rejects any other tag
     * as malformed.
     */
    private static final int STRING = 1;
    private static final int SET = 2;

    final long createdAt;
    public final List<Contact> contacts;
    public final List<Message> messages;
    final List<Setting> settings;
    public final List<Song> songs;

    /** A contact; the link key may be null. */
    public static final class Contact {
        public final String address;
        public final byte[] identityKey;
        public final boolean verified;
        /**
         * Written through writeOptional, so a null key comes back as null after a round trip.
         */
        public final byte[] linkKey;
        final long updatedAt;

        public Contact(String address, byte[] identityKey, boolean verified, byte[] linkKey, long updatedAt) {
            this.address = address;
            this.identityKey = identityKey;
            this.verified = verified;
            this.linkKey = linkKey;
            this.updatedAt = updatedAt;
        }
    }

    /**
     * A message. The attachment type is 0 for text only, 1 for a voice note and
     * 2 for another attachment; the flags are 1 encrypted, 2 and 4 warned,
     * 8 disguised and 16 shared.
     */
    public static final class Message {
        final String address;
        public final long date;
        final boolean outgoing;
        final String body;
        final int attachmentType;
        final byte[] attachment;
        final int flags;

        public Message(String address, long date, boolean outgoing, String body,
                       int attachmentType, byte[] attachment, int flags) {
            this.address = address;
            this.date = date;
            this.outgoing = outgoing;
            this.body = body;
            this.attachmentType = attachmentType;
            this.attachment = attachment;
            this.flags = flags;
        }
    }

    /** A named setting: a Boolean, a String or a Set of Strings. */
    public static final class Setting {
        final String name;
        /**
         * The runtime type of this value picks the tag in serialize; the public constructors only
         * allow a Boolean, a String or a Set of Strings.
         */
        final Object value;

        /**
         * The cast to Object makes the call resolve to the private constructor rather than to this
         * same overload.
         */
        public Setting(String name, boolean value) { this(name, (Object) value); }

        public Setting(String name, String value) { this(name, (Object) value); }

        public Setting(String name, Set<String> value) { this(name, (Object) value); }

        private Setting(String name, Object value) { this.name = name; this.value = value; }
    }

    /** A liked song: its serialized bytes and when it was liked. */
    public static final class Song {
        public final byte[] song;
        public final long likedAt;

        public Song(byte[] song, long likedAt) {
            this.song = song;
            this.likedAt = likedAt;
        }
    }

    public BackupContent(long createdAt, List<Contact> contacts, List<Message> messages,
                         List<Setting> settings, List<Song> songs) {
        this.createdAt = createdAt;
        this.contacts = contacts;
        this.messages = messages;
        this.settings = settings;
        this.songs = songs;
    }

    /** The value of a setting, or null when the backup has none by that name. */
    public Object setting(String name) {
        // A linear scan that returns the first match, so if two settings share a name, the earlier
        // one's value wins.
        for (Setting s : settings) {
            if (s.name.equals(name)) {
                return s.value;
            }
        }
        return null;
    }

    /**
     * Format byte 1 and createdAt, then the contacts, messages, settings and
     * songs, each list prefixed by its 4-byte count. Byte arrays and strings
     * (UTF-8) carry a 4-byte length; one that may be null is preceded by a
     * presence byte. deserialize reads them in this order.
     */
    public byte[] serialize() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeByte(FORMAT);
            out.writeLong(createdAt);
            out.writeInt(contacts.size());
            for (Contact c : contacts) {
                writeString(out, c.address);
                Handshake.writeBytes(out, c.identityKey);
                out.writeBoolean(c.verified);
                writeOptional(out, c.linkKey);
                out.writeLong(c.updatedAt);
            }
            out.writeInt(messages.size());
            for (Message m : messages) {
                writeString(out, m.address);
                out.writeLong(m.date);
                out.writeBoolean(m.outgoing);
                // A null body becomes a single presence byte of 0; otherwise its UTF-8 bytes
                // follow, so the empty string and null stay distinct.
                writeOptional(out, m.body == null ? null : utf8(m.body));
                out.writeInt(m.attachmentType);
                writeOptional(out, m.attachment);
                out.writeInt(m.flags);
            }
            out.writeInt(settings.size());
            for (Setting s : settings) {
                writeString(out, s.name);
                // Only the three public constructors set the value, so anything that is not a
                // Boolean or a String falls to the Set branch below.
                if (s.value instanceof Boolean b) {
                    out.writeByte(BOOLEAN);
                    // A Boolean setting takes the name's bytes plus two more: for example "dark"
                    // gives 4 + 4 length and text, 1 tag and 1 value, 10 bytes.
                    out.writeBoolean(b);
                } else if (s.value instanceof String text) {
                    out.writeByte(STRING);
                    writeString(out, text);
                } else {
                    Set<?> set = (Set<?>) s.value;
                    out.writeByte(SET);
                    out.writeInt(set.size());
                    // The set's iteration order becomes the written order; deserialize reads into
                    // a LinkedHashSet, which keeps it.
                    for (Object item : set) {
                        writeString(out, (String) item);
                    }
                }
            }
            out.writeInt(songs.size());
            for (Song s : songs) {
                Handshake.writeBytes(out, s.song);
                out.writeLong(s.likedAt);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            // Writes to a ByteArrayOutputStream do not fail, so this only satisfies the checked
            // signature of DataOutputStream.
            throw new IllegalStateException(e);
        }
    }

    /** Reads serialized content; another format or malformed bytes end in a BackupException. */
    public static BackupContent deserialize(byte[] b) throws BackupException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        try {
            if (in.readByte() != FORMAT) {
                throw new BackupException(BackupException.Reason.UNSUPPORTED_VERSION);
            }
            long createdAt = in.readLong();
            List<Contact> contacts = new ArrayList<>();
            // Counts are not trusted for allocation; a false count runs into the end of the input.
            for (int i = in.readInt(); i > 0; i--) {
                // Java evaluates arguments left to right, so the constructor parameters must
                // follow the order serialize wrote them: address, identity key, verified, link
                // key, updatedAt.
                contacts.add(new Contact(readString(in), Handshake.readBytes(in), in.readBoolean(),
                        readOptional(in), in.readLong()));
            }
            List<Message> messages = new ArrayList<>();
            for (int i = in.readInt(); i > 0; i--) {
                String address = readString(in);
                long date = in.readLong();
                boolean outgoing = in.readBoolean();
                byte[] body = readOptional(in);
                // The trailing arguments read the attachment type, the optional attachment and the
                // flags, in that order.
                messages.add(new Message(address, date, outgoing,
                        body == null ? null : new String(body, StandardCharsets.UTF_8),
                        in.readInt(), readOptional(in), in.readInt()));
            }
            List<Setting> settings = new ArrayList<>();
            for (int i = in.readInt(); i > 0; i--) {
                String name = readString(in);
                // Any byte other than the three tags goes to the error branch below.
                int type = in.readByte();
                if (type == BOOLEAN) {
                    settings.add(new Setting(name, in.readBoolean()));
                } else if (type == STRING) {
                    settings.add(new Setting(name, readString(in)));
                } else if (type == SET) {
                    Set<String> set = new LinkedHashSet<>();
                    // Repeated strings collapse into one entry, so a set can come back smaller
                    // than its written count.
                    for (int j = in.readInt(); j > 0; j--) {
                        set.add(readString(in));
                    }
                    settings.add(new Setting(name, set));
                } else {
                    // Thrown as an IOException so the catch below maps it like any other malformed
                    // input.
                    throw new IOException("Unknown setting type");
                }
            }
            List<Song> songs = new ArrayList<>();
            for (int i = in.readInt(); i > 0; i--) {
                songs.add(new Song(Handshake.readBytes(in), in.readLong()));
            }
            return new BackupContent(createdAt, contacts, messages, settings, songs);
        } catch (IOException e) {
            // Truncated input (EOFException) and unknown tags both end here; the cause is not
            // passed on, so the exception's message holds only the reason's name.
            throw new BackupException(BackupException.Reason.NOT_A_BACKUP);
        }
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Used for strings that carry no presence byte; nullable text such as a message body goes
     * through writeOptional instead.
     */
    private static void writeString(DataOutputStream out, String s) throws IOException {
        Handshake.writeBytes(out, utf8(s));
    }

    private static String readString(DataInputStream in) throws IOException {
        return new String(Handshake.readBytes(in), StandardCharsets.UTF_8);
    }

    /**
     * A null array is a single false byte. A 3-byte array is a true byte, the 4-byte length and
     * the 3 bytes: 8 bytes in all.
     */
    private static void writeOptional(DataOutputStream out, byte[] b) throws IOException {
        out.writeBoolean(b != null);
        if (b != null) {
            Handshake.writeBytes(out, b);
        }
    }

    private static byte[] readOptional(DataInputStream in) throws IOException {
        // The presence byte must be read first; it decides whether a length and bytes follow.
        return in.readBoolean() ? Handshake.readBytes(in) : null;
    }
}
