/*
 * Turns a ContactStatus, plus any pending automatic setups and an over-limit flag, into the banner
 * and label the conversation shows. The banner comes from one ordered chain where the first true
 * test wins, so reordering the branches changes which banner hides which. The label depends only
 * on the state and two status helpers. The two-argument of passes false for the SMS limit.
 */
package nl.norlavo.wisp.engine;

import java.util.List;

/**
 * Which banner tops the conversation, and which label it shows, chosen from a
 * {@link ContactStatus}.
 */
public final class ChatView {

    public enum Banner {
        APPROVE_AUTOMATIC,
        IN_PERSON,
        OTHER_NUMBER,
        DISAPPEARING,
        UNENCRYPTED_RUN,
        KEY_CHANGED,
        OVER_LIMIT,
        REQUEST,
        SET_UP_AGAIN,
        SET_UP_AGAIN_NEW_IDENTITY,
        ANSWER_ELSEWHERE,
        CONTINUE,
        CONTINUING,
        WAITING, RECONNECT, NONE
    }

    public enum Label {
        ENCRYPTED_VERIFIED, ENCRYPTED,
        WAITING, REQUEST, RECONNECT, NOT_ENCRYPTED,
        CONTINUE,
        OTHER_NUMBER
    }

    public final Banner banner;
    public final Label label;

    /** The pending automatic setup shown with {@link Banner#APPROVE_AUTOMATIC}, else null. */
    public final PendingAutomatic automatic;

    /** Whether the contact allows the exchange over SMS. */
    public final boolean acceptOverSms;

    private ChatView(Banner banner, Label label, PendingAutomatic automatic, boolean acceptOverSms) {
        this.acceptOverSms = acceptOverSms;
        this.banner = banner;
        this.label = label;
        this.automatic = automatic;
    }

    /** A request is pending, or they've asked. */
    private static boolean request(ContactStatus st) {
        return st.requestPending || st.state == ContactStatus.State.REQUEST_FROM_THEM;
    }

    public static ChatView of(ContactStatus st, List<PendingAutomatic> pending) {
        return of(st, pending, false);
    }

    public static ChatView of(
            ContactStatus st, List<PendingAutomatic> pending, boolean overSmsLimit) {
        PendingAutomatic automatic = null;
        Banner banner;
        // A pending automatic setup outranks every other banner. Only the first list entry is
        // kept, and a null or empty list falls through.
        if (pending != null && !pending.isEmpty()) {
            banner = Banner.APPROVE_AUTOMATIC;
            automatic = pending.get(0);
        } else if (st.inPersonStarted) {
            banner = Banner.IN_PERSON;
        } else if (request(st) && st.requestFromNewIdentity) {
            banner = Banner.SET_UP_AGAIN_NEW_IDENTITY;
        } else if (request(st)) {
            banner = st.knownContact ? Banner.SET_UP_AGAIN : Banner.REQUEST;
        } else if (st.answerMeantFor != null) {
            banner = Banner.ANSWER_ELSEWHERE;
        } else if (st.continuing == ContactStatus.Continuing.CAN_CONTINUE) {
            banner = Banner.CONTINUE;
        } else if (st.continuing == ContactStatus.Continuing.WAITING) {
            banner = Banner.CONTINUING;
        } else if (st.unconfirmedOtherNumber() && st.otherNumber.state == OtherNumber.State.UNCONFIRMED) {
            banner = Banner.OTHER_NUMBER;
        } else if (st.timerRequest()) {
            banner = Banner.DISAPPEARING;
        } else if (st.unencryptedRun()) {
            banner = Banner.UNENCRYPTED_RUN;
        } else if (st.keyChanged && st.isEncrypted()) {
            banner = Banner.KEY_CHANGED;
        } else if (overSmsLimit) {
            banner = Banner.OVER_LIMIT;
        } else if (st.state == ContactStatus.State.WAITING_FOR_THEM) {
            banner = Banner.WAITING;
        } else if (st.state == ContactStatus.State.NEEDS_RECONNECT) {
            banner = Banner.RECONNECT;
        } else {
            banner = Banner.NONE;
        }

        Label label;
        switch (st.state) {
            case ENCRYPTED:
                label = st.verified ? Label.ENCRYPTED_VERIFIED : Label.ENCRYPTED;
                break;
            case WAITING_FOR_THEM:
                label = Label.WAITING;
                break;
            case REQUEST_FROM_THEM:
                label = Label.REQUEST;
                break;
            case NEEDS_RECONNECT:
                // In NEEDS_RECONNECT the label reads CONTINUE whenever continuing isn't NONE,
                // matching the CONTINUE and CONTINUING banners.
                label = st.mustContinueFirst() ? Label.CONTINUE : Label.RECONNECT;
                break;
            case NOT_ENCRYPTED:
                label = st.unconfirmedOtherNumber() ? Label.OTHER_NUMBER : Label.NOT_ENCRYPTED;
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
        return new ChatView(banner, label, automatic, st.smsExchangeAllowed);
    }
}
