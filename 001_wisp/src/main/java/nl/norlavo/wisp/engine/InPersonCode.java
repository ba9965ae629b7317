package nl.norlavo.wisp.engine;

/** A code that has arrived for an in-person exchange, together with the SIM
 *  slot it arrived on and when. */
public final class InPersonCode {
    /**
     * The array is kept as given, not copied, so later changes by the caller show here.
     */
    public final byte[] code;
    public final int sim;
    public final long at;

    public InPersonCode(byte[] code, int sim, long at) {
        this.code = code; this.sim = sim; this.at = at;
    }
}
