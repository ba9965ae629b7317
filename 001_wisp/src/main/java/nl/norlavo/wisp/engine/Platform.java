package nl.norlavo.wisp.engine;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import nl.norlavo.wisp.crypto.IdentityKeys;
import nl.norlavo.wisp.crypto.InvalidPhraseException;

/**
 * The ports the engine needs from the platform it runs on.
 */
public final class Platform {
    /** The SIM slot is not known. */
    public static final int UNKNOWN_SIM = -1;

    /** This device's own numbers and how numbers are compared. */
    public interface Numbers {
        String normalize(String number);
        boolean same(String a, String b);
        /**
         * By default addOwn discards what it is given, so own() stays empty.
         */
        default List<String> own() { return Collections.emptyList(); }
        default void addOwn(String number) {}
    }

    /** Where the engine sends texts and frames. */
    public interface Radio {
        /** A text sent in the clear. */
        void sendPlain(String address, String text);

        void sendFrames(String address, List<String> frames, long messageId, int frameType, boolean automatic);

        /** Whether this address is roaming; {@code false} by default. */
        default boolean roaming(String address) { return false; }

        /** The SIM slot a send to this address goes over, or
         *  {@link Platform#UNKNOWN_SIM}. */
        default int sim(String address) { return UNKNOWN_SIM; }
        /**
         * The default ignores the choice, which fits sim() then answering UNKNOWN_SIM.
         */
        default void useSim(String address, int sim) {}

    }

    /**
     * These are callbacks the engine makes to report what happened to a chat.
     */
    public interface Events {
        void messageReceived(String address, String text);
        void encryptionRequested(String address);
        void encryptionOn(String address);
        void contactVerified(String address);

        /**
         * These default to doing nothing, so a platform may leave them out.
         */
        default void newerWisp(String address, int theirMajorVersion) {}
        default void newerVersion(String address, AppVersion offered) {}
        void automaticTextsWaiting(String address, int messages);
        void sendFailed(String address, int errno);
        void otherVersion(String address);
        void inPersonCodeReceived(String address);

        default void messagesChanged() {}
        default void listReceived(String address, byte[] listText) {}
    }

    /** The message log, where the displayed messages live. */
    public interface MessageLog {
        long addEncryptedOutgoing(String address);
        long addEncryptedIncoming(String address, long sentAt);
        void addUnreadableIncoming(String address, long sentAt);
        long addFailedEncryptedOutgoing(String address);
        /** By default the same as {@link #addEncryptedOutgoing}. */
        default long addEncryptedAlong(String address) { return addEncryptedOutgoing(address); }

        // ---- Optional: a log that does not support these ignores them. ----

        default void deliveredLocally(long messageId) {}

        default void heldBack(long messageId) {}

        default void shared(long messageId) {}

        /** The messages in the chat with {@code address}; empty by default. */
        default List<Entry> chat(String address) {
            // List.of() is immutable, so callers must not add to the result.
            return List.of();
        }

        default void delete(long messageId) {}

        /** The message's date, or 0 if unknown. */
        default long dateOf(long messageId) { return 0; }

        /** The message's address, or {@code null} if unknown. */
        default String addressOf(long messageId) { return null; }
    }

    /** One message in a chat. */
    public static final class Entry {
        public final long id;
        public final long date;
        public final boolean outgoing;

        public Entry(long id, long date, boolean outgoing) {
            this.id = id; this.date = date; this.outgoing = outgoing;
        }
    }

    /** The user's settings the engine asks during its work. */
    public interface Policy {
        boolean askBeforeAutomaticTexts();
        /** The allowed-numbers rule, or {@code null} for none. */
        default String allowedNumbers() { return null; }
        /**
         * SMS exchange is off and short codes are not blocked unless the platform says so.
         * Compression is on unless the platform says otherwise.
         */
        default boolean allowSmsExchange() { return false; }
        default boolean blockShortCodes() { return false; }
        default boolean compressTexts() { return true; }
        /** This installation's version, or {@code null} if unknown. */
        default AppVersion appVersion() { return null; }
    }

    /** The identity keys. */
    public interface Identity {
        boolean exists();
        IdentityKeys load() throws Exception;
        List<String> create() throws IOException;
        void restore(List<String> words) throws IOException, InvalidPhraseException;
        List<String> words() throws IOException;
    }

    /** Schedules the engine's next maintenance run. */
    public interface Scheduler {
        /**
         * The delay is in milliseconds, counted from the call.
         */
        void scheduleMaintenance(long delayMs);
        /** By default the same as {@link #scheduleMaintenance}. */
        default void scheduleTimers(long delayMs) { scheduleMaintenance(delayMs); }
    }

    /** Diagnostics with severity. */
    public interface Log {
        void info(String message);
        void warn(String message, Throwable cause);
        void error(String message, Throwable cause);
    }

    /** Injectable wall clock. */
    public interface Clock {
        long now();
    }

    /**
     * These fields are package-private and final, so only classes in this package read them and
     * they are fixed at construction.
     */
    final EngineStore store;
    final MessageLog messages;
    final Radio radio;
    final Events events;
    final Identity identity;
    final Numbers numbers;
    final Scheduler scheduler;
    final Log log;
    final Clock clock;
    final Policy policy;

    public Platform(EngineStore store, MessageLog messages, Radio radio, Events events, Identity identity,
                      Numbers numbers, Scheduler scheduler, Log log, Clock clock, Policy policy) {
        // Nothing here checks for null; a null port is stored as it is.
        this.policy = policy;
        this.store = store;
        this.messages = messages;
        this.radio = radio; this.events = events; this.identity = identity;
        this.numbers = numbers; this.scheduler = scheduler; this.log = log; this.clock = clock;
    }
}
