/*
 * Declares the storage the engine works against: contacts, other numbers seen on chats, sessions,
 * handshakes, reassembly and resending of multi-piece messages, limits on automatic texts,
 * in-person codes, attachments, reactions, voice messages and disappearing-message timers.
 * Per-chat data is keyed by an address string. Stored message data is keyed by a long message id,
 * and reassembly by an address plus an int messageId. Implementations must supply every method
 * except the few defaults, which do nothing or return an empty list. transaction takes a Work
 * callback so several store calls can be grouped under one call.
 */
package nl.norlavo.wisp.engine;

import java.util.List;
import java.util.Set;

import nl.norlavo.wisp.crypto.Frames;
import nl.norlavo.wisp.crypto.Session;

/**
 * The storage the engine keeps its keys and conversation state in.
 */
public interface EngineStore {
    /**
     * These are plain int codes, and their values do not follow declaration order: 2 and 3 are
     * declared last. Check a new constant's value against all of them before adding it.
     */
    int OUTGOING = 0;
    int INCOMING = 1;
    int RESUMABLE = 4;
    int RESUME_OUT = 5;
    int LAST_RESUME = 6;
    int RESTORED = 7;
    int NUMBER_UNCHECKED = 8;
    int PROVISIONAL = 9;
    int FINISH_BY_MESSAGE = 10;
    int REFUSED_RESPONSE = 3;
    int MAX_PIECE_VERSIONS = 3;
    int STOPPED = 1000000;
    int OUTGOING_AT_QR = 2;

    /** A saved frame to send again. */
    final class Resend {
        /**
         * Both fields are final and are set only by the constructor, so a Resend returned by
         * sentFramesForResend cannot be changed afterwards.
         */
        public final String sms;
        public final int count;

        public Resend(String sms, int count) {
            this.sms = sms;
            this.count = count;
        }
    }

    /** Work run by {@link #transaction}. */
    interface Work<T, X extends Exception> {
        /**
         * X lets a callback declare its own checked exception type, and transaction declares the
         * same type. Callers then catch only that exception instead of a generic Exception.
         */
        T run() throws X;
    }

    // ---- contacts ----
    StoredContact contact(String address);
    List<StoredContact> allContacts();
    void putContact(String address, byte[] identityPublicKey, boolean verified,
                    boolean keyChanged, boolean awaitingConfirmation);
    void setVerified(String address);
    /** How many plain texts in a row came from this contact. */
    int plainStreak(String address);
    void setPlainStreak(String address, int streak);
    void deleteContact(String address);
    Set<String> knownAddresses();

    // ---- the numbers on contacts' chats ----
    OtherNumber otherNumber(String address);
    List<OtherNumber> otherNumbers(String contactAddress);
    /**
     * Only one time, seenAt, is passed in, but OtherNumber carries both firstSeen and lastSeen, so
     * the store decides how a repeated put sets each of them.
     */
    void putOtherNumber(String address, String contactAddress,
                        OtherNumber.State state, long seenAt);
    void deleteOtherNumber(String address);

    // ---- replay check ----
    void rememberDecrypted(byte[] digest, long atMs);
    /**
     * The check is keyed on the digest alone. The time given to rememberDecrypted is only
     * stored with it.
     */
    boolean wasDecrypted(byte[] digest);

    // ---- sessions ----
    Session session(String address) throws Exception;
    boolean hasSession(String address);
    void putSession(String address, Session session) throws Exception;
    void deleteSession(String address);

    // ---- handshakes ----
    byte[] handshake(String address, int kind) throws Exception;
    boolean hasHandshake(String address, int kind);
    boolean hasAnyOutgoingHandshake();
    void putHandshake(String address, int kind, byte[] bytes) throws Exception;
    void deleteHandshake(String address, int kind);

    // ---- reassembly ----
    /** Adds a received piece. */
    List<List<byte[]>> addChunk(String address, Frames.Frame frame);
    void forgetPartial(String address, int messageId);
    List<Partial> notOpening(long lastRequestBefore, int maxRequests);
    int[] partialShape(String address, int messageId);
    List<Partial> partialsNeedingResend(long partialsBefore, long lastRequestBefore, int maxRequests);
    void markResendRequested(String address, int messageId);
    List<Arriving> arriving(String address);
    void stopWaiting(String address);
    List<Partial> waiting(String address);
    int availableForResend(String address, int messageId, List<Integer> pieces);
    int sentFrameType(String address, int messageId);
    /** What we sent, so we can send it again if asked. */
    void saveSentFrames(String address, int messageId, List<String> frames);
    int sentPiecesSince(String address, long sinceMs);
    List<Resend> sentFramesForResend(String address, int messageId, List<Integer> pieces, int limit);
    /**
     * Both arguments are cut-off times in milliseconds, one for partials and one for sent
     * frames.
     */
    void prune(long partialsBefore, long sentFramesBefore);

    // ---- limits ----
    void recordAutomatic(String address, String purpose, int count);
    int automaticSince(String address, String purpose, long sinceMs);
    /**
     * Returns a long id. PendingAutomatic carries a long id of the same kind, and takeAutomatic
     * fetches an entry by it.
     */
    long queueAutomatic(String address, String purpose, byte[] params, int smsCost);
    List<PendingAutomatic> pendingAutomatic();
    PendingAutomatic takeAutomatic(long id);

    // ---- codes for an in-person exchange ----
    void putCode(String address, int action, int simSlot, byte[] code, long nowMs);
    List<InPersonCode> incomingCodes(String address, long nowMs);
    byte[] code(String address, int action, long nowMs);
    /**
     * This is the same lookup as the overload above with a SIM slot added. Every code query takes
     * its time from the caller instead of reading a clock.
     */
    byte[] code(String address, int action, int simSlot, long nowMs);
    /**
     * Integer and Long are boxed so a lookup that finds nothing can return null. Unboxing such a
     * result straight into int or long throws NullPointerException.
     */
    Integer codeSim(String address, int action, long nowMs);
    Long codeAt(String address, int action, long nowMs);
    void setCodeSim(String address, int action, int simSlot);
    void deleteCode(String address, int action);
    String latestIncomingCode(long nowMs);

    // ---- transactions ----
    <T, X extends Exception> T transaction(Work<T, X> work) throws X;

    // ---- disguised images ----
    void putAttachment(long messageId, byte[] jpeg) throws Exception;
    byte[] attachment(long messageId) throws Exception;
    void keepForNewer(long messageId);
    List<Long> keptForNewer();
    void doneWithNewer(long messageId);
    void markDisguised(long messageId) throws Exception;
    /**
     * markShared and markTexts do nothing by default, so a store that does not keep this
     * information can leave them out.
     */
    default void markShared(long messageId) throws Exception {}
    default void markTexts(long messageId, int texts) throws Exception {}
    void putKeptItems(long messageId, byte[] sealedItems) throws Exception;
    byte[] keptItems(long messageId) throws Exception;

    // ---- reactions ----
    void putReaction(String address, byte[] messageHash, boolean senderIsMe,
                     String emoji, boolean waiting, long nowMs) throws Exception;
    void deleteReaction(String address, byte[] messageHash, boolean senderIsMe);
    List<Reactions.Stored> reactions(String address) throws Exception;

    // ---- changes we made that have not reached the other device yet ----
    default void putWaitingMove(String address, int kind, String data, long at) throws Exception {}
    default void deleteWaitingMove(String address, int kind) {}
    /**
     * List.of() is immutable, so a caller that adds to the returned list must copy it first.
     */
    default List<WaitingMove> waitingMoves(String address) throws Exception { return List.of(); }

    // ---- voice messages ----
    void putVoice(long messageId, byte[] sealed) throws Exception;
    byte[] voice(long messageId) throws Exception;
    void putBody(long messageId, String body) throws Exception;

    // ---- disappearing messages ----
    List<long[]> timerChanges(String address);
    void addTimerChange(String address, long atMs, long seconds);
    Set<String> timerChats();
    List<Disappearing.Proposal> timerProposals(String address, int direction);
    void putTimerProposal(String address, int direction,
                          Disappearing.Proposal proposal);
    /**
     * The read and the write are keyed by messageId and sentAt together, but deleteTimerMark takes
     * the id alone.
     */
    Long timerMark(long messageId, long sentAt);
    void putTimerMark(long messageId, long sentAt, long mark);
    void deleteTimerMark(long messageId);

}
