package nl.norlavo.wisp.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

import nl.norlavo.wisp.compress.TextCompression;
import nl.norlavo.wisp.compress.TextModel;
import nl.norlavo.wisp.crypto.Frames;
import nl.norlavo.wisp.crypto.Handshake;
import nl.norlavo.wisp.crypto.HandshakeException;
import nl.norlavo.wisp.crypto.IdentityKeys;
import nl.norlavo.wisp.crypto.QrCodec;
import nl.norlavo.wisp.crypto.Resume;
import nl.norlavo.wisp.crypto.SafetyNumber;
import nl.norlavo.wisp.crypto.Session;
import nl.norlavo.wisp.drawing.Drawing;
import nl.norlavo.wisp.music.Song;
import nl.norlavo.wisp.voice.VoiceNote;

/**
 * The core of Wisp: it turns {@link Frames frames} into encrypted exchanges and back.
 *
 * <p>Platform details live behind {@link Platform}, with the durable state behind
 * {@link EngineStore}.
 *
 * <p>Handshake slots in the store: 0 our own setup request, 1 theirs, 3 an answer meant for
 * another number, 4 the link key of a restored chat, 5 our resume, 6 the time of the last
 * resume answered, 7 the time of a restore, 8 number not checked, 9 a provisional session,
 * 10 the first message still finishes a shared setup. Code slots: 0 the code we texted,
 * 1 a code we received, 2 our code as put in the in-person setup.
 */
public final class WispEngine {

    // How long we wait before asking the other side for missing pieces, and how
    // long between repeats of the question.
    private static final long RESEND_AFTER_MS = 3 * 60_000;
    private static final long RESEND_INTERVAL_MS = 10 * 60_000;
    /**
     * How many times maintenance asks for the missing pieces of one message; it is handed to the
     * store queries that pick partials to ask for and partials to give up on.
     */
    public static final int MAX_RESEND_REQUESTS = 3;
    /**
     * Seven days: maintenance prunes partial messages older than this.
     */
    private static final long KEEP_PARTIALS_MS = 7 * 24 * 60 * 60_000;
    /**
     * Three days: frames we sent are kept this long so their pieces can be resent, then pruned by
     * maintenance.
     */
    private static final long KEEP_SENT_FRAMES_MS = 3 * 24 * 60 * 60_000;
    /**
     * Fifteen minutes: only in-person codes newer than this count, both ours and theirs, and the
     * in-person line repeats at most once in this span.
     */
    public static final long CODE_VALID_MS = 15 * 60_000;
    /**
     * resendCode refuses with TOO_SOON while our last texted code is younger than this.
     */
    public static final long RESEND_CODE_PAUSE_MS = 30_000;

    //  Code messages start with these bytes; the last one is the code format version.
    private static final byte[] CODE_MAGIC = {'W', 'K', 1};

    /**
     * Kinds of automatic texts, stored with queued and recorded sends; execute switches on them,
     * and a sealed resend is recorded under the plain resend kind so both share one daily count.
     */
    public static final String AUTO_MISSING = "request-missing";
    public static final String AUTO_RESEND = "resend";
    public static final String AUTO_RESEND_SEALED = "resend-sealed";
    public static final String AUTO_ACCEPT = "accept";
    public static final String AUTO_RESUME = "resume";
    /**
     * Cap per chat over a rolling day for automatic texts other than resends; resends may go as
     * high as the number of pieces sent to the chat that day when that is larger.
     */
    private static final int MAX_AUTOMATIC_PER_DAY = 20;
    /**
     * How many times one piece may be resent without the user's approval; an approved resend has
     * no such limit.
     */
    private static final int MAX_PIECE_RESENDS = 2;
    private static final long DAY_MS = 24 * 60 * 60_000;

    /**
     * Gives the clock, store, radio, message rows, identity, numbers, policy, scheduler, log and
     * events this engine works through.
     */
    private final Platform platform;
    private final EngineStore store;
    /**
     * Source for frame ids, setup keys, codes, disguise and timer proposal ids.
     */
    private final SecureRandom random;
    /**
     * Held around session, handshake and code changes so a send, a receive and a setup step for
     * the same chat do not interleave.
     */
    private final Object lock = new Object();

    //  When we last told the user about a failed send, and about another version, so the same thing is not repeated all the time.
    private final Map<String, Long> lastFailureNotice = new ConcurrentHashMap<>();
    /**
     * Keyed by chat key; read and written inside deferred events, so the once-a-day check runs
     * after the receive commits.
     */
    private final Map<String, Long> lastVersionNotice = new ConcurrentHashMap<>();

    /**
     * Limits for trying an unknown sender's encrypted text against every session: five an hour
     * from one number, fifty an hour from all numbers together.
     */
    public static final int MAX_TRIES_PER_NUMBER_PER_HOUR = 5;
    public static final int MAX_TRIES_PER_HOUR = 50;
    private static final long HOUR_MS = 60 * 60_000;

    /**
     * The store is taken from the platform, so engine and platform always work on the same store.
     */
    public WispEngine(Platform platform, SecureRandom random) {
        this.platform = platform;
        this.store = platform.store;
        this.random = random;
    }

    /**
     * The link key of the session this chat sends with, which a backup keeps so a restored chat
     * can resume; null without such a session or when it can't be read.
     */
    public byte[] linkKey(String address) {
        synchronized (lock) {
            String key = sendingSession(keyFor(address));
            if (key == null) return null;
            try {
                Session session = store.session(key);
                return session == null ? null : session.linkKey();
            } catch (Exception e) {
                platform.log.warn("Could not read the session for the link key", e);
                return null;
            }
        }
    }

    /**
     * Builds a snapshot of the chat for display. The state is chosen in order: a session to send
     * with means ENCRYPTED, then a request from them, then our own waiting request or provisional
     * session, then a contact we know without any of these (NEEDS_RECONNECT), and otherwise
     * NOT_ENCRYPTED.
     */
    public ContactStatus status(String address) {
        String key = keyFor(address);
        StoredContact own = store.contact(key);
        // The other-number record is consulted only when the key has no session of its own, so a
        // number with its own session is never shown as someone's other number.
        OtherNumber other = store.hasSession(key) ? null : store.otherNumber(key);
        // For another number the contact it belongs to supplies identity, verification and
        // key-change flags.
        StoredContact contact = own != null ? own : other != null ? store.contact(other.contact) : null;

        // Stays null without a contact, without our own identity, or when loading our identity
        // fails.
        String safetyNumber = null;
        if (contact != null && platform.identity.exists()) {
            try {
                safetyNumber = SafetyNumber.of(platform.identity.load().publicKey(), contact.identityKey);
            } catch (Exception e) {
                platform.log.warn("Could not load identity for the safety number", e);
            }
        }

        boolean verified = contact != null && contact.verified;
        boolean keyChanged = contact != null && contact.keyChanged;
        ContactStatus.State state;
        if (sendingSession(key) != null) {
            state = ContactStatus.State.ENCRYPTED;
        } else if (store.hasHandshake(key, EngineStore.INCOMING)) {
            state = ContactStatus.State.REQUEST_FROM_THEM;
        } else if (store.hasHandshake(key, EngineStore.OUTGOING) || provisional(key) != null) {
            state = ContactStatus.State.WAITING_FOR_THEM;
        } else if (own != null) {
            //  Known before, relationship gone.
            state = ContactStatus.State.NEEDS_RECONNECT;
        } else {
            state = ContactStatus.State.NOT_ENCRYPTED;
        }
        // The run of plain texts only matters while encrypted; other states report zero.
        int plainStreak = state == ContactStatus.State.ENCRYPTED ? store.plainStreak(key) : 0;
        byte[] pendingInit = null;
        try {
            // Read separately from the state above, so a waiting request is reported even when a
            // session exists.
            pendingInit = store.handshake(key, EngineStore.INCOMING);
        } catch (Exception e) {
            platform.log.warn("Could not read a waiting request", e);
        }
        //  A waiting request that carries another identity than the one we pinned.
        boolean newIdentity = pendingInit != null && own != null
                && !Arrays.equals(Handshake.initIdentity(pendingInit), own.identityKey);

        // The code flags of the in-person setup feed the "they started" flag below: a code
        // received while we sent none.
        InPerson inPerson = inPerson(address);
        //  The number the waiting request is meant for.
        String meantFor = pendingInit == null ? null : Handshake.toNumber(Handshake.initTo(pendingInit));

        // meantFor pairs with forUs: TRUE when the waiting request names one of our numbers, FALSE
        // when it names another, null when we know none of ours or it names no number.
        return new ContactStatus(state, verified, keyChanged, plainStreak, pendingInit != null,
                newIdentity, own != null, platform.policy.allowSmsExchange(), safetyNumber, other,
                inPerson.codeReceived && !inPerson.codeSent, timer(key),
                meantFor, meantFor == null ? null : forUs(meantFor),
                refusedAnswerFor(key),
                firstOwn(), continuing(key));
    }

    /**
     * The first own number the platform knows, or null when it knows none.
     */
    private String firstOwn() {
        List<String> own = platform.numbers.own();
        return own.isEmpty() ? null : own.get(0);
    }

    /**
     * Null when the bytes name no number; otherwise whether that number is ours.
     */
    private Boolean meantForUs(byte[] to) {
        String number = Handshake.toNumber(to);
        return number == null ? null : forUs(number);
    }

    //  Whether the number is one of this phone's own; null when we know none of them.
    private Boolean forUs(String to) {
        // An empty list means the phone's numbers are unknown, so null rather than false: callers
        // treat only FALSE as "meant for someone else".
        List<String> own = platform.numbers.own();
        if (own.isEmpty()) return null;
        // A match either by the platform's own comparison or by NumberMatch on our normalized
        // number counts.
        for (String o : own) {
            if (platform.numbers.same(o, to) || NumberMatch.same(platform.numbers.normalize(o), to)) return true;
        }
        return false;
    }

    //  Recent tries of unknown encrypted texts, per number and ("") for all together.
    private final Map<String, ArrayDeque<Long>> tries = new ConcurrentHashMap<>();

    /**
     * A confirmed other number sends with the contact's session (see sendingSession) and appears
     * in numbersOf.
     */
    public void confirmOtherNumber(String address) {
        setOtherNumber(address, OtherNumber.State.CONFIRMED);
    }

    /**
     * A declined number still decrypts with the contact's session when a message arrives, and that
     * moves it back to unconfirmed.
     */
    public void declineOtherNumber(String address) {
        setOtherNumber(address, OtherNumber.State.DECLINED);
    }

    /**
     * Drops the other-number record; later texts from it are treated as from an unknown number
     * again.
     */
    public void forgetOtherNumber(String address) {
        synchronized (lock) {
            store.deleteOtherNumber(keyFor(address));
        }
    }

    /**
     * The contact's own address first, then each confirmed other number once. An address that is
     * neither a contact nor a confirmed other number gives just its own key; for example, for B
     * confirmed under A the result starts [A, B].
     */
    public List<String> numbersOf(String address) {
        String key = keyFor(address);
        String contact = key;
        if (store.contact(key) == null) {
            OtherNumber other = store.otherNumber(key);
            // Unconfirmed and declined other numbers are not counted as the contact's.
            if (other == null || other.state != OtherNumber.State.CONFIRMED) return List.of(key);
            contact = other.contact;
        }
        List<String> out = new ArrayList<>();
        out.add(contact);
        // Other numbers are listed by the contact they belong to, so this finds the contact's full
        // set.
        for (OtherNumber o : store.otherNumbers(contact)) {
            if (o.state == OtherNumber.State.CONFIRMED && !out.contains(o.address)) out.add(o.address);
        }
        return out;
    }

    /**
     * The other numbers recorded under this address as their contact.
     */
    public List<OtherNumber> otherNumbers(String address) {
        return store.otherNumbers(keyFor(address));
    }

    /**
     * Changes only the state and keeps the contact and last-seen time; does nothing when the
     * address is not another number.
     */
    private void setOtherNumber(String address, OtherNumber.State state) {
        String key = keyFor(address);
        synchronized (lock) {
            OtherNumber o = store.otherNumber(key);
            if (o != null) store.putOtherNumber(key, o.contact, state, o.lastSeen);
        }
    }

    /**
     * The key whose session encrypts for this chat: its own, or the contact's when it is a
     * confirmed other number whose contact has a session. Null is what makes sends fall back to
     * plain SMS.
     */
    private String sendingSession(String key) {
        if (store.hasSession(key)) return key;
        OtherNumber o = store.otherNumber(key);
        return o != null && o.confirmed() && store.hasSession(o.contact) ? o.contact : null;
    }

    //  Every send advances the ratchet, so the session is stored in the same transaction.
    private byte[] encryptFor(String key, byte[] plain) throws Exception {
        return encryptWith(sendingSession(key), plain);
    }

    private byte[] encryptWith(String session, byte[] plain) throws Exception {
        // Returns null when there is no session, which callers take as "no session"; a session
        // listed but not loadable throws instead, so it is treated as a failed send and never as
        // plain text.
        return atomically(() -> {
            if (session == null) return null;
            Session s = store.session(session);
            if (s == null) throw new IllegalStateException("Session could not be loaded");
            // The same associated data is used by decrypt, so only sealed frames made this way
            // open.
            byte[] encrypted = s.encrypt(plain, Frames.SEALED_AAD);
            store.putSession(session, s);
            // Our first message finishes a shared setup.
            if (store.hasHandshake(session, EngineStore.FINISH_BY_MESSAGE))
                store.deleteHandshake(session, EngineStore.FINISH_BY_MESSAGE);
            return encrypted;
        });
    }

    /**
     * A sliding one-hour window per number and for all numbers together; a try is recorded only
     * when both queues have room. An entry exactly an hour old counts as expired. Example: five
     * tries from one number in forty minutes refuse the sixth until the first is an hour old.
     */
    private boolean mayTry(String key) {
        long now = platform.clock.now();
        synchronized (tries) {
            ArrayDeque<Long> mine = tries.computeIfAbsent(key, k -> new ArrayDeque<>());
            ArrayDeque<Long> all = tries.computeIfAbsent("", k -> new ArrayDeque<>());
            while (!mine.isEmpty() && mine.peekFirst() <= now - HOUR_MS) mine.pollFirst();
            while (!all.isEmpty() && all.peekFirst() <= now - HOUR_MS) all.pollFirst();
            // Refused tries are not recorded, so a flood does not push the window further out.
            if (mine.size() >= MAX_TRIES_PER_NUMBER_PER_HOUR || all.size() >= MAX_TRIES_PER_HOUR) return false;
            mine.addLast(now);
            all.addLast(now);
            // Queues of other numbers that are empty or whose newest try is an hour old are
            // dropped, so the map does not grow with every number seen; the shared queue stays.
            tries.values().removeIf(q -> q != all && (q.isEmpty() || q.peekLast() <= now - HOUR_MS));
            return true;
        }
    }

    /**
     * Tries, in order: the address's own session; a provisional session waiting for their first
     * message; the session of the contact this number belongs to; and, with none of those, every
     * contact's session. A payload that opens is remembered by digest so a duplicate is recognised
     * later.
     */
    private byte[] decryptIncoming(String address, byte[] payload) throws Exception {
        return atomically(() -> {
            long now = platform.clock.now();
            // The address's own session comes first; a provisional one is only tried when there is
            // none.
            String key = store.hasSession(address) ? address : null;
            if (key == null) {
                // A shared setup waits for their first message to open with the provisional session.
                byte[] first = openProvisional(address, payload);
                if (first != null) {
                    store.rememberDecrypted(digest(payload), now);
                    return first;
                }
            }
            // Only looked up when the address has no session of its own.
            OtherNumber other = key == null ? store.otherNumber(address) : null;
            if (other != null) key = other.contact;

            byte[] plain;
            if (key != null) {
                Session s = store.session(key);
                // A listed session that can't be loaded gives no plaintext rather than trying
                // other sessions.
                if (s == null) return null;
                try {
                    // With a known session a failure stops here; other sessions are tried only for
                    // senders with no session.
                    plain = decrypt(s, payload);
                } catch (GeneralSecurityException | RuntimeException e) {
                    platform.log.warn("Could not decrypt a message", e);
                    return null;
                }
                // Decrypting advances the session, so it is stored again within the same
                // transaction.
                store.putSession(key, s);
                if (other == null) {
                    // A readable encrypted message ends any run of plain texts.
                    store.setPlainStreak(address, 0);
                } else {
                    // A declined number that still decrypts with the contact's session goes back
                    // to unconfirmed; a confirmed one stays confirmed, and its last-seen time
                    // moves to now.
                    OtherNumber.State state = other.state == OtherNumber.State.DECLINED
                            ? OtherNumber.State.UNCONFIRMED : other.state;
                    store.putOtherNumber(address, other.contact, state, now);
                }
            } else {
                // Only here is the rate limit of mayTry applied.
                plain = tryEverySession(address, payload, now);
                if (plain == null) return null;
            }
            // The digest is recorded for every path that opened, so alreadyDecrypted can tell a
            // repeat.
            store.rememberDecrypted(digest(payload), now);
            return plain;
        });
    }

    /**
     * Opens a sealed payload with the given session; this mutates the session, so callers store it
     * afterwards.
     */
    private static byte[] decrypt(Session s, byte[] payload) throws GeneralSecurityException {
        return s.decrypt(payload, Frames.SEALED_AAD);
    }

    // The contact with the most recent update goes first.
    private byte[] tryEverySession(String address, byte[] payload, long now) throws Exception {
        // Too short to be a sealed message.
        if (payload.length < 52) return null;

        List<StoredContact> contacts = new ArrayList<>(store.allContacts());
        // The sender's own contact is skipped, as are contacts without a session.
        contacts.removeIf(c -> c.address.equals(address) || !store.hasSession(c.address));
        if (contacts.isEmpty()) return null;
        // Tries are counted only when there are candidate sessions, so texts in an engine with no
        // sessions do not use up the budget.
        if (!mayTry(address)) {
            platform.log.warn("Too many unknown encrypted texts: not trying this one", null);
            return null;
        }
        contacts.sort((a, b) -> Long.compare(b.updatedAt, a.updatedAt));

        for (StoredContact c : contacts) {
            Session s = store.session(c.address);
            // A session that can't be loaded is skipped and the next contact is tried.
            if (s == null) continue;
            byte[] plain;
            try {
                plain = decrypt(s, payload);
            } catch (GeneralSecurityException | RuntimeException e) {
                continue;
            }
            store.putSession(c.address, s);
            // The first contact whose session opens it claims the number as an unconfirmed other
            // number, so later texts from it use that contact's session directly.
            store.putOtherNumber(address, c.address, OtherNumber.State.UNCONFIRMED, now);
            platform.log.info("Encrypted text from a contact's other number");
            return plain;
        }
        return null;
    }

    /**
     * SHA-256 of the payload, used as the key for remembering opened payloads and setup requests;
     * every Java platform must provide SHA-256, so the catch only wraps a case that should not
     * occur.
     */
    private static byte[] digest(byte[] payload) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(payload);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True for a payload that opened before, by its digest.
     */
    private boolean alreadyDecrypted(byte[] payload) {
        return store.wasDecrypted(digest(payload));
    }

    //  How a message was received, and what happened while storing it.
    private static final class Receipt {
        /**
         * True for frames from receiveLocal and receivePasted; opened treats a frame that doesn't
         * open on this path as dropped, and their text counts are not marked.
         */
        final boolean heard;
        /**
         * Set for disguised texts; their content is opened unpadded and their rows are marked
         * disguised.
         */
        final boolean disguised;
        /**
         * Set for pasted frames; their rows are marked shared.
         */
        final boolean pasted;
        /**
         * The row of the "disguised texts" notice for this message, or -1 when none was made.
         */
        long line = -1L;
        /**
         * How many texts the disguised message came in; zero leaves the text count unmarked.
         */
        int disguisedTexts;

        Receipt(boolean heard, boolean disguised, boolean pasted) {
            this.heard = heard;
            this.disguised = disguised;
            this.pasted = pasted;
        }

        //  Events wait until the transaction is through; rows go again if it fails.
        final List<Runnable> events = new ArrayList<>();
        /**
         * Each row id added through incomingRow; after commit they get text counts or the shared
         * mark, and after a failure they are deleted.
         */
        final List<Long> rows = new ArrayList<>();
    }

    /**
     * Set only while receiveEncrypted holds the lock, so tell and incomingRow know a receive is in
     * progress on this thread.
     */
    private final ThreadLocal<Receipt> receipt = new ThreadLocal<>();
    /**
     * Caps both the candidate joins of a multipart message that are tried and the number of items
     * one several-content may hold.
     */
    static final int MAX_JOINS = 16;
    /**
     * Row sentinels returned by the item functions beside real row ids: no row made, item needs a
     * newer version, item unreadable.
     */
    private static final long NO_ROW = -1L;
    private static final long NEWER = -2L;
    private static final long UNREADABLE = -3L;

    /**
     * While a receive is in progress on this thread the event waits in the receipt until the
     * transaction commits; otherwise it runs at once.
     */
    private void tell(Runnable event) {
        Receipt r = receipt.get();
        if (r != null) {
            r.events.add(event);
        } else {
            event.run();
        }
    }

    /**
     * A negative id means the row could not be added, and it is not recorded for cleanup.
     */
    private long incomingRow(String address, long sentAt) {
        long id = platform.messages.addEncryptedIncoming(address, sentAt);
        Receipt r = receipt.get();
        if (r != null && id >= 0) r.rows.add(id);
        return id;
    }

    /**
     * Raised after the rows of a failed receive have been deleted, with the original failure as
     * cause.
     */
    public static final class NotStored extends RuntimeException {
        NotStored(Throwable cause) {
            super("A received message couldn't be stored", cause);
        }
    }

    /**
     * Shorter forms default heard, disguised and pasted to false and build the Receipt.
     */
    private boolean receiveEncrypted(String key, String address, Frames.Frame frame, long sentAt, int major) {
        return receiveEncrypted(key, address, frame, sentAt, major, false);
    }

    private boolean receiveEncrypted(String key, String address, Frames.Frame frame, long sentAt, int major,
            boolean heard) {
        return receiveEncrypted(key, address, frame, sentAt, major, heard, false);
    }

    private boolean receiveEncrypted(String key, String address, Frames.Frame frame, long sentAt, int major,
            boolean heard, boolean disguised) {
        return receiveEncrypted(key, address, frame, sentAt, major, heard, disguised, false);
    }

    private boolean receiveEncrypted(String key, String address, Frames.Frame frame, long sentAt, int major,
            boolean heard, boolean disguised, boolean pasted) {
        return receiveEncrypted(key, address, frame, sentAt, major, new Receipt(heard, disguised, pasted));
    }

    /**
     * Runs the receive under the lock with the receipt installed: storing happens in one
     * transaction, then text counts are marked, and deferred events run only after the lock is
     * released in afterReceiving.
     */
    private boolean receiveEncrypted(String key, String address, Frames.Frame frame, long sentAt, int major,
            Receipt r) {
        Boolean handled;
        synchronized (lock) {
            receipt.set(r);
            try {
                handled = atomically(() -> {
                    Boolean done = receiveInside(key, address, frame, sentAt, major, r);
                    // Pasted rows are marked shared inside the transaction; the disguised notice
                    // row is excluded.
                    if (r.pasted) {
                        for (long id : r.rows) {
                            if (id != r.line) store.markShared(id);
                        }
                    }
                    return done;
                });
                // A disguised message counts the texts given by the caller, a multipart one its
                // total pieces, anything else one text. Example: each new row of a three-piece
                // message is marked as three texts.
                int texts = r.disguised ? r.disguisedTexts : frame.multipart ? frame.total : 1;
                // Local and pasted frames never went by SMS, so their rows get no text count.
                if (!r.heard && !r.pasted && texts > 0) {
                    for (long id : r.rows) {
                        if (id != r.line) markTexts(id, texts);
                    }
                }
            } catch (Exception e) {
                platform.log.error("Could not store a received message", e);
                // Each row is deleted separately so one failure does not stop the others.
                for (long id : r.rows) {
                    try {
                        platform.messages.delete(id);
                    } catch (Exception e2) {
                        platform.log.warn("Could not remove the row again", e2);
                    }
                }
                throw new NotStored(e);
            } finally {
                // Removed even on failure, so a later call on this thread does not defer its
                // events into a dead receipt.
                receipt.remove();
            }
        }
        // Events, including those of a failed-over multipart piece, run here outside the lock.
        return afterReceiving(key, frame, r, handled);
    }

    /**
     * Returns null while a multipart message still lacks pieces, otherwise whether the frame was
     * handled.
     */
    private Boolean receiveInside(String key, String address, Frames.Frame frame, long sentAt, int major, Receipt r)
            throws Exception {
        if (!frame.multipart) {
            // A disguised single frame gets its notice row first, dated just before the message,
            // unless one was shown in the last hour.
            long line = r.disguised ? disguisedLineRow(key, address, sentAt, r) : NO_ROW;
            r.line = line;
            boolean opened = opened(key, address, frame, Collections.singletonList(frame.payload), sentAt, major);
            // Stored only when opening added a row beyond the notice; with a notice row present at
            // least two rows are needed.
            boolean stored = opened && r.rows.size() > (line >= 0 ? 1 : 0);
            if (line >= 0) disguisedLine(line, stored, r);
            if (r.disguised && stored) {
                for (long id : r.rows) {
                    if (id != line) store.markDisguised(id);
                }
                long now = platform.clock.now();
                // The time is noted only after commit, so a failed receive does not suppress the
                // next notice.
                r.events.add(() -> lastDisguised.put(key, now));
            }
            return opened;
        }
        // The store returns the candidate payloads of a complete message, or null while pieces are
        // missing.
        List<List<byte[]>> versions = store.addChunk(key, frame);
        if (versions == null) return null;
        // Up to MAX_JOINS ways of joining the pieces are tried, in the order Partial.joins gives
        // them.
        return opened(key, address, frame, Partial.joins(versions, MAX_JOINS), sentAt, major);
    }

    /**
     * Runs deferred events, then, while the multipart message is still incomplete, runs
     * maintenance now and schedules it again three and a half minutes later, just past the
     * three-minute wait before asking for pieces. An incomplete message counts as handled, and so
     * does any multipart frame.
     */
    private boolean afterReceiving(String key, Frames.Frame frame, Receipt r, Boolean handled) {
        for (Runnable event : r.events) event.run();
        if (frame.multipart && store.partialShape(key, frame.messageId) != null) {
            maintenance();
            platform.scheduler.scheduleMaintenance(3 * 60_000 + 30_000);
        }
        if (handled == null) return true;
        return handled || frame.multipart;
    }

    private boolean opened(String key, String address, Frames.Frame frame, List<byte[]> payloads, long sentAt,
            int major) throws Exception {
        // For chats we have a relation with, every candidate join is tried; for unknown senders
        // only the first, since each try there costs a session search.
        boolean ours = store.hasSession(key) || store.otherNumber(key) != null || provisional(key) != null;
        byte[] plain = null;
        for (int i = 0; i < (ours ? payloads.size() : 1) && plain == null; i++) {
            plain = decryptIncoming(key, payloads.get(i));
        }
        // Nothing opened. In order: a repeat of something opened before is dropped; a frame heard
        // locally is dropped; a multipart message of a chat with a relation is kept for its pieces
        // to be asked for again, unless the chat was restored recently and has no session; a
        // recently restored chat gets a "from before your restore" row; anything else an
        // unreadable row.
        if (plain == null) {
            for (byte[] tried : payloads) {
                if (alreadyDecrypted(tried)) {
                    if (frame.multipart) store.forgetPartial(key, frame.messageId);
                    return true;
                }
            }
            if (receipt.get().heard) {
                platform.log.info("A frame heard by sound didn't open: dropped");
                return true;
            }
            // With a recent restore and no session, pieces asked for again would still not open,
            // so the message is given up.
            if (frame.multipart && hasRelation(key) && (!restoredRecently(key) || store.hasSession(key))) {
                platform.log.info("Message doesn't open: kept, its pieces will be asked for again");
                return true;
            }
            if (frame.multipart) store.forgetPartial(key, frame.messageId);
            if (restoredRecently(key)) {
                long id = incomingRow(address, sentAt);
                store.putBody(id, BEFORE_RESTORE_LINE);
                store.putAttachment(id, Attachment.notice());
                return true;
            }
            platform.messages.addUnreadableIncoming(address, sentAt);
            return true;
        }
        // The partial is forgotten before the content is stored, so the pieces don't linger if
        // storing later throws.
        if (frame.multipart) store.forgetPartial(key, frame.messageId);
        // Only after a successful decrypt does the frame's major version count as genuine.
        noteMajor(address, major);
        return sealedIn(key, address, plain, sentAt);
    }

    /**
     * Disguised content carries no padding; a content that does not parse gives an unreadable row
     * and counts as handled.
     */
    private boolean sealedIn(String key, String address, byte[] plain, long sentAt) throws Exception {
        Sealed.Content content;
        try {
            Receipt r = receipt.get();
            content = r != null && r.disguised ? Sealed.openUnpadded(plain) : Sealed.open(plain);
        } catch (IllegalArgumentException e) {
            platform.messages.addUnreadableIncoming(address, sentAt);
            return true;
        }
        // Kinds not listed here, including compressed texts and timers, go through the attachment
        // path.
        switch (content.kind) {
            case Sealed.TEXT:
                return textIn(address, content.data, sentAt);
            case Sealed.KIND_VOICE:
                return voiceIn(address, content.data, sentAt);
            case Sealed.KIND_REQUEST:
                return requestIn(key, address, content.data);
            case Sealed.KIND_SEVERAL:
                return severalIn(key, address, content.data, sentAt);
            default:
                return attachmentIn(key, address, content.attachmentBytes(), sentAt);
        }
    }

    /**
     * Several items in one message. Reply references and reactions are taken in, version notes
     * read, and the rest stored as rows; items this version can't show are kept with the first row
     * shown, or with a placeholder row when nothing showed.
     */
    private boolean severalIn(String key, String address, byte[] data, long sentAt) throws Exception {
        Several.Parsed parsed;
        try {
            parsed = Several.parse(data);
        } catch (IllegalArgumentException e) {
            platform.messages.addUnreadableIncoming(address, sentAt);
            return true;
        }
        // The whole list is in a newer format, so it all waits in a placeholder row.
        if (parsed.newer) {
            noteOtherVersion(address);
            keptRow(address, sentAt, data);
            return true;
        }
        //  Items this version doesn't know, kept for after an update.
        List<Several.Item> kept = new ArrayList<>();
        long first = NO_ROW;
        long firstText = NO_ROW;
        byte[] ref = null;
        for (Several.Item item : parsed.items) {
            // Only a reference of exactly the reference length is taken as a reply; anything else
            // is handled as an ordinary item.
            if (item.kind == Sealed.KIND_REPLY && item.data.length == Reply.REF_BYTES) {
                ref = item.data;
                continue;
            }
            if (item.kind == Sealed.KIND_REACTIONS) {
                if (!reactionsIn(key, item.data)) platform.log.info("Reactions that didn't read: left out");
                continue;
            }
            if (item.kind == Sealed.KIND_VERSION) {
                versionIn(address, item.data);
                continue;
            }
            long row = itemRow(key, address, item, sentAt, true);
            // Items marked skippable are dropped when unknown rather than kept.
            if (row == NEWER && item.skippable) {
                platform.log.info("An extra this version doesn't know: left out");
                continue;
            }
            if (row == NEWER) {
                kept.add(item);
                continue;
            }
            if (row == UNREADABLE) {
                platform.log.info("An item of a message didn't read: left out");
                continue;
            }
            if (row >= 0) {
                if (first < 0) first = row;
                // Both text kinds count, so a compressed first text also gets the reply marker.
                if (firstText < 0 && (item.kind == Several.TEXT || item.kind == Sealed.KIND_TEXT)) firstText = row;
            }
        }
        // The reply marker goes on the first text row; a reply whose text didn't store gets no
        // marker.
        if (ref != null && firstText >= 0) store.putAttachment(firstText, Reply.marker(ref));
        if (kept.isEmpty()) return true;
        noteOtherVersion(address);
        // Flag byte 0: the kept items belong to a real row, which stays when they later show.
        if (first >= 0) {
            store.putKeptItems(first, keptBlob(false, Several.data(kept)));
        } else {
            keptRow(address, sentAt, Several.data(kept));
        }
        return true;
    }

    /**
     * Returns the new row id, NO_ROW, NEWER or UNREADABLE; tellIt false stores without raising
     * events, as retries of kept items do.
     */
    private long itemRow(String key, String address, Several.Item item, long sentAt, boolean tellIt) throws Exception {
        switch (item.kind) {
            case Several.TEXT:
                return textRow(address, sentAt, item.text(), tellIt);
            case Sealed.KIND_VOICE:
                return voiceRow(address, item.data, sentAt, tellIt);
            default:
                return showAttachment(key, address, item.kindAndData(), sentAt, tellIt);
        }
    }

    //  A row that only says the message needs a newer version; the items wait with it.
    private void keptRow(String address, long sentAt, byte[] items) throws Exception {
        // Row, body and kept items are written together so a placeholder never exists without its
        // items.
        atomically(() -> {
            long id = incomingRow(address, sentAt);
            if (id >= 0) {
                store.putBody(id,
                        "This message needs a newer version of Hibbem. It's kept here and appears after you update.");
                store.putKeptItems(id, keptBlob(true, items));
            }
            return id;
        });
        // The event fires with the same sentence, deferred while a receive is in progress.
        tell(() -> platform.events.messageReceived(address,
                "This message needs a newer version of Hibbem. It's kept here and appears after you update."));
    }

    //  The first byte says whether the row is only a placeholder.
    private static byte[] keptBlob(boolean placeholder, byte[] items) {
        byte[] out = new byte[1 + items.length];
        out[0] = (byte) (placeholder ? 1 : 0);
        System.arraycopy(items, 0, out, 1, items.length);
        return out;
    }

    /**
     * A sealed request for pieces; one under four bytes is ignored but still counts as handled.
     * The resend is started after commit, counting one text per piece asked for.
     */
    private boolean requestIn(String key, String address, byte[] request) {
        if (request.length < 4) return true;
        tell(() -> automatic(key, address, AUTO_RESEND_SEALED, request, Frames.resendIndexes(request).size()));
        return true;
    }

    /**
     * The body is decoded as UTF-8 and the message always counts as handled.
     */
    private boolean textIn(String address, byte[] plain, long sentAt) throws Exception {
        textRow(address, sentAt, new String(plain, StandardCharsets.UTF_8), true);
        return true;
    }

    /**
     * Any negative row id comes back as NO_ROW, so callers see -1 for "not stored".
     */
    private long textRow(String address, long sentAt, String text, boolean tellIt) throws Exception {
        long id = storeIncoming(address, sentAt, text, null, null);
        if (tellIt) tell(() -> platform.events.messageReceived(address, text));
        return Math.max(id, NO_ROW);
    }

    private long storeIncoming(String address, long sentAt, String text, byte[] voice, byte[] attachment)
            throws Exception {
        // Row and columns are written together, and only when the row was created.
        long id = atomically(() -> {
            long row = incomingRow(address, sentAt);
            if (row >= 0) {
                store.putBody(row, text);
                if (voice != null) store.putVoice(row, voice);
                if (attachment != null) store.putAttachment(row, attachment);
            }
            return row;
        });
        // A new row may fall under a disappearing timer, so the next sweep runs in full.
        timersDirty = true;
        return id;
    }

    public boolean send(String address, String text) {
        return send(address, text, null);
    }

    /**
     * Returns false only when sending to short codes is blocked; every send outcome counts as
     * true, including the plain-SMS fallback when there is no session.
     */
    public boolean send(String address, String text, LocalTransport local) {
        if (!maySend(address)) {
            platform.log.info("Not sending to a short code: blocked by the settings");
            return false;
        }
        String key = keyFor(address);
        // Compressed form when policy allows and compression gives a result; otherwise plain text
        // content.
        Attachment packed = platform.policy.compressTexts() ? Attachment.compressedText(text) : null;
        byte[] content = packed != null ? packed.serialize() : Sealed.textContent(text);
        return sent(address, text,
                sendEncrypted(address, key, content, () -> outgoingRow(address, text, null, null), local));
    }

    /**
     * Refuses texts whose disguised ciphertext would exceed the limit, before anything is stored.
     */
    public boolean sendDisguised(String address, String text) {
        if (!maySend(address)) {
            platform.log.info("Not sending to a short code: blocked by the settings");
            return false;
        }
        byte[] content = Disguise.textContent(text, platform.policy.compressTexts());
        if (Disguise.ciphertextBytes(content.length) > Disguise.MAX_CIPHERTEXT) return false;
        return sent(address, text,
                sendEncrypted(address, keyFor(address), content, () -> outgoingRow(address, text, null, null), null,
                        false, true));
    }

    //  The texts of an encrypted message, for sending through another app; null if it can't be made.
    public List<String> sendShared(String address, String text, boolean disguised) {
        if (!maySend(address)) return null;
        String key = keyFor(address);
        if (sendingSession(key) == null) return null;
        List<String> texts = new ArrayList<>();
        Sent outcome;
        if (disguised) {
            byte[] content = Disguise.textContent(text, platform.policy.compressTexts());
            if (Disguise.ciphertextBytes(content.length) > Disguise.MAX_CIPHERTEXT) return null;
            outcome = sendEncrypted(address, key, content, () -> outgoingRow(address, text, null, null), null, false,
                    true, texts);
        } else {
            Attachment packed = platform.policy.compressTexts() ? Attachment.compressedText(text) : null;
            byte[] content = packed != null ? packed.serialize() : Sealed.textContent(text);
            outcome = sendEncrypted(address, key, content, () -> outgoingRow(address, text, null, null), null, false,
                    false, texts);
        }
        return outcome == Sent.SENT ? texts : null;
    }

    /**
     * NO_SESSION sends the text as plain SMS, FAILED stores a failed encrypted row, and every
     * outcome returns true.
     */
    private boolean sent(String address, String text, Sent outcome) {
        switch (outcome) {
            case NO_SESSION:
                // No session: the text goes as plain SMS.
                platform.radio.sendPlain(address, text);
                timersDirty = true;
                return true;
            case FAILED:
                // The row must still go somewhere, or the text just disappears.
                logWithText(() -> platform.messages.addFailedEncryptedOutgoing(address), text, null);
                return true;
            default:
                return true;
        }
    }

    /** The outcome of an encrypted send. */
    private enum Sent { SENT, NO_SESSION, FAILED }

    /**
     * A message row for an outgoing message.
     *
     * <p>Returns the id, or -1 if it could not be saved.
     */
    private interface OutgoingRow {
        /**
         * Runs inside the send's transaction, after encryption and before the reactions are marked
         * sent.
         */
        long add() throws Exception;
    }

    // Thrown from a row to stop the send and roll back; without a stack trace.
    private static final class SendNothing extends RuntimeException {
        /**
         * Thrown by sendTimer when its change no longer applies; sendEncrypted turns it into
         * FAILED.
         */
        SendNothing() { super(null, null, false, false); }
    }

    /**
     * The kept bytes become the row's attachment column, such as a reply marker or a secret's
     * spent marker.
     */
    private long outgoingRow(String address, String text, byte[] voiceNote, byte[] kept) throws Exception {
        long id = platform.messages.addEncryptedOutgoing(address);
        if (id >= 0) {
            store.putBody(id, text);
            if (voiceNote != null) store.putVoice(id, voiceNote);
            if (kept != null) store.putAttachment(id, kept);
        }
        return id;
    }

    /**
     * Shorter forms default local, reactionsOnly, disguised and the share list to none.
     */
    private Sent sendEncrypted(String address, String key, byte[] content, OutgoingRow outgoing,
                               LocalTransport local) {
        return sendEncrypted(address, key, content, outgoing, local, false, false);
    }

    private Sent sendEncrypted(String address, String key, byte[] content, OutgoingRow outgoing,
                               LocalTransport local, boolean reactionsOnly) {
        return sendEncrypted(address, key, content, outgoing, local, reactionsOnly, false, null);
    }

    private Sent sendEncrypted(String address, String key, byte[] content, OutgoingRow outgoing,
                               LocalTransport local, boolean reactionsOnly, boolean disguised) {
        return sendEncrypted(address, key, content, outgoing, local, reactionsOnly, disguised, null);
    }

    /**
     * Builds the full content (a riding move, riding reactions, our version when free), pads or
     * leaves it unpadded, then encrypts and stores the row in one transaction; after that the
     * texts are returned for sharing, sent disguised, delivered locally, or sent by SMS. A null
     * ciphertext means no session.
     */
    private Sent sendEncrypted(String address, String key, byte[] content, OutgoingRow outgoing,
                               LocalTransport local, boolean reactionsOnly, boolean disguised, List<String> share) {
        // Every frame made here is of the sealed type.
        int type = Frames.TYPE_SEALED;
        // A one-element holder the transaction can fill, since the lambda can't assign a local; it
        // is cleared first so only one result remains.
        List<List<String>> hidden = new ArrayList<>(1);
        byte[] versioned;
        byte[] ciphertext;
        long id;
        synchronized (lock) {
            // A waiting move rides along when it costs no extra text.
            WaitingMove riding = !disguised && !reactionsOnly ? ridingMove(key, content) : null;
            if (riding != null) content = withMove(content, riding.text());
            List<Reactions.Reaction> waiting;
            byte[] full;
            try {
                // Disguised sends carry no reactions; a reactions-only send takes all waiting
                // ones; others take only those that add no text.
                waiting = disguised ? List.of() : reactionsOnly ? waitingReactions(key) : ridingReactions(key, content);
                // A reactions-only message holds just the reactions item.
                full = reactionsOnly ? Several.content(List.of(reactionsItem(waiting)))
                        : waiting.isEmpty() ? content : withReactions(content, waiting);
            } catch (Exception e) {
                // The message must get through even if the reactions can't be read; they stay waiting.
                platform.log.warn("Could not read the reactions waiting: the message goes without them", e);
                waiting = List.of();
                full = content;
            }
            // Nothing to send, so no encryption happens and the ratchet stays where it is.
            if (reactionsOnly && waiting.isEmpty()) return Sent.FAILED;
            // Disguised texts never carry the version item.
            versioned = disguised ? null : withVersion(key, full);
            if (versioned != null) full = versioned;
            // Disguised texts go unpadded, since their length limit is checked on the unpadded
            // content.
            byte[] data = disguised ? Sealed.unpadded(full) : Sealed.pad(full);
            List<Reactions.Reaction> reactions = waiting;
            try {
                // Holder for the row id from inside the transaction.
                long[] logged = new long[1];
                // Encryption, the riding move's own row and its removal, the outgoing row, its
                // marks and the reactions' sent state are all done in one store transaction.
                ciphertext = atomically(() -> {
                    byte[] c = encryptFor(key, data);
                    // No session: nothing is stored and the caller sends plain.
                    if (c == null) return null;
                    if (disguised) {
                        hidden.clear();
                        hidden.add(Disguise.hide(c, random));
                    }
                    if (riding != null) {
                        alongRow(address, riding.text());
                        store.deleteWaitingMove(key, riding.kind());
                    }
                    logged[0] = outgoing.add();
                    if (disguised && logged[0] >= 0) store.markDisguised(logged[0]);
                    if (share != null && logged[0] >= 0) store.markShared(logged[0]);
                    // Only reactions still unchanged since they were read stop waiting.
                    reactionsGone(key, reactions);
                    return c;
                });
                id = logged[0];
            } catch (SendNothing e) {
                return Sent.FAILED;
            } catch (Exception e) {
                // Must not be mistaken for "no session yet" and sent out unencrypted.
                platform.log.error("Encryption failed; not sending", e);
                return Sent.FAILED;
            }
        }
        // Reached only when the transaction returned no ciphertext.
        if (ciphertext == null) return Sent.NO_SESSION;
        // Recorded after success only, so a failed send doesn't use up the day's version.
        if (versioned != null) versionSent.put(key, platform.clock.now());
        timersDirty = true;
        // Shared texts go through another app: they are returned, not sent, and not saved for
        // resends.
        if (share != null) {
            share.addAll(disguised ? hidden.get(0) : Frames.encode(type, ciphertext, random).parts);
            platform.messages.shared(id);
            return Sent.SENT;
        }
        if (disguised) {
            markTexts(id, hidden.get(0).size());
            platform.radio.sendFrames(address, hidden.get(0), id, type, false);
            return Sent.SENT;
        }
        // Frames that carry a message id are saved so their pieces can be resent.
        Frames.Encoded encoded = Frames.encode(type, ciphertext, random);
        if (encoded.messageId >= 0) store.saveSentFrames(key, encoded.messageId, encoded.parts);
        // Frames go locally as far as they can; the rest by SMS, if allowed.
        if (local != null) {
            int sent = 0;
            // Delivers in order and stops at the first piece that doesn't go; sent is how many
            // went. Example: four pieces with the third failing leave pieces three and four for
            // SMS.
            for (int total = encoded.parts.size(); sent < total
                    && deliverLocally(local, address, encoded.parts.get(sent), sent, total); sent++) {
            }
            if (sent == encoded.parts.size()) {
                platform.messages.deliveredLocally(id);
                return Sent.SENT;
            }
            List<String> left = encoded.parts.subList(sent, encoded.parts.size());
            // When the platform holds the rest back, the message is marked held and still counts
            // as sent.
            if (!smsAfterAll(local, address, id, left)) {
                platform.messages.heldBack(id);
                return Sent.SENT;
            }
            markTexts(id, left.size());
            platform.radio.sendFrames(address, new ArrayList<>(left), id, type, false);
            return Sent.SENT;
        }
        markTexts(id, encoded.parts.size());
        platform.radio.sendFrames(address, encoded.parts, id, type, false);
        return Sent.SENT;
    }

    /**
     * Negative row ids are skipped; a failure only costs the count, not the send.
     */
    private void markTexts(long row, int count) {
        if (row < 0) return;
        try {
            store.markTexts(row, count);
        } catch (Exception e) {
            platform.log.warn("Could not note how many texts a message took", e);
        }
    }

    /**
     * A failure of the platform's choice falls back to SMS, so the pieces are not lost.
     */
    private boolean smsAfterAll(LocalTransport local, String address, long messageId, List<String> parts) {
        try {
            return local.smsAfterAll(address, messageId, List.copyOf(parts));
        } catch (RuntimeException e) {
            platform.log.warn("Could not hold frames back; sending them by SMS", e);
            return true;
        }
    }

    /**
     * Sends one held frame. With a local transport it must be delivered there; without one it goes
     * by SMS when it parses and sending to the address is allowed. Returns whether it went.
     */
    public boolean sendHeld(String address, long messageId, String frame, LocalTransport local) {
        Frames.Frame parsed = Frames.parse(frame);
        if (local != null) {
            boolean multi = parsed != null && parsed.multipart;
            if (!deliverLocally(local, address, frame,
                    multi ? parsed.index : 0, multi ? parsed.total : 1)) {
                return false;
            }
            // Only a multipart message counts as delivered once the last piece is
            // through; a single frame ends it.
            if (!multi || parsed.index + 1 == parsed.total) {
                platform.messages.deliveredLocally(messageId);
            }
            return true;
        }
        if (parsed != null && maySend(address)) {
            platform.radio.sendFrames(address, List.of(frame), messageId, parsed.type, false);
            return true;
        }
        return false;
    }

    /**
     * A single frame is delivered as piece 0 of 1.
     */
    private boolean deliverLocally(LocalTransport local, String address, String frame) {
        return deliverLocally(local, address, frame, 0, 1);
    }

    /**
     * Any runtime failure of the transport counts as not delivered.
     */
    private boolean deliverLocally(LocalTransport local, String address, String frame, int index, int total) {
        try {
            return local.deliver(address, frame, index, total);
        } catch (RuntimeException e) {
            // Treated as "not delivered".
            platform.log.warn("Local delivery failed", e);
            return false;
        }
    }

    /**
     * Takes a sealed frame from a local transport. A piece is always reported as taken, unless its
     * type or total disagrees with the message already waiting; a single frame only when its
     * payload has now been opened.
     */
    public boolean receiveLocal(String address, String frame) {
        Frames.Frame parsed = Frames.parse(frame);
        if (parsed == null || parsed.type != Frames.TYPE_SEALED) return false;
        String key = keyFor(address);
        if (parsed.multipart) {
            int[] oldShape = store.partialShape(key, parsed.messageId);
            // The stored shape is the waiting message's type and total pieces.
            if (oldShape != null && (oldShape[0] != parsed.type || oldShape[1] != parsed.total)) return false;
            platform.log.info("Part heard: " + (parsed.index + 1) + "/" + parsed.total);
            receiveEncrypted(key, address, parsed, platform.clock.now(), Frames.major(frame), true);
            return true;
        }
        platform.log.info("Frame heard: type " + parsed.type);
        receiveEncrypted(key, address, parsed, platform.clock.now(), Frames.major(frame), true);
        return alreadyDecrypted(parsed.payload);
    }

    //  What is still arriving for this chat.
    public List<Arriving> arriving(String address) {
        // Chats without a relation only show setup pieces, so stray pieces from unknown numbers
        // are hidden.
        String key = keyFor(address);
        if (hasRelation(key)) return store.arriving(key);
        // Without a relation only setup pieces count.
        List<Arriving> setups = new ArrayList<>();
        for (Arriving a : store.arriving(key)) {
            if (a.kind == Arriving.Kind.SETUP) setups.add(a);
        }
        return setups;
    }

    //  Ask for the missing pieces again, now.
    public void askAgain(String address) {
        if (!maySend(address)) return;
        String key = keyFor(address);
        for (Partial p : store.waiting(key)) {
            sendRequest(key, address, Frames.resendRequest(p.messageId, p.missing), false);
            store.markResendRequested(key, p.messageId);
        }
    }

    /**
     * Drops this chat's waiting state in the store.
     */
    public void stopWaiting(String address) {
        store.stopWaiting(keyFor(address));
    }

    public boolean sendVoice(String address, VoiceNote note) {
        return sendVoice(address, note, null);
    }

    /**
     * The row keeps the note's label as body and the serialized note as its voice column.
     */
    public boolean sendVoice(String address, VoiceNote note, LocalTransport local) {
        if (!maySend(address)) return false;
        byte[] data = note.serialize();
        return sendEncrypted(address, keyFor(address), Sealed.content(Sealed.KIND_VOICE, data),
                () -> outgoingRow(address, note.label(), data, null), local) == Sent.SENT;
    }

    /**
     * An unreadable voice note is taken to be from a newer version and kept for later.
     */
    private boolean voiceIn(String address, byte[] plain, long sentAt) throws Exception {
        if (voiceRow(address, plain, sentAt, true) == NEWER) {
            noteOtherVersion(address);
            logKept(address, sentAt, plain, null);
        }
        return true;
    }

    /**
     * A note that doesn't parse returns NEWER; otherwise the row id, or NO_ROW when no row was
     * made.
     */
    private long voiceRow(String address, byte[] plain, long sentAt, boolean tellIt) throws Exception {
        VoiceNote note;
        try {
            note = VoiceNote.parse(plain);
        } catch (IllegalArgumentException e) {
            return NEWER;
        }
        long id = storeIncoming(address, sentAt, note.label(), plain, null);
        if (tellIt) tell(() -> platform.events.messageReceived(address, note.label()));
        return Math.max(id, NO_ROW);
    }

    public boolean sendAttachment(String address, Attachment attachment) {
        return sendAttachment(address, attachment, null);
    }

    public boolean sendAttachment(String address, Attachment attachment, LocalTransport local) {
        return sendAttachment(address, attachment, attachment.label(), attachment.serialize(), local);
    }

    public boolean sendSecret(String address, Secret secret) {
        return sendSecret(address, secret, null);
    }

    public boolean sendSecret(String address, Secret secret, LocalTransport local) {
        // Our own row keeps only a label and a spent marker, not the secret itself.
        return sendAttachment(address, new Attachment(Attachment.KIND_SECRET, secret.serialize()),
                Secret.sentLabel(secret.label), Secret.SPENT, local);
    }

    //  The secret's content goes; the row keeps only a line.
    public void secretGone(long id, String line, long at) throws Exception {
        // Both columns change together, so the row never shows the line with the secret still in
        // it.
        atomically(() -> {
            store.putAttachment(id, Secret.spentAt(at));
            store.putBody(id, line);
            return null;
        });
    }

    /**
     * Refused before anything is stored when the content would take more than 255 texts.
     */
    private boolean sendAttachment(String address, Attachment attachment, String label,
                                   byte[] keptBytes, LocalTransport local) {
        if (!maySend(address)) return false;
        byte[] data = attachment.serialize();
        if (Frames.sealedSmsCount(data.length) > 255) return false;
        return sendEncrypted(address, keyFor(address), data,
                () -> outgoingRow(address, label, null, keptBytes), local) == Sent.SENT;
    }

    public boolean sendDrawing(String address, Drawing drawing) {
        return sendDrawing(address, drawing, null);
    }

    public boolean sendDrawing(String address, Drawing drawing, LocalTransport local) {
        return sendAttachment(address, new Attachment(Attachment.KIND_DRAWING, drawing.serialize()), local);
    }

    public boolean sendSong(String address, Song song) {
        return sendSong(address, song, null);
    }

    public boolean sendSong(String address, Song song, LocalTransport local) {
        return sendAttachment(address, new Attachment(Attachment.KIND_SONG, song.serialize()), local);
    }

    /**
     * Unreadable attachments get an unreadable row; newer ones are kept for after an update.
     */
    private boolean attachmentIn(String key, String address, byte[] plain, long sentAt) throws Exception {
        long row = showAttachment(key, address, plain, sentAt, true);
        if (row == UNREADABLE) {
            platform.messages.addUnreadableIncoming(address, sentAt);
        } else if (row == NEWER) {
            noteOtherVersion(address);
            logKept(address, sentAt, null, plain);
        }
        return true;
    }

    /**
     * Timer messages make their own row in onTimer and return NO_ROW; compressed texts become text
     * rows; a label equal to the newer-version sentence means the kind is unknown here and gives
     * NEWER; lists also raise a list event.
     */
    private long showAttachment(String key, String address, byte[] plain, long sentAt, boolean tellIt)
            throws Exception {
        Attachment attachment;
        try {
            attachment = Attachment.parse(plain);
        } catch (IllegalArgumentException e) {
            return UNREADABLE;
        }
        Disappearing.Message timer = attachment.timer();
        if (timer != null) {
            onTimer(key, address, timer, plain, sentAt);
            return NO_ROW;
        }
        if (attachment.textModelKnown()) {
            String text = attachment.text();
            // A compressed text with an unknown model reads as null and counts as unreadable.
            return text == null ? UNREADABLE : textRow(address, sentAt, text, tellIt);
        }
        String label = attachment.label();
        if ("This message needs a newer version of Hibbem. It's kept here and appears after you update.".equals(label)) {
            return NEWER;
        }
        long id = storeIncoming(address, sentAt, label, null, plain);
        if (tellIt) tell(() -> platform.events.messageReceived(address, label));
        if (attachment.kind == Attachment.KIND_LIST) tell(() -> platform.events.listReceived(address, attachment.data));
        return Math.max(id, NO_ROW);
    }

    /**
     * Requires a session, so a list is never sent as plain text; our row keeps the whole
     * serialized list.
     */
    public boolean sendList(String address, byte[] listText, LocalTransport local) {
        if (!maySend(address)) return false;
        String key = keyFor(address);
        if (sendingSession(key) == null) return false;
        Attachment attachment = new Attachment(Attachment.KIND_LIST, listText);
        byte[] data = attachment.serialize();
        if (Frames.sealedSmsCount(data.length) > 255) return false;
        return sendEncrypted(address, key, data,
                () -> outgoingRow(address, attachment.label(), null, data), local) == Sent.SENT;
    }

    /** A reply: the reference to the quoted message, then the text. */
    public boolean sendReply(String address, String text, byte[] ref, LocalTransport local) {
        if (!maySend(address)) return false;
        String key = keyFor(address);
        if (sendingSession(key) == null) return false;
        return sendEncrypted(address, key, replyContent(text, ref),
                () -> outgoingRow(address, text, null, Reply.marker(ref)), local) == Sent.SENT;
    }

    /** The content of a reply: the reference first, then the text. */
    static byte[] replyContent(String text, byte[] ref) {
        return Several.content(List.of(
                new Several.Item(Sealed.KIND_REPLY, ref), textItem(text)));
    }

    /** The text as an item, compressed when that makes it smaller. */
    static Several.Item textItem(String text) {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        if (plain.length > 0 && plain.length <= TextCompression.MAX_BYTES) {
            TextModel model = TextModel.one();
            byte[] packed = TextCompression.compress(model, text);
            if (1 + packed.length < plain.length) {
                byte[] data = new byte[packed.length + 1];
                data[0] = (byte) model.number;
                System.arraycopy(packed, 0, data, 1, packed.length);
                return new Several.Item(Sealed.KIND_TEXT, data);
            }
        }
        return new Several.Item(Several.TEXT, plain);
    }

    /** The move, then the text. */
    static byte[] moveContent(String move, String text) {
        // The move is an item of its own, so the receiver stores it as a separate row.
        return Several.content(List.of(textItem(move), textItem(text)));
    }

    /**
     * Null when the content already holds the most items allowed.
     */
    static byte[] withMove(byte[] content, String move) {
        return withItem(content, textItem(move));
    }

    /** Whether the text costs no more texts than the move alone when sent with it. */
    public static boolean fitsWithMove(String move, String text, boolean compress) {
        return text.isEmpty() || Sealed.smsCount(moveContent(move, text)) <= smsCount(move, compress);
    }

    /** How many more characters fit after the text while it still fits with the move. */
    public static int charsLeftWithMove(String move, String text, boolean compress) {
        if (!fitsWithMove(move, text, compress)) return 0;
        // An empty text still needs something to measure with.
        String sample = text.isEmpty() ? "Nice move, " : text;
        int[] sampleChars = sample.codePoints().toArray();
        int fits = 0, over = 8;
        while (over < 1024 && fitsWithMove(move, text + extended("", sampleChars, over), compress)) {
            fits = over;
            over *= 2;
        }
        while (over - fits > 1) {
            int mid = (fits + over) >>> 1;
            if (fitsWithMove(move, text + extended("", sampleChars, mid), compress)) {
                fits = mid;
            } else {
                over = mid;
            }
        }
        return fits;
    }

    /** A text sent together with a move. */
    public boolean sendMoveWith(String address, String move, String text, LocalTransport local) {
        if (!maySend(address) || !fitsWithMove(move, text, platform.policy.compressTexts()))
            return false;
        String key = keyFor(address);
        if (sendingSession(key) == null) return false;
        return sendEncrypted(address, key, moveContent(move, text),
                () -> {
                    alongRow(address, move);
                    return outgoingRow(address, text, null, null);
                }, local) == Sent.SENT;
    }

    /** Store a move for later, so that it can go along with a next text. */
    public boolean waitMove(String address, int kind, String line) throws Exception {
        String key = keyFor(address);
        if (sendingSession(key) == null) return false;
        store.putWaitingMove(key, kind, line, platform.clock.now());
        return true;
    }

    /**
     * An empty list when the moves can't be read.
     */
    public List<WaitingMove> waitingMoves(String address) {
        try {
            return store.waitingMoves(keyFor(address));
        } catch (Exception e) {
            platform.log.warn("Could not read the waiting moves", e);
            return List.of();
        }
    }

    /** Send a waiting move on its own. */
    public boolean sendWaitingMove(String address, int kind, LocalTransport local) {
        String key = keyFor(address);
        WaitingMove move = null;
        for (WaitingMove m : waitingMoves(address)) if (m.kind() == kind) move = m;
        if (move == null) return false;
        store.deleteWaitingMove(key, kind);
        if (send(address, move.text(), local)) return true;
        // It did not leave: keep it waiting.
        try {
            store.putWaitingMove(key, kind, move.text(), move.at());
        } catch (Exception e) {
            platform.log.warn("Could not keep the waiting move", e);
        }
        return false;
    }

    /** The first waiting move that fits with this content without costing an extra text. */
    private WaitingMove ridingMove(String key, byte[] content) {
        if (content == null || content.length == 0
                || content[0] == Sealed.KIND_REQUEST || content[0] == Sealed.KIND_SEVERAL) return null;
        List<WaitingMove> waiting;
        try {
            waiting = store.waitingMoves(key);
        } catch (Exception e) {
            platform.log.warn("Could not read the waiting moves: the message goes without them", e);
            return null;
        }
        int beforeRiding = Sealed.smsCount(content);
        for (WaitingMove m : waiting) {
            byte[] next = withMove(content, m.text());
            if (next != null && Sealed.smsCount(next) <= beforeRiding) return m;
        }
        return null;
    }

    /**
     * A separate outgoing row for the move, with the move as its body.
     */
    private void alongRow(String address, String move) throws Exception {
        long row = platform.messages.addEncryptedAlong(address);
        if (row >= 0) store.putBody(row, move);
    }

    /** The first waiting move that can go along with "text" at no extra cost. */
    public static WaitingMove movesWith(List<WaitingMove> waiting, String text, boolean compress) {
        if (waiting.isEmpty() || text.isEmpty()) return null;
        Attachment packed = compress ? Attachment.compressedText(text) : null;
        byte[] content = packed != null ? packed.serialize() : Sealed.textContent(text);
        int beforeRiding = Sealed.smsCount(content);
        for (WaitingMove m : waiting) {
            byte[] next = withMove(content, m.text());
            if (next != null && Sealed.smsCount(next) <= beforeRiding) return m;
        }
        return null;
    }

    /** The emoji of the waiting reactions that can go along with "text" at no extra cost. */
    public static List<String> ridingWith(List<Reactions.Reaction> waiting, String text, boolean compress,
                                          byte[] replyRef) {
        if (waiting.isEmpty() || text.isEmpty()) return List.of();
        byte[] content;
        if (replyRef != null) {
            content = replyContent(text, replyRef);
        } else {
            Attachment packed = compress ? Attachment.compressedText(text) : null;
            content = packed != null ? packed.serialize() : Sealed.textContent(text);
        }
        List<String> ride = new ArrayList<>();
        for (Reactions.Reaction r : riding(waiting, content)) {
            if (!r.emoji.isEmpty()) ride.add(r.emoji);
        }
        return ride;
    }

    /**
     * An empty list when the reactions can't be read.
     */
    public List<Reactions.Reaction> waitingReactionsFor(String address) {
        try {
            return waitingReactions(keyFor(address));
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * Text count of the given text sent as a reply, measured with a reference of the right length.
     */
    public static int replySmsCount(String text) {
        return Sealed.smsCount(replyContent(text, new byte[Reply.REF_BYTES]));
    }

    /** An empty emoji removes our own reaction; a new one replaces the old. */
    public void react(String address, byte[] ref, String emoji) throws Exception {
        new Reactions.Reaction(ref, emoji);
        // Stored as ours and waiting, so it rides along with the next message or goes with
        // sendReactions.
        store.putReaction(keyFor(address), ref, true, emoji, true, platform.clock.now());
        platform.events.messagesChanged();
    }

    public List<Reactions.Stored> reactions(String address) {
        try {
            return store.reactions(keyFor(address));
        } catch (Exception e) {
            platform.log.warn("Could not read the reactions", e);
            return List.of();
        }
    }

    /** Send the waiting reactions on their own. */
    public boolean sendReactions(String address, LocalTransport local) {
        if (!maySend(address)) return false;
        String key = keyFor(address);
        if (sendingSession(key) == null) return false;
        boolean sent = sendEncrypted(address, key, null, () -> -1L, local, true) == Sent.SENT;
        if (sent) platform.events.messagesChanged();
        return sent;
    }

    /**
     * Their reactions: an empty emoji removes their reaction on that message, any other stores it.
     * False when the data doesn't parse.
     */
    private boolean reactionsIn(String key, byte[] data) throws Exception {
        List<Reactions.Reaction> reactions;
        try {
            reactions = Reactions.parse(data);
        } catch (IllegalArgumentException e) {
            return false;
        }
        long now = platform.clock.now();
        for (Reactions.Reaction r : reactions) {
            if (r.emoji.isEmpty()) {
                store.deleteReaction(key, r.ref, false);
                continue;
            }
            store.putReaction(key, r.ref, false, r.emoji, false, now);
        }
        tell(() -> platform.events.messagesChanged());
        return true;
    }

    /**
     * Our reactions still waiting, oldest first, so the oldest ride along first.
     */
    private List<Reactions.Reaction> waitingReactions(String key) throws Exception {
        List<Reactions.Stored> stored = new ArrayList<>(store.reactions(key));
        stored.sort(Comparator.comparingLong(s -> s.at));
        List<Reactions.Reaction> out = new ArrayList<>();
        for (Reactions.Stored s : stored) {
            if (s.mine && s.waiting) out.add(new Reactions.Reaction(s.ref, s.emoji));
        }
        return out;
    }

    /**
     * Requests never carry reactions.
     */
    private List<Reactions.Reaction> ridingReactions(String key, byte[] content) throws Exception {
        if (content == null || content.length == 0 || content[0] == Sealed.KIND_REQUEST) return List.of();
        return riding(waitingReactions(key), content);
    }

    /** The longest run of waiting reactions that fits with the content without an extra text. */
    static List<Reactions.Reaction> riding(List<Reactions.Reaction> waiting, byte[] content) {
        if (waiting.isEmpty() || content.length == 0 || content[0] == Sealed.KIND_REQUEST) return List.of();
        int texts = Sealed.smsCount(content);
        List<Reactions.Reaction> out = new ArrayList<>();
        for (Reactions.Reaction r : waiting) {
            out.add(r);
            byte[] with = withReactions(content, out);
            if (with == null || Sealed.smsCount(with) > texts) {
                out.remove(out.size() - 1);
                break;
            }
        }
        return out;
    }

    private static Several.Item reactionsItem(List<Reactions.Reaction> reactions) {
        return new Several.Item(Sealed.KIND_REACTIONS, Reactions.data(reactions));
    }

    static byte[] withReactions(byte[] content, List<Reactions.Reaction> reactions) {
        return withItem(content, reactionsItem(reactions));
    }

    //  When our version last went along, per chat, and which newer versions were already told.
    private final Map<String, Long> versionSent = new ConcurrentHashMap<>();
    /**
     * Keys of platform and build already reported, so each newer build is told once while this
     * engine runs.
     */
    private final Set<String> versionsTold = ConcurrentHashMap.newKeySet();

    //  Our app version rides along at most once a day, and only when it costs no extra text.
    private byte[] withVersion(String key, byte[] content) {
        AppVersion ours = platform.policy.appVersion();
        if (ours == null || content == null || content.length == 0 || content[0] == Sealed.KIND_REQUEST) return null;
        Long last = versionSent.get(key);
        if (last != null && platform.clock.now() - last < DAY_MS) return null;
        return withVersion(content, ours);
    }

    /**
     * The version item is marked skippable, so receivers that don't know it leave it out instead
     * of keeping the message.
     */
    static byte[] withVersion(byte[] content, AppVersion version) {
        byte[] with = withItem(content, new Several.Item(Sealed.KIND_VERSION, version.serialize(), true));
        return with != null && Sealed.smsCount(with) <= Sealed.smsCount(content) ? with : null;
    }

    /**
     * Only a version newer than ours is reported, once per platform and build.
     */
    private void versionIn(String address, byte[] data) {
        AppVersion theirs = AppVersion.parse(data);
        if (theirs != null && theirs.newerThan(platform.policy.appVersion())) {
            if (!versionsTold.add(theirs.platform + ":" + theirs.build)) return;
            tell(() -> platform.events.newerVersion(address, theirs));
        }
    }

    //  The content as several items, with the new item first; null if there are too many.
    static byte[] withItem(byte[] content, Several.Item item) {
        // The new item goes first. An existing several-content is unpacked unless it is newer or
        // already full; content whose first byte is past the last known kind is kept whole as a
        // text item; a plain text drops its kind byte; any other kind becomes an item of that
        // kind.
        List<Several.Item> items = new ArrayList<>();
        items.add(item);
        int first = content[0] & 0xff;
        if (first == Sealed.KIND_SEVERAL) {
            Several.Parsed parsed = Several.parse(Arrays.copyOfRange(content, 1, content.length));
            // Full at MAX_JOINS items, since the new item would exceed the cap.
            if (parsed.newer || parsed.items.size() >= MAX_JOINS) return null;
            items.addAll(parsed.items);
        } else if (first > Sealed.LAST_KIND) {
            items.add(new Several.Item(Several.TEXT, content));
        } else if (first == Sealed.TEXT) {
            items.add(new Several.Item(Several.TEXT, Arrays.copyOfRange(content, 1, content.length)));
        } else {
            items.add(new Several.Item(first, Arrays.copyOfRange(content, 1, content.length)));
        }
        return Several.content(items);
    }

    //  Reactions that went along stop waiting, unless they were changed in the meantime.
    private void reactionsGone(String key, List<Reactions.Reaction> going) throws Exception {
        // Matches on ref and emoji against the stored reactions that are ours and waiting; a
        // removal that went is deleted, any other stays stored and stops waiting.
        if (going.isEmpty()) return;
        long now = platform.clock.now();
        List<Reactions.Stored> stored = store.reactions(key);
        for (Reactions.Reaction r : going) {
            boolean unchanged = stored.stream()
                    .anyMatch(s -> s.mine && s.waiting && Arrays.equals(s.ref, r.ref) && s.emoji.equals(r.emoji));
            if (!unchanged) continue;
            if (r.emoji.isEmpty()) {
                store.deleteReaction(key, r.ref, true);
                continue;
            }
            store.putReaction(key, r.ref, true, r.emoji, false, now);
        }
    }

    /**
     * Set whenever rows or timers change, so the next sweep runs before nextExpiry.
     */
    private volatile boolean timersDirty = true;
    /**
     * When the earliest known message expires; sweeps before it with nothing dirty return at once.
     */
    private volatile long nextExpiry = Long.MAX_VALUE;
    /**
     * Guards sweeps only, so sweeping never waits on the main lock.
     */
    private final Object sweepLock = new Object();

    /**
     * Current seconds from the latest timer change, and our and their newest open proposals; NONE
     * when there is neither a timer nor a proposal.
     */
    private Disappearing.Chat timer(String key) {
        long seconds = Disappearing.secondsAt(store.timerChanges(key), Long.MAX_VALUE);
        Disappearing.Proposal ours = open(store.timerProposals(key, 0));
        Disappearing.Proposal theirs = open(store.timerProposals(key, 1));
        if (seconds == 0 && ours == null && theirs == null) return Disappearing.Chat.NONE;
        return new Disappearing.Chat(seconds, ours == null ? null : Long.valueOf(ours.seconds),
                theirs == null ? null : Long.valueOf(theirs.seconds));
    }

    //  The newest proposal still open.
    private static Disappearing.Proposal open(List<Disappearing.Proposal> proposals) {
        // Proposals are scanned from the end, so the last open one in the list is returned.
        for (int i = proposals.size() - 1; i >= 0; i--) {
            if (proposals.get(i).state == Disappearing.Proposal.OPEN) return proposals.get(i);
        }
        return null;
    }

    private static Disappearing.Proposal byId(List<Disappearing.Proposal> proposals, int requestId) {
        for (Disappearing.Proposal proposal : proposals) {
            if (proposal.requestId == requestId) return proposal;
        }
        return null;
    }

    /**
     * The change closes our previous open proposal and stores the new one as open, inside the
     * send's transaction.
     */
    public boolean proposeTimer(String address, long seconds) {
        String key = keyFor(address);
        int id = random.nextInt();
        return sendTimer(address, key, Disappearing.propose(id, seconds), Disappearing.proposedByUs(seconds), () -> {
            Disappearing.Proposal old = open(store.timerProposals(key, 0));
            if (old != null) store.putTimerProposal(key, 0, old.with(Disappearing.Proposal.CLOSED));
            store.putTimerProposal(key, 0, new Disappearing.Proposal(id, seconds, platform.clock.now(), Disappearing.Proposal.OPEN));
            return true;
        });
    }

    public boolean acceptTimer(String address) {
        String key = keyFor(address);
        Disappearing.Proposal theirs;
        synchronized (lock) {
            // Read under the lock only to get the id; the change re-reads it inside the send.
            theirs = open(store.timerProposals(key, 1));
        }
        if (theirs == null) return false;
        return sendTimer(address, key, Disappearing.answer(theirs.requestId), Disappearing.nowOn(theirs.seconds),
                () -> {
                    // Still open with the same id: marked answered and the timer applied.
                    // Otherwise nothing is sent.
                    Disappearing.Proposal still = open(store.timerProposals(key, 1));
                    if (still != null && still.requestId == theirs.requestId) {
                        store.putTimerProposal(key, 1, still.with(Disappearing.Proposal.ANSWERED));
                        applyTimer(key, still.seconds);
                        return true;
                    }
                    return false;
                });
    }

    /**
     * Local only: their proposal closes and nothing is sent.
     */
    public void declineTimer(String address) {
        String key = keyFor(address);
        synchronized (lock) {
            Disappearing.Proposal theirs = open(store.timerProposals(key, 1));
            if (theirs != null) store.putTimerProposal(key, 1, theirs.with(Disappearing.Proposal.CLOSED));
        }
    }

    public boolean withdrawTimer(String address) {
        String key = keyFor(address);
        Disappearing.Proposal ours;
        synchronized (lock) {
            ours = open(store.timerProposals(key, 0));
        }
        if (ours == null) return false;
        // Only an open proposal of ours is withdrawn; one answered meanwhile makes the send stop.
        return sendTimer(address, key, Disappearing.withdraw(ours.requestId), "\u23f1 You withdrew your request.",
                () -> {
                    Disappearing.Proposal still = byId(store.timerProposals(key, 0), ours.requestId);
                    if (still != null && still.state == Disappearing.Proposal.OPEN) {
                        store.putTimerProposal(key, 0, still.with(Disappearing.Proposal.WITHDRAWN));
                        return true;
                    }
                    return false;
                });
    }

    //  The change runs in the send's transaction; when it no longer applies nothing is sent.
    private boolean sendTimer(String address, String key, Disappearing.Message message, String line,
                              EngineStore.Work<Boolean, Exception> change) {
        if (!maySend(address)) return false;
        // Our own row keeps the message without its time.
        byte[] data = new Attachment(Attachment.KIND_TIMER, message.serialize()).serialize();
        // The sealed copy carries the send time in seconds, which lets the receiver tell a late
        // proposal.
        byte[] sealed = new Attachment(Attachment.KIND_TIMER, message.at(nowSeconds()).serialize()).serialize();
        boolean sent = sendEncrypted(address, key, sealed, () -> {
            if (!change.run()) throw new SendNothing();
            long id = outgoingRow(address, line, null, data);
            // Timer rows are marked exempt from the disappearing timer.
            if (id >= 0) store.putTimerMark(id, platform.messages.dateOf(id), Disappearing.EXEMPT);
            return id;
        }, null) == Sent.SENT;
        if (sent) platform.events.messagesChanged();
        return sent;
    }

    /**
     * Recorded as a change at now; the sweep takes it into account on its next run.
     */
    private void applyTimer(String key, long seconds) {
        store.addTimerChange(key, platform.clock.now(), seconds);
        timersDirty = true;
    }

    /**
     * The timer handling and its row go in one transaction; with no change there is no row and no
     * event.
     */
    private void onTimer(String key, String address, Disappearing.Message m, byte[] plain, long sentAt)
            throws Exception {
        String line = atomically(() -> {
            String l = handleTimer(key, m, sentAt);
            if (l == null) return null;
            long id = incomingRow(address, sentAt);
            if (id >= 0) {
                store.putBody(id, l);
                store.putAttachment(id, plain);
                store.putTimerMark(id, platform.messages.dateOf(id), Disappearing.EXEMPT);
            }
            return l;
        });
        if (line != null) tell(() -> platform.events.messageReceived(address, line));
    }

    //  The line to show for a timer message, or null when nothing changes.
    private String handleTimer(String key, Disappearing.Message m, long sentAt) {
        long now = platform.clock.now();
        List<Disappearing.Proposal> theirs = store.timerProposals(key, 1);
        switch (m.op) {
            case Disappearing.OP_PROPOSE: {
                // A proposal id seen before is a repeat and ignored.
                if (byId(theirs, m.requestId) != null) return null;
                Disappearing.Proposal old = open(theirs);
                if (old != null) store.putTimerProposal(key, 1, old.with(Disappearing.Proposal.CLOSED));
                // Their time is in seconds; without one the SMS send time is used. Example: a time
                // of 1,700,000 seconds becomes 1,700,000,000 ms.
                long made = m.time != Disappearing.NO_TIME ? m.time * 1000L : sentAt;
                // A proposal older than a day arrives already closed.
                boolean late = now - made > DAY_MS;
                store.putTimerProposal(key, 1, new Disappearing.Proposal(m.requestId, m.seconds, now,
                        late ? Disappearing.Proposal.CLOSED : Disappearing.Proposal.OPEN));
                return late ? Disappearing.proposedByThemEarlier(m.seconds, made)
                        : Disappearing.proposedByThem(m.seconds);
            }
            case Disappearing.OP_ANSWER: {
                Disappearing.Proposal ours = byId(store.timerProposals(key, 0), m.requestId);
                // An answer to a proposal we closed or withdrew still applies the timer, with its
                // own line.
                if (ours != null && ours.state != Disappearing.Proposal.ANSWERED) {
                    boolean wasOpen = ours.state == Disappearing.Proposal.OPEN;
                    store.putTimerProposal(key, 0, ours.with(Disappearing.Proposal.ANSWERED));
                    applyTimer(key, ours.seconds);
                    return wasOpen ? Disappearing.nowOn(ours.seconds) : Disappearing.nowOnAfterAll(ours.seconds);
                }
                return null;
            }
            case Disappearing.OP_WITHDRAW: {
                Disappearing.Proposal proposal = byId(theirs, m.requestId);
                // A withdrawal of a proposal already answered or withdrawn changes nothing.
                if (proposal != null && proposal.state != Disappearing.Proposal.ANSWERED
                        && proposal.state != Disappearing.Proposal.WITHDRAWN) {
                    store.putTimerProposal(key, 1, proposal.with(Disappearing.Proposal.WITHDRAWN));
                    return "\u23f1 They withdrew their request.";
                }
                return null;
            }
            default:
                return null;
        }
    }

    /**
     * Whether a timer was on for messages of that date.
     */
    public boolean disappears(String address, long date) {
        return Disappearing.secondsAt(store.timerChanges(keyFor(address)), date) > 0;
    }

    /**
     * Ids of entries whose expiry has passed; entries with no timer at their date, or with no
     * expiry yet, are left out.
     */
    public Set<Long> expired(String address, List<Platform.Entry> entries) {
        List<long[]> changes = store.timerChanges(keyFor(address));
        if (changes.isEmpty()) return Set.of();
        long now = platform.clock.now();
        Set<Long> out = new HashSet<>();
        for (Platform.Entry e : entries) {
            if (Disappearing.secondsAt(changes, e.date) == 0) continue;
            long at = Disappearing.expiresAt(changes, e.date, e.outgoing, store.timerMark(e.id, e.date));
            if (at >= 0 && at <= now) out.add(e.id);
        }
        return out;
    }

    //  Incoming disappearing messages start their timer when read.
    public void read(String address, List<Platform.Entry> entries) {
        // Only incoming entries with a timer and no read mark yet get one, set to now.
        String key = keyFor(address);
        List<long[]> changes = store.timerChanges(key);
        if (changes.isEmpty()) return;
        long now = platform.clock.now();
        boolean marked = false;
        synchronized (lock) {
            for (Platform.Entry e : entries) {
                if (!e.outgoing && Disappearing.secondsAt(changes, e.date) != 0
                        && store.timerMark(e.id, e.date) == null) {
                    store.putTimerMark(e.id, e.date, now);
                    marked = true;
                }
            }
        }
        if (marked) {
            timersDirty = true;
            sweepTimers();
        }
    }

    /**
     * Serialised by the sweep lock, so a scheduled sweep and a read do not delete the same rows
     * twice.
     */
    public int sweepTimers() {
        synchronized (sweepLock) {
            return sweep();
        }
    }

    //  Deletes the expired messages and schedules the next sweep.
    private int sweep() {
        long now = platform.clock.now();
        // Nothing changed and nothing due: the sweep does no work.
        if (!timersDirty && now < nextExpiry) return 0;
        timersDirty = false;
        int deleted = 0;
        long next = Long.MAX_VALUE;
        for (String key : store.timerChats()) {
            List<long[]> changes = store.timerChanges(key);
            boolean ever = false;
            // Chats whose timer was never on are skipped without reading their messages.
            for (long[] c : changes) ever |= c[1] > 0;
            if (!ever) continue;
            for (Platform.Entry e : platform.messages.chat(key)) {
                if (Disappearing.secondsAt(changes, e.date) == 0) continue;
                long at = Disappearing.expiresAt(changes, e.date, e.outgoing, store.timerMark(e.id, e.date));
                // A negative expiry means the message is not counting down yet.
                if (at < 0) continue;
                if (at <= now) {
                    try {
                        platform.messages.delete(e.id);
                        store.deleteTimerMark(e.id);
                        deleted++;
                    } catch (RuntimeException ex) {
                        platform.log.warn("Could not delete a disappearing message", ex);
                        // A failed deletion keeps the sweep dirty so the next call tries again.
                        timersDirty = true;
                    }
                    continue;
                }
                next = Math.min(next, at);
            }
        }
        nextExpiry = next;
        // Scheduled half a second after the next expiry and at least a second away. Example: the
        // next expiry 10 s away schedules 10.5 s.
        if (next != Long.MAX_VALUE) platform.scheduler.scheduleTimers(Math.max(1000L, next - now + 500L));
        if (deleted > 0) {
            platform.log.info("Disappearing messages: " + deleted + " deleted");
            platform.events.messagesChanged();
        }
        return deleted;
    }

    /**
     * Like keptRow but for a single voice note or attachment, and marked so retryKept looks at it
     * again.
     */
    private void logKept(String address, long sentAt, byte[] voice, byte[] attachment) throws Exception {
        atomically(() -> {
            long id = incomingRow(address, sentAt);
            if (id >= 0) {
                store.putBody(id,
                        "This message needs a newer version of Hibbem. It's kept here and appears after you update.");
                if (voice != null) store.putVoice(id, voice);
                if (attachment != null) store.putAttachment(id, attachment);
                store.keepForNewer(id);
            }
            return id;
        });
        tell(() -> platform.events.messageReceived(address,
                "This message needs a newer version of Hibbem. It's kept here and appears after you update."));
    }

    //  Tries again to show messages kept for a newer version.
    public int retryKept() {
        int changed = 0;
        // Kept items take one path; otherwise the voice column and the attachment are tried for a
        // label.
        for (long id : store.keptForNewer()) {
            try {
                byte[] kept = store.keptItems(id);
                byte[] whole = kept == null ? store.attachment(id) : null;
                // A kept row whose attachment is itself a several-content is retried item by item,
                // as a placeholder.
                if (whole != null && whole.length > 0 && (whole[0] & 0xff) == Sealed.KIND_SEVERAL) {
                    kept = keptBlob(true, Arrays.copyOfRange(whole, 1, whole.length));
                }
                if (kept != null) {
                    if (retryItems(id, kept)) changed++;
                    continue;
                }
                String label = null;
                boolean gone = true;
                byte[] voice = store.voice(id);
                if (voice != null) {
                    gone = false;
                    try {
                        // A note that parses now gives its label.
                        label = VoiceNote.parse(voice).label();
                    } catch (IllegalArgumentException e) {
                        // Still unreadable: it stays kept.
                    }
                }
                byte[] attachment = store.attachment(id);
                if (attachment != null) {
                    gone = false;
                    // A label other than the newer-version sentence means the attachment can now
                    // be shown.
                    String attachmentLabel = Attachment.parse(attachment).label();
                    if (!"This message needs a newer version of Hibbem. It's kept here and appears after you update."
                            .equals(attachmentLabel)) {
                        label = attachmentLabel;
                    }
                }
                if (label != null) {
                    String text = label;
                    atomically(() -> {
                        store.putBody(id, text);
                        store.doneWithNewer(id);
                        return null;
                    });
                    changed++;
                    continue;
                }
                // Nothing left to retry on this row, so it is no longer tracked.
                if (gone) store.doneWithNewer(id);
            } catch (Exception e) {
                platform.log.warn("Could not retry a kept message", e);
            }
        }
        if (changed > 0) platform.events.messagesChanged();
        return changed;
    }

    /**
     * Re-stores kept items without raising events. Reply references attach to this row only when
     * it is a real row without an attachment yet; items still unknown stay kept with the same
     * flag; when all items show the tracking ends. Returns whether anything showed.
     */
    private boolean retryItems(long id, byte[] kept) throws Exception {
        boolean placeholder = kept[0] == 1;
        Several.Parsed parsed;
        try {
            parsed = Several.parse(Arrays.copyOfRange(kept, 1, kept.length));
        } catch (IllegalArgumentException e) {
            // Items that don't parse are dropped.
            store.putKeptItems(id, null);
            store.doneWithNewer(id);
            return false;
        }
        // Still a newer format: nothing changes.
        if (parsed.newer) return false;
        String address = platform.messages.addressOf(id);
        if (address == null) return false;
        long date = platform.messages.dateOf(id);
        // Without a date on the row the items are dated now.
        long sentAt = date > 0 ? date : platform.clock.now();
        String key = keyFor(address);
        List<Several.Item> still = new ArrayList<>();
        boolean shown = atomically(() -> {
            boolean any = false;
            for (Several.Item item : parsed.items) {
                if (item.kind == Sealed.KIND_REPLY && item.data.length == Reply.REF_BYTES) {
                    if (!placeholder && store.attachment(id) == null) {
                        store.putAttachment(id, Reply.marker(item.data));
                    }
                    any = true;
                    continue;
                }
                if (item.kind == Sealed.KIND_REACTIONS) {
                    any |= reactionsIn(key, item.data);
                    continue;
                }
                long row = itemRow(key, address, item, sentAt, false);
                if (row == NEWER) {
                    still.add(item);
                    continue;
                }
                if (row != UNREADABLE) any = true;
            }
            // Nothing showed: the transaction leaves the kept items as they were.
            if (!any) return false;
            if (still.isEmpty()) {
                store.putKeptItems(id, null);
                store.doneWithNewer(id);
            } else {
                store.putKeptItems(id, keptBlob(placeholder, Several.data(still)));
            }
            return true;
        });
        // The placeholder row goes once all its items show.
        if (shown && placeholder && still.isEmpty()) platform.messages.delete(id);
        return shown;
    }

    /**
     * Starts at our own major, so only higher ones are reported.
     */
    private volatile int newestMajorSeen = Frames.MAJOR;
    public static final String REQUEST_LINE = "They asked to set up encryption over SMS";

    //  Tells once about a newer major version the other side uses.
    private void noteMajor(String address, int major) {
        if (major < 0) return;
        // The difference is taken modulo 16; one to seven steps ahead counts as newer. Example:
        // ours 2 and theirs 3 give 1; theirs 1 gives 15, which is ignored.
        int ahead = (major - Frames.MAJOR) & 0xf;
        if (ahead >= 1 && ahead <= 7) {
            int theirs = Frames.MAJOR + ahead;
            tell(() -> {
                // Checked when the event runs, so a repeat in the same or a later receive does not
                // tell again.
                if (theirs <= newestMajorSeen) return;
                newestMajorSeen = theirs;
                platform.events.newerWisp(address, theirs);
            });
        }
    }

    /**
     * Texts a plain message takes: the compressed attachment's size when policy compresses and
     * that gives a result, otherwise the plain content.
     */
    public static int smsCount(String text, boolean compress) {
        Attachment packed = compress ? Attachment.compressedText(text) : null;
        return packed != null ? Attachment.smsCount(packed.data.length)
                : Sealed.smsCount(Sealed.textContent(text));
    }

    /** How many more characters fit in the texts the text already costs. */
    public static int charsLeft(String text, boolean compress) {
        // Doubles from 16 extra characters up to 4096 while the count stays the same, then
        // binary-searches; characters are repeated from the text itself. Empty text gives 0.
        int[] chars = text.codePoints().toArray();
        if (chars.length == 0) return 0;
        int now = smsCount(text, compress);
        int fits = 0, over = 16;
        while (over < 4096 && smsCount(extended(text, chars, over), compress) <= now) {
            fits = over;
            over *= 2;
        }
        while (over - fits > 1) {
            int mid = (fits + over) >>> 1;
            if (smsCount(extended(text, chars, mid), compress) <= now) {
                fits = mid;
            } else {
                over = mid;
            }
        }
        return fits;
    }

    //  The text extended by "more" characters repeated from "chars".
    private static String extended(String text, int[] chars, int more) {
        // Example: "ab" extended by 3 from its own characters gives "ababa".
        StringBuilder b = new StringBuilder(text.length() + more * 2).append(text);
        for (int i = 0; i < more; i++) b.appendCodePoint(chars[i % chars.length]);
        return b.toString();
    }

    /** Handle an incoming message with an unknown SIM. */
    public boolean handleIncoming(String address, String body, long sentAt) {
        // The unknown-SIM value makes code SIM matching fall back to codes of any SIM.
        return handleIncoming(address, body, sentAt, Platform.UNKNOWN_SIM);
    }

    public boolean handleDisguised(String address, byte[] ciphertext, long sentAt) {
        return handleDisguised(address, ciphertext, sentAt, false);
    }

    /**
     * A text count of zero leaves the rows' text count unmarked.
     */
    public boolean handleDisguised(String address, byte[] ciphertext, long sentAt, int texts) {
        return handleDisguised(address, ciphertext, sentAt, false, texts);
    }

    public boolean handleDisguised(String address, byte[] ciphertext, long sentAt, boolean pasted) {
        return handleDisguised(address, ciphertext, sentAt, pasted, 0);
    }

    private boolean handleDisguised(String address, byte[] ciphertext, long sentAt, boolean pasted, int texts) {
        platform.log.info("Disguised message in: " + ciphertext.length + " bytes");
        Receipt r = new Receipt(false, true, pasted);
        r.disguisedTexts = texts;
        // Major -1 makes noteMajor skip, since disguised texts carry no version.
        return receiveEncrypted(keyFor(address), address, Frames.unframed(ciphertext), sentAt, -1, r);
    }

    /**
     * OPENED: the message opened; WAITING: pieces are still missing; NOT_OPENED: not a sealed
     * frame, no session, or it didn't open.
     */
    public enum Pasted {
        OPENED,
        WAITING,
        NOT_OPENED
    }

    /**
     * Needs a session or a provisional session. A multipart message counts as OPENED once no
     * partial is left for it, a single frame once its payload is known to have opened.
     */
    public Pasted receivePasted(String address, String frame) {
        Frames.Frame parsed = Frames.parse(frame);
        if (parsed == null || parsed.type != Frames.TYPE_SEALED) return Pasted.NOT_OPENED;
        String key = keyFor(address);
        if (!store.hasSession(key) && provisional(key) == null) return Pasted.NOT_OPENED;
        if (parsed.multipart) {
            int[] oldShape = store.partialShape(key, parsed.messageId);
            if (oldShape != null && (oldShape[0] != parsed.type || oldShape[1] != parsed.total))
                return Pasted.NOT_OPENED;
            receiveEncrypted(key, address, parsed, platform.clock.now(), Frames.major(frame), true, false, true);
            return store.partialShape(key, parsed.messageId) == null ? Pasted.OPENED : Pasted.WAITING;
        }
        receiveEncrypted(key, address, parsed, platform.clock.now(), Frames.major(frame), true, false, true);
        return alreadyDecrypted(parsed.payload) ? Pasted.OPENED : Pasted.NOT_OPENED;
    }

    /**
     * Which of the chats a pasted text belongs to, without storing anything; null when it
     * can't be told.
     */
    public String whosePaste(List<String> addresses, String text) {
        List<String> lines = new ArrayList<>();
        // Trimmed, non-empty lines only.
        for (String line : text.split("\\R")) if (!line.trim().isEmpty()) lines.add(line.trim());
        if (lines.isEmpty() || addresses.isEmpty()) return null;
        List<byte[]> payloads = new ArrayList<>();
        List<Integer> waitingIds = new ArrayList<>();
        // All lines framed: singles are used directly, and multiparts are joined when every piece
        // is present.
        if (lines.stream().allMatch(l -> l.startsWith("#w"))) {
            //  Frames: singles, and multiparts joined when all their pieces are there.
            Map<Integer, Frames.Frame[]> parts = new LinkedHashMap<>();
            boolean any = false;
            for (String line : lines) {
                Frames.Frame f = Frames.parse(line);
                if (f == null || f.type != Frames.TYPE_SEALED) continue;
                any = true;
                if (!f.multipart) payloads.add(f.payload);
                else {
                    Frames.Frame[] pieces = parts.computeIfAbsent(f.messageId, k -> new Frames.Frame[f.total]);
                    // The first copy of each index wins, and a piece whose total differs from the
                    // first seen for that id is left out.
                    if (pieces.length == f.total && pieces[f.index] == null) pieces[f.index] = f;
                }
            }
            if (!any) return null;
            for (Map.Entry<Integer, Frames.Frame[]> e : parts.entrySet()) {
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                boolean whole = true;
                for (Frames.Frame piece : e.getValue()) {
                    if (piece == null) { whole = false; break; }
                    all.write(piece.payload, 0, piece.payload.length);
                }
                // Pieces are joined by appending payloads in index order.
                if (whole) payloads.add(all.toByteArray());
                else waitingIds.add(e.getKey());
            }
        } else {
            //  Disguised texts.
            Map<Integer, List<Disguise.Piece>> sets = new LinkedHashMap<>();
            for (String line : lines) {
                Disguise.Piece piece = Disguise.reveal(line);
                if (piece == null) return null; // something unrecognisable: no guessing
                sets.computeIfAbsent(piece.set, k -> new ArrayList<>()).add(piece);
            }
            for (List<Disguise.Piece> set : sets.values()) {
                // A set that can't be joined is skipped.
                byte[] ciphertext = Disguise.join(set);
                if (ciphertext != null) payloads.add(ciphertext);
            }
        }
        synchronized (lock) {
            // The first chat whose session opens a payload; the result is thrown away.
            for (byte[] payload : payloads) {
                // Too short to be a sealed message, the same bound as tryEverySession.
                if (payload.length < 52) continue;
                for (String address : addresses) {
                    try {
                        String key = keyFor(address);
                        Session s = store.hasSession(key) ? store.session(key) : null;
                        if (s == null) continue;
                        // The session is read but never stored, so nothing advances; the plaintext
                        // is wiped.
                        Arrays.fill(decrypt(s, payload), (byte) 0);
                        return address;
                    } catch (Exception e) {
                        // Not this chat's; try the next.
                    }
                }
            }
            //  Incomplete pieces: the one chat already waiting for that message.
            String holder = null;
            for (int id : waitingIds) {
                for (String address : addresses) {
                    if (store.partialShape(keyFor(address), id) == null) continue;
                    // Two different chats waiting for the same message id make the owner unclear.
                    if (holder != null && !holder.equals(address)) return null;
                    holder = address;
                }
            }
            return holder;
        }
    }

    /** Handle an incoming message. {@code sim} is the SIM slot the message came in on, or -1 if unknown. */
    public boolean handleIncoming(String address, String body, long sentAt, int sim) {
        // Resume texts are checked first; they are not frames.
        byte[] resumeBytes = Resume.parse(body);
        if (resumeBytes != null) return onResumeFrame(keyFor(address), address, resumeBytes);
        Frames.Frame frame = Frames.parse(body);
        // Not a frame this version reads: a frame from a newer or older version is reported and
        // may leave a row; anything else returns false.
        if (frame == null) {
            int newerPart = Frames.fromNewerWisp(body);
            if (newerPart >= 0) {
                noteOtherVersion(address);
                // Only a result of 0 adds a row, and only in a chat with a relation; every
                // non-negative result notes the other version.
                if (newerPart == 0 && hasRelation(keyFor(address))) {
                    logWithText(() -> platform.messages.addEncryptedIncoming(address, sentAt),
                            "Sent with a newer version of Hibbem. Update Hibbem, then ask them to send it again.",
                            null);
                }
                return true;
            }
            int olderPart = Frames.fromOlderWisp(body);
            if (olderPart >= 0) {
                noteOtherVersion(address);
                if (olderPart == 0 && hasRelation(keyFor(address))) {
                    platform.messages.addUnreadableIncoming(address, sentAt);
                }
                return true;
            }
            // Other frames of another version are noted but not claimed.
            if (Frames.fromOtherVersion(body)) noteOtherVersion(address);
            return false;
        }

        String key = keyFor(address);
        if (frame.type == Frames.TYPE_MASKED_CHUNK) {
            // A masked resend takes the shape of the message waiting for it.
            int[] shape = store.partialShape(key, frame.messageId);
            // A masked piece is only usable when a message with that id is waiting, whose type and
            // total it takes on.
            Frames.Frame resent = shape == null ? null : Frames.unmasked(frame, shape[0], shape[1]);
            if (resent == null) {
                platform.log.info("Masked chunk for no waiting message: ignored");
                return true;
            }
            platform.log.info("Masked chunk in (resend " + frame.variant + ")");
            frame = resent;
        }
        platform.log.info("Frame in: type " + frame.type
                + (frame.multipart ? " part " + (frame.index + 1) + "/" + frame.total : " single"));
        // A piece whose type or total disagrees with the message already waiting is dropped but
        // claimed.
        if (frame.multipart) {
            int[] oldShape = store.partialShape(key, frame.messageId);
            if (oldShape != null && (oldShape[0] != frame.type || oldShape[1] != frame.total)) {
                platform.log.warn("Piece doesn't fit its message: ignored", null);
                return true;
            }
        }

        // Sealed frames go through the receive with its receipt; other types are handled below
        // outside that path.
        if (frame.type == Frames.TYPE_SEALED)
            return receiveEncrypted(key, address, frame, sentAt, Frames.major(body));

        byte[] payload;
        if (frame.multipart) {
            List<List<byte[]>> versions = store.addChunk(key, frame);
            // Still incomplete: maintenance runs now and again in three and a half minutes to ask
            // for the missing pieces.
            if (versions == null) {
                maintenance();
                platform.scheduler.scheduleMaintenance(3 * 60_000 + 30_000);
                return true;
            }
            store.forgetPartial(key, frame.messageId);
            // Unsealed messages take only the first join, since there is no decryption to tell
            // which join is right.
            payload = Partial.joins(versions, 1).get(0);
        } else {
            payload = frame.payload;
        }

        boolean settled;
        switch (frame.type) {
            case Frames.TYPE_HANDSHAKE_INIT:
                settled = onInit(key, address, payload);
                break;
            case Frames.TYPE_HANDSHAKE_RESPONSE:
                settled = onResponse(key, address, payload);
                break;
            case Frames.TYPE_RESEND_REQUEST:
                settled = onResendRequest(key, address, payload);
                break;
            case Frames.TYPE_CONFIRM:
                // A confirm frame needs nothing done.
                settled = true;
                break;
            case Frames.TYPE_CODE:
                settled = onCode(key, address, payload, sim);
                break;
            default:
                settled = false;
        }
        // Multipart frames are always claimed.
        return settled || frame.multipart;
    }

    /**
     * A request by SMS. After parsing and the time check it is stored in one transaction: a repeat
     * or one sent before meeting in person is dropped, one arriving while our QR code is out is
     * kept unanswered, and crossing requests are settled by hash. Accepted automatically or shown
     * to the user after.
     */
    private boolean onInit(String key, String address, byte[] initBytes) {
        Handshake.Init init;
        try {
            init = Handshake.parseInit(initBytes);
        } catch (HandshakeException e) {
            platform.log.warn("Invalid handshake INIT", e);
            if (e.reason == HandshakeException.Reason.UNSUPPORTED_VERSION) {
                noteOtherVersion(address);
                // A request of an unsupported version is reported and claimed; other parse
                // failures leave the text unclaimed.
                return true;
            }
            return false;
        }
        // A request with codes belongs to an in-person setup and never comes by SMS.
        if (!init.codes.isEmpty()) {
            platform.log.warn("In-person setup request arrived by SMS: ignored", null);
            return true;
        }
        try {
            Handshake.checkTime(init, nowSeconds());
        } catch (HandshakeException e) {
            platform.log.warn("Setup request outside its time window: ignored", e);
            refusedSetupLine(key, address, e.reason == HandshakeException.Reason.TOO_OLD
                    ? SETUP_TOO_OLD : SETUP_FROM_THE_FUTURE);
            return true;
        }

        boolean autoAccept = false;
        synchronized (lock) {
            try {
                Boolean storedAuto = atomically(() -> {
                    byte[] incomingHash = digest(init.bytes);
                    // Setup requests share the table of remembered digests with opened payloads.
                    if (store.wasDecrypted(incomingHash)) {
                        platform.log.info("Setup request seen before: ignored");
                        return null;
                    }
                    store.rememberDecrypted(incomingHash, platform.clock.now());

                    if (staleAfterInPerson(key, init)) {
                        platform.log.info("SMS setup request ignored: sent before meeting in person");
                        return null;
                    }

                    if (ourQrCodeIsOut(key)) {
                        platform.log.info("SMS setup request kept, not answered: our QR code is out");
                        store.putHandshake(key, EngineStore.INCOMING, init.bytes);
                        return false;
                    }

                    byte[] pendingBytes = store.handshake(key, EngineStore.OUTGOING);
                    // Our own request that can no longer be answered goes.
                    if (pendingBytes != null && unanswerable(Handshake.Pending.deserialize(pendingBytes))) {
                        store.deleteHandshake(key, EngineStore.OUTGOING);
                        pendingBytes = null;
                    }
                    boolean auto = false;
                    if (pendingBytes != null) {
                        // Crossing requests: the one with the higher hash is answered.
                        Handshake.Pending pending = Handshake.Pending.deserialize(pendingBytes);
                        // When our request's hash sorts below theirs, theirs is dropped without
                        // being stored; equal hashes fall through to answering theirs.
                        if (compare(Handshake.hash(pending.initBytes), Handshake.hash(init.bytes)) < 0) {
                            return null; // ours wins; they answer it
                        }
                        // Automatic only when crossing our own request, SMS setup is allowed, the
                        // user doesn't want to be asked and isn't roaming, the number is real and
                        // allowed, the day's automatic budget has room for the 11 texts an accept
                        // is recorded as, and the request isn't addressed to a number known not to
                        // be ours. Example: 9 automatic texts today pass (9 + 11 = 20), 10 don't.
                        auto = platform.policy.allowSmsExchange() && !askFirst(address)
                                && mayText(address)
                                && store.automaticSince(key, null, platform.clock.now() - DAY_MS) + 11
                                        <= MAX_AUTOMATIC_PER_DAY
                                && !Boolean.FALSE.equals(meantForUs(init.to));
                        // Our own request goes, since theirs is answered instead.
                        if (auto) store.deleteHandshake(key, EngineStore.OUTGOING);
                    }
                    store.putHandshake(key, EngineStore.INCOMING, init.bytes);
                    return auto;
                });
                // Null means dropped; nothing more happens.
                if (storedAuto == null) return true;
                autoAccept = storedAuto;
                platform.log.info("Encryption request stored");
            } catch (Exception e) {
                platform.log.error("Could not store handshake", e);
                return true;
            }
        }
        if (autoAccept) {
            try {
                // Runs after the lock is released; acceptRequest takes it again.
                acceptRequest(address, true);
                store.recordAutomatic(key, AUTO_ACCEPT, 11);
            } catch (ExchangeException e) {
                platform.log.error("Auto-accept failed", e);
            }
        } else {
            // Not automatic: a request line at most once an hour, and an event every time.
            requestLine(key, address);
            platform.events.encryptionRequested(address);
        }
        return true;
    }

    /**
     * Per chat key, the time of the last request line shown.
     */
    private final Map<String, Long> lastRequestLine = new ConcurrentHashMap<>();
    public static final String SETUP_TOO_OLD = "An old encryption setup request was ignored (made more than 3 days ago). If they just sent it, check the date and time on both phones.";
    public static final String SETUP_FROM_THE_FUTURE = "An encryption setup request dated in the future was ignored. If they just sent it, check the date and time on both phones.";

    //  At most one request line an hour per chat.
    private void requestLine(String key, String address) {
        long now = platform.clock.now();
        Long last = lastRequestLine.get(key);
        if (last != null && now - last < HOUR_MS) return;
        // Past 200 entries, those older than an hour are dropped so the map stays small.
        if (lastRequestLine.size() > 200) lastRequestLine.values().removeIf(at -> now - at >= HOUR_MS);
        lastRequestLine.put(key, now);
        logWithText(() -> platform.messages.addEncryptedIncoming(address, now), REQUEST_LINE, null,
                Attachment.notice());
        platform.events.messagesChanged();
    }

    /**
     * Per chat key, the time of the last refusal line shown.
     */
    private final Map<String, Long> lastRefusalLine = new ConcurrentHashMap<>();
    public static final String DISGUISED_LINE = "They sent disguised texts \u00b7 Tap to disguise yours";

    /** Why a setup was refused, at most once an hour per chat. */
    private void refusedSetupLine(String key, String address, String line) {
        long now = platform.clock.now();
        Long last = lastRefusalLine.get(key);
        if (last != null && now - last < HOUR_MS) return;
        // Past 200 entries, those older than an hour are dropped.
        if (lastRefusalLine.size() > 200) lastRefusalLine.values().removeIf(at -> now - at >= HOUR_MS);
        lastRefusalLine.put(key, now);
        logWithText(() -> platform.messages.addEncryptedIncoming(address, now), line, null, Attachment.notice());
        platform.events.messagesChanged();
    }

    /**
     * Per chat key, when the last disguised message was stored; set only after commit.
     */
    private final Map<String, Long> lastDisguised = new ConcurrentHashMap<>();
    /**
     * 345600 seconds, four days: our SMS request older than this is forgotten.
     */
    static final long UNANSWERABLE_AFTER_S = 345600L;
    public static final String OWN_REQUEST_LINE = "You asked to set up encryption over SMS";
    public static final String OWN_SHARED_LINE = "You started setting up encryption through another app";

    //  A row for the disguised line, unless one was shown in the last hour.
    private long disguisedLineRow(String key, String address, long sentAt, Receipt r) {
        long now = platform.clock.now();
        Long last = lastDisguised.get(key);
        if (last != null && now - last < HOUR_MS) return NO_ROW;
        // Right before the message.
        return incomingRow(address, sentAt - 1);
    }

    /**
     * A message that didn't store takes its notice row with it, and the row leaves the receipt so
     * it isn't marked or deleted again.
     */
    private void disguisedLine(long row, boolean stored, Receipt r) throws Exception {
        if (!stored) {
            platform.messages.delete(row);
            r.rows.remove(Long.valueOf(row));
            return;
        }
        store.putBody(row, DISGUISED_LINE);
        store.putAttachment(row, Attachment.notice(Attachment.NOTICE_DISGUISED));
    }

    /** An in-person setup carries codes. */
    private static boolean inPerson(Handshake.Pending pending) throws HandshakeException {
        // Throws when the request can't be parsed, which callers treat as not answerable or skip.
        return !Handshake.parseInit(pending.initBytes).codes.isEmpty();
    }

    /**
     * True when our waiting request is an in-person one carrying codes.
     */
    private boolean ourQrCodeIsOut(String key) throws Exception {
        byte[] ours = store.handshake(key, EngineStore.OUTGOING);
        return ours != null && inPerson(Handshake.Pending.deserialize(ours));
    }

    /** A request for the identity verified in person in the last 15 minutes. */
    private boolean staleAfterInPerson(String key, Handshake.Init init) {
        // The key verified in the last 15 minutes, a session present, and the request's identity
        // equal to the pinned one.
        StoredContact contact = store.contact(key);
        return contact != null && contact.verified
                && contact.updatedAt >= platform.clock.now() - CODE_VALID_MS
                && store.hasSession(key)
                && Arrays.equals(contact.identityKey, init.identityKey);
    }

    /**
     * Their answer to our SMS request, completed in one transaction. An answer addressed to a
     * number not ours is kept with a line naming that number while our request keeps waiting;
     * otherwise the session starts and the chat is told.
     */
    private boolean onResponse(String key, String address, byte[] responseBytes) {
        String[] answeredElsewhere = new String[1];
        synchronized (lock) {
            try {
                boolean done = atomically(() -> {
                    byte[] pendingBytes = store.handshake(key, EngineStore.OUTGOING);
                    // No request of ours waiting: ignored but claimed.
                    if (pendingBytes == null) return false;
                    Handshake.Pending pending = Handshake.Pending.deserialize(pendingBytes);
                    if (inPerson(pending)) {
                        platform.log.warn("SMS answer to an in-person setup ignored", null);
                        return false;
                    }
                    Handshake.Result result = Handshake.complete(
                            platform.identity.load(), pending, responseBytes);
                    // An answer meant for another number is kept for the user to decide.
                    String addressedTo = Handshake.toNumber(result.peerTo);
                    if (addressedTo != null && Boolean.FALSE.equals(forUs(addressedTo))) {
                        platform.log.warn("Setup answer meant for another number: kept, ours keeps waiting", null);
                        // Kept as the 32-byte hash of our request followed by the answer, so it is
                        // only used with the request it answers.
                        store.putHandshake(key, EngineStore.REFUSED_RESPONSE, concat(Handshake.hash(pending.initBytes), responseBytes));
                        answeredElsewhere[0] = addressedTo;
                        return false;
                    }
                    finishResponse(key, result);
                    return true;
                });
                if (answeredElsewhere[0] != null) {
                    refusedSetupLine(key, address, answerElsewhereLine(answeredElsewhere[0]));
                    return true;
                }
                // Nothing was completed, so no encryption-on event.
                if (!done) return true;
            } catch (HandshakeException e) {
                platform.log.warn("Invalid handshake RESPONSE", e);
                if (e.reason == HandshakeException.Reason.UNSUPPORTED_VERSION) {
                    noteOtherVersion(address);
                    return true;
                }
                // A malformed answer leaves the text unclaimed; an unsupported version is reported
                // and claimed.
                return false;
            } catch (Exception e) {
                platform.log.error("Could not complete handshake", e);
                return true;
            }
        }
        platform.events.encryptionOn(address);
        return true;
    }

    /**
     * The peer is pinned unverified, our request and any kept answer go, in-person codes go, and
     * the run of plain texts resets.
     */
    private void finishResponse(String key, Handshake.Result result) throws Exception {
        pin(key, result.peerIdentityKey, false);
        store.putSession(key, result.session);
        store.deleteHandshake(key, EngineStore.OUTGOING);
        store.deleteHandshake(key, EngineStore.REFUSED_RESPONSE);
        forgetInPersonCodes(key);
        store.setPlainStreak(key, 0);
    }

    /**
     * Clears our texted code, our code in the QR request, and their codes.
     */
    private void forgetInPersonCodes(String key) {
        store.deleteCode(key, EngineStore.OUTGOING);
        store.deleteCode(key, EngineStore.OUTGOING_AT_QR);
        store.deleteCode(key, EngineStore.INCOMING);
    }

    static String answerElsewhereLine(String answeredNumber) {
        return "Their answer to your encryption setup was sent to " + answeredNumber + ", which isn't this phone's number. "
                + "If it is your number, accept it above; if not, someone passed your setup on.";
    }

    /** The number a kept answer to our waiting request was meant for. */
    private String refusedAnswerFor(String key) {
        try {
            byte[] refused = store.handshake(key, EngineStore.REFUSED_RESPONSE);
            byte[] ourRequest = store.handshake(key, EngineStore.OUTGOING);
            // The hash in front of the answer ties it to our request.
            if (refused == null || ourRequest == null || refused.length < 32) return null;
            byte[] initHash = Handshake.hash(Handshake.Pending.deserialize(ourRequest).initBytes);
            if (!MessageDigest.isEqual(Arrays.copyOf(refused, 32), initHash)) return null;
            return Handshake.toNumber(
                    Handshake.responseTo(Arrays.copyOfRange(refused, 32, refused.length)));
        } catch (Exception e) {
            return null;
        }
    }

    /** Finish the setup with the kept answer meant for another number. */
    public boolean acceptAnswerAnyway(String address) {
        String key = keyFor(address);
        String answeredNumber;
        synchronized (lock) {
            answeredNumber = refusedAnswerFor(key);
            if (answeredNumber == null) return false;
            try {
                atomically(() -> {
                    byte[] refused = store.handshake(key, EngineStore.REFUSED_RESPONSE);
                    Handshake.Pending pending = Handshake.Pending.deserialize(store.handshake(key, EngineStore.OUTGOING));
                    finishResponse(key, Handshake.complete(platform.identity.load(), pending,
                            Arrays.copyOfRange(refused, 32, refused.length)));
                    return null;
                });
            } catch (Exception e) {
                platform.log.error("Could not complete the setup with the kept answer", e);
                return false;
            }
        }
        // The number is one of ours after all.
        platform.numbers.addOwn(answeredNumber);
        platform.events.encryptionOn(address);
        return true;
    }

    /**
     * Drops the kept answer; our own request keeps waiting.
     */
    public void ignoreRefusedAnswer(String address) {
        store.deleteHandshake(keyFor(address), EngineStore.REFUSED_RESPONSE);
        platform.events.messagesChanged();
    }

    /**
     * Example: {1, 2} and {3} give {1, 2, 3}.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * A plain request for pieces. Shorter than four bytes it is not claimed; for a sealed message
     * it is ignored, since those pieces are asked for sealed; otherwise the resend goes as an
     * automatic text.
     */
    private boolean onResendRequest(String key, String address, byte[] body) {
        if (body.length < 4) return false;
        // Pieces of a sealed message are only asked for sealed.
        if (store.sentFrameType(key, Frames.resendMessageId(body)) == Frames.TYPE_SEALED) {
            platform.log.info("Plain request for pieces of a sealed message: ignored");
            return true;
        }
        automatic(key, address, AUTO_RESEND, body, Frames.resendIndexes(body).size());
        return true;
    }

    /**
     * Asks for missing pieces, gives up on messages that don't open, prunes old state, and
     * retries kept messages and timers.
     */
    public void maintenance() {
        long now = platform.clock.now();
        // Partials waiting three minutes for a first request, or ten minutes since the last one,
        // up to three requests, in chats with a relation. A request not sent is not marked, so it
        // is tried again on the next run.
        for (Partial p : store.partialsNeedingResend(now - RESEND_AFTER_MS, now - RESEND_INTERVAL_MS,
                MAX_RESEND_REQUESTS)) {
            String address = p.address;
            if (!hasRelation(address)) continue;
            if (!automatic(address, address, AUTO_MISSING, Frames.resendRequest(p.messageId, p.missing), 1)) {
                continue;
            }
            store.markResendRequested(address, p.messageId);
        }
        // Messages still not opening after their last request are given up with an unreadable row.
        for (Partial p : store.notOpening(now - RESEND_INTERVAL_MS, MAX_RESEND_REQUESTS)) {
            platform.messages.addUnreadableIncoming(p.address, now);
            store.forgetPartial(p.address, p.messageId);
        }
        // Partials older than seven days and sent frames older than three days are pruned.
        store.prune(now - KEEP_PARTIALS_MS, now - KEEP_SENT_FRAMES_MS);
        forgetUnanswerableSetups();
        retryKept();
        sweepTimers();
    }

    //  Our old SMS requests to contacts we already have a session with.
    private void forgetUnanswerableSetups() {
        // A failure stops the scan and is only logged.
        try {
            for (StoredContact c : store.allContacts()) {
                if (!store.hasSession(c.address)) continue;
                byte[] ours = store.handshake(c.address, EngineStore.OUTGOING);
                if (ours == null) continue;
                Handshake.Pending pending = Handshake.Pending.deserialize(ours);
                if (unanswerable(pending)) store.deleteHandshake(c.address, EngineStore.OUTGOING);
            }
        } catch (Exception e) {
            platform.log.warn("Could not look at old setups", e);
        }
    }

    //  An SMS request past its answer window.
    private boolean unanswerable(Handshake.Pending pending) throws HandshakeException {
        // In-person requests are never unanswerable by age.
        return !inPerson(pending) && Handshake.parseInit(pending.initBytes).time < nowSeconds() - UNANSWERABLE_AFTER_S;
    }

    /**
     * Checks policy and number, stores our request before sending it so an answer arriving fast
     * finds it, then adds our own line at most once an hour.
     */
    public void startSmsExchange(String address) throws ExchangeException {
        if (!platform.policy.allowSmsExchange()) {
            throw new ExchangeException(ExchangeException.Reason.SMS_EXCHANGE_OFF);
        }
        checkExchangeNumber(address);
        String key = keyFor(address);
        platform.log.info("Starting SMS exchange");
        // An SMS request carries no codes and names the number it is sent to.
        Handshake.Pending pending = Handshake.createInit(
                identity(), Collections.emptyList(), toFor(address), nowSeconds(), random);
        try {
            store.putHandshake(key, EngineStore.OUTGOING, pending.serialize());
        } catch (Exception e) {
            throw new ExchangeException(ExchangeException.Reason.INVALID, e);
        }
        sendHandshake(key, address, Frames.TYPE_HANDSHAKE_INIT, pending.initBytes, false);
        ownSetupLine(key, address, OWN_REQUEST_LINE);
    }

    public void acceptRequest(String address) throws ExchangeException {
        acceptRequest(address, false);
    }

    /**
     * Answers their waiting request in one transaction: a request too old is deleted and a refusal
     * line shown; other time errors fail the call. The session starts unverified, our in-person
     * request and codes go, and the answer is sent after the lock is released.
     */
    private void acceptRequest(String address, boolean automatic) throws ExchangeException {
        if (!platform.policy.allowSmsExchange()) {
            throw new ExchangeException(ExchangeException.Reason.SMS_EXCHANGE_OFF);
        }
        checkExchangeNumber(address);
        String key = keyFor(address);
        byte[] responseBytes;
        synchronized (lock) {
            try {
                responseBytes = atomically(() -> {
                    byte[] initBytes = store.handshake(key, EngineStore.INCOMING);
                    // Thrown inside the transaction, so nothing is changed.
                    if (initBytes == null) throw new ExchangeException(ExchangeException.Reason.NO_PENDING);
                    Handshake.Init init = Handshake.parseInit(initBytes);
                    try {
                        Handshake.checkTime(init, nowSeconds());
                    } catch (HandshakeException timeWindow) {
                        // A request too old to answer goes.
                        if (timeWindow.reason != HandshakeException.Reason.TOO_OLD) throw timeWindow;
                        store.deleteHandshake(key, EngineStore.INCOMING);
                        return null;
                    }
                    Handshake.Result result = Handshake.respond(
                            identity(), init, Collections.emptyList(), toFor(address), random);
                    pin(key, result.peerIdentityKey, false);
                    store.putSession(key, result.session);
                    store.deleteHandshake(key, EngineStore.INCOMING);
                    //  Our own in-person setup is over too.
                    byte[] outgoing = store.handshake(key, EngineStore.OUTGOING);
                    if (outgoing != null && inPerson(Handshake.Pending.deserialize(outgoing))) {
                        store.deleteHandshake(key, EngineStore.OUTGOING);
                    }
                    forgetInPersonCodes(key);
                    // The new session starts with no run of plain texts.
                    store.setPlainStreak(key, 0);
                    return result.responseBytes;
                });
            } catch (ExchangeException e) {
                throw e;
            } catch (HandshakeException e) {
                throw fromHandshake(e);
            } catch (Exception e) {
                throw new ExchangeException(ExchangeException.Reason.INVALID, e);
            }
        }
        if (responseBytes == null) {
            refusedSetupLine(key, address, SETUP_TOO_OLD);
            platform.events.messagesChanged();
            return;
        }
        // The automatic flag reaches the radio with the frames.
        sendHandshake(key, address, Frames.TYPE_HANDSHAKE_RESPONSE, responseBytes, automatic);
    }

    /** A notice line in the chat. */
    public void noticeLine(String address, String line) {
        logWithText(() -> platform.messages.addEncryptedIncoming(address, platform.clock.now()), line, null,
                Attachment.notice());
        platform.events.messagesChanged();
    }

    /**
     * Their request is dropped; nothing is sent.
     */
    public void declineRequest(String address) {
        store.deleteHandshake(keyFor(address), EngineStore.INCOMING);
    }

    /**
     * Our request is dropped; an answer to it is then ignored by onResponse.
     */
    public void cancelOutgoing(String address) {
        store.deleteHandshake(keyFor(address), EngineStore.OUTGOING);
    }

    /**
     * Frames carrying a message id are saved for resends; the row id -1 ties them to no message
     * row.
     */
    private void sendHandshake(String key, String address, int type, byte[] message, boolean automatic) {
        Frames.Encoded encoded = Frames.encode(type, message, random);
        if (encoded.messageId >= 0) store.saveSentFrames(key, encoded.messageId, encoded.parts);
        platform.log.info("Sending handshake type " + type + " as " + encoded.parts.size() + " SMS");
        platform.radio.sendFrames(address, encoded.parts, -1L, type, automatic);
    }

    /**
     * A frame could not be sent. A failed SMS setup request is forgotten; the user hears of a
     * failure at most once a minute per chat and kind.
     */
    public void onFrameSendFailed(String address, int type, int errorCode) {
        // Only our SMS request is forgotten on a failed send; an in-person one doesn't depend on
        // it.
        if (type == Frames.TYPE_HANDSHAKE_INIT) forgetFailedSmsInit(keyFor(address));
        // Notices are limited per address and frame type.
        String noticeKey = address + "|" + type;
        long now = platform.clock.now();
        Long lastShown = lastFailureNotice.get(noticeKey);
        if (lastShown != null && now - lastShown < 60_000) return;
        lastFailureNotice.put(noticeKey, now);
        platform.events.sendFailed(address, errorCode);
    }

    /**
     * Runs under the lock so a setup completing at the same time is not disturbed halfway.
     */
    private void forgetFailedSmsInit(String key) {
        synchronized (lock) {
            try {
                byte[] ours = store.handshake(key, EngineStore.OUTGOING);
                // An in-person setup doesn't depend on this send.
                if (ours != null && !inPerson(Handshake.Pending.deserialize(ours))) {
                    store.deleteHandshake(key, EngineStore.OUTGOING);
                }
            } catch (Exception e) {
                platform.log.warn("Could not check the setup after a failed send", e);
            }
        }
    }

    /** The state of an in-person setup. */
    public static final class InPerson {
        /**
         * Our code texted within the last 15 minutes.
         */
        public final boolean codeSent;
        /**
         * A code of theirs from the last 15 minutes that matches our SIM.
         */
        public final boolean codeReceived;
        /**
         * A code of theirs came in, but only on another SIM than ours.
         */
        public final boolean codeOnOtherSim;
        /**
         * Their code is of the shared kind.
         */
        public final boolean theyShare;

        InPerson(boolean codeSent, boolean codeReceived, boolean codeOnOtherSim, boolean theyShare) {
            this.codeSent = codeSent;
            this.codeReceived = codeReceived;
            this.codeOnOtherSim = codeOnOtherSim;
            this.theyShare = theyShare;
        }
    }

    /**
     * Their code is picked through the SIM filter of theirCodes; the other-SIM flag is set only
     * when no code passed that filter yet some incoming code exists.
     */
    public InPerson inPerson(String address) {
        String key = keyFor(address);
        long since = platform.clock.now() - CODE_VALID_MS;
        byte[] incoming = theirCode(key, since);
        boolean hasCode = incoming != null;
        return new InPerson(store.code(key, EngineStore.OUTGOING, since) != null, hasCode,
                !hasCode && store.code(key, EngineStore.INCOMING, since) != null,
                sharingCode(incoming));
    }

    /**
     * The first code after the SIM filter, or null.
     */
    private byte[] theirCode(String key, long since) {
        List<byte[]> codes = theirCodes(key, since);
        return codes.isEmpty() ? null : codes.get(0);
    }

    //  Their codes on the SIM ours went out on; those of an unknown SIM only if there are none.
    private List<byte[]> theirCodes(String key, long since) {
        // Without a texted code in the window, the SIM of our code in the QR request is used.
        Integer ours = store.codeSim(key, EngineStore.OUTGOING, since);
        if (ours == null) ours = store.codeSim(key, EngineStore.OUTGOING_AT_QR, since);
        List<byte[]> same = new ArrayList<>();
        List<byte[]> unknown = new ArrayList<>();
        for (InPersonCode c : store.incomingCodes(key, since)) {
            // Example: our code on SIM 1; their codes a on SIM 1, b on SIM 2, c on an unknown SIM
            // give [a]; without a they give [c]; with only b they give [].
            if (ours != null && ours != Platform.UNKNOWN_SIM && c.sim != ours) {
                if (c.sim == Platform.UNKNOWN_SIM) unknown.add(c.code);
                continue;
            }
            same.add(c.code);
        }
        List<byte[]> out = same.isEmpty() ? unknown : same;
        // Example: five codes c1 to c5 above the maximum give c1, c2 and c5.
        if (out.size() <= Handshake.MAX_CODES) return out;
        // At most three: the first two and the last.
        List<byte[]> kept = new ArrayList<>(out.subList(0, 2));
        kept.add(out.get(out.size() - 1));
        return kept;
    }

    //  Constant-time over the codes.
    private static boolean among(byte[] code, List<byte[]> codes) {
        // Every code is compared without stopping early, so the time taken does not show where a
        // match was.
        boolean found = false;
        for (byte[] c : codes) {
            found |= code != null && MessageDigest.isEqual(code, c);
        }
        return found;
    }

    public void startInPerson(String address) throws ExchangeException {
        startInPerson(address, false);
    }

    /** {@code shared}: set up through another app instead of in person. */
    public void startInPerson(String address, boolean shared) throws ExchangeException {
        InPerson state = inPerson(address);
        // When they already share, we answer their setup instead.
        boolean sharing = shared && !state.theyShare;
        // A code already sent is kept, unless we now share and it isn't a sharing code, in which
        // case a new one goes.
        if (state.codeSent) {
            byte[] ours = store.code(keyFor(address), EngineStore.OUTGOING, platform.clock.now() - CODE_VALID_MS);
            if (!sharing || sharingCode(ours)) return;
        }
        sendCode(address, sharing);
        // A shared setup also gets our own line, at most once an hour.
        if (sharing) ownSetupLine(keyFor(address), address, OWN_SHARED_LINE);
    }

    /**
     * Per chat key, the time of the last own setup line.
     */
    private final Map<String, Long> lastOwnSetupLine = new ConcurrentHashMap<>();
    public static final String IN_PERSON_LINE = "They started verifying in person \u00b7 Tap to continue";
    public static final String SHARED_SETUP_LINE = "They started setting up encryption through another app \u00b7 Tap to continue";

    //  At most one own setup line an hour per chat.
    private void ownSetupLine(String key, String address, String line) {
        long now = platform.clock.now();
        Long last = lastOwnSetupLine.get(key);
        if (last != null && now - last < HOUR_MS) return;
        if (lastOwnSetupLine.size() > 200) lastOwnSetupLine.values().removeIf(at -> now - at >= HOUR_MS);
        lastOwnSetupLine.put(key, now);
        // Added as an outgoing row, since the line is about our own action.
        logWithText(() -> platform.messages.addEncryptedAlong(address), line, null, Attachment.notice());
        platform.events.messagesChanged();
    }

    public void resendCode(String address) throws ExchangeException {
        resendCode(address, false);
    }

    /**
     * Refused with TOO_SOON while our last code is under 30 seconds old. A shared resend uses the
     * shared kind unless they already share; otherwise the kind of our code from the last hour is
     * kept.
     */
    public void resendCode(String address, boolean shared) throws ExchangeException {
        String key = keyFor(address);
        if (store.code(key, EngineStore.OUTGOING, platform.clock.now() - RESEND_CODE_PAUSE_MS) != null) {
            throw new ExchangeException(ExchangeException.Reason.TOO_SOON);
        }
        byte[] before = store.code(key, EngineStore.OUTGOING, platform.clock.now() - SHARED_VALID_MS);
        boolean sharing = shared
                ? !inPerson(address).theyShare
                : before != null && sharingCode(before);
        sendCode(address, sharing);
    }

    //  A code for a shared setup starts with a zero byte.
    public static boolean sharingCode(byte[] code) {
        // Only a code of full length with a zero first byte.
        return code != null && code.length == Handshake.CODE_BYTES && code[0] == 0;
    }

    /**
     * Fails early without an identity or an allowed number. Draws again until the code is not all
     * zeros and its first byte matches the kind: for a sharing code the first byte is forced to
     * zero; for an in-person code a zero first byte is drawn again.
     */
    private void sendCode(String address, boolean sharing) throws ExchangeException {
        identity();
        checkExchangeNumber(address);
        byte[] code = new byte[Handshake.CODE_BYTES];
        do {
            random.nextBytes(code);
            if (sharing) code[0] = 0;
        } while (Arrays.equals(code, new byte[Handshake.CODE_BYTES]) || sharingCode(code) != sharing);
        // Stored with the SIM the radio uses for this address, which theirCodes later matches
        // against.
        store.putCode(keyFor(address), EngineStore.OUTGOING, platform.radio.sim(address), code, platform.clock.now());
        textCode(address, code);
    }

    /** Text our code again on the SIM their code came in on. */
    public void sendCodeOnTheirSim(String address) throws ExchangeException {
        // Only when their code arrived on another SIM: the radio switches to that SIM and our code
        // records move along, then the same code is texted again.
        String key = keyFor(address);
        long since = platform.clock.now() - CODE_VALID_MS;
        synchronized (lock) {
            if (!inPerson(address).codeOnOtherSim) return;
            identity();
            checkExchangeNumber(address);
            byte[] ours = store.code(key, EngineStore.OUTGOING, since);
            Integer theirSim = store.codeSim(key, EngineStore.INCOMING, since);
            if (ours == null || theirSim == null) return;
            platform.radio.useSim(address, theirSim);
            store.setCodeSim(key, EngineStore.OUTGOING, theirSim);
            // Our code in the setup moves along, if it is the same one.
            byte[] atQr = store.code(key, EngineStore.OUTGOING_AT_QR, since);
            if (atQr != null && Arrays.equals(atQr, ours)) {
                store.setCodeSim(key, EngineStore.OUTGOING_AT_QR, theirSim);
            }
            textCode(address, ours);
        }
    }

    /**
     * Payload is the three magic bytes followed by the code.
     */
    private void textCode(String address, byte[] code) {
        byte[] payload = new byte[CODE_MAGIC.length + code.length];
        System.arraycopy(CODE_MAGIC, 0, payload, 0, CODE_MAGIC.length);
        System.arraycopy(code, 0, payload, CODE_MAGIC.length, code.length);
        platform.radio.sendFrames(address, Frames.encode(Frames.TYPE_CODE, payload, random).parts, -1L, Frames.TYPE_CODE, false);
    }

    private boolean onCode(String key, String address, byte[] payload, int sim) {
        // A code of another format version.
        if (payload.length >= 3 && payload[0] == CODE_MAGIC[0] && payload[1] == CODE_MAGIC[1]
                && payload[2] != CODE_MAGIC[2]) {
            noteOtherVersion(address);
            return true;
        }
        // Exactly the magic and one code; anything else is not claimed.
        if (payload.length != CODE_MAGIC.length + Handshake.CODE_BYTES) return false;
        for (int i = 0; i < CODE_MAGIC.length; i++) {
            if (payload[i] != CODE_MAGIC[i]) return false;
        }
        long now = platform.clock.now();
        byte[] code = Arrays.copyOfRange(payload, CODE_MAGIC.length, payload.length);
        // Stored with the SIM it came in on, used to match codes to SIMs.
        store.putCode(key, EngineStore.INCOMING, sim, code, now);
        // The "they started" line shows only when we haven't texted a code in the last 15 minutes.
        if (store.code(key, EngineStore.OUTGOING, now - CODE_VALID_MS) == null) inPersonLine(key, address, now, sharingCode(code));
        platform.events.inPersonCodeReceived(address);
        return true;
    }

    private final Map<String, Long> lastInPersonLine = new ConcurrentHashMap<>();
    /**
     * Ten seconds.
     */
    public static final long SOUND_WAIT_MS = 10_000;
    /**
     * One hour: how long codes and requests of a shared setup stay usable.
     */
    public static final long SHARED_VALID_MS = 60 * 60_000;
    /**
     * Seven days: a provisional session older than this is treated as gone.
     */
    public static final long PROVISIONAL_MS = 7 * 24 * 60 * 60_000;

    //  At most one line per chat while a code is valid.
    private void inPersonLine(String key, String address, long now, boolean sharing) {
        // Past 200 entries, those older than 15 minutes are dropped.
        Long last = lastInPersonLine.get(key);
        if (last != null && now - last < CODE_VALID_MS) return;
        if (lastInPersonLine.size() > 200) lastInPersonLine.values().removeIf(at -> now - at >= CODE_VALID_MS);
        lastInPersonLine.put(key, now);
        logWithText(() -> platform.messages.addEncryptedIncoming(address, now),
                sharing ? SHARED_SETUP_LINE : IN_PERSON_LINE, null,
                Attachment.notice(sharing ? Attachment.NOTICE_SHARED_SETUP : Attachment.NOTICE_IN_PERSON));
        platform.events.messagesChanged();
    }

    //  A chat where a code just arrived while we sent none there.
    public String codeFromOtherChat(String address) {
        // The chat that received the latest code in the last 15 minutes, unless it is this chat or
        // we sent a code there too.
        long since = platform.clock.now() - CODE_VALID_MS;
        String from = store.latestIncomingCode(since);
        if (from == null || from.equals(keyFor(address))) return null;
        return store.code(from, EngineStore.OUTGOING, since) != null ? null : from;
    }

    public String qrCreateInit(String address) throws ExchangeException {
        return qrCreateInit(address, false);
    }

    /**
     * Their codes are required unless withoutCode, in which case the number must be real and
     * allowed. An earlier request with the same codes is shown again; otherwise a new one is
     * stored with our current code copied beside it, so checkCodeForOurQr accepts that code even
     * if another is texted later.
     */
    public String qrCreateInit(String address, boolean withoutCode) throws ExchangeException {
        IdentityKeys me = identity();
        String key = keyFor(address);
        long now = platform.clock.now();
        List<byte[]> theirCodes = theirCodes(key, now - CODE_VALID_MS);
        if (theirCodes.isEmpty() && !withoutCode) {
            throw new ExchangeException(ExchangeException.Reason.NO_CODE_YET);
        }
        if (theirCodes.isEmpty()) checkExchangeNumber(address);
        synchronized (lock) {
            // The same request as before, while it still holds the same codes.
            byte[] shown = qrInitStillShowable(key, theirCodes, now);
            // Reusing the request keeps a QR code that is already shown or shared valid.
            if (shown != null) return QrCodec.encode(shown);
            Handshake.Pending pending = Handshake.createInit(me, theirCodes, toFor(address), nowSeconds(), random);
            try {
                atomically(() -> {
                    store.putHandshake(key, EngineStore.OUTGOING, pending.serialize());
                    byte[] ours = store.code(key, EngineStore.OUTGOING, now - CODE_VALID_MS);
                    if (ours != null) {
                        int sim = store.codeSim(key, EngineStore.OUTGOING, now - CODE_VALID_MS);
                        store.putCode(key, EngineStore.OUTGOING_AT_QR, sim, ours, now);
                    } else {
                        // Without a texted code, a copy left from an earlier request would wrongly
                        // match later.
                        store.deleteCode(key, EngineStore.OUTGOING_AT_QR);
                    }
                    return null;
                });
            } catch (Exception e) {
                throw new ExchangeException(ExchangeException.Reason.INVALID, e);
            }
            return QrCodec.encode(pending.initBytes);
        }
    }

    /**
     * The earlier request is reused only while our code beside it is under 15 minutes old, it is
     * an in-person request, and it carries the same codes in the same order.
     */
    private byte[] qrInitStillShowable(String key, List<byte[]> theirCodes, long now) {
        try {
            if (store.code(key, EngineStore.OUTGOING_AT_QR, now - CODE_VALID_MS) == null) return null;
            byte[] bytes = store.handshake(key, EngineStore.OUTGOING);
            if (bytes == null) return null;
            Handshake.Pending pending = Handshake.Pending.deserialize(bytes);
            if (!inPerson(pending)) return null;
            List<byte[]> shown = Handshake.parseInit(pending.initBytes).codes;
            if (shown.size() != theirCodes.size()) return null;
            for (int i = 0; i < shown.size(); i++) {
                if (!Arrays.equals(shown.get(i), theirCodes.get(i))) return null;
            }
            return pending.initBytes;
        } catch (Exception e) {
            return null;
        }
    }

    public String qrRespond(String address, String scanned) throws ExchangeException {
        return qrRespond(address, scanned, true);
    }

    /**
     * Proven defaults to true; passing false keeps the contact from being marked verified.
     */
    public String qrRespond(String address, String scanned, boolean proven) throws ExchangeException {
        return qrRespond(address, scanned, proven, false);
    }

    public String qrRespond(String address, String scanned, boolean proven, boolean withoutCode)
            throws ExchangeException {
        return QrCodec.encode(respondInPerson(address, decodeQr(scanned, Handshake.TYPE_INIT), proven, withoutCode, false));
    }

    //  Answers their setup request; a shared setup keeps the session provisional until their first message.
    private byte[] respondInPerson(String address, byte[] bytes, boolean proven, boolean withoutCode, boolean shared)
            throws ExchangeException {
        // Shared setups allow an hour for codes, in-person ones 15 minutes.
        String key = keyFor(address);
        long now = platform.clock.now();
        long since = now - (shared ? SHARED_VALID_MS : CODE_VALID_MS);
        byte[] reply;
        synchronized (lock) {
            List<byte[]> theirCodes = theirCodes(key, since);
            // Their codes are required unless withoutCode.
            if (theirCodes.isEmpty() && !withoutCode) {
                throw new ExchangeException(ExchangeException.Reason.NO_CODE_YET);
            }
            try {
                Handshake.Init init = Handshake.parseInit(bytes);
                // Our own request scanned back gives OWN_CODE.
                if (Arrays.equals(init.identityKey, identity().publicKey())) {
                    throw new ExchangeException(ExchangeException.Reason.OWN_CODE);
                }
                if (init.codes.isEmpty()) checkExchangeNumber(address);
                // A request carrying codes counts as proving the number once checkCode finds our
                // code among them; one without codes needs a real, allowed number instead.
                boolean numberProven = !init.codes.isEmpty();
                reply = atomically(() -> {
                    // A match deletes our texted code, so it proves one setup only.
                    if (numberProven) checkCode(key, init.codes, since);
                    Handshake.Result result = Handshake.respond(identity(), init, theirCodes, toFor(address), random);
                    // Worked out before pin, which replaces the pinned key and clears the
                    // unchecked flag.
                    boolean unchecked = numberStaysUnchecked(key, result.peerIdentityKey, numberProven);
                    pin(key, result.peerIdentityKey, proven && numberProven);
                    if (unchecked) store.putHandshake(key, EngineStore.NUMBER_UNCHECKED, new byte[]{1});
                    // Shared: any session goes, and the answer and new session wait in a
                    // provisional slot until their first message opens with it.
                    if (shared) {
                        store.deleteSession(key);
                        store.putHandshake(key, EngineStore.PROVISIONAL, provisionalBlob(now, result.responseBytes, result.session));
                    } else {
                        store.putSession(key, result.session);
                    }
                    store.deleteHandshake(key, EngineStore.OUTGOING);
                    store.deleteHandshake(key, EngineStore.INCOMING);
                    store.deleteCode(key, EngineStore.INCOMING);
                    store.deleteCode(key, EngineStore.OUTGOING_AT_QR);
                    return result.responseBytes;
                });
                // A shared setup is not on yet, so only the messages change.
                if (shared) {
                    platform.events.messagesChanged();
                } else {
                    setUpEvent(address, proven && numberProven);
                }
            } catch (HandshakeException e) {
                throw fromHandshake(e);
            } catch (ExchangeException e) {
                throw e;
            } catch (Exception e) {
                throw new ExchangeException(ExchangeException.Reason.INVALID, e);
            }
        }
        return reply;
    }

    public void qrComplete(String address, String scanned) throws ExchangeException {
        qrComplete(address, scanned, true);
    }

    public void qrComplete(String address, String scanned, boolean proven) throws ExchangeException {
        completeInPerson(address, decodeQr(scanned, Handshake.TYPE_RESPONSE), proven, false);
    }

    /**
     * Completes our in-person or shared request with their answer in one transaction, checking the
     * codes it carries against ours and keeping the number unchecked when it proves nothing.
     */
    private void completeInPerson(String address, byte[] bytes, boolean proven, boolean shared)
            throws ExchangeException {
        long valid = shared ? SHARED_VALID_MS : CODE_VALID_MS;
        String key = keyFor(address);
        boolean[] numberProven = {false};
        synchronized (lock) {
            try {
                atomically(() -> {
                    byte[] pendingBytes = store.handshake(key, EngineStore.OUTGOING);
                    if (pendingBytes == null) throw new ExchangeException(ExchangeException.Reason.NO_PENDING);
                    Handshake.Result result = Handshake.complete(identity(),
                            Handshake.Pending.deserialize(pendingBytes), bytes);
                    numberProven[0] = !result.peerCodes.isEmpty();
                    if (numberProven[0]) {
                        checkCodeForOurQr(key, result.peerCodes, platform.clock.now() - valid);
                    } else {
                        // An answer without codes leaves no use for our code beside the request.
                        store.deleteCode(key, EngineStore.OUTGOING_AT_QR);
                    }
                    boolean unchecked = numberStaysUnchecked(key, result.peerIdentityKey, numberProven[0]);
                    pin(key, result.peerIdentityKey, proven && numberProven[0]);
                    if (unchecked) store.putHandshake(key, EngineStore.NUMBER_UNCHECKED, new byte[]{1});
                    // Our first message finishes a shared setup on their side.
                    if (shared) store.putHandshake(key, EngineStore.FINISH_BY_MESSAGE, new byte[]{1});
                    store.putSession(key, result.session);
                    store.deleteHandshake(key, EngineStore.OUTGOING);
                    store.deleteHandshake(key, EngineStore.INCOMING);
                    store.deleteCode(key, EngineStore.INCOMING);
                    return null;
                });
            } catch (HandshakeException e) {
                throw fromHandshake(e);
            } catch (ExchangeException e) {
                throw e;
            } catch (Exception e) {
                throw new ExchangeException(ExchangeException.Reason.INVALID, e);
            }
        }
        setUpEvent(address, proven && numberProven[0]);
    }

    /**
     * Verified when proven now or already verified before; otherwise plain encryption-on.
     */
    private void setUpEvent(String address, boolean proven) {
        if (!proven && !store.contact(keyFor(address)).verified) {
            platform.events.encryptionOn(address);
        } else {
            platform.events.contactVerified(address);
        }
    }

    //  The phone whose code is lower than all of theirs goes first with sound; null while not known.
    public Boolean soundGoesFirst(String address) {
        // Needs our code and at least one of theirs. Compared unsigned; a tie means we don't go
        // first. Example: ours starting 0x10 against theirs starting 0x20 and 0x30 gives true.
        String key = keyFor(address);
        long since = platform.clock.now() - CODE_VALID_MS;
        byte[] ours = store.code(key, EngineStore.OUTGOING, since);
        List<byte[]> theirs = theirCodes(key, since);
        if (ours == null || theirs.isEmpty()) return null;
        for (byte[] t : theirs) {
            if (Arrays.compareUnsigned(t, ours) <= 0) return false;
        }
        return true;
    }

    /**
     * More than one code of theirs in the window.
     */
    public boolean soundMayGoAnyway(String address) {
        return theirCodes(keyFor(address), platform.clock.now() - CODE_VALID_MS).size() > 1;
    }

    //  Our setup request as texts for another app.
    public List<String> sharedSetup(String address, boolean withoutCode) throws ExchangeException {
        // Made through qrCreateInit and decoded again, so it is the same request a QR code would
        // show.
        byte[] init = QrCodec.decode(qrCreateInit(address, withoutCode));
        return Frames.encode(Frames.TYPE_HANDSHAKE_INIT, init, random).parts;
    }

    public static final class SetupPaste {
        /**
         * DONE and ANSWER end a step; INCOMPLETE reports got of "of" pieces; YOU_GO_FIRST means
         * our own shared setup goes on.
         */
        public final Kind kind;
        public final List<String> answer;
        public final int got;
        public final int of;

        public enum Kind {
            DONE,
            ANSWER,
            INCOMPLETE,
            YOU_GO_FIRST,
            NOT_A_SETUP
        }

        private SetupPaste(Kind kind, List<String> answer, int got, int of) {
            this.kind = kind;
            this.answer = answer;
            this.got = got;
            this.of = of;
        }

        /**
         * No answer texts and no piece counts.
         */
        private static SetupPaste of(Kind kind) {
            return new SetupPaste(kind, List.of(), 0, 0);
        }
    }

    /**
     * In order: an answer completes our shared setup; a request is answered provisionally unless
     * ours goes on; missing pieces are reported; our own request or another version throws;
     * anything else is not a setup.
     */
    public SetupPaste pasteSetup(String address, String text, boolean withoutCode) throws ExchangeException {
        PastedSetup pasted = PastedSetup.of(text, identity().publicKey());
        if (pasted.response != null) {
            completeInPerson(address, handshakeStep(pasted.response, Handshake.TYPE_RESPONSE), false, true);
            return SetupPaste.of(SetupPaste.Kind.DONE);
        }
        if (pasted.init != null) {
            // Only the type byte is checked here; the result is unused.
            handshakeStep(pasted.init, Handshake.TYPE_INIT);
            if (ourSharedSetupGoesOn(address, pasted.init)) return SetupPaste.of(SetupPaste.Kind.YOU_GO_FIRST);
            byte[] answer = respondInPerson(address, pasted.init, false, withoutCode, true);
            // Our answer goes back as texts to paste in the other app.
            return new SetupPaste(SetupPaste.Kind.ANSWER, Frames.encode(Frames.TYPE_HANDSHAKE_RESPONSE, answer, random).parts, 0, 0);
        }
        if (pasted.of > 0) return new SetupPaste(SetupPaste.Kind.INCOMPLETE, List.of(), pasted.got, pasted.of);
        if (pasted.ownInit) throw new ExchangeException(ExchangeException.Reason.OWN_CODE);
        if (pasted.otherVersion) throw new ExchangeException(ExchangeException.Reason.OTHER_VERSION);
        return SetupPaste.of(SetupPaste.Kind.NOT_A_SETUP);
    }

    public static boolean holdsSetup(String text) {
        // Any word that parses as a setup request or answer frame.
        for (String word : text.split("\\s+")) {
            Frames.Frame f = word.startsWith("#w") ? Frames.parse(word) : null;
            if (f != null && (f.type == Frames.TYPE_HANDSHAKE_INIT || f.type == Frames.TYPE_HANDSHAKE_RESPONSE)) return true;
        }
        return false;
    }

    //  The chat a pasted setup belongs to: the one whose request the answer completes, or whose code the request carries.
    public String whoseSetup(String text) {
        // Candidates are our known addresses plus the chat with the latest code in the last hour.
        // An answer belongs to the chat whose waiting request it completes; a request belongs to
        // the chat whose texted or QR code it carries.
        try {
            PastedSetup pasted = PastedSetup.of(text, identity().publicKey());
            long since = platform.clock.now() - SHARED_VALID_MS;
            Set<String> candidates = new LinkedHashSet<>(store.knownAddresses());
            String codeChat = store.latestIncomingCode(since);
            if (codeChat != null) candidates.add(codeChat);
            for (String key : candidates) {
                if (pasted.response != null) {
                    byte[] pending = store.handshake(key, EngineStore.OUTGOING);
                    if (pending == null) continue;
                    try {
                        // Completing only tests the answer; the result is not stored.
                        Handshake.complete(identity(), Handshake.Pending.deserialize(pending), pasted.response);
                        return key;
                    } catch (HandshakeException | IOException | RuntimeException e) {
                        // Not this chat's; try the next.
                    }
                } else if (pasted.init != null) {
                    List<byte[]> codes = Handshake.parseInit(pasted.init).codes;
                    for (int kind : new int[]{EngineStore.OUTGOING, EngineStore.OUTGOING_AT_QR}) {
                        byte[] ours = store.code(key, kind, since);
                        if (ours != null && among(ours, codes)) return key;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            platform.log.warn("Couldn't look for the chat of a shared setup", e);
            return null;
        }
    }

    //  What a pasted text holds of a setup.
    private static final class PastedSetup {
        /**
         * The last complete answer and request found, whether our own request was pasted, whether
         * any frame was of another version, and the best piece count of an incomplete set.
         */
        byte[] response;
        byte[] init;
        boolean ownInit;
        boolean otherVersion;
        int got;
        int of;

        /**
         * Groups words starting with "#w" by type and message id. Only multipart setup frames are
         * collected.
         */
        static PastedSetup of(String text, byte[] ourIdentity) {
            PastedSetup out = new PastedSetup();
            Map<Long, List<Frames.Frame>> sets = new LinkedHashMap<>();
            for (String word : text.split("\\s+")) {
                if (!word.startsWith("#w")) continue;
                Frames.Frame f = Frames.parse(word);
                if (f == null) {
                    out.otherVersion |= Frames.fromOtherVersion(word);
                } else if (f.multipart && (f.type == Frames.TYPE_HANDSHAKE_INIT || f.type == Frames.TYPE_HANDSHAKE_RESPONSE)) {
                    sets.computeIfAbsent((long) f.type << 24 | f.messageId, k -> new ArrayList<>()).add(f);
                }
            }
            for (List<Frames.Frame> set : sets.values()) {
                byte[] joined = Frames.join(set);
                if (joined == null) {
                    // Counts distinct indexes, so a repeated piece counts once; the most complete
                    // set wins. Example: pieces 0, 2 and 2 of a four-piece set give 2 of 4.
                    int have = (int) set.stream().mapToInt(frame -> frame.index).distinct().count();
                    if (have > out.got) {
                        out.got = have;
                        out.of = set.get(0).total;
                    }
                    continue;
                }
                // A later complete set replaces an earlier one of the same type.
                if (set.get(0).type == Frames.TYPE_HANDSHAKE_RESPONSE) {
                    out.response = joined;
                    continue;
                }
                // A request with our own identity is ours, not theirs to answer.
                if (Arrays.equals(Handshake.initIdentity(joined), ourIdentity)) {
                    out.ownInit = true;
                    continue;
                }
                out.init = joined;
            }
            return out;
        }
    }

    /**
     * Our shared or in-person request is out: our code beside it is under an hour old and the
     * request is an in-person one.
     */
    public boolean sharedSetupOut(String address) {
        String key = keyFor(address);
        try {
            if (store.code(key, EngineStore.OUTGOING_AT_QR, platform.clock.now() - SHARED_VALID_MS) == null) return false;
            byte[] bytes = store.handshake(key, EngineStore.OUTGOING);
            return bytes != null && inPerson(Handshake.Pending.deserialize(bytes));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Our last texted code is of the shared kind, the request was shared over an hour ago with no
     * newer code since, and the request still waits.
     */
    public boolean sharedSetupExpired(String address) {
        String key = keyFor(address);
        try {
            byte[] ours = store.code(key, EngineStore.OUTGOING, 0L);
            if (ours == null || !sharingCode(ours)) return false;
            Long shared = store.codeAt(key, EngineStore.OUTGOING_AT_QR, 0L);
            if (shared == null) return false;
            if (shared >= platform.clock.now() - SHARED_VALID_MS) return false;
            Long sent = store.codeAt(key, EngineStore.OUTGOING, 0L);
            if (sent != null && sent > shared) return false;
            byte[] bytes = store.handshake(key, EngineStore.OUTGOING);
            return bytes != null && inPerson(Handshake.Pending.deserialize(bytes));
        } catch (Exception e) {
            return false;
        }
    }

    //  Crossing shared setups: the lower identity key goes on with its own.
    private boolean ourSharedSetupGoesOn(String address, byte[] theirInit) throws ExchangeException {
        String key = keyFor(address);
        byte[] ours = identity().publicKey();
        try {
            // Only when our own request is out; otherwise theirs is answered.
            if (store.code(key, EngineStore.OUTGOING_AT_QR, platform.clock.now() - SHARED_VALID_MS) == null) return false;
            byte[] bytes = store.handshake(key, EngineStore.OUTGOING);
            if (bytes == null || !inPerson(Handshake.Pending.deserialize(bytes))) return false;
        } catch (Exception e) {
            return false;
        }
        // Unsigned order of identity keys, so the two phones reach opposite answers.
        return Arrays.compareUnsigned(ours, Handshake.initIdentity(theirInit)) < 0;
    }

    /**
     * True while a provisional session waits.
     */
    public boolean waitingForTheirFirstMessage(String address) {
        return provisional(keyFor(address)) != null;
    }

    //  Our answer to their shared setup, again.
    public List<String> sharedAnswer(String address) {
        // The session bytes are wiped at once; only the answer is used.
        Provisional provisional = provisional(keyFor(address));
        if (provisional == null) return List.of();
        Arrays.fill(provisional.session, (byte) 0);
        return Frames.encode(Frames.TYPE_HANDSHAKE_RESPONSE, provisional.answer, random).parts;
    }

    /**
     * A session exists and our first message still finishes a shared setup.
     */
    public boolean firstMessageFinishes(String address) {
        String key = keyFor(address);
        return store.hasSession(key) && store.hasHandshake(key, EngineStore.FINISH_BY_MESSAGE);
    }

    /**
     * The setup hint a chat shows; setupLine picks it.
     */
    public enum SetupLine {
        NONE,
        THEY_STARTED,
        THEY_STARTED_SHARING,
        REQUEST,
        WAITING_FOR_ANSWER,
        SHARED_EXPIRED,
        WAITING_FOR_FIRST_MESSAGE,
        WRITE_TO_FINISH
    }

    /**
     * In order: they started and we didn't, their request, a provisional session, our request
     * waiting, an expired shared setup, then writing to finish.
     */
    public SetupLine setupLine(String address) {
        String key = keyFor(address);
        InPerson inPerson = inPerson(address);
        if (inPerson.codeReceived && !inPerson.codeSent) {
            return inPerson.theyShare ? SetupLine.THEY_STARTED_SHARING : SetupLine.THEY_STARTED;
        }
        if (store.hasHandshake(key, EngineStore.INCOMING)) return SetupLine.REQUEST;
        if (provisional(key) != null) return SetupLine.WAITING_FOR_FIRST_MESSAGE;
        if (waitingForAnswer(key) || sharedSetupOut(address)) return SetupLine.WAITING_FOR_ANSWER;
        if (sharedSetupExpired(address)) return SetupLine.SHARED_EXPIRED;
        if (firstMessageFinishes(address)) return SetupLine.WRITE_TO_FINISH;
        return SetupLine.NONE;
    }

    /**
     * Only our SMS request counts; an in-person one does not.
     */
    private boolean waitingForAnswer(String key) {
        try {
            byte[] bytes = store.handshake(key, EngineStore.OUTGOING);
            return bytes != null && !inPerson(Handshake.Pending.deserialize(bytes));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Going first: until an hour after our shared request, or else 15 minutes after their first
     * code. Otherwise an hour after the earlier of their first code and our code. 0 when unknown.
     */
    public long sharedValidUntil(String address, boolean goingFirst) {
        String key = keyFor(address);
        long now = platform.clock.now();
        if (goingFirst) {
            if (sharedSetupOut(address)) {
                Long at = store.codeAt(key, EngineStore.OUTGOING_AT_QR, now - SHARED_VALID_MS);
                return at == null ? 0L : at + SHARED_VALID_MS;
            }
            List<InPersonCode> theirs = store.incomingCodes(key, now - CODE_VALID_MS);
            return theirs.isEmpty() ? 0L : theirs.get(0).at + CODE_VALID_MS;
        }
        List<InPersonCode> theirs = store.incomingCodes(key, now - SHARED_VALID_MS);
        Long ours = store.codeAt(key, EngineStore.OUTGOING, now - SHARED_VALID_MS);
        if (!theirs.isEmpty() && ours != null) return Math.min(theirs.get(0).at, ours) + SHARED_VALID_MS;
        return 0L;
    }

    //  Our answer to a shared setup and the session waiting for their first message.
    private static final class Provisional {
        /**
         * The answer to send again and the serialized session; the caller wipes the session bytes.
         */
        final byte[] answer;
        final byte[] session;

        Provisional(byte[] answer, byte[] session) {
            this.answer = answer;
            this.session = session;
        }
    }

    //  Version byte, time, answer length, answer, session.
    private static byte[] provisionalBlob(long at, byte[] answer, Session session) {
        // 13 bytes of header: version, 8-byte time, 4-byte length. Example: a 100-byte answer and
        // 200-byte session make 313 bytes.
        byte[] s = session.serialize();
        ByteBuffer b = ByteBuffer.allocate(13 + answer.length + s.length);
        b.put((byte) 1).putLong(at).putInt(answer.length).put(answer).put(s);
        Arrays.fill(s, (byte) 0);
        return b.array();
    }

    /**
     * Null when a real session exists, the slot is missing or malformed, or it is older than seven
     * days.
     */
    private Provisional provisional(String key) {
        try {
            if (store.hasSession(key)) return null;
            byte[] blob = store.handshake(key, EngineStore.PROVISIONAL);
            if (blob == null || blob.length < 13 || blob[0] != 1) return null;
            ByteBuffer b = ByteBuffer.wrap(blob);
            b.get();
            long at = b.getLong();
            int n = b.getInt();
            // A length outside what remains makes the slot unreadable rather than throwing.
            if (n < 0 || n > b.remaining() || platform.clock.now() - at > PROVISIONAL_MS) return null;
            byte[] answer = new byte[n];
            byte[] session = new byte[b.remaining() - n];
            b.get(answer).get(session);
            return new Provisional(answer, session);
        } catch (Exception e) {
            platform.log.warn("Could not read a provisional session", e);
            return null;
        }
    }

    //  Their first message that opens with the provisional session makes it the real one.
    private byte[] openProvisional(String key, byte[] payload) throws Exception {
        // Opened with a copy of the provisional session; the bytes are wiped whatever happens.
        Provisional provisional = provisional(key);
        if (provisional == null) return null;
        Session session;
        try {
            session = Session.deserialize(provisional.session);
        } catch (IOException e) {
            platform.log.warn("Could not load a provisional session", e);
            return null;
        } finally {
            Arrays.fill(provisional.session, (byte) 0);
        }
        byte[] plain;
        try {
            plain = decrypt(session, payload);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
        // The session that opened it becomes the real one and the provisional slot goes.
        store.putSession(key, session);
        store.deleteHandshake(key, EngineStore.PROVISIONAL);
        store.setPlainStreak(key, 0);
        Receipt r = receipt.get();
        // Only inside a receive; the event fires after commit, with the chat key as address.
        if (r != null) r.events.add(() -> setUpEvent(key, false));
        return plain;
    }

    /**
     * Our texted code in the window must be among theirs; a match is deleted, otherwise
     * WRONG_CODE.
     */
    private void checkCode(String key, List<byte[]> received, long since) throws ExchangeException {
        byte[] ours = store.code(key, EngineStore.OUTGOING, since);
        if (ours != null && among(ours, received)) {
            store.deleteCode(key, EngineStore.OUTGOING);
            return;
        }
        throw new ExchangeException(ExchangeException.Reason.WRONG_CODE);
    }

    //  Either the code in our setup request or the one we texted last.
    private void checkCodeForOurQr(String key, List<byte[]> received, long since) throws ExchangeException {
        byte[] atQr = store.code(key, EngineStore.OUTGOING_AT_QR, since);
        byte[] current = store.code(key, EngineStore.OUTGOING, since);
        // Either code matching is enough; both are deleted after a match.
        boolean match = atQr != null && among(atQr, received) || current != null && among(current, received);
        if (!match) throw new ExchangeException(ExchangeException.Reason.WRONG_CODE);
        store.deleteCode(key, EngineStore.OUTGOING);
        store.deleteCode(key, EngineStore.OUTGOING_AT_QR);
    }

    /**
     * A QR code of another version gives OTHER_VERSION before decoding.
     */
    private static byte[] decodeQr(String scanned, byte expectedType) throws ExchangeException {
        if (QrCodec.fromOtherVersion(scanned)) {
            throw new ExchangeException(ExchangeException.Reason.OTHER_VERSION);
        }
        return handshakeStep(QrCodec.decode(scanned), expectedType);
    }

    /**
     * The second byte names the handshake step; too short or missing means not a code of ours.
     */
    private static byte[] handshakeStep(byte[] bytes, byte expectedType) throws ExchangeException {
        if (bytes == null || bytes.length < 2) {
            throw new ExchangeException(ExchangeException.Reason.NOT_A_WISP_CODE);
        }
        if (bytes[1] != expectedType) throw new ExchangeException(ExchangeException.Reason.WRONG_STEP);
        return bytes;
    }

    //  Premium-rate prefixes that never get automatic texts.
    private static final Pattern PREMIUM = Pattern.compile(
            "^(090[069]|\\+3190[069]|00(3190[069])|\\+3290|003290"
                    + "|\\+49900|\\+49137|0049900|\\+449|00449|\\+3389|003389).*");
    public static final int UNENCRYPTED_RUN = 2;
    /**
     * Notice texts stored in the chat as rows.
     */
    public static final String START_OVER_LINE = "Codes, setups and restore steps cleared";
    public static final String RESUMED_LINE = "Encryption continued after a restore";
    public static final String OLD_BACKUP_LINE = "They tried to continue encryption from an old backup";
    public static final String NO_KEY_LINE = "They tried to continue encryption, but this phone has no key for it \u00b7 Set up again";
    public static final String BEFORE_RESTORE_LINE = "A message from before your restore \u00b7 Ask them to send it again";
    /**
     * Seven days: messages that don't open after a restore get the "before your restore" line.
     */
    static final long RESTORED_LINE_MS = 7 * 24 * 60 * 60_000;
    /**
     * Two days: a resume of ours younger than this is sent again unchanged.
     */
    static final long RESUME_REUSE_MS = 2 * 24 * 60 * 60_000;

    /**
     * Null, anything with a letter, or fewer than 8 digits. Example: a five-digit number is a
     * short code; a ten-digit number is not.
     */
    public static boolean isShortCode(String address) {
        if (address == null) return true;
        if (address.matches(".*[A-Za-z].*")) return true;
        String digits = address.replaceAll("[^0-9]", "");
        return digits.length() < 8;
    }

    /** An address without letters. */
    public static boolean canReplyTo(String address) {
        // No letter of any script, and not blank.
        return address != null && !address.isBlank() && !address.matches("(?s).*".concat("\\p{L}").concat(".*"));
    }

    /**
     * Contacts with a session of their own.
     */
    public List<String> encryptedAddresses() {
        List<String> out = new ArrayList<>();
        for (StoredContact c : store.allContacts()) {
            if (store.hasSession(c.address)) out.add(c.address);
        }
        return out;
    }

    /**
     * Everything may be sent unless policy blocks short codes.
     */
    public boolean maySend(String address) {
        return !platform.policy.blockShortCodes() || !isShortCode(address);
    }

    public static boolean isRealPhoneNumber(String address) {
        // Only digits, plus, spaces, brackets, dashes and dots, at least 8 digits, and not
        // matching a premium prefix once separators are removed.
        if (address == null || !address.matches("[+0-9 ()\\-.]+")) return false;
        String digits = address.replaceAll("[\\s()\\-.]", "").replaceAll("[^0-9]", "");
        if (digits.length() < 8) return false;
        return !PREMIUM.matcher(address.replaceAll("[\\s()\\-.]", "")).matches();
    }

    /**
     * Ask before automatic texts when policy says so or the radio reports roaming.
     */
    private boolean askFirst(String address) {
        return platform.policy.askBeforeAutomaticTexts() || platform.radio.roaming(address);
    }

    /**
     * A real phone number that the allowed-number rules accept.
     */
    private boolean mayText(String address) {
        return isRealPhoneNumber(address)
                && NumberRules.matches(platform.policy.allowedNumbers(), address);
    }

    /**
     * Same checks as mayText, with a reason for each failure.
     */
    private void checkExchangeNumber(String address) throws ExchangeException {
        if (!isRealPhoneNumber(address)) {
            throw new ExchangeException(ExchangeException.Reason.NOT_A_PHONE_NUMBER);
        }
        if (!NumberRules.matches(platform.policy.allowedNumbers(), address)) {
            throw new ExchangeException(ExchangeException.Reason.NOT_ALLOWED_NUMBER);
        }
    }

    public boolean hasRelationWith(String address) {
        return hasRelation(keyFor(address));
    }

    /**
     * A contact, a session, our waiting request, or an other-number record.
     */
    private boolean hasRelation(String key) {
        return store.contact(key) != null || store.hasSession(key) || store.hasHandshake(key, EngineStore.OUTGOING)
                || store.otherNumber(key) != null;
    }

    /**
     * A text the app sends on its own: queued for approval when the user wants to be asked,
     * otherwise sent within the daily limit. Returns whether it was sent or queued.
     */
    private boolean automatic(String key, String address, String kind, byte[] params, int texts) {
        // Nothing goes to numbers that aren't real or allowed.
        if (!mayText(address)) {
            platform.log.info("Not sending " + kind + ": not a regular or allowed phone number");
            return false;
        }
        boolean resend = AUTO_RESEND.equals(kind) || AUTO_RESEND_SEALED.equals(kind);
        if (askFirst(address)) {
            // When asking first, a resend counts only the pieces we still have; with none it is
            // not queued.
            if (resend) {
                texts = store.availableForResend(key, Frames.resendMessageId(params), Frames.resendIndexes(params));
                if (texts == 0) {
                    platform.log.info("Resend request for pieces we no longer have");
                    return false;
                }
            }
            store.queueAutomatic(address, kind, params, texts);
            platform.events.automaticTextsWaiting(address, texts);
            return true;
        }
        // Resends may go up to what we sent to them today; everything else has the fixed limit.
        long since = platform.clock.now() - DAY_MS;
        int resent = store.automaticSince(key, AUTO_RESEND, since);
        // A resend may go up to the larger of 20 and the pieces sent today; other kinds share 20
        // without the resends. Example: 5 resent, 3 more asked, 30 pieces sent: 8 ≤ 30 passes. 15
        // automatic in all with 5 resends, 3 more: 13 ≤ 20 passes.
        boolean over = resend
                ? resent + texts > Math.max(MAX_AUTOMATIC_PER_DAY, store.sentPiecesSince(key, since))
                : store.automaticSince(key, null, since) - resent + texts > MAX_AUTOMATIC_PER_DAY;
        if (over) {
            platform.log.warn("Daily limit of automatic texts reached for a contact; not sending " + kind, null);
            return false;
        }
        execute(key, address, kind, params, false);
        return true;
    }

    /**
     * Sends an automatic text of the given kind and records the texts it took. Approved sends
     * resend each piece without the per-piece limit.
     */
    private void execute(String key, String address, String kind, byte[] params, boolean approved) {
        int frames = 0;
        switch (kind) {
            case AUTO_MISSING:
                frames = sendRequest(key, address, params, true);
                break;
            case AUTO_RESEND_SEALED:
            case AUTO_RESEND:
                // Recorded as a resend so both resend kinds share one count.
                kind = AUTO_RESEND;
                List<String> resent = new ArrayList<>();
                for (EngineStore.Resend frame : store.sentFramesForResend(
                        key, Frames.resendMessageId(params), Frames.resendIndexes(params),
                        approved ? Integer.MAX_VALUE : MAX_PIECE_RESENDS)) {
                    // The mask variant cycles through 1 to 255 by the piece's resend count.
                    // Example: counts 1, 255 and 256 give 1, 255 and 1; an unmasked piece goes as
                    // it was.
                    String masked = Frames.maskedResend(frame.sms, (frame.count - 1) % 255 + 1);
                    resent.add(masked != null ? masked : frame.sms);
                }
                if (!resent.isEmpty()) {
                    platform.radio.sendFrames(address, resent, -1L, 4, true);
                }
                frames = resent.size();
                break;
            case AUTO_RESUME:
                frames = answerResume(key, address, params);
                break;
            default:
                platform.log.warn("Unknown automatic send " + kind, null);
        }
        // Only texts that went are recorded.
        if (frames > 0) store.recordAutomatic(key, kind, frames);
    }

    /**
     * Asks for missing pieces: sealed when we can, plain for setups or when there is no session.
     */
    private int sendRequest(String key, String address, byte[] params, boolean automatic) {
        // Setup pieces are asked for plain; others sealed when a session exists, otherwise plain.
        int[] shape = store.partialShape(key, Frames.resendMessageId(params));
        boolean setup = shape != null && (shape[0] == Frames.TYPE_HANDSHAKE_INIT || shape[0] == Frames.TYPE_HANDSHAKE_RESPONSE);
        if (!setup) {
            int texts = sendControl(address, key, Sealed.content(8, params), automatic);
            if (texts > 0) return texts;
        }
        List<String> frames = Frames.encode(Frames.TYPE_RESEND_REQUEST, params, random).parts;
        platform.radio.sendFrames(address, frames, -1L, Frames.TYPE_RESEND_REQUEST, automatic);
        return frames.size();
    }

    /** A sealed control message; 0 when it can't be sealed. */
    private int sendControl(String address, String key, byte[] content, boolean automatic) {
        byte[] ciphertext;
        synchronized (lock) {
            try {
                String session = sendingSession(key);
                // Unlike sendingSession, another number's contact session is used even when the
                // number isn't confirmed.
                OtherNumber other = session == null ? store.otherNumber(key) : null;
                if (other != null && store.hasSession(other.contact)) session = other.contact;
                ciphertext = encryptWith(session, Sealed.pad(content));
            } catch (Exception e) {
                platform.log.error("Could not seal a control message", e);
                return 0;
            }
        }
        if (ciphertext == null) return 0;
        Frames.Encoded encoded = Frames.encode(Frames.TYPE_SEALED, ciphertext, random);
        // Saved so a sealed request can itself be resent.
        if (encoded.messageId >= 0) store.saveSentFrames(key, encoded.messageId, encoded.parts);
        platform.radio.sendFrames(address, encoded.parts, -1L, Frames.TYPE_SEALED, automatic);
        return encoded.parts.size();
    }

    /** The automatic texts waiting for approval in this chat. */
    public List<PendingAutomatic> pendingAutomatic(String address) {
        // Matched through keyFor, so other spellings of the same number count.
        String key = keyFor(address);
        List<PendingAutomatic> mine = new ArrayList<>();
        for (PendingAutomatic a : store.pendingAutomatic()) {
            if (keyFor(a.address).equals(key)) mine.add(a);
        }
        return mine;
    }

    /**
     * A taken entry runs as approved; one already taken does nothing.
     */
    public void approveAutomatic(long id) {
        PendingAutomatic a = store.takeAutomatic(id);
        if (a != null) {
            execute(keyFor(a.address), a.address, a.kind, a.params, true);
        }
    }

    /**
     * Removes the entry without sending.
     */
    public void denyAutomatic(long id) {
        store.takeAutomatic(id);
    }

    /** A plain message in a chat with a session: counts the run of them. */
    public boolean noteUnencryptedIncoming(String address) {
        // Only counted when the chat has a session; false otherwise.
        String key = keyFor(address);
        if (!store.hasSession(key)) return false;
        synchronized (lock) {
            // Read and write under the lock so two plain texts don't lose a count.
            store.setPlainStreak(key, store.plainStreak(key) + 1);
        }
        return true;
    }

    public void noteReadableIncoming(String address) {
        String key = keyFor(address);
        if (!store.hasSession(key)) return;
        synchronized (lock) {
            store.setPlainStreak(key, 0);
        }
    }

    /**
     * The user chose to keep encryption: the run of plain texts resets.
     */
    public void keepEncryption(String address) {
        store.setPlainStreak(keyFor(address), 0);
    }

    /** Marks the contact verified when the compared safety number is the current one. */
    public boolean markVerified(String address, String comparedSafetyNumber) {
        synchronized (lock) {
            // Compared against the safety number of status, so the check uses the same contact
            // status shows.
            String current = status(address).safetyNumber;
            if (current == null || !current.equals(comparedSafetyNumber)) return false;
            String key = keyFor(address);
            // For another number the contact it belongs to is marked.
            OtherNumber o = store.contact(key) == null ? store.otherNumber(key) : null;
            store.setVerified(o != null ? o.contact : key);
            return true;
        }
    }

    /** Whether a setup or restore was started and not finished. */
    public boolean halfSetUp(String address) {
        // Codes from the last 15 minutes count; setup slots count at any age.
        String key = keyFor(address);
        long since = platform.clock.now() - CODE_VALID_MS;
        return store.code(key, EngineStore.OUTGOING, since) != null
                || store.code(key, EngineStore.OUTGOING_AT_QR, since) != null
                || !store.incomingCodes(key, since).isEmpty()
                || store.hasHandshake(key, EngineStore.OUTGOING)
                || store.hasHandshake(key, EngineStore.INCOMING)
                || store.hasHandshake(key, EngineStore.REFUSED_RESPONSE)
                || store.hasHandshake(key, EngineStore.RESUMABLE)
                || store.hasHandshake(key, EngineStore.RESUME_OUT)
                || provisional(key) != null
                || !setupAutomatic(key).isEmpty();
    }

    /** Clears all codes, setups and restore steps of the chat, with a line saying so. */
    public void startOver(String address) {
        String key = keyFor(address);
        // All slots go in one transaction with the notice row.
        synchronized (lock) {
            atomically(() -> {
                store.deleteCode(key, EngineStore.OUTGOING);
                store.deleteCode(key, EngineStore.OUTGOING_AT_QR);
                store.deleteCode(key, EngineStore.INCOMING);
                store.deleteHandshake(key, EngineStore.OUTGOING);
                store.deleteHandshake(key, EngineStore.INCOMING);
                store.deleteHandshake(key, EngineStore.REFUSED_RESPONSE);
                store.deleteHandshake(key, EngineStore.RESUMABLE);
                store.deleteHandshake(key, EngineStore.RESUME_OUT);
                store.deleteHandshake(key, EngineStore.PROVISIONAL);
                // Queued automatic accepts and resumes of this chat go too.
                for (PendingAutomatic a : setupAutomatic(key)) {
                    store.takeAutomatic(a.id);
                }
                logWithText(() -> platform.messages.addEncryptedIncoming(address, platform.clock.now()),
                        START_OVER_LINE, null, Attachment.notice());
                return null;
            });
        }
        platform.events.messagesChanged();
    }

    /** Waiting automatic texts that belong to a setup or restore. */
    private List<PendingAutomatic> setupAutomatic(String key) {
        // Matched through keyFor; only accept and resume kinds.
        List<PendingAutomatic> found = new ArrayList<>();
        for (PendingAutomatic a : store.pendingAutomatic()) {
            if (keyFor(a.address).equals(key)
                    && (AUTO_ACCEPT.equals(a.kind) || AUTO_RESUME.equals(a.kind))) {
                found.add(a);
            }
        }
        return found;
    }

    //  Throws the keys away; the contact stays. For a contact's other number only that number goes.
    public void reset(String address) {
        String key = keyFor(address);
        synchronized (lock) {
            atomically(() -> {
                // A number that is only another number of a contact loses that record and nothing
                // else.
                if (!store.hasSession(key) && store.otherNumber(key) != null) {
                    store.deleteOtherNumber(key);
                    return null;
                }
                // Kept: the contact, its other numbers, codes, a kept answer, and the restore and
                // last-resume times.
                store.setPlainStreak(key, 0);
                store.deleteSession(key);
                store.deleteHandshake(key, EngineStore.OUTGOING);
                store.deleteHandshake(key, EngineStore.INCOMING);
                store.deleteHandshake(key, EngineStore.RESUMABLE);
                store.deleteHandshake(key, EngineStore.RESUME_OUT);
                store.deleteHandshake(key, EngineStore.NUMBER_UNCHECKED);
                store.deleteHandshake(key, EngineStore.PROVISIONAL);
                store.deleteHandshake(key, EngineStore.FINISH_BY_MESSAGE);
                return null;
            });
        }
    }

    private final Map<String, Long> lastOldBackupLine = new ConcurrentHashMap<>();

    //  Notes the restore time and, without a session, the link key from the backup.
    public void restoredFromBackup(String address, byte[] linkKey) {
        // Only a 32-byte link key is kept, and only when the chat has no session.
        String key = keyFor(address);
        synchronized (lock) {
            try {
                atomically(() -> {
                    store.putHandshake(key, EngineStore.RESTORED, longBytes(platform.clock.now()));
                    if (linkKey != null && linkKey.length == 32 && !store.hasSession(key)) {
                        store.putHandshake(key, EngineStore.RESUMABLE, linkKey);
                    }
                    return null;
                });
            } catch (Exception e) {
                platform.log.error("Could not note a restored chat", e);
            }
        }
        platform.events.messagesChanged();
    }

    /** Sends a resume made with the restored link key; a recent one is sent again as it is. */
    public void continueEncryption(String address) throws ExchangeException {
        // Nothing happens when a session exists. Without a restored link key it fails with
        // NO_PENDING.
        checkExchangeNumber(address);
        String key = keyFor(address);
        String sms;
        synchronized (lock) {
            try {
                if (store.hasSession(key)) return;
                byte[] link = store.handshake(key, EngineStore.RESUMABLE);
                if (link == null) throw new ExchangeException(ExchangeException.Reason.NO_PENDING);
                byte[] waiting = store.handshake(key, EngineStore.RESUME_OUT);
                Resume.Started ours = waiting == null ? null : Resume.Started.deserialize(waiting);
                long now = platform.clock.now();
                // Example: a resume made three days ago is past the two days, so a new one is made
                // and stored.
                if (ours == null || now - Resume.time(ours.resume) * 1000L > RESUME_REUSE_MS) {
                    ours = Resume.start(link, now / 1000L, random);
                    store.putHandshake(key, EngineStore.RESUME_OUT, ours.serialize());
                }
                sms = ours.sms;
                // Our secret part is wiped once the text is taken.
                ours.wipe();
            } catch (ExchangeException e) {
                throw e;
            } catch (Exception e) {
                platform.log.error("Could not start continuing", e);
                throw new ExchangeException(ExchangeException.Reason.INVALID, e);
            }
        }
        platform.radio.sendFrames(address, Collections.singletonList(sms), -1L, Frames.TYPE_RESUME, false);
        platform.events.messagesChanged();
    }

    /**
     * Resume texts are always claimed.
     */
    private boolean onResumeFrame(String key, String address, byte[] body) {
        if (Resume.isResume(body)) onResume(key, address, body);
        else onResumeAnswer(key, address, body);
        return true;
    }

    /** The link key: from the session if there is one, otherwise from the restore. */
    private byte[] resumeLink(String key) throws Exception {
        // A link key from the session comes first, so a phone that kept its session answers too.
        Session session = store.hasSession(key) ? store.session(key) : null;
        if (session != null) return session.linkKey();
        return store.handshake(key, EngineStore.RESUMABLE);
    }

    private void onResume(String key, String address, byte[] resume) {
        synchronized (lock) {
            try {
                // Out-of-time resumes and ones not newer than the last answered are ignored.
                if (!Resume.inTime(resume, platform.clock.now() / 1000L) || !newerThanLast(key, resume)) {
                    platform.log.info("A resume out of time, or one answered before: ignored");
                    return;
                }
                byte[] link = resumeLink(key);
                if (link == null || !Resume.madeWith(resume, link)) {
                    platform.log.info(link == null
                            ? "A resume, and no link key here"
                            : "A resume not made with our link key");
                    // A line, at most once a day, only for chats with a relation.
                    if (hasRelation(key)) oldBackupLine(key, address, link == null
                            ? NO_KEY_LINE : OLD_BACKUP_LINE);
                    return;
                }
                // Crossing resumes: only one of them gets answered.
                byte[] waiting = store.hasSession(key) ? null : store.handshake(key, EngineStore.RESUME_OUT);
                // Crossing resumes: unless theirs wins, ours waits for their answer.
                if (waiting != null && !Resume.theirsWins(Resume.Started.deserialize(waiting).resume, resume)) {
                    platform.log.info("Crossing resumes: ours wins, they answer it");
                    return;
                }
            } catch (Exception e) {
                platform.log.error("Could not read a resume", e);
                return;
            }
        }
        // Answering runs as an automatic text, queued when the user wants to be asked.
        automatic(key, address, AUTO_RESUME, resume, 1);
    }

    /** Whether the resume is newer than the last one we answered. */
    private boolean newerThanLast(String key, byte[] resume) throws Exception {
        // A missing time means any resume is newer.
        byte[] last = store.handshake(key, EngineStore.LAST_RESUME);
        return last == null || Resume.time(resume) > readLong(last);
    }

    /** Answers a resume; returns the number of texts sent. */
    private int answerResume(String key, String address, byte[] resume) {
        String sms;
        synchronized (lock) {
            try {
                byte[] link = resumeLink(key);
                // Checked again: things may have changed while it waited for approval.
                if (link == null || !Resume.madeWith(resume, link) || !newerThanLast(key, resume)) {
                    platform.log.info("A resume that no longer fits: not answered");
                    return 0;
                }
                Resume.Result r = Resume.answer(link, resume, random);
                atomically(() -> {
                    store.putSession(key, r.session);
                    // The answered resume's time is stored so the same or an older one is not
                    // answered again.
                    store.putHandshake(key, EngineStore.LAST_RESUME, longBytes(Resume.time(resume)));
                    store.deleteHandshake(key, EngineStore.RESUMABLE);
                    store.deleteHandshake(key, EngineStore.RESUME_OUT);
                    store.setPlainStreak(key, 0);
                    logWithText(() -> platform.messages.addEncryptedIncoming(address, platform.clock.now()),
                            RESUMED_LINE, null, Attachment.notice());
                    return null;
                });
                sms = r.sms;
            } catch (Exception e) {
                platform.log.error("Could not answer a resume", e);
                return 0;
            }
        }
        platform.radio.sendFrames(address, Collections.singletonList(sms), -1L, Frames.TYPE_RESUME, true);
        platform.events.messagesChanged();
        // One text sent.
        return 1;
    }

    private void onResumeAnswer(String key, String address, byte[] answer) {
        synchronized (lock) {
            try {
                // With a session already there, an answer is ignored.
                if (store.hasSession(key)) return;
                byte[] waiting = store.handshake(key, EngineStore.RESUME_OUT);
                byte[] link = store.handshake(key, EngineStore.RESUMABLE);
                if (waiting == null || link == null) {
                    platform.log.info("An answer to a resume we don't have: ignored");
                    return;
                }
                Resume.Started ours = Resume.Started.deserialize(waiting);
                Resume.Result r;
                try {
                    r = Resume.finish(link, ours, answer);
                } catch (GeneralSecurityException e) {
                    platform.log.info("An answer that isn't theirs to our resume: ignored");
                    return;
                } finally {
                    // Our secret part is wiped whether finishing works or not.
                    ours.wipe();
                }
                atomically(() -> {
                    store.putSession(key, r.session);
                    store.deleteHandshake(key, EngineStore.RESUMABLE);
                    store.deleteHandshake(key, EngineStore.RESUME_OUT);
                    store.setPlainStreak(key, 0);
                    logWithText(() -> platform.messages.addEncryptedIncoming(address, platform.clock.now()),
                            RESUMED_LINE, null, Attachment.notice());
                    return null;
                });
            } catch (Exception e) {
                platform.log.error("Could not take the answer to our resume", e);
                return;
            }
        }
        platform.events.messagesChanged();
    }

    //  At most one such line a day per chat.
    private void oldBackupLine(String key, String address, String line) {
        long now = platform.clock.now();
        Long last = lastOldBackupLine.get(key);
        // Past 200 entries, those older than a day are dropped.
        if (last != null && now - last < DAY_MS) return;
        if (lastOldBackupLine.size() > 200) lastOldBackupLine.values().removeIf(at -> now - at >= DAY_MS);
        lastOldBackupLine.put(key, now);
        logWithText(() -> platform.messages.addEncryptedIncoming(address, now), line, null, Attachment.notice());
        platform.events.messagesChanged();
    }

    /** Whether the chat was restored from a backup in the last week. */
    private boolean restoredRecently(String key) {
        // Missing or unreadable times count as not recent.
        try {
            byte[] at = store.handshake(key, EngineStore.RESTORED);
            return at != null && platform.clock.now() - readLong(at) < RESTORED_LINE_MS;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * NONE with a session; WAITING while our resume is out; CAN_CONTINUE with only a restored link
     * key.
     */
    private ContactStatus.Continuing continuing(String key) {
        if (store.hasSession(key)) return ContactStatus.Continuing.NONE;
        if (store.hasHandshake(key, EngineStore.RESUME_OUT)) return ContactStatus.Continuing.WAITING;
        if (store.hasHandshake(key, EngineStore.RESUMABLE)) return ContactStatus.Continuing.CAN_CONTINUE;
        return ContactStatus.Continuing.NONE;
    }

    private static byte[] longBytes(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    private static long readLong(byte[] bytes) {
        // Anything other than 8 bytes reads as 0.
        return bytes.length == 8 ? ByteBuffer.wrap(bytes).getLong() : 0;
    }

    /** A message row with the given text; -1 when it couldn't be stored. */
    private long logWithText(LongSupplier row, String text, byte[] voiceNote) {
        return logWithText(row, text, voiceNote, null);
    }

    /**
     * Returns -1 after logging when the row can't be stored.
     */
    private long logWithText(LongSupplier row, String text, byte[] voiceNote, byte[] kept) {
        try {
            long id = atomically(() -> {
                long rowId = row.getAsLong();
                if (rowId >= 0) {
                    store.putBody(rowId, text);
                    if (voiceNote != null) store.putVoice(rowId, voiceNote);
                    if (kept != null) store.putAttachment(rowId, kept);
                }
                return rowId;
            });
            timersDirty = true;
            return id;
        } catch (Exception e) {
            platform.log.error("Could not store the message", e);
            return -1;
        }
    }

    /**
     * Runs the work in the store's transaction and passes its exception type through.
     */
    private <T, X extends Exception> T atomically(EngineStore.Work<T, X> work) throws X {
        return store.transaction(work);
    }

    /** The key we store a chat under: a known address that is the same number, otherwise the normalized one. */
    public String keyFor(String address) {
        // An exact normalized match comes first; otherwise the first known address the platform
        // deems the same number, in the order the store gives them.
        String normalized = platform.numbers.normalize(address);
        Set<String> numbers = store.knownAddresses();
        if (numbers.contains(normalized)) return normalized;
        for (String number : numbers) {
            if (platform.numbers.same(number, address)) return number;
        }
        return normalized;
    }

    /**
     * Whether the number stays unchecked after this setup: a setup without codes proves the
     * number only when it keeps a key that was already checked.
     */
    private boolean numberStaysUnchecked(String key, byte[] newIdentity, boolean numberProven) {
        if (numberProven) return false;
        StoredContact current = store.contact(key);
        // Same key already pinned and not marked unchecked counts as checked.
        boolean sameKey = current != null && Arrays.equals(current.identityKey, newIdentity);
        return !sameKey || store.hasHandshake(key, EngineStore.NUMBER_UNCHECKED);
    }

    public boolean numberUnchecked(String address) {
        String key = keyFor(address);
        return store.hasSession(key) && store.hasHandshake(key, EngineStore.NUMBER_UNCHECKED);
    }

    /** Pins the identity. A new key of a known contact is marked changed and drops their other numbers. */
    private void pin(String key, byte[] newIdentity, boolean inPerson) {
        // The slots cleared here are set again by callers after the call when they still apply.
        store.deleteHandshake(key, EngineStore.NUMBER_UNCHECKED);
        store.deleteHandshake(key, EngineStore.PROVISIONAL);
        store.deleteHandshake(key, EngineStore.FINISH_BY_MESSAGE);
        StoredContact current = store.contact(key);
        boolean sameKey = current != null && Arrays.equals(current.identityKey, newIdentity);
        // Verified when proven in person now, or when the same key was already verified.
        boolean verified = inPerson || (sameKey && current.verified);
        boolean keyChanged = current != null && !sameKey && !inPerson;
        store.putContact(key, newIdentity, verified, keyChanged, false);
        // A new key drops every other number of the contact, since they were tied to the old one.
        if (current != null && !sameKey) {
            for (OtherNumber o : store.otherNumbers(key)) {
                store.deleteOtherNumber(o.address);
            }
        }
    }

    private IdentityKeys identity() throws ExchangeException {
        // A missing identity and one that fails to load both give NO_IDENTITY.
        if (!platform.identity.exists()) {
            throw new ExchangeException(ExchangeException.Reason.NO_IDENTITY);
        }
        try {
            return platform.identity.load();
        } catch (Exception e) {
            throw new ExchangeException(ExchangeException.Reason.NO_IDENTITY, e);
        }
    }

    private static ExchangeException fromHandshake(HandshakeException e) {
        // Our own key maps to OWN_CODE, an unsupported version to OTHER_VERSION, anything else to
        // INVALID.
        ExchangeException.Reason reason = e.reason == HandshakeException.Reason.OWN_KEY
                ? ExchangeException.Reason.OWN_CODE
                : e.reason == HandshakeException.Reason.UNSUPPORTED_VERSION
                        ? ExchangeException.Reason.OTHER_VERSION
                        : ExchangeException.Reason.INVALID;
        return new ExchangeException(reason, e);
    }

    //  At most once a day per chat.
    private void noteOtherVersion(String address) {
        String key = keyFor(address);
        // Deferred while a receive is in progress, so a failed receive doesn't use up the day.
        tell(() -> {
            long now = platform.clock.now();
            Long last = lastVersionNotice.get(key);
            if (last != null && now - last < DAY_MS) return;
            lastVersionNotice.put(key, now);
            platform.events.otherVersion(address);
        });
    }

    private byte[] toFor(String address) {
        // The setup names the number in normalized form.
        return Handshake.toBytes(platform.numbers.normalize(address));
    }

    private long nowSeconds() {
        // Milliseconds to whole seconds, rounding down.
        return platform.clock.now() / 1000L;
    }

    //  Unsigned, byte by byte; a shorter prefix sorts first.
    private static int compare(byte[] a, byte[] b) {
        // Example: {1, 2} against {1, 2, 0} gives -1; {2} against {1, 9} gives 1.
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            int d = (a[i] & 0xFF) - (b[i] & 0xFF);
            if (d != 0) return d;
        }
        return a.length - b.length;
    }

}
