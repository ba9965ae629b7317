package nl.norlavo.wisp.engine;

/** Another phone number seen on a contact's chat, and whether it was
 *  confirmed as theirs. */
public final class OtherNumber {

    public enum State {
        /**
         * The stored values are these codes, not ordinals. The constants may be reordered, but the
         * codes must not change.
         */
        UNCONFIRMED(0),
        DECLINED(1),
        CONFIRMED(2);

        public final int code;
        State(int code) { this.code = code; }

        /** The state stored as {@code code}; unknown codes read as unconfirmed. */
        public static State of(int code) {
            for (State s : values()) if (s.code == code) return s;
            // An unknown code reads as unconfirmed, so confirmed() is false for it.
            return UNCONFIRMED;
        }
    }

    public final String address;
    public final String contact;
    public final State state;
    public final long firstSeen;
    public final long lastSeen;

    public OtherNumber(String address, String contact, State state, long firstSeen, long lastSeen) {
        this.address = address; this.contact = contact; this.state = state;
        this.firstSeen = firstSeen; this.lastSeen = lastSeen;
    }

    public boolean confirmed() {
        return state == State.CONFIRMED;
    }
}
