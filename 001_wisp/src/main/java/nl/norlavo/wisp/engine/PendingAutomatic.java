package nl.norlavo.wisp.engine;

/** An automatic text waiting to be sent. */
public final class PendingAutomatic {
    public final long id;
    public final String address;
    /** What the text is for, such as "request-missing", "resend" or "resume". */
    public final String kind;
    /** The request's content; read it through {@link #params()}. */
    final byte[] params;
    /** How many texts it costs. */
    public final int sms;
    public final long createdAt;

    public PendingAutomatic(long id, String address, String kind,
                            byte[] params, int sms, long createdAt) {
        this.id = id; this.address = address; this.kind = kind;
        this.params = params; this.sms = sms; this.createdAt = createdAt;
    }

    /** A copy of the request's content. */
    public byte[] params() {
        // The array is cloned so the caller cannot change the stored request. A null params stays
        // null.
        return params == null ? null : params.clone();
    }

    /** What the notice shows for this text. */
    public String purpose() {
        // A null kind throws NullPointerException at this switch. Unknown kinds are shown as their
        // raw name.
        switch (kind) {
            case "request-missing":  return "ask for missing pieces of a long message";
            case "resend":           return "resend pieces of a message they didn't get";
            case "resume":           return "continue encryption: they restored a backup";
            default:                 return kind;
        }
    }
}
