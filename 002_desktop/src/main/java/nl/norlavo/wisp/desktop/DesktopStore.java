package nl.norlavo.wisp.desktop;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.norlavo.wisp.crypto.Frames;
import nl.norlavo.wisp.crypto.Session;
import nl.norlavo.wisp.drawing.Drawing;
import nl.norlavo.wisp.engine.Arriving;
import nl.norlavo.wisp.engine.Attachment;
import nl.norlavo.wisp.engine.Disappearing;
import nl.norlavo.wisp.engine.Disguise;
import nl.norlavo.wisp.engine.EngineStore;
import nl.norlavo.wisp.engine.InPersonCode;
import nl.norlavo.wisp.engine.OtherNumber;
import nl.norlavo.wisp.engine.Partial;
import nl.norlavo.wisp.engine.PendingAutomatic;
import nl.norlavo.wisp.engine.Platform;
import nl.norlavo.wisp.engine.Reactions;
import nl.norlavo.wisp.engine.StoredContact;
import nl.norlavo.wisp.engine.WaitingMove;
import nl.norlavo.wisp.music.Song;

/**
 * SQLite store: contacts, sessions, handshakes, reassembly chunks and the
 * conversations themselves. Sessions, handshakes, message bodies and other
 * private content are sealed with the local cipher.
 */
public final class DesktopStore implements EngineStore, Platform.MessageLog, AutoCloseable {
    /**
     * The user_version that the final migration step writes. A new schema step has to take the
     * next number after it.
     */
    private static final int VERSION = 24;

    /**
     * The one connection that every query runs on. Auto-commit is off only inside transaction(),
     * so any update outside it commits immediately. Public methods that touch it are synchronized
     * on the store, either directly or through insertMessage.
     */
    private final Connection db;
    private final LocalCipher cipher;
    /**
     * Supplies every timestamp the store writes itself, such as updated_at, created_at and at.
     * Prune thresholds and the "since" queries are therefore compared against values from the same
     * clock.
     */
    private final Platform.Clock clock;
    /** Open transaction depth: 0 = none, >0 = nested depth under the outermost commit. */
    private int txDepth;

    public DesktopStore(Path dbFile, LocalCipher cipher, Platform.Clock clock) throws SQLException {
        this.db = DriverManager.getConnection("jdbc:sqlite:" + dbFile.toAbsolutePath());
        this.cipher = cipher;
        this.clock = clock;
        try (Statement s = db.createStatement()) {
            s.execute("PRAGMA journal_mode=WAL");
            s.execute("PRAGMA foreign_keys=ON");
        }
        // The schema is brought up to date before any method can query a table that a later step
        // adds.
        migrate();
        Config.restrict(dbFile);
    }

    /**
     * Reads user_version and runs each step whose number is above it, oldest first. Each step ends
     * by writing its own number, so reopening after a completed step resumes at the next one. For
     * example, a file at version 9 runs only steps 10 through 24, and a brand-new file runs all of
     * them.
     */
    private void migrate() throws SQLException {
        int version;
        try (Statement s = db.createStatement(); ResultSet r = s.executeQuery("PRAGMA user_version")) {
            version = r.next() ? r.getInt(1) : 0;
        }
        if (version < 1) {
            try (Statement s = db.createStatement()) {
                s.execute("CREATE TABLE contacts (address TEXT PRIMARY KEY, identity BLOB NOT NULL, verified INTEGER NOT NULL DEFAULT 0, key_changed INTEGER NOT NULL DEFAULT 0, awaiting_confirmation INTEGER NOT NULL DEFAULT 0, updated_at INTEGER NOT NULL)");
                s.execute("CREATE TABLE sessions (address TEXT PRIMARY KEY, state BLOB NOT NULL, updated_at INTEGER NOT NULL)");
                s.execute("CREATE TABLE handshakes (address TEXT NOT NULL, direction INTEGER NOT NULL, data BLOB NOT NULL, created_at INTEGER NOT NULL, PRIMARY KEY (address, direction))");
                // reassembly state is plaintext frame data
                s.execute("CREATE TABLE partials (address TEXT NOT NULL, msg_id INTEGER NOT NULL, type INTEGER NOT NULL, total INTEGER NOT NULL, first_seen INTEGER NOT NULL, last_request INTEGER NOT NULL DEFAULT 0, requests INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (address, msg_id))");
                s.execute("CREATE TABLE chunks (address TEXT NOT NULL, msg_id INTEGER NOT NULL, idx INTEGER NOT NULL, data BLOB NOT NULL, PRIMARY KEY (address, msg_id, idx))");
                s.execute("CREATE TABLE sent_frames (address TEXT NOT NULL, msg_id INTEGER NOT NULL, idx INTEGER NOT NULL, frame TEXT NOT NULL, sent_at INTEGER NOT NULL, PRIMARY KEY (address, msg_id, idx))");
                s.execute("CREATE TABLE held_confirms (id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT NOT NULL, payload BLOB NOT NULL, received_at INTEGER NOT NULL)");
                s.execute("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT NOT NULL, body TEXT, date INTEGER NOT NULL, outgoing INTEGER NOT NULL, status INTEGER NOT NULL, encrypted INTEGER NOT NULL DEFAULT 0, read INTEGER NOT NULL DEFAULT 0)");
                s.execute("CREATE INDEX messages_by_address ON messages (address, date)");
                s.execute("CREATE TABLE secure_bodies (message_id INTEGER PRIMARY KEY REFERENCES messages(id) ON DELETE CASCADE, body BLOB NOT NULL)");
                // optional local nicknames
                s.execute("CREATE TABLE names (address TEXT PRIMARY KEY, name TEXT NOT NULL)");
                s.execute("PRAGMA user_version = 1");
            }
        }
        if (version < 2) {
            try (Statement s = db.createStatement()) {
                // per-frame resend budget
                s.execute("ALTER TABLE sent_frames ADD COLUMN resends INTEGER NOT NULL DEFAULT 0");
                // plaintext sends triggered automatically, and the ones
                // queued to go out later
                s.execute("CREATE TABLE automatic_sends (id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT NOT NULL, kind TEXT NOT NULL, sms INTEGER NOT NULL, at INTEGER NOT NULL)");
                s.execute("CREATE TABLE automatic_queue (id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT NOT NULL, kind TEXT NOT NULL, params BLOB, sms INTEGER NOT NULL, created_at INTEGER NOT NULL)");
                s.execute("PRAGMA user_version = 2");
            }
        }
        if (version < 3) {
            try (Statement s = db.createStatement()) {
                // count of consecutive plain messages per contact
                s.execute("ALTER TABLE contacts ADD COLUMN plain_streak INTEGER NOT NULL DEFAULT 0");
                // per-message unencrypted warning
                s.execute("ALTER TABLE messages ADD COLUMN warn INTEGER NOT NULL DEFAULT 0");
                s.execute("PRAGMA user_version = 3");
            }
        }
        if (version < 4) {
            try (Statement s = db.createStatement()) {
                // in-person codes, per address and direction
                s.execute("DROP TABLE IF EXISTS held_confirms");
                s.execute("CREATE TABLE in_person_codes (address TEXT NOT NULL, direction INTEGER NOT NULL, code BLOB NOT NULL, at INTEGER NOT NULL, PRIMARY KEY (address, direction))");
                s.execute("PRAGMA user_version = 4");
            }
        }
        if (version < 5) {
            try (Statement s = db.createStatement()) {
                // voice notes, per message
                s.execute("CREATE TABLE voice_notes (message_id INTEGER PRIMARY KEY, note BLOB NOT NULL)");
                s.execute("PRAGMA user_version = 5");
            }
        }
        if (version < 6) {
            try (Statement s = db.createStatement()) {
                // attachments (drawings, songs), per message
                s.execute("CREATE TABLE attachments (message_id INTEGER PRIMARY KEY, data BLOB NOT NULL)");
                s.execute("PRAGMA user_version = 6");
            }
        }
        if (version < 7) {
            try (Statement s = db.createStatement()) {
                // other numbers belonging to a contact
                s.execute("CREATE TABLE other_numbers (address TEXT PRIMARY KEY, contact TEXT NOT NULL, state INTEGER NOT NULL, first_seen INTEGER NOT NULL, last_seen INTEGER NOT NULL)");
                // content hashes of messages already decrypted
                s.execute("CREATE TABLE decrypted (hash BLOB PRIMARY KEY, at INTEGER NOT NULL)");
                s.execute("PRAGMA user_version = 7");
            }
        }
        if (version < 8) {
            try (Statement s = db.createStatement()) {
                // messages kept for newer
                s.execute("CREATE TABLE kept_for_newer (message_id INTEGER PRIMARY KEY)");
                s.execute("PRAGMA user_version = 8");
            }
        }
        if (version < 9) {
            try (Statement s = db.createStatement()) {
                // delivery reports expected from the carrier, traced back to
                // the message they concern
                s.execute("CREATE TABLE reports (key TEXT NOT NULL, address TEXT NOT NULL, message_id INTEGER NOT NULL, setup_id INTEGER NOT NULL, piece INTEGER NOT NULL, outcome INTEGER NOT NULL DEFAULT 0, at INTEGER NOT NULL)");
                s.execute("CREATE INDEX reports_by_key ON reports (key, at)");
                // what went out during a setup attempt
                s.execute("CREATE TABLE setup_progress (address TEXT PRIMARY KEY, progress TEXT NOT NULL)");
                s.execute("PRAGMA user_version = 9");
            }
        }
        if (version < 10) {
            try (Statement s = db.createStatement()) {
                // unsent composer text
                s.execute("CREATE TABLE drafts (address TEXT PRIMARY KEY, text BLOB NOT NULL)");
                s.execute("PRAGMA user_version = 10");
            }
        }
        if (version < 11) {
            try (Statement s = db.createStatement()) {
                // blocked contacts
                s.execute("CREATE TABLE blocked (address TEXT PRIMARY KEY, at INTEGER NOT NULL)");
                s.execute("PRAGMA user_version = 11");
            }
        }
        if (version < 12) {
            try (Statement s = db.createStatement()) {
                // sealed per-conversation game state
                s.execute("CREATE TABLE games (address TEXT NOT NULL, kind INTEGER NOT NULL, state BLOB NOT NULL, updated_at INTEGER NOT NULL, PRIMARY KEY (address, kind))");
                s.execute("PRAGMA user_version = 12");
            }
        }
        if (version < 13) {
            try (Statement s = db.createStatement()) {
                s.execute("CREATE TABLE liked_songs (id INTEGER PRIMARY KEY AUTOINCREMENT, song BLOB NOT NULL, added_at INTEGER NOT NULL)");
                s.execute("PRAGMA user_version = 13");
            }
        }
        if (version < 14) {
            try (Statement s = db.createStatement()) {
                // disappearing messages
                s.execute("CREATE TABLE timer_changes (address TEXT NOT NULL, from_ms INTEGER NOT NULL, seconds INTEGER NOT NULL)");
                s.execute("CREATE TABLE timer_proposals (address TEXT NOT NULL, direction INTEGER NOT NULL, request_id INTEGER NOT NULL, seconds INTEGER NOT NULL, at INTEGER NOT NULL, state INTEGER NOT NULL, PRIMARY KEY (address, direction, request_id))");
                s.execute("CREATE TABLE timer_marks (message_id INTEGER PRIMARY KEY, date INTEGER NOT NULL, mark INTEGER NOT NULL)");
                s.execute("PRAGMA user_version = 14");
            }
        }
        if (version < 15) {
            try (Statement s = db.createStatement()) {
                // further content versions per (address, id, index)
                s.execute("CREATE TABLE chunk_versions (address TEXT NOT NULL, msg_id INTEGER NOT NULL, idx INTEGER NOT NULL, data BLOB NOT NULL)");
                s.execute("PRAGMA user_version = 15");
            }
        }
        if (version < 16) {
            try (Statement s = db.createStatement()) {
                // every distinct code is kept, keyed by its contents
                s.execute("DROP TABLE IF EXISTS in_person_codes");
                s.execute("CREATE TABLE in_person_codes (address TEXT NOT NULL, direction INTEGER NOT NULL, code BLOB NOT NULL, at INTEGER NOT NULL, PRIMARY KEY (address, direction, code))");
                s.execute("PRAGMA user_version = 16");
            }
        }
        if (version < 17) {
            try (Statement s = db.createStatement()) {
                // shared lists, sealed per list id
                s.execute("CREATE TABLE lists (address TEXT NOT NULL, id INTEGER NOT NULL, state BLOB NOT NULL, updated_at INTEGER NOT NULL, PRIMARY KEY (address, id))");
                s.execute("PRAGMA user_version = 17");
            }
        }
        if (version < 18) {
            try (Statement s = db.createStatement()) {
                // what a kept entry represents
                s.execute("ALTER TABLE kept_for_newer ADD COLUMN items BLOB");
                s.execute("PRAGMA user_version = 18");
            }
        }
        if (version < 19) {
            try (Statement s = db.createStatement()) {
                s.execute("CREATE TABLE reactions (address TEXT NOT NULL, ref BLOB NOT NULL, mine INTEGER NOT NULL, emoji BLOB NOT NULL, waiting INTEGER NOT NULL, at INTEGER NOT NULL, PRIMARY KEY (address, ref, mine))");
                s.execute("PRAGMA user_version = 19");
            }
        }
        if (version < 20) {
            try (Statement s = db.createStatement()) {
                // disguised pieces gathered until a set is whole
                s.execute("CREATE TABLE disguised_pieces (address TEXT NOT NULL, set_id INTEGER NOT NULL, idx INTEGER NOT NULL, last INTEGER NOT NULL, data BLOB NOT NULL, sender TEXT NOT NULL, body TEXT NOT NULL, sent_at INTEGER NOT NULL, at INTEGER NOT NULL, PRIMARY KEY (address, set_id, idx))");
                s.execute("PRAGMA user_version = 20");
            }
        }
        if (version < 21) {
            try (Statement s = db.createStatement()) {
                // messages that arrived disguised
                s.execute("CREATE TABLE disguised (message_id INTEGER PRIMARY KEY)");
                s.execute("PRAGMA user_version = 21");
            }
        }
        if (version < 22) {
            try (Statement s = db.createStatement()) {
                // sealed waiting moves, per conversation and kind
                s.execute("CREATE TABLE waiting_moves (address TEXT NOT NULL, kind INTEGER NOT NULL, text BLOB NOT NULL, at INTEGER NOT NULL, PRIMARY KEY (address, kind))");
                s.execute("PRAGMA user_version = 22");
            }
        }
        if (version < 23) {
            try (Statement s = db.createStatement()) {
                // number of texts per message
                s.execute("CREATE TABLE text_counts (message_id INTEGER PRIMARY KEY, texts INTEGER NOT NULL)");
                s.execute("PRAGMA user_version = 23");
            }
        }
        if (version < 24) {
            try (Statement s = db.createStatement()) {
                // messages marked as shared
                s.execute("CREATE TABLE shared (message_id INTEGER PRIMARY KEY)");
                s.execute("PRAGMA user_version = 24");
            }
        }
    }

    @Override
    public synchronized void close() throws SQLException {
        // Closes the shared connection. Any later call fails with the SQLException that the
        // helpers wrap in IllegalStateException.
        db.close();
    }

    // ---- contacts ----

    public synchronized StoredContact contact(String address) {
        // Because address is the primary key, there is at most one match. The method returns null
        // when the contact is unknown.
        List<StoredContact> r = contacts("WHERE address = ?", address);
        return r.isEmpty() ? null : r.get(0);
    }

    public synchronized List<StoredContact> allContacts() {
        // An empty where clause with a null argument means no parameter is bound, and every
        // contact row is returned.
        return contacts("", null);
    }

    /**
     * The where text is appended verbatim, and only the single argument is bound. The column order
     * must match the StoredContact constructor, with the three integer flags turned into booleans
     * by comparing against 0.
     */
    private List<StoredContact> contacts(String where, String arg) {
        List<StoredContact> out = new ArrayList<>();
        try (PreparedStatement s = db.prepareStatement("SELECT address, identity, verified, key_changed, awaiting_confirmation, updated_at FROM contacts " + where)) {
            if (arg != null) s.setString(1, arg);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    out.add(new StoredContact(r.getString(1), r.getBytes(2), r.getInt(3) != 0, r.getInt(4) != 0, r.getInt(5) != 0, r.getLong(6)));
                }
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
        return out;
    }

    public synchronized void putContact(String address, byte[] identity, boolean verified, boolean keyChanged, boolean awaitingConfirmation) {
        // INSERT OR REPLACE deletes the old row and writes a new one. Because plain_streak is not
        // in the column list, rewriting a contact resets its plain streak to the default of 0.
        update("INSERT OR REPLACE INTO contacts (address, identity, verified, key_changed, awaiting_confirmation, updated_at) VALUES (?, ?, ?, ?, ?, ?)", address, identity, verified ? 1 : 0, keyChanged ? 1 : 0, awaitingConfirmation ? 1 : 0, clock.now());
    }

    public synchronized void setVerified(String address) {
        // Clears both warning flags along with setting verified. When no contact row exists, this
        // changes nothing.
        update("UPDATE contacts SET verified = 1, key_changed = 0, awaiting_confirmation = 0 WHERE address = ?", address);
    }

    public synchronized int plainStreak(String address) {
        // Returns 0 both for an unknown contact and for a real streak of 0, so callers cannot tell
        // the two apart.
        try (PreparedStatement s = db.prepareStatement("SELECT plain_streak FROM contacts WHERE address = ?")) {
            s.setString(1, address);
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? r.getInt(1) : 0;
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    public synchronized void setPlainStreak(String address, int streak) {
        // The update only touches an existing contact row. For an address with no contacts row,
        // the streak is not stored.
        update("UPDATE contacts SET plain_streak = ? WHERE address = ?", streak, address);
    }

    public synchronized void deleteContact(String address) {
        // Only the contacts row goes. Sessions, handshakes, messages and other per-address data
        // are left in place.
        update("DELETE FROM contacts WHERE address = ?", address);
    }

    public synchronized java.util.Set<String> knownAddresses() {
        java.util.Set<String> out = new java.util.HashSet<>();
        // Addresses are gathered from four tables, and the set folds any address that appears in
        // several of them into one entry.
        for (String table : new String[]{"contacts", "sessions", "handshakes", "other_numbers"}) {
            try (Statement s = db.createStatement();
                 ResultSet r = s.executeQuery("SELECT DISTINCT address FROM " + table)) {
                while (r.next()) out.add(r.getString(1));
            } catch (SQLException e) { throw new IllegalStateException(e); }
        }
        return out;
    }

    // ---- other numbers ----

    public synchronized OtherNumber otherNumber(String address) {
        // The address is the primary key, so this yields at most one row, or null.
        List<OtherNumber> r = otherNumbersWhere("address = ?", address);
        return r.isEmpty() ? null : r.get(0);
    }

    public synchronized List<OtherNumber> otherNumbers(String contactAddress) {
        return otherNumbersWhere("contact = ?", contactAddress);
    }

    private List<OtherNumber> otherNumbersWhere(String where, String arg) {
        List<OtherNumber> out = new ArrayList<>();
        // Results are sorted with the most recently seen number first, for both lookup by number
        // and lookup by owning contact.
        try (PreparedStatement s = db.prepareStatement("SELECT address, contact, state, first_seen, last_seen FROM other_numbers WHERE " + where + " ORDER BY last_seen DESC")) {
            s.setString(1, arg);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) out.add(new OtherNumber(r.getString(1), r.getString(2), OtherNumber.State.of(r.getInt(3)), r.getLong(4), r.getLong(5)));
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
        return out;
    }

    public synchronized void putOtherNumber(String address, String contactAddress, OtherNumber.State state, long now) {
        // Upsert: the first call sets first_seen and last_seen to now. Later calls overwrite
        // contact, state and last_seen but keep first_seen. For example, calls at 100 and then 250
        // leave first_seen 100 and last_seen 250.
        update("INSERT INTO other_numbers (address, contact, state, first_seen, last_seen) VALUES (?, ?, ?, ?, ?) "
                + "ON CONFLICT(address) DO UPDATE SET contact = excluded.contact, state = excluded.state, last_seen = excluded.last_seen",
                address, contactAddress, state.code, now, now);
    }

    public synchronized void deleteOtherNumber(String address) {
        update("DELETE FROM other_numbers WHERE address = ?", address);
    }

    // ---- messages kept for newer ----

    public synchronized void keepForNewer(long messageId) {
        // OR IGNORE keeps an existing row untouched, including any sealed items already stored for
        // it.
        update("INSERT OR IGNORE INTO kept_for_newer (message_id) VALUES (?)", messageId);
    }

    public synchronized java.util.List<Long> keptForNewer() {
        java.util.List<Long> out = new java.util.ArrayList<>();
        try (java.sql.Statement s = db.createStatement();
             java.sql.ResultSet r = s.executeQuery("SELECT message_id FROM kept_for_newer")) {
            while (r.next()) out.add(r.getLong(1));
        } catch (java.sql.SQLException e) { throw new IllegalStateException(e); }
        return out;
    }

    public synchronized void doneWithNewer(long messageId) {
        // Removes the whole kept row, including its sealed items.
        update("DELETE FROM kept_for_newer WHERE message_id = ?", messageId);
    }

    // ---- text counts ----

    public synchronized void markTexts(long messageId, int texts) {
        // One count per message, and a later call overwrites the earlier value.
        update("INSERT OR REPLACE INTO text_counts (message_id, texts) VALUES (?, ?)", messageId, texts);
    }

    // ---- messages that arrived disguised ----

    public synchronized void markDisguised(long messageId) {
        // Marking the same message twice is a no-op.
        update("INSERT OR IGNORE INTO disguised (message_id) VALUES (?)", messageId);
    }

    // ---- shared messages ----

    public synchronized void markShared(long messageId) {
        // Marking the same message twice is a no-op.
        update("INSERT OR IGNORE INTO shared (message_id) VALUES (?)", messageId);
    }

    // ---- what the kept entry represents ----

    public synchronized void putKeptItems(long messageId, byte[] items) throws Exception {
        // A null argument clears items but keeps the message marked as kept. A non-null argument
        // replaces the row, or creates it, so storing items also marks the message kept. The blob
        // is sealed under "kept:" plus the message id.
        if (items == null) {
            update("UPDATE kept_for_newer SET items = NULL WHERE message_id = ?", messageId);
        } else {
            update("INSERT OR REPLACE INTO kept_for_newer (message_id, items) VALUES (?, ?)",
                    messageId, cipher.seal("kept:" + messageId, items));
        }
    }

    /**
     * Returns null when the message is not kept or has no items. A cipher failure propagates to
     * the caller instead of being swallowed.
     */
    public synchronized byte[] keptItems(long messageId) throws Exception {
        try (PreparedStatement s = db.prepareStatement("SELECT items FROM kept_for_newer WHERE message_id = ?")) {
            s.setLong(1, messageId);
            try (ResultSet r = s.executeQuery()) {
                byte[] b = r.next() ? r.getBytes(1) : null;
                return b == null ? null : cipher.open("kept:" + messageId, b);
            }
        }
    }

    // ---- message reactions ----

    private static String reactionLabel(String address, byte[] ref, boolean mine) {
        // The label ties a sealed emoji to its conversation, target and side. For example, ref
        // bytes 0x0a 0xff on the user's own side give "reaction:<address>:0aff:1".
        return "reaction:" + address + ":" + java.util.HexFormat.of().formatHex(ref) + ":" + (mine ? 1 : 0);
    }

    public synchronized void putReaction(String address, byte[] ref, boolean mine, String emoji,
                                         boolean waiting, long at) throws Exception {
        // The key is address, ref and mine, so each side has at most one reaction per target, and
        // a new one overwrites the old together with its waiting flag and time.
        update("INSERT OR REPLACE INTO reactions (address, ref, mine, emoji, waiting, at) VALUES (?, ?, ?, ?, ?, ?)",
                address, ref, mine ? 1 : 0,
                cipher.seal(reactionLabel(address, ref, mine), emoji.getBytes(StandardCharsets.UTF_8)),
                waiting ? 1 : 0, at);
    }

    public synchronized void deleteReaction(String address, byte[] ref, boolean mine) {
        update("DELETE FROM reactions WHERE address = ? AND ref = ? AND mine = ?", address, ref, mine ? 1 : 0);
    }

    public synchronized List<Reactions.Stored> reactions(String address) throws Exception {
        List<Reactions.Stored> out = new ArrayList<>();
        // Reactions come back oldest first. If any single emoji cannot be opened, the whole call
        // throws.
        try (PreparedStatement s = db.prepareStatement("SELECT ref, mine, emoji, waiting, at FROM reactions WHERE address = ? ORDER BY at")) {
            s.setString(1, address);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    byte[] ref = r.getBytes(1);
                    boolean mine = r.getInt(2) != 0;
                    String emoji = new String(cipher.open(reactionLabel(address, ref, mine), r.getBytes(3)),
                            StandardCharsets.UTF_8);
                    out.add(new Reactions.Stored(ref, mine, emoji, r.getInt(4) != 0, r.getLong(5)));
                }
            }
        }
        return out;
    }

    public synchronized void deleteReactions(String address) {
        update("DELETE FROM reactions WHERE address = ?", address);
    }

    // ---- waiting moves ----

    public synchronized void putWaitingMove(String address, int kind, String text, long at) throws Exception {
        // There is one waiting move per conversation and kind, sealed under "move:address:kind".
        // Storing again replaces the text and the time.
        update("INSERT OR REPLACE INTO waiting_moves (address, kind, text, at) VALUES (?, ?, ?, ?)",
                address, kind, cipher.seal("move:" + address + ":" + kind, text.getBytes(StandardCharsets.UTF_8)), at);
    }

    public synchronized void deleteWaitingMove(String address, int kind) {
        update("DELETE FROM waiting_moves WHERE address = ? AND kind = ?", address, kind);
    }

    public synchronized List<WaitingMove> waitingMoves(String address) throws Exception {
        List<WaitingMove> out = new ArrayList<>();
        // The label is rebuilt from the stored kind on each row, so it must match the format used
        // in putWaitingMove.
        try (PreparedStatement s = db.prepareStatement("SELECT kind, text, at FROM waiting_moves WHERE address = ? ORDER BY at")) {
            s.setString(1, address);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    int kind = r.getInt(1);
                    String text = new String(cipher.open("move:" + address + ":" + kind, r.getBytes(2)),
                            StandardCharsets.UTF_8);
                    out.add(new WaitingMove(kind, text, r.getLong(3)));
                }
            }
        }
        return out;
    }

    public synchronized void deleteWaitingMoves(String address) {
        update("DELETE FROM waiting_moves WHERE address = ?", address);
    }

    /** Placeholder bubble for an encrypted message sent along over SMS. */
    public long addEncryptedAlong(String address) {
        // The row has no body and is marked outgoing, sent and encrypted. row() shows it with the
        // lock placeholder unless a sealed body is later stored for it.
        return insertMessage(address, null, true, DesktopStore.STATUS_SENT, true, clock.now());
    }

    /** The conversation a stored message belongs to. */
    public synchronized String addressOf(long messageId) {
        // Returns null for an id that has no message row.
        try (PreparedStatement query = db.prepareStatement("SELECT address FROM messages WHERE id = ?")) {
            query.setLong(1, messageId);
            try (ResultSet r = query.executeQuery()) {
                return r.next() ? r.getString(1) : null;
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    // ---- messages already decrypted ----

    public synchronized void rememberDecrypted(byte[] hash, long at) {
        // A repeat of the same hash refreshes its time, which pushes back when prune removes it.
        update("INSERT OR REPLACE INTO decrypted (hash, at) VALUES (?, ?)", hash, at);
    }

    public synchronized boolean wasDecrypted(byte[] hash) {
        // A hash counts as decrypted only until prune deletes rows older than the partials
        // threshold.
        try (PreparedStatement s = db.prepareStatement("SELECT 1 FROM decrypted WHERE hash = ?")) {
            s.setBytes(1, hash);
            try (ResultSet r = s.executeQuery()) {
                return r.next();
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    // ---- sessions & handshakes (cipher-sealed) ----

    public synchronized Session session(String address) throws Exception {
        byte[] blob = blob("SELECT state FROM sessions WHERE address = ?", address);
        // The state is opened under "session:" plus the address, the same label putSession uses,
        // before it is deserialized.
        return blob == null ? null : Session.deserialize(cipher.open("session:" + address, blob));
    }

    public synchronized boolean hasSession(String address) {
        // Checks that a row exists without opening it, so a row that cannot be opened still
        // counts.
        return exists("SELECT 1 FROM sessions WHERE address = ?", address);
    }

    public synchronized void putSession(String address, Session session) throws Exception {
        // Each save replaces the whole serialized session and stamps updated_at with the clock.
        update("INSERT OR REPLACE INTO sessions (address, state, updated_at) VALUES (?, ?, ?)",
                address, cipher.seal("session:" + address, session.serialize()), clock.now());
    }

    public synchronized void deleteSession(String address) {
        update("DELETE FROM sessions WHERE address = ?", address);
    }

    public synchronized byte[] handshake(String address, int direction) throws Exception {
        byte[] blob = blob("SELECT data FROM handshakes WHERE address = ? AND direction = ?", address, direction);
        // The label puts the direction before the address, for example "handshake:1:<address>", so
        // incoming and outgoing data for one contact are sealed apart.
        return blob == null ? null : cipher.open("handshake:" + direction + ":" + address, blob);
    }

    public synchronized boolean hasHandshake(String address, int direction) {
        return exists("SELECT 1 FROM handshakes WHERE address = ? AND direction = ?", address, direction);
    }

    public synchronized boolean hasAnyOutgoingHandshake() {
        // Looks across every contact for any stored handshake in the outgoing direction.
        return exists("SELECT 1 FROM handshakes WHERE direction = ?", EngineStore.OUTGOING);
    }

    public synchronized void putHandshake(String address, int direction, byte[] plaintext) throws Exception {
        // There is one handshake per address and direction. A new one replaces the old and gets a
        // fresh created_at.
        update("INSERT OR REPLACE INTO handshakes (address, direction, data, created_at) VALUES (?, ?, ?, ?)",
                address, direction, cipher.seal("handshake:" + direction + ":" + address, plaintext), clock.now());
    }

    public synchronized void deleteHandshake(String address, int direction) {
        update("DELETE FROM handshakes WHERE address = ? AND direction = ?", address, direction);
    }

    // ---- reassembly ----

    public synchronized List<List<byte[]>> addChunk(String address, Frames.Frame f) {
        // Runs inside a transaction, so the partial row, the chunk insert and the version trim
        // commit together. The result is null until every index is present.
        return transaction(() -> addPiece(address, f));
    }

    private List<List<byte[]>> addPiece(String address, Frames.Frame f) {
        try {
            // The first frame of a message creates its partial row. OR IGNORE keeps that first
            // frame's type, total and first_seen even if later frames disagree.
            update("INSERT OR IGNORE INTO partials (address, msg_id, type, total, first_seen) VALUES (?, ?, ?, ?, ?)",
                    address, f.messageId, f.type, f.total, clock.now());
            // every distinct content of a part is kept
            List<byte[]> seen = pieceVersions(address, f.messageId, f.index);
            // A payload identical to any stored version of this index is a duplicate and returns
            // null without writing anything.
            boolean known = false;
            for (byte[] k : seen) if (Arrays.equals(k, f.payload)) known = true;
            if (known) return null;
            // The first content for an index goes to chunks, which is the only table have()
            // counts. Any later, different content goes to chunk_versions, and the delete with
            // LIMIT -1 OFFSET 2 keeps only the two newest extra versions. For example, versions
            // with rowids 5, 7 and 9 lose rowid 5.
            if (seen.isEmpty()) {
                update("INSERT INTO chunks (address, msg_id, idx, data) VALUES (?, ?, ?, ?)",
                        address, f.messageId, f.index, f.payload);
            } else {
                // a further version of the same part
                update("INSERT INTO chunk_versions (address, msg_id, idx, data) VALUES (?, ?, ?, ?)",
                        address, f.messageId, f.index, f.payload);
                // keep only the two newest extra versions
                update("DELETE FROM chunk_versions WHERE rowid IN"
                                + " (SELECT rowid FROM chunk_versions WHERE address = ? AND msg_id = ? AND idx = ?"
                                + " ORDER BY rowid DESC LIMIT -1 OFFSET ?)",
                        address, f.messageId, f.index, 2);
            }
            // Completeness depends only on chunks. Extra versions never fill a missing index.
            boolean[] have = have(address, f.messageId, f.total);
            for (boolean b : have) if (!b) return null;
            List<List<byte[]>> out = new ArrayList<>();
            // The result is one list per index, each holding its versions in arrival order. For
            // example, with total 2 it could be [[a], [b, b2]].
            for (int i = 0; i < f.total; i++) out.add(pieceVersions(address, f.messageId, i));
            return out;
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    /** Every stored content version of one part, first arrival first. */
    private List<byte[]> pieceVersions(String address, int messageId, int index) throws SQLException {
        // The chunks row is read first, then the chunk_versions rows in rowid order, so the first
        // element is always the content that arrived first.
        List<byte[]> out = new ArrayList<>();
        for (String table : new String[]{"chunks", "chunk_versions"}) {
            try (PreparedStatement s = db.prepareStatement(
                    "SELECT data FROM " + table + " WHERE address = ? AND msg_id = ? AND idx = ? ORDER BY rowid")) {
                s.setString(1, address); s.setInt(2, messageId); s.setInt(3, index);
                try (ResultSet r = s.executeQuery()) {
                    while (r.next()) out.add(r.getBytes(1));
                }
            }
        }
        return out;
    }

    /**
     * Builds a presence array from chunks. An index at or beyond total is ignored instead of
     * overflowing. For example, total 3 with stored indexes 0 and 2 gives [true, false, true].
     */
    private boolean[] have(String address, int messageId, int total) throws SQLException {
        boolean[] have = new boolean[total];
        try (PreparedStatement s = db.prepareStatement("SELECT idx FROM chunks WHERE address = ? AND msg_id = ?")) {
            s.setString(1, address); s.setInt(2, messageId);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) if (r.getInt(1) < total) have[r.getInt(1)] = true;
            }
        }
        return have;
    }

    public synchronized void forgetPartial(String address, int messageId) {
        // All three tables are cleared in one transaction, so a crash cannot leave chunks behind
        // without their partial row.
        transaction(() -> {
            update("DELETE FROM chunks WHERE address = ? AND msg_id = ?", address, messageId);
            update("DELETE FROM chunk_versions WHERE address = ? AND msg_id = ?", address, messageId);
            update("DELETE FROM partials WHERE address = ? AND msg_id = ?", address, messageId);
            return null;
        });
    }

    /**
     * Finds partials whose chunk count equals total, which means every index arrived. Their
     * requests must lie between the given count and STOPPED, and their last request must be older
     * than the given time. They come back with an empty ask-for list.
     */
    public synchronized List<Partial> notOpening(long lastRequestBefore, int requests) {
        List<Partial> out = new ArrayList<>();
        try (PreparedStatement s = db.prepareStatement(
                "SELECT p.address, p.msg_id FROM partials p"
                        + " WHERE p.requests >= ? AND p.requests < ? AND p.last_request < ?"
                        + " AND p.total = (SELECT count(*) FROM chunks c WHERE c.address = p.address AND c.msg_id = p.msg_id)")) {
            s.setInt(1, requests);
            s.setInt(2, EngineStore.STOPPED);
            s.setLong(3, lastRequestBefore);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) out.add(new Partial(r.getString(1), r.getInt(2), List.of()));
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
        return out;
    }

    /**
     * Selects partials first seen before one time, last requested before another, and under the
     * request cap. The ask-for list of each is computed from its current presence array.
     */
    public synchronized List<Partial> partialsNeedingResend(long partialsBefore,
                                                                 long lastRequestBefore,
                                                                 int maxRequests) {
        List<Partial> out = new ArrayList<>();
        try (PreparedStatement s = db.prepareStatement(
                "SELECT address, msg_id, total FROM partials"
                        + " WHERE first_seen < ? AND last_request < ? AND requests < ?")) {
            s.setLong(1, partialsBefore);
            s.setLong(2, lastRequestBefore);
            s.setInt(3, maxRequests);
            // The rows are copied out and the result set closed before have() runs its own query
            // for each one.
            List<Object[]> rows = new ArrayList<>();
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) rows.add(new Object[]{r.getString(1), r.getInt(2), r.getInt(3)});
            }
            for (Object[] row : rows) {
                String address = (String) row[0];
                int id = (int) row[1];
                int total = (int) row[2];
                out.add(new Partial(address, id, Partial.toAskFor(have(address, id, total))));
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
        return out;
    }

    public synchronized void markResendRequested(String address, int messageId) {
        // Stamps the request time and adds one to requests. Both feed the filters in
        // partialsNeedingResend and notOpening.
        update("UPDATE partials SET last_request = ?, requests = requests + 1 WHERE address = ? AND msg_id = ?",
                clock.now(), address, messageId);
    }

    public synchronized void saveSentFrames(String address, int messageId, List<String> frames) {
        // Every frame in one call shares one sent_at, and its index is its position in the list. A
        // replaced row starts again with resends at the default of 0.
        long now = clock.now();
        for (int i = 0; i < frames.size(); i++) {
            update("INSERT OR REPLACE INTO sent_frames (address, msg_id, idx, frame, sent_at) VALUES (?, ?, ?, ?, ?)",
                    address, messageId, i, frames.get(i), now);
        }
    }

    public synchronized int sentPiecesSince(String address, long since) {
        // Counts frames, not messages, so a message split into 3 frames adds 3.
        try (PreparedStatement s = db.prepareStatement(
                "SELECT count(*) FROM sent_frames WHERE address = ? AND sent_at >= ?")) {
            s.setString(1, address);
            s.setLong(2, since);
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? r.getInt(1) : 0;
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    public synchronized List<EngineStore.Resend> sentFramesForResend(String address, int messageId,
                                                              List<Integer> indexes, int maxResends) {
        // For each requested index, a frame is returned only while its resends count is below
        // maxResends, and the stored count then goes up by one. For example, with maxResends 3, a
        // frame at 2 is returned with 3 and stored as 3, and the next request skips it. Missing
        // indexes are skipped.
        List<EngineStore.Resend> out = new ArrayList<>();
        for (int idx : indexes) {
            try (PreparedStatement s = db.prepareStatement(
                    "SELECT frame, resends FROM sent_frames WHERE address = ? AND msg_id = ? AND idx = ?")) {
                s.setString(1, address);
                s.setInt(2, messageId);
                s.setInt(3, idx);
                try (ResultSet r = s.executeQuery()) {
                    if (r.next() && r.getInt(2) < maxResends) {
                        out.add(new EngineStore.Resend(r.getString(1), r.getInt(2) + 1));
                    } else continue;
                }
            } catch (SQLException e) { throw new IllegalStateException(e); }
            update("UPDATE sent_frames SET resends = resends + 1 WHERE address = ? AND msg_id = ? AND idx = ?",
                    address, messageId, idx);
        }
        return out;
    }

    // ---- automatic sends and their queue ----

    public synchronized void recordAutomatic(String address, String kind, int sms) {
        // Each automatic send is logged with the number of SMS it used, so automaticSince can sum
        // them.
        update("INSERT INTO automatic_sends (address, kind, sms, at) VALUES (?, ?, ?, ?)",
                address, kind, sms, clock.now());
    }

    public synchronized int automaticSince(String address, String kind, long since) {
        // Sums the SMS used since the given time. A null kind counts every kind, and the result is
        // 0 when nothing matched.
        String sql = "SELECT COALESCE(SUM(sms), 0) FROM automatic_sends WHERE address = ? AND at >= ?"
                + (kind != null ? " AND kind = ?" : "");
        try (PreparedStatement s = db.prepareStatement(sql)) {
            s.setString(1, address);
            s.setLong(2, since);
            if (kind != null) s.setString(3, kind);
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? r.getInt(1) : 0;
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    public synchronized long queueAutomatic(String address, String kind, byte[] params, int sms) {
        // Returns the generated queue id, or -1 when the driver reports no key.
        try (PreparedStatement s = db.prepareStatement(
                "INSERT INTO automatic_queue (address, kind, params, sms, created_at) VALUES (?, ?, ?, ?, ?)",
                java.sql.Statement.RETURN_GENERATED_KEYS)) {
            s.setString(1, address);
            s.setString(2, kind);
            s.setBytes(3, params);
            s.setInt(4, sms);
            s.setLong(5, clock.now());
            s.executeUpdate();
            try (ResultSet keys = s.getGeneratedKeys()) {
                return keys.next() ? keys.getLong(1) : -1;
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    public synchronized List<PendingAutomatic> pendingAutomatic() {
        List<PendingAutomatic> out = new ArrayList<>();
        try (Statement s = db.createStatement();
             ResultSet r = s.executeQuery("SELECT id, address, kind, params, sms, created_at FROM automatic_queue ORDER BY id")) {
            while (r.next()) {
                out.add(new PendingAutomatic(
                        r.getLong(1), r.getString(2), r.getString(3), r.getBytes(4), r.getInt(5), r.getLong(6)));
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
        return out;
    }

    public synchronized PendingAutomatic takeAutomatic(long id) {
        PendingAutomatic found = null;
        // Scans the whole queue for the id. The row is deleted only when it was found, and null
        // means it was not found.
        for (PendingAutomatic p : pendingAutomatic()) if (p.id == id) found = p;
        if (found != null) update("DELETE FROM automatic_queue WHERE id = ?", id);
        return found;
    }

    public synchronized void prune(long partialsBefore, long sentFramesBefore) {
        // Chunks and their versions are deleted before partials, because their EXISTS tests need
        // the partial rows to still be present to find the old messages.
        update("DELETE FROM chunks WHERE EXISTS (SELECT 1 FROM partials p WHERE p.address = chunks.address AND p.msg_id = chunks.msg_id AND p.first_seen < ?)",
                partialsBefore);
        update("DELETE FROM chunk_versions WHERE EXISTS (SELECT 1 FROM partials p WHERE p.address = chunk_versions.address AND p.msg_id = chunk_versions.msg_id AND p.first_seen < ?)",
                partialsBefore);
        update("DELETE FROM partials WHERE first_seen < ?", partialsBefore);
        update("DELETE FROM sent_frames WHERE sent_at < ?", sentFramesBefore);
        // codes expire with the pending material
        update("DELETE FROM in_person_codes WHERE at < ?", partialsBefore);
        update("DELETE FROM automatic_sends WHERE at < ?", partialsBefore);
        update("DELETE FROM reports WHERE at < ?", partialsBefore);
        update("DELETE FROM automatic_queue WHERE created_at < ?", partialsBefore);
        update("DELETE FROM decrypted WHERE at < ?", partialsBefore);
    }

    // ---- transactions ----

    public synchronized <T, X extends Exception> T transaction(EngineStore.Work<T, X> work) throws X {
        // A nested call joins the outer transaction; the outermost one
        // commits, or rolls back on failure.
        if (txDepth > 0) {
            // The inner call only counts depth and leaves commit to the outermost caller. If an
            // inner failure is caught by the outer work, the outer call still commits what was
            // written.
            txDepth++;
            try {
                return work.run();
            } finally {
                txDepth--;
            }
        }
        // The outermost call turns auto-commit off and raises depth from 0 to 1. A nested call
        // inside it goes from 1 to 2 and back to 1 without touching the connection.
        try { db.setAutoCommit(false); } catch (SQLException e) { throw new IllegalStateException(e); }
        txDepth++;
        boolean ok = false;
        try {
            T result = work.run();
            db.commit();
            ok = true;
            return result;
        } catch (SQLException e) {
            // Only a failing commit is wrapped here. An exception thrown by the work propagates as
            // is, after the rollback in finally.
            throw new IllegalStateException("Commit failed", e);
        } finally {
            txDepth--;
            try {
                // Rolls back when the work threw or the commit failed. In every case auto-commit
                // comes back on, so later update calls outside a transaction commit one by one
                // again.
                if (!ok) db.rollback();
                db.setAutoCommit(true);
            } catch (SQLException rb) {
                System.err.println("Rollback failed: " + rb.getMessage());
            }
        }
    }

    public synchronized int latestSentMessageId(String address) {
        try (PreparedStatement s = db.prepareStatement(
                "SELECT msg_id FROM sent_frames WHERE address = ? ORDER BY sent_at DESC, rowid DESC LIMIT 1")) {
            s.setString(1, address);
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? r.getInt(1) : -1;
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    // ---- in-person codes ----

    public synchronized void putCode(String address, int direction, int sim, byte[] code, long at) {
        // Codes that are not incoming are cleared first, so only one remains per address and
        // direction. Incoming codes accumulate, one row per distinct code, and a repeat of the
        // same code only refreshes its time.
        transaction(() -> {
            // one code per contact and direction, except incoming codes,
            // which are all kept
            if (direction != EngineStore.INCOMING) deleteCode(address, direction);
            update("INSERT OR REPLACE INTO in_person_codes (address, direction, code, at) VALUES (?, ?, ?, ?)",
                    address, direction, code, at);
            return null;
        });
    }

    public synchronized List<InPersonCode> incomingCodes(String address, long notBefore) {
        List<InPersonCode> out = new ArrayList<>();
        try (PreparedStatement s = db.prepareStatement(
                "SELECT code, at FROM in_person_codes WHERE address = ? AND direction = ? AND at >= ? ORDER BY at DESC, rowid DESC")) {
            s.setString(1, address);
            s.setInt(2, EngineStore.INCOMING);
            s.setLong(3, notBefore);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) out.add(new InPersonCode(r.getBytes(1), -1, r.getLong(2)));
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
        return out;
    }

    public synchronized byte[] code(String address, int direction, long notBefore) {
        // Returns the newest code in that direction not older than notBefore, or null.
        try (PreparedStatement s = db.prepareStatement(
                "SELECT code FROM in_person_codes WHERE address = ? AND direction = ? AND at >= ? ORDER BY at DESC, rowid DESC LIMIT 1")) {
            s.setString(1, address);
            s.setInt(2, direction);
            s.setLong(3, notBefore);
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? r.getBytes(1) : null;
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    public synchronized byte[] code(String address, int direction, int subscription, long notBefore) {
        // Only subscription -1 is answered. Any other value yields null.
        return subscription == -1 ? code(address, direction, notBefore) : null;
    }

    public synchronized Integer codeSim(String address, int direction, long notBefore) {
        // Reports -1 whenever a qualifying code exists, and null otherwise.
        return code(address, direction, notBefore) != null ? -1 : null;
    }

    public synchronized Long codeAt(String address, int direction, long notBefore) {
        // Uses the same ordering as code(), so it returns the time of the code that code() would
        // return.
        try (PreparedStatement s = db.prepareStatement(
                "SELECT at FROM in_person_codes WHERE address = ? AND direction = ? AND at >= ? ORDER BY at DESC, rowid DESC LIMIT 1")) {
            s.setString(1, address);
            s.setInt(2, direction);
            s.setLong(3, notBefore);
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? r.getLong(1) : null;
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    public void setCodeSim(String address, int direction, int subscription) {}

    public synchronized void deleteCode(String address, int direction) {
        // Removes every code for the address in that direction, including all accumulated incoming
        // ones.
        update("DELETE FROM in_person_codes WHERE address = ? AND direction = ?", address, direction);
    }

    public synchronized String latestIncomingCode(long notBefore) {
        try (PreparedStatement s = db.prepareStatement(
                "SELECT address FROM in_person_codes WHERE direction = ? AND at >= ? ORDER BY at DESC LIMIT 1")) {
            s.setInt(1, EngineStore.INCOMING);
            s.setLong(2, notBefore);
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? r.getString(1) : null;
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    // ---- messages ----

    public synchronized void putBody(long messageId, String body) throws Exception {
        // The sealed body lives in secure_bodies, and messages.body is left as it was. row()
        // prefers the sealed body whenever one exists.
        update("INSERT OR REPLACE INTO secure_bodies (message_id, body) VALUES (?, ?)",
                messageId, cipher.seal("body:" + messageId, body.getBytes(StandardCharsets.UTF_8)));
    }

    /** Partial messages arriving from a contact, newest first. */
    public synchronized List<Arriving> arriving(String address) {
        List<Arriving> out = new ArrayList<>();
        // The sixth column counts the chunks present for each partial, and it is passed to
        // Arriving together with type, total, requests and first_seen.
        try (PreparedStatement s = db.prepareStatement(
                "SELECT p.msg_id, p.type, p.total, p.requests, p.first_seen, "
                        + "(SELECT count(*) FROM chunks c WHERE c.address = p.address AND c.msg_id = p.msg_id) "
                        + "FROM partials p WHERE p.address = ? AND p.requests < 1000000 ORDER BY p.first_seen DESC")) {
            s.setString(1, address);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    out.add(new Arriving(r.getInt(1), r.getInt(2), r.getInt(6),
                            r.getInt(3), r.getInt(4), r.getLong(5)));
                }
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
        return out;
    }

    public synchronized List<Partial> waiting(String address) {
        List<Partial> out = new ArrayList<>();
        // Partials already set to STOPPED are left out. Each one carries the ask-for list built
        // from its presence array.
        try (PreparedStatement s = db.prepareStatement(
                "SELECT msg_id, total FROM partials WHERE address = ? AND requests < ?")) {
            s.setString(1, address);
            s.setInt(2, EngineStore.STOPPED);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    int id = r.getInt(1);
                    int total = r.getInt(2);
                    out.add(new Partial(address, id, Partial.toAskFor(have(address, id, total))));
                }
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
        return out;
    }

    /** {type, total} from a stored partial, or null. */
    public synchronized int[] partialShape(String address, int messageId) {
        // Returns {type, total} as recorded by the first frame that arrived, or null when there is
        // no partial.
        try (PreparedStatement s = db.prepareStatement(
                "SELECT type, total FROM partials WHERE address = ? AND msg_id = ?")) {
            s.setString(1, address); s.setInt(2, messageId);
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? new int[]{r.getInt(1), r.getInt(2)} : null;
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    /** Type of a sent message, or -1 when unknown. */
    public synchronized int sentFrameType(String address, int messageId) {
        // Reads one stored frame of the message and parses it. The result is -1 when no frame is
        // stored or parsing returns null.
        try (PreparedStatement s = db.prepareStatement(
                "SELECT frame FROM sent_frames WHERE address = ? AND msg_id = ? LIMIT 1")) {
            s.setString(1, address); s.setInt(2, messageId);
            try (ResultSet r = s.executeQuery()) {
                if (!r.next()) return -1;
                Frames.Frame f = Frames.parse(r.getString(1));
                return f == null ? -1 : f.type;
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    /** How many of the requested frames we could actually resend. */
    public synchronized int availableForResend(String address, int messageId, List<Integer> indexes) {
        // One prepared statement is reused for every index. An index that appears twice in the
        // list is counted twice.
        int n = 0;
        try (PreparedStatement s = db.prepareStatement(
                "SELECT 1 FROM sent_frames WHERE address = ? AND msg_id = ? AND idx = ?")) {
            for (int idx : indexes) {
                s.setString(1, address); s.setInt(2, messageId); s.setInt(3, idx);
                try (ResultSet r = s.executeQuery()) { if (r.next()) n++; }
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
        return n;
    }

    public synchronized void stopWaiting(String address) {
        // past every re-request limit
        update("UPDATE partials SET requests = ? WHERE address = ?", EngineStore.STOPPED, address);
    }

    /** Sealed per message. */
    public synchronized void putAttachment(long messageId, byte[] fileBytes) throws Exception {
        // The attachment is sealed under "attachment:" plus the message id. row() opens it with
        // that same label.
        update("INSERT OR REPLACE INTO attachments (message_id, data) VALUES (?, ?)",
                messageId, cipher.seal("attachment:" + messageId, fileBytes));
    }

    public synchronized byte[] attachment(long messageId) throws Exception {
        try (PreparedStatement s = db.prepareStatement("SELECT data FROM attachments WHERE message_id = ?")) {
            s.setLong(1, messageId);
            try (ResultSet r = s.executeQuery()) {
                // Returns null when there is no attachment. A cipher failure propagates here,
                // whereas row() turns it into a null attachment.
                return r.next() ? cipher.open("attachment:" + messageId, r.getBytes(1)) : null;
            }
        }
    }

    /** Voice notes are sealed per message. */
    public synchronized void putVoice(long messageId, byte[] note) throws Exception {
        // Voice notes are sealed under "voice:" plus the message id, one per message, and a new
        // note replaces the old one.
        update("INSERT OR REPLACE INTO voice_notes (message_id, note) VALUES (?, ?)",
                messageId, cipher.seal("voice:" + messageId, note));
    }

    public synchronized byte[] voice(long messageId) throws Exception {
        try (PreparedStatement s = db.prepareStatement("SELECT note FROM voice_notes WHERE message_id = ?")) {
            s.setLong(1, messageId);
            try (ResultSet r = s.executeQuery()) {
                // Returns null when there is no note. An open failure propagates, which also fails
                // encryptedMessages.
                return r.next() ? cipher.open("voice:" + messageId, r.getBytes(1)) : null;
            }
        }
    }

    // ---- disappearing messages ----

    /** Timer history as {fromMillis, seconds} pairs, oldest first. */
    public synchronized java.util.List<long[]> timerChanges(String address) {
        java.util.List<long[]> out = new java.util.ArrayList<>();
        try (PreparedStatement s = db.prepareStatement(
                "SELECT from_ms, seconds FROM timer_changes WHERE address = ? ORDER BY from_ms, rowid")) {
            s.setString(1, address);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) out.add(new long[]{r.getLong(1), r.getLong(2)});
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
        return out;
    }

    public synchronized void addTimerChange(String address, long fromMillis, long seconds) {
        // Every call appends a new row. Repeating a change is stored twice.
        update("INSERT INTO timer_changes (address, from_ms, seconds) VALUES (?, ?, ?)", address, fromMillis, seconds);
    }

    /** Contacts with at least one timer-history entry. */
    public synchronized java.util.Set<String> timerChats() {
        java.util.Set<String> out = new java.util.HashSet<>();
        try (Statement s = db.createStatement();
             ResultSet r = s.executeQuery("SELECT DISTINCT address FROM timer_changes")) {
            while (r.next()) out.add(r.getString(1));
        } catch (SQLException e) { throw new IllegalStateException(e); }
        return out;
    }

    public synchronized java.util.List<Disappearing.Proposal> timerProposals(String address, int direction) {
        java.util.List<Disappearing.Proposal> out = new java.util.ArrayList<>();
        // Proposals come oldest first for one direction. Their fields follow the
        // Disappearing.Proposal constructor order: request id, seconds, time, state.
        try (PreparedStatement s = db.prepareStatement(
                "SELECT request_id, seconds, at, state FROM timer_proposals WHERE address = ? AND direction = ?"
                        + " ORDER BY at, rowid")) {
            s.setString(1, address);
            s.setInt(2, direction);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) out.add(new Disappearing.Proposal(
                        r.getInt(1), r.getLong(2), r.getLong(3), r.getInt(4)));
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
        return out;
    }

    /**
     * Updates the proposal with this request id when one exists. Otherwise it inserts the proposal
     * and then trims the list.
     */
    public synchronized void putTimerProposal(String address, int direction, Disappearing.Proposal p) {
        try (PreparedStatement s = db.prepareStatement(
                "UPDATE timer_proposals SET seconds = ?, at = ?, state = ?"
                        + " WHERE address = ? AND direction = ? AND request_id = ?")) {
            s.setLong(1, p.seconds);
            s.setLong(2, p.at);
            s.setInt(3, p.state);
            s.setString(4, address);
            s.setInt(5, direction);
            s.setInt(6, p.requestId);
            // When an existing proposal matched, the method stops here. Trimming only happens
            // after an insert.
            if (s.executeUpdate() > 0) return;
        } catch (SQLException e) { throw new IllegalStateException(e); }
        // After an insert, only the 16 newest rows for this chat and direction survive. For
        // example, a 17th proposal deletes the oldest one by time, with rowid breaking ties.
        update("INSERT INTO timer_proposals (address, direction, request_id, seconds, at, state)"
                        + " VALUES (?, ?, ?, ?, ?, ?)",
                address, direction, p.requestId, p.seconds, p.at, p.state);
        // keep the 16 newest per chat and direction
        update("DELETE FROM timer_proposals WHERE address = ? AND direction = ? AND rowid NOT IN"
                        + " (SELECT rowid FROM timer_proposals WHERE address = ? AND direction = ?"
                        + " ORDER BY at DESC, rowid DESC LIMIT 16)",
                address, direction, address, direction);
    }

    /** Stored deletion mark for a message. Null when there is none or it was
     *  written for a different sent-at; a stored sent-at of 0 matches any. */
    public synchronized Long timerMark(long messageId, long sentAt) {
        try (PreparedStatement s = db.prepareStatement(
                "SELECT date, mark FROM timer_marks WHERE message_id = ?")) {
            s.setLong(1, messageId);
            try (ResultSet r = s.executeQuery()) {
                if (!r.next()) return null;
                long d = r.getLong(1);
                // A stored date of 0 matches any sentAt. Otherwise the stored date must equal
                // sentAt. For example, a mark stored with date 500 answers a query for 500 but
                // returns null for 600.
                return d == 0 || d == sentAt ? r.getLong(2) : null;
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    public synchronized void putTimerMark(long messageId, long sentAt, long deletedAt) {
        // There is one mark per message. Storing sentAt 0 makes the mark apply whatever sent time
        // is asked later.
        update("INSERT OR REPLACE INTO timer_marks (message_id, date, mark) VALUES (?, ?, ?)", messageId, sentAt, deletedAt);
    }

    public synchronized void deleteTimerMark(long messageId) {
        // Removes the deletion mark, if any. The message row is untouched.
        update("DELETE FROM timer_marks WHERE message_id = ?", messageId);
    }

    // ---- local deletion ----

    /** Row identities for the given addresses. */
    public synchronized List<Platform.Entry> entries(java.util.Collection<String> addresses) {
        List<Platform.Entry> out = new ArrayList<>();
        // The statement is prepared once and rerun for each address. Entries are grouped by
        // address in input order.
        try (PreparedStatement s = db.prepareStatement("SELECT id, date, outgoing FROM messages WHERE address = ?")) {
            for (String address : addresses) {
                s.setString(1, address);
                try (ResultSet r = s.executeQuery()) {
                    while (r.next()) out.add(new Platform.Entry(r.getLong(1), r.getLong(2), r.getInt(3) != 0));
                }
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
        return out;
    }

    public synchronized long dateOf(long id) {
        // Returns 0 when the id has no message, which callers cannot tell apart from a stored date
        // of 0.
        try (PreparedStatement s = db.prepareStatement("SELECT date FROM messages WHERE id = ?")) {
            s.setLong(1, id);
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? r.getLong(1) : 0;
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    // ---- chat ----

    public static final int STATUS_RECEIVED = 0;
    /**
     * plainMessages filters statuses with the literals 1 and 3, the values of STATUS_SENDING and
     * STATUS_FAILED. Renumbering these constants means updating that query.
     */
    public static final int STATUS_SENDING = 1;
    public static final int STATUS_SENT = 2;
    public static final int STATUS_FAILED = 3;
    public static final int STATUS_DELIVERED = 4;
    public static final int STATUS_NOT_DELIVERED = 5;

    /** Stored warn values of a message. */
    public static final int WARN_NONE = 0;
    public static final int WARN_PLAIN = 1;
    public static final int WARN_READABLE = 2;

    /** What happened to a part: not told yet, arrived, or it didn't. */
    public static final int REPORT_WAITING = 0;
    /**
     * REPORT_WAITING is 0, the same as the outcome column default, so rows added by expectReport
     * start out waiting.
     */
    public static final int REPORT_DELIVERED = 1;
    public static final int REPORT_FAILED = 2;

    /**
     * Built only by row(). The fields disguised, texts and shared are not final because row() sets
     * them after construction.
     */
    public static final class Message {
        public final long id;
        public final String address;
        public final String body;
        public final long date;
        public final boolean outgoing;
        public final int status;
        public final boolean encrypted;
        public final boolean read;
        /** Readable, but not end-to-end encrypted; carries an inline warning. */
        public final boolean unencryptedWarning;
        /** Marked as kept for newer. */
        public final boolean keptForNewer;
        /** Arrived disguised. */
        public boolean disguised;
        /** Number of texts recorded for this message. */
        public int texts;
        /** Marked as shared. */
        public boolean shared;

        /** Stored with the readable warning. */
        public final boolean readable;
        /** Has a playable voice note. */
        public final boolean voice;
        /** Opened attachment bytes, or null. */
        public final byte[] attachment;
        /** Decoded when the attachment is a drawing, for the bubble to render inline. */
        public final Drawing drawing;
        /** Decoded when the attachment is a song. */
        public final Song song;

        /**
         * The short form treats the message as not kept for newer.
         */
        Message(long id, String address, String body, long date, boolean outgoing, int status,
                boolean encrypted, boolean read, int warn, boolean voice, byte[] attachment) { this(id, address, body, date, outgoing, status, encrypted, read, warn, voice, attachment, false); }

        /**
         * Warn codes map onto two flags. WARN_PLAIN gives a warning that is not readable,
         * WARN_READABLE sets both, and WARN_NONE sets neither.
         */
        Message(long id, String address, String body, long date, boolean outgoing, int status,
                boolean encrypted, boolean read, int warn, boolean voice, byte[] attachment, boolean keptForNewer) {
            this.keptForNewer = keptForNewer;
            this.unencryptedWarning = warn != WARN_NONE;
            this.readable = warn == WARN_READABLE;
            this.voice = voice;
            this.attachment = attachment;
            Drawing d = null;
            Song s = null;
            // The opened attachment bytes are parsed to offer a drawing or a song inline.
            if (attachment != null) {
                try {
                    Attachment a = Attachment.parse(attachment);
                    d = a.drawing();
                    s = a.song();
                } catch (IllegalArgumentException e) {
                    // Any IllegalArgumentException during parsing or extraction leaves both
                    // drawing and song null, while the raw attachment bytes stay available.
                    d = null;
                }
            }
            this.drawing = d;
            this.song = s;
            this.id = id;
            this.address = address;
            this.body = body;
            this.date = date;
            this.outgoing = outgoing;
            this.status = status;
            this.encrypted = encrypted;
            this.read = read;
        }
    }

    private synchronized long insertMessage(String address, String body, boolean outgoing,
                                                 int status, boolean encrypted, long date) {
        // The default warn code is WARN_NONE.
        return insertMessage(address, body, outgoing, status, encrypted, date, WARN_NONE);
    }

    private synchronized long insertMessage(String address, String body, boolean outgoing,
                                                 int status, boolean encrypted, long date, int warn) {
        try (PreparedStatement s = db.prepareStatement(
                "INSERT INTO messages (address, body, date, outgoing, status, encrypted, read, warn)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                java.sql.Statement.RETURN_GENERATED_KEYS)) {
            // Parameter 7, read, takes the outgoing flag, so the user's own messages are stored as
            // read and never counted in unreadCounts. The method returns the generated id, or -1.
            s.setInt(8, warn);
            s.setString(1, address);
            s.setString(2, body);
            s.setLong(3, date);
            s.setInt(4, outgoing ? 1 : 0);
            s.setInt(5, status);
            s.setInt(6, encrypted ? 1 : 0);
            s.setInt(7, outgoing ? 1 : 0);
            s.executeUpdate();
            try (ResultSet keys = s.getGeneratedKeys()) {
                return keys.next() ? keys.getLong(1) : -1;
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    public long addEncryptedOutgoing(String address) {
        // Stored with a null body and the sending status until setStatus changes it.
        return insertMessage(address, null, true, STATUS_SENDING, true, clock.now());
    }

    public long addEncryptedIncoming(String address, long date) {
        // The row's date is taken from the clock when it is stored.
        return insertMessage(address, null, false, STATUS_RECEIVED, true, clock.now());
    }

    /** Placeholder for an encrypted message that couldn't be opened. */
    public void addUnreadableIncoming(String address, long date) {
        // Stored as plain, unencrypted text, so row() shows this notice as it is. Nothing is
        // returned, so the caller has no id for it.
        insertMessage(address, "\uD83D\uDD12 An encrypted message arrived that Hibbem couldn't open."
                        + " Set up encryption with this contact again.",
                false, STATUS_RECEIVED, false, clock.now());
    }

    public long addFailedEncryptedOutgoing(String address) {
        // Used for an encrypted send that failed at once. The status is STATUS_FAILED from the
        // start.
        return insertMessage(address, null, true, STATUS_FAILED, true, clock.now());
    }

    public long addPlainOutgoing(String address, String body) {
        // Plain outgoing text starts in the sending state without a warning.
        return insertMessage(address, body, true, STATUS_SENDING, false, clock.now());
    }

    /** Readable, not-encrypted outgoing, stored warned. */
    public long addReadableOutgoing(String address, String body) {
        // Like a plain outgoing message, but stored with WARN_READABLE, so the bubble carries the
        // readable warning.
        return insertMessage(address, body, true, STATUS_SENDING, false, clock.now(), WARN_READABLE);
    }

    public long addPlainIncoming(String address, String body, long date) {
        // Keeps the caller's date and stores no warning.
        return addPlainIncoming(address, body, date, false);
    }

    /** {@code warn} stores the unencrypted warning with the message. */
    public long addPlainIncoming(String address, String body, long date, boolean warn) {
        // A true warn stores WARN_PLAIN. Unlike the encrypted variants, the caller's date is kept.
        return insertMessage(address, body, false, STATUS_RECEIVED, false, date, warn ? WARN_PLAIN : WARN_NONE);
    }

    /** Readable, not-encrypted incoming, stored warned. */
    public long addReadableIncoming(String address, String body, long date) {
        // Keeps the caller's date and stores WARN_READABLE.
        return insertMessage(address, body, false, STATUS_RECEIVED, false, date, WARN_READABLE);
    }

    public synchronized void setStatus(long messageId, int status) {
        // Sets the raw status code with no check against the STATUS_ constants.
        update("UPDATE messages SET status = ? WHERE id = ?", status, messageId);
    }

    /** One remembered handover to the carrier. */
    public static final class Expected {
        public final String address;
        public final long messageId;
        public final int setupId;
        public final int piece;

        /**
         * Captures one reports row without its key or outcome.
         */
        Expected(String address, long messageId, int setupId, int piece) {
            this.address = address;
            this.messageId = messageId;
            this.setupId = setupId;
            this.piece = piece;
        }
    }

    public synchronized void expectReport(String key, String address, long messageId,
                                               int setupId, int piece) {
        // One row per piece handed to the carrier. The key is what a later report is matched on,
        // and the outcome starts as waiting.
        update("INSERT INTO reports (key, address, message_id, setup_id, piece, at) VALUES (?, ?, ?, ?, ?, ?)",
                key, address, messageId, setupId, piece, clock.now());
    }

    /** Takes the newest still-waiting piece with {@code key} and records the outcome. */
    public synchronized Expected reported(String key, int outcome) {
        long row;
        Expected found;
        // Only rows still waiting under this key qualify, newest first. For example, with two
        // waiting pieces under the same key, the first report claims the newer one and the next
        // report claims the older one.
        try (PreparedStatement s = db.prepareStatement(
                "SELECT rowid, address, message_id, setup_id, piece FROM reports"
                        + " WHERE key = ? AND outcome = ? ORDER BY at DESC, rowid DESC LIMIT 1")) {
            s.setString(1, key);
            s.setInt(2, REPORT_WAITING);
            try (ResultSet r = s.executeQuery()) {
                // Returns null when no waiting row carries the key, for example when a report
                // arrives twice.
                if (!r.next()) return null;
                row = r.getLong(1);
                found = new Expected(r.getString(2), r.getLong(3), r.getInt(4), r.getInt(5));
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
        // The outcome is written to the claimed row only, so the next call with the same key moves
        // on to an older row.
        update("UPDATE reports SET outcome = ? WHERE rowid = ?", outcome, row);
        return found;
    }

    /** {total handed over, delivered, failed} for one bubble. */
    public synchronized int[] partOutcomes(long messageId) {
        // Returns {total, delivered, failed} for one message. For example, outcomes 1, 2 and 0
        // give {3, 1, 1}, and a message with no rows gives {0, 0, 0} because the SQL NULL sums
        // read as 0.
        try (PreparedStatement s = db.prepareStatement(
                "SELECT COUNT(*), SUM(outcome = ?), SUM(outcome = ?) FROM reports WHERE message_id = ?")) {
            s.setInt(1, REPORT_DELIVERED);
            s.setInt(2, REPORT_FAILED);
            s.setLong(3, messageId);
            try (ResultSet r = s.executeQuery()) {
                // An aggregate query always returns exactly one row, even when no reports match.
                r.next();
                return new int[]{r.getInt(1), r.getInt(2), r.getInt(3)};
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    /** Stored setup progress for an address, or null. */
    public synchronized String setupProgress(String address) {
        try (PreparedStatement query = db.prepareStatement(
                "SELECT progress FROM setup_progress WHERE address = ?")) {
            query.setString(1, address);
            try (ResultSet r = query.executeQuery()) {
                // Returns null when no progress was stored for the address.
                return r.next() ? r.getString(1) : null;
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    public synchronized void setSetupProgress(String address, String progress) {
        // There is one progress string per address, and a new one replaces the old.
        update("INSERT OR REPLACE INTO setup_progress (address, progress) VALUES (?, ?)", address, progress);
    }

    /**
     * Returns at most limit messages from the given addresses, oldest first. An empty collection
     * returns at once, which avoids building an empty IN list.
     */
    public synchronized List<Message> messages(java.util.Collection<String> addresses, int limit) {
        List<Message> out = new ArrayList<>();
        if (addresses.isEmpty()) return out;
        StringBuilder in = new StringBuilder();
        // Builds one placeholder per address. For example, three addresses give "?,?,?".
        for (int i = 0; i < addresses.size(); i++) in.append(i == 0 ? "?" : ",?");
        try (PreparedStatement s = db.prepareStatement(
                "SELECT m.id, m.address, m.body, m.date, m.outgoing, m.status, m.encrypted, m.read, b.body, m.warn, "
                        + PLAYABLE + ", a.data, "
                        + KEPT + ", "
                        + DISGUISED + ", "
                        + TEXTS + ", "
                        + SHARED + " "
                        + "FROM messages m LEFT JOIN secure_bodies b ON b.message_id = m.id "
                        + "LEFT JOIN attachments a ON a.message_id = m.id "
                        + "WHERE m.address IN (" + in + ") ORDER BY m.date DESC, m.id DESC LIMIT ?")) {
            int i = 1;
            for (String address : addresses) s.setString(i++, address);
            // The limit is bound after all the address parameters, so it takes the next index.
            s.setInt(i, limit);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    // The query reads newest first so the limit keeps the newest messages.
                    // Inserting each row at the front turns them back into oldest-first order.
                    out.add(0, row(r));
                }
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
        return out;
    }

    /**
     * A message counts as playable only while its voice note exists and it is not kept for newer.
     */
    private static final String PLAYABLE = "(EXISTS (SELECT 1 FROM voice_notes v WHERE v.message_id = m.id)"
            + " AND NOT EXISTS (SELECT 1 FROM kept_for_newer k WHERE k.message_id = m.id))";

    private static final String KEPT = "EXISTS (SELECT 1 FROM kept_for_newer k WHERE k.message_id = m.id)";

    private static final String DISGUISED = "EXISTS (SELECT 1 FROM disguised g WHERE g.message_id = m.id)";
    /**
     * Is NULL when no count was recorded, and row() reads that as 0.
     */
    private static final String TEXTS = "(SELECT t.texts FROM text_counts t WHERE t.message_id = m.id)";
    private static final String SHARED = "EXISTS (SELECT 1 FROM shared h WHERE h.message_id = m.id)";

    /** Latest message per address, for the conversation list. */
    public synchronized Map<String, Message> latestPerAddress() {
        // Picks each address's row with the highest id, which is the most recently inserted, not
        // necessarily the latest date. The LinkedHashMap keeps the newest-date-first order.
        Map<String, Message> out = new LinkedHashMap<>();
        try (Statement s = db.createStatement();
             ResultSet r = s.executeQuery(
                     "SELECT m.id, m.address, m.body, m.date, m.outgoing, m.status, m.encrypted, m.read, b.body, m.warn, "
                             + PLAYABLE + ", a.data, "
                             + KEPT + ", "
                             + DISGUISED + ", "
                             + TEXTS + ", "
                             + SHARED + " "
                             + "FROM messages m LEFT JOIN secure_bodies b ON b.message_id = m.id "
                             + "LEFT JOIN attachments a ON a.message_id = m.id "
                             + "WHERE m.id IN (SELECT MAX(id) FROM messages GROUP BY address) ORDER BY m.date DESC")) {
            while (r.next()) {
                Message m = row(r);
                out.put(m.address, m);
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
        return out;
    }

    public synchronized Map<String, Integer> unreadCounts() {
        // Counts only incoming unread messages. Addresses with none are absent from the map
        // instead of mapping to 0.
        Map<String, Integer> out = new HashMap<>();
        try (Statement s = db.createStatement();
             ResultSet r = s.executeQuery(
                     "SELECT address, COUNT(*) FROM messages WHERE read = 0 AND outgoing = 0 GROUP BY address")) {
            while (r.next()) out.put(r.getString(1), r.getInt(2));
        } catch (SQLException e) { throw new IllegalStateException(e); }
        return out;
    }

    public synchronized void markRead(java.util.Collection<String> addresses) {
        for (String address : addresses) {
            // Each address gets its own statement outside any transaction, so an error partway
            // through leaves the earlier addresses marked.
            update("UPDATE messages SET read = 1 WHERE address = ? AND read = 0", address);
        }
    }

    public synchronized void deleteMessage(long messageId) {
        // Side tables keyed by message id are cleared first, and secure_bodies goes through the
        // foreign-key cascade when the messages row is deleted. Reactions, reports and disguised
        // pieces are not keyed by message id and stay.
        update("DELETE FROM voice_notes WHERE message_id = ?", messageId);
        update("DELETE FROM attachments WHERE message_id = ?", messageId);
        update("DELETE FROM timer_marks WHERE message_id = ?", messageId);
        update("DELETE FROM kept_for_newer WHERE message_id = ?", messageId);
        update("DELETE FROM disguised WHERE message_id = ?", messageId);
        update("DELETE FROM shared WHERE message_id = ?", messageId);
        update("DELETE FROM text_counts WHERE message_id = ?", messageId);
        update("DELETE FROM messages WHERE id = ?", messageId);
    }

    public synchronized void deleteConversation(java.util.Collection<String> addresses) {
        for (String address : addresses) {
            // Every side-table delete finds its rows through the messages subquery, so messages
            // must be deleted after them. Drafts go too, while sessions, contacts, games and lists
            // stay.
            update("DELETE FROM voice_notes WHERE message_id IN (SELECT id FROM messages WHERE address = ?)", address);
            update("DELETE FROM attachments WHERE message_id IN (SELECT id FROM messages WHERE address = ?)", address);
            update("DELETE FROM timer_marks WHERE message_id IN (SELECT id FROM messages WHERE address = ?)", address);
            update("DELETE FROM kept_for_newer WHERE message_id IN (SELECT id FROM messages WHERE address = ?)", address);
            update("DELETE FROM disguised WHERE message_id IN (SELECT id FROM messages WHERE address = ?)", address);
            update("DELETE FROM shared WHERE message_id IN (SELECT id FROM messages WHERE address = ?)", address);
            update("DELETE FROM text_counts WHERE message_id IN (SELECT id FROM messages WHERE address = ?)", address);
            update("DELETE FROM messages WHERE address = ?", address);
            update("DELETE FROM drafts WHERE address = ?", address);
        }
    }

    /**
     * Expects the column layout shared by messages() and latestPerAddress(). Columns 1 to 8 are
     * the message fields, 9 the sealed body, 10 warn, 11 playable, 12 the sealed attachment, 13
     * kept, 14 disguised, 15 texts and 16 shared.
     */
    private Message row(ResultSet r) throws SQLException {
        long id = r.getLong(1);
        boolean encrypted = r.getInt(7) != 0;
        String body = r.getString(3);
        byte[] secret = r.getBytes(9);
        // A sealed body overrides the plain column. If it cannot be opened, the row still shows
        // with a notice instead of failing the whole list.
        if (secret != null) {
            try {
                body = new String(cipher.open("body:" + id, secret), StandardCharsets.UTF_8);
            } catch (Exception e) {
                body = "\uD83D\uDD12 (couldn't be decrypted on this device)";
            }
        } else if (encrypted && body == null) {
            // An encrypted row with no body at all is shown with this lock placeholder.
            body = "\uD83D\uDD12 Encrypted message";
        }
        byte[] attachment = null;
        byte[] sealed = r.getBytes(12);
        // An attachment that cannot be opened becomes null, so the message loses its drawing and
        // song but still appears.
        if (sealed != null) {
            try {
                attachment = cipher.open("attachment:" + id, sealed);
            } catch (Exception e) {
                attachment = null;
            }
        }
        Message m = new Message(id, r.getString(2), body, r.getLong(4),
                r.getInt(5) != 0, r.getInt(6), encrypted, r.getInt(8) != 0, r.getInt(10),
                r.getInt(11) != 0, attachment, r.getInt(13) != 0);
        m.disguised = r.getInt(14) != 0;
        // A message with no text count reads as 0, because getInt returns 0 for SQL NULL.
        m.texts = r.getInt(15);
        m.shared = r.getInt(16) != 0;
        return m;
    }

    /** A message in plaintext form, ready for backup. Voice notes and
     *  attachments are the opened raw bytes. */
    public static final class Backed {
        public final String address;
        public final long date;
        public final boolean outgoing;
        public final String body;
        public final byte[] voice;
        public final byte[] attachment;
        /** Arrived disguised. */
        public boolean disguised;
        /** Marked as shared. */
        public boolean shared;

        /**
         * The disguised and shared flags are set by encryptedMessages after construction.
         */
        Backed(String address, long date, boolean outgoing, String body,
               byte[] voice, byte[] attachment) {
            this.address = address;
            this.date = date;
            this.outgoing = outgoing;
            this.body = body;
            this.voice = voice;
            this.attachment = attachment;
        }
    }

    /** Plaintext messages for backup: {address, date, outgoing, text, warn}. */
    public synchronized java.util.List<Object[]> plainMessages() throws java.sql.SQLException {
        java.util.List<Object[]> out = new java.util.ArrayList<>();
        // Selects unencrypted messages that have a body. Status codes 1 and 3, sending and failed,
        // are left out, so only settled messages are backed up, in date order.
        try (java.sql.Statement s = db.createStatement();
             java.sql.ResultSet r = s.executeQuery(
                "SELECT address, date, outgoing, body, warn FROM messages"
                + " WHERE encrypted = 0 AND body IS NOT NULL AND status NOT IN (1,3)"
                + " ORDER BY date, id")) {
            while (r.next()) {
                out.add(new Object[]{
                        r.getString(1), r.getLong(2), r.getInt(3) != 0, r.getString(4),
                        r.getInt(5)});
            }
        }
        return out;
    }

    /** Is a message like this already here? (date within slack) */
    public synchronized boolean hasPlain(java.util.Collection<String> addresses, long date,
                                              boolean outgoing, String body, long slackMs) {
        for (String a : addresses) {
            // Counts a message as a duplicate when the address, direction and exact body match
            // within the slack window. For example, date 1000 with slack 500 accepts stored dates
            // from 500 to 1500.
            if (exists("SELECT 1 FROM messages WHERE address = ? AND date BETWEEN ? AND ?"
                    + " AND outgoing = ? AND encrypted = 0 AND body = ?",
                    a, date - slackMs, date + slackMs, outgoing ? 1 : 0, body)) return true;
        }
        return false;
    }

    /** Insert a restored plaintext message (already-read). Returns its id. */
    public synchronized long addRestoredPlain(String address, long date, boolean outgoing,
                                                   String body, int warn) {
        // Restored rows are sent or received according to direction and keep the given warn code.
        // The follow-up update also marks outgoing ones as read, which insertMessage already does.
        long id = insertMessage(address, body, outgoing, outgoing
                ? DesktopStore.STATUS_SENT : DesktopStore.STATUS_RECEIVED, false, date, warn);
        update("UPDATE messages SET read = 1 WHERE id = ?", id);
        return id;
    }

    public synchronized java.util.List<Backed> encryptedMessages() throws Exception {
        // read the rows first, then decrypt and load voice notes and attachments
        java.util.List<Object[]> rows = new java.util.ArrayList<>();
        // All rows are copied before any decryption, so the result set is closed before voice()
        // and attachment() run their own queries. Only encrypted messages that have a sealed body
        // are included.
        try (java.sql.Statement s = db.createStatement();
             java.sql.ResultSet r = s.executeQuery(
               "SELECT m.id, m.address, m.date, m.outgoing, b.body,"
               + " EXISTS (SELECT 1 FROM disguised g WHERE g.message_id = m.id),"
               + " EXISTS (SELECT 1 FROM shared h WHERE h.message_id = m.id)"
               + " FROM messages m JOIN secure_bodies b ON b.message_id = m.id"
               + " WHERE m.encrypted = 1 ORDER BY m.date, m.id")) {
            while (r.next()) {
                rows.add(new Object[]{r.getLong(1), r.getString(2),
                        r.getLong(3), r.getInt(4) != 0, r.getBytes(5),
                        r.getInt(6) != 0, r.getInt(7) != 0});
            }
        }
        java.util.List<Backed> out = new java.util.ArrayList<>();
        for (Object[] row : rows) {
            long id = (long) row[0];
            String body;
            try {
                body = new String(cipher.open("body:" + id, (byte[]) row[4]), StandardCharsets.UTF_8);
            } catch (Exception e) { continue; } // skip bodies that can't be opened
            Backed b = new Backed((String) row[1], (long) row[2], (boolean) row[3],
                    body, voice(id), attachment(id));
            b.disguised = (boolean) row[5];
            b.shared = (boolean) row[6];
            out.add(b);
        }
        return out;
    }

    /** Id of a message at exactly this date for one of the addresses, or null. */
    public synchronized Long messageAt(java.util.Collection<String> addresses, long date) {
        // Addresses are tried in collection order, and the first exact date match wins.
        for (String a : addresses) {
            try (PreparedStatement s = db.prepareStatement(
                    "SELECT id FROM messages WHERE address = ? AND date = ? LIMIT 1")) {
                s.setString(1, a); s.setLong(2, date);
                try (ResultSet r = s.executeQuery()) {
                    if (r.next()) return r.getLong(1);
                }
            } catch (SQLException e) { throw new IllegalStateException(e); }
        }
        return null;
    }

    /** Does this row carry a secure body? */
    public synchronized boolean hasBody(long id) {
        // Tells whether the message has a sealed body in secure_bodies. The plain body column is
        // not checked.
        return exists("SELECT 1 FROM secure_bodies WHERE message_id = ?", id);
    }

    /** Restored encrypted message row, marked read so it isn't counted. */
    public synchronized long addRestored(String address, long date, boolean outgoing) {
        // Inserted with a null body, so it shows as the lock placeholder until a sealed body is
        // put for the id.
        long id = insertMessage(address, null, outgoing, outgoing ? STATUS_SENT : STATUS_RECEIVED, true, date);
        update("UPDATE messages SET read = 1 WHERE id = ?", id);
        return id;
    }

    /** Park unsent text; empty or null drops the draft. Sealed with the key,
     *  like other message text. */
    public synchronized void putDraft(String address, String text) {
        // Whitespace-only text counts as empty and removes the draft.
        if (text == null || text.trim().isEmpty()) {
            update("DELETE FROM drafts WHERE address = ?", address);
            return;
        }
        try {
            // One draft per address, sealed under "draft:" plus the address. A sealing failure is
            // rethrown unchecked.
            update("INSERT OR REPLACE INTO drafts (address, text) VALUES (?, ?)", address,
                    cipher.seal("draft:" + address, text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("Couldn't save the draft", e);
        }
    }

    public synchronized String draft(String address) {
        // Opens every stored draft to return one of them, so the cost grows with the number of
        // drafts.
        return drafts().get(address);
    }

    public synchronized Map<String, String> drafts() {
        Map<String, String> out = new HashMap<>();
        // A draft that cannot be opened is left out of the map, so draft() then returns null for
        // that address.
        try (Statement s = db.createStatement();
             ResultSet r = s.executeQuery("SELECT address, text FROM drafts")) {
            while (r.next()) {
                String address = r.getString(1);
                try {
                    out.put(address, new String(cipher.open("draft:" + address, r.getBytes(2)),
                            StandardCharsets.UTF_8));
                } catch (Exception ignored) { /* unreadable draft: skip, don't kill the list */ }
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
        return out;
    }

    // ---- games ----

    public synchronized void putGame(String address, int kind, byte[] state) throws Exception {
        // One state per conversation and kind, sealed under "game:kind:address".
        update("INSERT OR REPLACE INTO games (address, kind, state, updated_at) VALUES (?, ?, ?, ?)",
                address, kind, cipher.seal("game:" + kind + ":" + address, state), clock.now());
    }

    public synchronized byte[] game(String address, int kind) {
        // Returns null both when there is no game and when it cannot be opened.
        byte[] sealed = blob("SELECT state FROM games WHERE address = ? AND kind = ?", address, kind);
        if (sealed == null) return null;
        try {
            return cipher.open("game:" + kind + ":" + address, sealed);
        } catch (Exception e) {
            return null; // don't kill the chat over it
        }
    }

    public synchronized void deleteGame(String address, int kind) {
        update("DELETE FROM games WHERE address = ? AND kind = ?", address, kind);
    }

    public synchronized void deleteGames(String address) {
        update("DELETE FROM games WHERE address = ?", address);
    }

    public synchronized void putList(String address, int id, byte[] state) throws Exception {
        // One sealed state per list id within a conversation. Saving again refreshes updated_at,
        // which moves the list to the front in lists().
        update("INSERT OR REPLACE INTO lists (address, id, state, updated_at) VALUES (?, ?, ?, ?)",
                address, id, cipher.seal("list:" + id + ":" + address, state), clock.now());
    }

    public synchronized java.util.Map<Integer, byte[]> lists(String address) {
        java.util.Map<Integer, byte[]> out = new java.util.LinkedHashMap<>();
        // Lists come most recently updated first, with id breaking ties. The LinkedHashMap keeps
        // that order, and unopenable lists are left out.
        try (PreparedStatement s = db.prepareStatement(
                "SELECT id, state FROM lists WHERE address = ? ORDER BY updated_at DESC, id")) {
            s.setString(1, address);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    int id = r.getInt(1);
                    try {
                        out.put(id, cipher.open("list:" + id + ":" + address, r.getBytes(2)));
                    } catch (Exception e) {
                        // one unreadable list doesn't hide the others
                    }
                }
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
        return out;
    }

    public synchronized void deleteList(String address, int id) {
        update("DELETE FROM lists WHERE address = ? AND id = ?", address, id);
    }

    public synchronized void deleteLists(String address) {
        update("DELETE FROM lists WHERE address = ?", address);
    }

    /** Liked songs, newest first; unreadable ones are skipped. */
    public synchronized java.util.List<byte[]> likedSongs() {
        // Walks the ids newest first and opens each song one by one. Songs that cannot be opened
        // come back as null and are dropped.
        java.util.List<byte[]> out = new java.util.ArrayList<>();
        for (long[] row : likedRows()) {
            byte[] song = likedSong(row[0]);
            if (song != null) out.add(song);
        }
        return out;
    }

    public synchronized void likeSong(byte[] song) throws Exception {
        // Stamps the like with the clock's current time.
        likeSong(song, clock.now());
    }

    public synchronized void likeSong(byte[] song, long addedAt) throws Exception {
        // Detects duplicates by opening every liked song and comparing the plaintext bytes. The
        // cost is one open per stored song, and an exact repeat is ignored.
        for (byte[] liked : likedSongs()) if (java.util.Arrays.equals(liked, song)) return;
        update("INSERT INTO liked_songs (song, added_at) VALUES (?, ?)",
                cipher.seal("liked-song", song), addedAt);
    }

    public synchronized void unlikeSong(byte[] song) {
        // Removes every stored row whose opened bytes equal the song, so duplicates that somehow
        // got stored would all go.
        for (long[] row : likedRows()) {
            if (java.util.Arrays.equals(likedSong(row[0]), song)) {
                update("DELETE FROM liked_songs WHERE id = ?", row[0]);
            }
        }
    }

    private java.util.List<long[]> likedRows() {
        // Each entry is a one-element array holding a row id, newest first.
        java.util.List<long[]> rows = new java.util.ArrayList<>();
        try (PreparedStatement s = db.prepareStatement(
                "SELECT id FROM liked_songs ORDER BY added_at DESC, id DESC");
             ResultSet r = s.executeQuery()) {
            while (r.next()) rows.add(new long[]{r.getLong(1)});
        } catch (SQLException e) { throw new IllegalStateException(e); }
        return rows;
    }

    private byte[] likedSong(long id) {
        // Every liked song is sealed under the same fixed label. The method returns null when the
        // row is gone or cannot be opened.
        byte[] sealed = blob("SELECT song FROM liked_songs WHERE id = ?", id);
        if (sealed == null) return null;
        try {
            return cipher.open("liked-song", sealed);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- disguised pieces ----

    /** One carrier message mid-way through a disguised set. */
    public record DisguisedText(String sender, String body, long sentAt, nl.norlavo.wisp.engine.Disguise.Piece piece) {}

    public synchronized void addDisguisedPiece(String conversation, String sender,
                                                    nl.norlavo.wisp.engine.Disguise.Piece piece,
                                                    String body, long sentAt) {
        // The key is conversation, set and index, so a repeated piece is ignored and the first
        // copy's sender, body and times are kept.
        update("INSERT OR IGNORE INTO disguised_pieces"
                + " (address, set_id, idx, last, data, sender, body, sent_at, at)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                conversation, piece.set, piece.index, piece.last ? 1 : 0,
                piece.data, sender, body, sentAt, clock.now());
    }

    public synchronized List<DisguisedText> disguisedPieces(String conversation, int set) {
        // Returns every stored piece of one set, in no particular order.
        return disguised("SELECT sender, body, sent_at, set_id, idx, last, data FROM disguised_pieces"
                + " WHERE address = ? AND set_id = ?", conversation, set);
    }

    /** {count, total} per set, oldest first; total is 0 until the last piece is in. */
    public synchronized List<int[]> disguisedWaiting(String conversation) {
        List<int[]> out = new ArrayList<>();
        // Count is the number of pieces stored. Total comes from the last piece's index plus one,
        // and stays 0 until that piece arrives. For example, indexes 0, 1 and 2 with the last flag
        // on 2 give {3, 3}. Sets are ordered by their earliest arrival.
        try (PreparedStatement s = db.prepareStatement("SELECT COUNT(*),"
                + " MAX(CASE WHEN last = 1 THEN idx + 1 ELSE 0 END) FROM disguised_pieces"
                + " WHERE address = ? GROUP BY set_id ORDER BY MIN(at)")) {
            s.setString(1, conversation);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) out.add(new int[]{r.getInt(1), r.getInt(2)});
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
        return out;
    }

    public synchronized void forgetDisguised(String conversation, int set) {
        update("DELETE FROM disguised_pieces WHERE address = ? AND set_id = ?", conversation, set);
    }

    /** Takes the pieces gathered before {@code before}, or stamped after now. */
    public synchronized List<DisguisedText> takeDisguisedBefore(long before) {
        // Takes pieces gathered before the cutoff, and also pieces whose stored time lies after
        // now, which can happen if the clock went back. They come out ordered by sent time.
        long now = clock.now();
        List<DisguisedText> out = disguised("SELECT sender, body, sent_at, set_id, idx, last, data"
                + " FROM disguised_pieces WHERE at < ? OR at > ? ORDER BY sent_at",
                before, now);
        // The delete uses the same bounds and the same now as the select, and both run under the
        // store's lock, so exactly the returned pieces are removed.
        update("DELETE FROM disguised_pieces WHERE at < ? OR at > ?", before, now);
        return out;
    }

    /**
     * Expects columns in the order sender, body, sent_at, set_id, idx, last, data, which are
     * turned into a DisguisedText and its Piece.
     */
    private List<DisguisedText> disguised(String sql, Object... args) {
        List<DisguisedText> out = new ArrayList<>();
        try (PreparedStatement s = db.prepareStatement(sql)) {
            bind(s, args);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) out.add(new DisguisedText(r.getString(1), r.getString(2),
                        r.getLong(3), new nl.norlavo.wisp.engine.Disguise.Piece(
                                r.getInt(4), r.getInt(5), r.getInt(6) != 0, r.getBytes(7))));
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
        return out;
    }

    // ---- blocking ----

    public synchronized void block(String address) {
        // Blocking an address twice only refreshes its time, which moves it later in blocked().
        update("INSERT OR REPLACE INTO blocked (address, at) VALUES (?, ?)", address, clock.now());
    }

    public synchronized void unblock(String address) {
        update("DELETE FROM blocked WHERE address = ?", address);
    }

    public synchronized List<String> blocked() {
        // Addresses come in the order they were blocked.
        List<String> out = new ArrayList<>();
        try (Statement s = db.createStatement();
             ResultSet r = s.executeQuery("SELECT address FROM blocked ORDER BY at")) {
            while (r.next()) out.add(r.getString(1));
        } catch (SQLException e) { throw new IllegalStateException(e); }
        return out;
    }

    /** Whether anything was ever sent to these addresses. */
    public synchronized boolean hasOutgoing(java.util.Collection<String> addresses) {
        for (String a : addresses) {
            // Stops at the first address with any outgoing message row.
            if (exists("SELECT 1 FROM messages WHERE address = ? AND outgoing = 1 LIMIT 1", a)) return true;
        }
        return false;
    }

    // ---- nicknames ----

    public synchronized void setName(String address, String name) {
        // A null or blank name removes the nickname. Otherwise it is stored trimmed.
        if (name == null || name.trim().isEmpty()) {
            update("DELETE FROM names WHERE address = ?", address);
        } else {
            update("INSERT OR REPLACE INTO names (address, name) VALUES (?, ?)", address, name.trim());
        }
    }

    public synchronized Map<String, String> names() {
        // Returns every nickname keyed by address.
        Map<String, String> out = new HashMap<>();
        try (Statement s = db.createStatement(); ResultSet r = s.executeQuery("SELECT address, name FROM names")) {
            while (r.next()) out.put(r.getString(1), r.getString(2));
        } catch (SQLException e) { throw new IllegalStateException(e); }
        return out;
    }

    // ---- statement helpers ----

    private void update(String sql, Object... args) {
        // Every SQLException is rethrown as IllegalStateException, which is why most public
        // methods declare no checked exceptions.
        try (PreparedStatement s = db.prepareStatement(sql)) {
            bind(s, args);
            s.executeUpdate();
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    private boolean exists(String sql, Object... args) {
        // True when the query returns at least one row.
        try (PreparedStatement s = db.prepareStatement(sql)) {
            bind(s, args);
            try (ResultSet r = s.executeQuery()) {
                return r.next();
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    private byte[] blob(String sql, Object... args) {
        // Returns the first column of the first row, or null when there are no rows.
        try (PreparedStatement s = db.prepareStatement(sql)) {
            bind(s, args);
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? r.getBytes(1) : null;
            }
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    /**
     * Binds by runtime type: byte[], Integer and Long get their own setters, and anything else is
     * cast to String. Booleans must be turned into 0 or 1 before being passed, and a null argument
     * takes the setString branch.
     */
    private static void bind(PreparedStatement s, Object[] args) throws SQLException {
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            if (a instanceof byte[]) s.setBytes(i + 1, (byte[]) a);
            else if (a instanceof Integer) s.setInt(i + 1, (Integer) a);
            else if (a instanceof Long) s.setLong(i + 1, (Long) a);
            else s.setString(i + 1, (String) a);
        }
    }
}
