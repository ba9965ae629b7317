/*
 * Holds an unchangeable snapshot of one contact's chat state, which ChatView reads to pick the
 * banner and label. Its package-private constructors form a chain: each adds one parameter and
 * passes defaults for the rest down to the longest one, the only one that assigns fields. Several
 * predicates combine fields so the banner chain can test derived conditions. isEncrypted,
 * unencryptedRun and timerRequest can be true only while the state is ENCRYPTED.
 */
package nl.norlavo.wisp.engine;

/**
 * A contact's state as the chat screen shows it.
 */
public final class ContactStatus {

    public enum State {
        NOT_ENCRYPTED,

        WAITING_FOR_THEM,

        REQUEST_FROM_THEM,

        ENCRYPTED,

        NEEDS_RECONNECT
    }

    /**
     * Copied into ChatView.acceptOverSms. The two shortest constructors default it to true.
     */
    public final boolean smsExchangeAllowed;
    public final State state;
    public final boolean verified;
    public final boolean keyChanged;
    /**
     * Count of unencrypted messages in a row. Only unencryptedRun reads it, with a threshold of
     * two.
     */
    public final int unencryptedStreak;
    public final boolean requestPending;
    public final boolean requestFromNewIdentity;
    /**
     * Decides between SET_UP_AGAIN and REQUEST when a request is showing. The shortest constructor
     * sets it false.
     */
    public final boolean knownContact;
    public final String safetyNumber;

    /**
     * Null unless given, which only the constructors with ten or more parameters allow.
     * unconfirmedOtherNumber checks for null before using it.
     */
    public final OtherNumber otherNumber;

    public final boolean inPersonStarted;

    /** The disappearing-messages state of the chat ({@link Disappearing}). */
    public final Disappearing.Chat timer;

    public final String requestMeantFor;

    /**
     * A Boolean rather than a boolean, so it can be null, which is what the shorter constructors
     * pass.
     */
    public final Boolean requestMeantForUs;

    /**
     * When non-null, ChatView shows ANSWER_ELSEWHERE unless a higher banner applies.
     */
    public final String answerMeantFor;

    public final String ownNumber;
    /**
     * The shorter constructors pass Continuing.NONE. mustContinueFirst and the CONTINUE and
     * CONTINUING banners read it.
     */
    public final Continuing continuing;

    public enum Continuing {
        NONE,

        CAN_CONTINUE,

        WAITING,
    }

    /** No request pending, SMS exchange allowed. */
    ContactStatus(State state, boolean verified, boolean keyChanged, int unencryptedStreak, String safetyNumber) {
        // Defaults requestPending, requestFromNewIdentity and knownContact to false, and
        // smsExchangeAllowed to true.
        this(state, verified, keyChanged, unencryptedStreak, false, false, false, true, safetyNumber);
    }

    /** SMS exchange defaults to allowed. */
    ContactStatus(
            State state,
            boolean verified,
            boolean keyChanged,
            int unencryptedStreak,
            boolean requestPending,
            boolean requestFromNewIdentity,
            boolean knownContact,
            String safetyNumber) {
        this(
                state,
                verified,
                keyChanged,
                unencryptedStreak,
                requestPending,
                requestFromNewIdentity,
                knownContact,
                true,
                safetyNumber);
    }

    ContactStatus(
            State state,
            boolean verified,
            boolean keyChanged,
            int unencryptedStreak,
            boolean requestPending,
            boolean requestFromNewIdentity,
            boolean knownContact,
            boolean smsExchangeAllowed,
            String safetyNumber) {
        this(state, verified, keyChanged, unencryptedStreak, requestPending, requestFromNewIdentity,
                knownContact, smsExchangeAllowed, safetyNumber, null);
    }

    ContactStatus(
            State state,
            boolean verified,
            boolean keyChanged,
            int unencryptedStreak,
            boolean requestPending,
            boolean requestFromNewIdentity,
            boolean knownContact,
            boolean smsExchangeAllowed,
            String safetyNumber,
            OtherNumber otherNumber) {
        this(state, verified, keyChanged, unencryptedStreak, requestPending, requestFromNewIdentity,
                knownContact, smsExchangeAllowed, safetyNumber, otherNumber, false);
    }

    ContactStatus(
            State state,
            boolean verified,
            boolean keyChanged,
            int unencryptedStreak,
            boolean requestPending,
            boolean requestFromNewIdentity,
            boolean knownContact,
            boolean smsExchangeAllowed,
            String safetyNumber,
            OtherNumber otherNumber,
            boolean inPersonStarted) {
        // Fills in Disappearing.Chat.NONE rather than null, since timerRequest reads timer.theirs
        // once the state is ENCRYPTED.
        this(state, verified, keyChanged, unencryptedStreak, requestPending, requestFromNewIdentity,
                knownContact, smsExchangeAllowed, safetyNumber, otherNumber, inPersonStarted,
                Disappearing.Chat.NONE);
    }

    ContactStatus(
            State state,
            boolean verified,
            boolean keyChanged,
            int unencryptedStreak,
            boolean requestPending,
            boolean requestFromNewIdentity,
            boolean knownContact,
            boolean smsExchangeAllowed,
            String safetyNumber,
            OtherNumber otherNumber,
            boolean inPersonStarted,
            Disappearing.Chat timer) {
        // Leaves requestMeantFor and requestMeantForUs null.
        this(state, verified, keyChanged, unencryptedStreak, requestPending, requestFromNewIdentity, knownContact,
                smsExchangeAllowed, safetyNumber, otherNumber, inPersonStarted, timer, null, null);
    }

    ContactStatus(
            State state,
            boolean verified,
            boolean keyChanged,
            int unencryptedStreak,
            boolean requestPending,
            boolean requestFromNewIdentity,
            boolean knownContact,
            boolean smsExchangeAllowed,
            String safetyNumber,
            OtherNumber otherNumber,
            boolean inPersonStarted,
            Disappearing.Chat timer,
            String requestMeantFor,
            Boolean requestMeantForUs) {
        // Leaves answerMeantFor and ownNumber null.
        this(state, verified, keyChanged, unencryptedStreak, requestPending, requestFromNewIdentity, knownContact,
                smsExchangeAllowed, safetyNumber, otherNumber, inPersonStarted, timer, requestMeantFor, requestMeantForUs,
                null, null);
    }

    ContactStatus(
            State state,
            boolean verified,
            boolean keyChanged,
            int unencryptedStreak,
            boolean requestPending,
            boolean requestFromNewIdentity,
            boolean knownContact,
            boolean smsExchangeAllowed,
            String safetyNumber,
            OtherNumber otherNumber,
            boolean inPersonStarted,
            Disappearing.Chat timer,
            String requestMeantFor,
            Boolean requestMeantForUs,
            String answerMeantFor,
            String ownNumber) {
        // Starts continuing at NONE, so mustContinueFirst is false for every status built through
        // a shorter constructor.
        this(state, verified, keyChanged, unencryptedStreak, requestPending, requestFromNewIdentity,
                knownContact, smsExchangeAllowed, safetyNumber, otherNumber, inPersonStarted, timer,
                requestMeantFor, requestMeantForUs, answerMeantFor, ownNumber, Continuing.NONE);
    }

    ContactStatus(
            State state,
            boolean verified,
            boolean keyChanged,
            int unencryptedStreak,
            boolean requestPending,
            boolean requestFromNewIdentity,
            boolean knownContact,
            boolean smsExchangeAllowed,
            String safetyNumber,
            OtherNumber otherNumber,
            boolean inPersonStarted,
            Disappearing.Chat timer,
            String requestMeantFor,
            Boolean requestMeantForUs,
            String answerMeantFor,
            String ownNumber,
            Continuing continuing) {
        // Stores each argument as given, without checks. Every other constructor ends here.
        this.continuing = continuing;
        this.answerMeantFor = answerMeantFor;
        this.ownNumber = ownNumber;
        this.requestMeantFor = requestMeantFor;
        this.requestMeantForUs = requestMeantForUs;
        this.timer = timer;
        this.inPersonStarted = inPersonStarted;
        this.otherNumber = otherNumber;
        this.smsExchangeAllowed = smsExchangeAllowed;
        this.knownContact = knownContact;
        this.requestPending = requestPending;
        this.requestFromNewIdentity = requestFromNewIdentity;
        this.unencryptedStreak = unencryptedStreak;
        this.state = state;
        this.verified = verified;
        this.keyChanged = keyChanged;
        this.safetyNumber = safetyNumber;
    }

    /** Whether continuing is on offer or under way. */
    public boolean mustContinueFirst() {
        // True for both CAN_CONTINUE and WAITING.
        return continuing != Continuing.NONE;
    }

    /** Whether another number of theirs is known but unconfirmed, outside an encrypted chat. */
    public boolean unconfirmedOtherNumber() {
        // Example: otherNumber present and not confirmed with state NOT_ENCRYPTED gives true. The
        // same with state ENCRYPTED gives false, so an encrypted chat never shows the other-number
        // banner or label.
        return otherNumber != null && !otherNumber.confirmed() && !isEncrypted();
    }

    /** At least two unencrypted messages in a row in an encrypted chat. */
    public boolean unencryptedRun() {
        // Example: a streak of 2 in an ENCRYPTED chat gives true and a streak of 1 gives false.
        // Any streak outside ENCRYPTED gives false.
        return isEncrypted() && unencryptedStreak >= 2;
    }

    public boolean isEncrypted() {
        return state == State.ENCRYPTED;
    }

    /** Whether they've asked for a timer change in an encrypted chat. */
    public boolean timerRequest() {
        // Relies on timer being non-null when the state is ENCRYPTED. The && keeps timer from
        // being read otherwise.
        return isEncrypted() && timer.theirs != null;
    }
}
