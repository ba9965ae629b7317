package nl.norlavo.wisp.nfc;

import java.io.IOException;
import java.util.Arrays;

/**
 * The ISO-DEP transfer protocol, from both ends.
 *
 * Reader side: {@link #readInit} selects the AID and pulls the init in {@link #GET chunks};
 * {@link #sendResponse} writes the response in {@link #PUT chunks} and closes it with a
 * {@link #FINISH finish}. The card answers the finish with 9000 or with the status word
 * 6F&lt;reason&gt;.
 *
 * Card side: a {@link CardSession} serves GET/PUT/FINISH against its init as soon as the
 * reader has selected the AID, and hands out {@link CardSession#finishedResponse()} once the
 * finish arrives.
 */
public final class NfcProtocol {

    private NfcProtocol() {}

    /** Wisp's Application ID. */
    public static final byte[] AID = {
            (byte) 0xF0, 0x57, 0x49, 0x53, 0x50, 0x01,
    };

    static final byte CLA = (byte) 0x80;
    static final byte INS_GET = 0x10;
    static final byte INS_PUT = 0x20;

    /**
     * Closes the transfer: P1 = P2 = 0, Lc = 2, data = total byte length of the response.
     */
    static final byte INS_FINISH = 0x21;

    /** Payload capacity of one GET or PUT APDU. */
    static final int CHUNK = 200;

    /**
     * The largest response the card side accepts.
     */
    static final int MAX_RESPONSE = 4096;

    static final byte[] SW_OK = {(byte) 0x90, 0x00};

    /** Status word for a card side that is not ready for a transfer. */
    static final byte[] SW_NOT_READY = {(byte) 0x6A, (byte) 0x82};

    static final byte[] SW_WRONG = {0x69, (byte) 0x85};

    /** 0x6F prefix of the protocol-defined status word; the next byte is the reason. */
    static final int SW_FAILED_PREFIX = 0x6F;

    /** Wisp's NFC protocol version - the first byte of the select reply, checked by the reader. */
    static final byte VERSION = 1;

    /**
     * A round-trip to the other phone; throws an IOException when the NFC link fails.
     */
    public interface Transceiver {
        byte[] transceive(byte[] apdu) throws IOException;
    }

    /**
     * The card answered 6F&lt;reason&gt;: a rejection, not a lost link.
     */
    public static final class RemoteFailure extends IOException {

        private static final long serialVersionUID = 1L;

        /**
         * The card side's reason code.
         */
        public final int reason;

        RemoteFailure(int reason) {
            super("Card side failed: " + reason);
            this.reason = reason;
        }
    }

    /**
     * The card side of the transfer, independent of Android card emulation: feed it the
     * reader's APDUs, take the replies.
     */
    public static final class CardSession {

        private final byte[] init;
        private final byte[] response = new byte[MAX_RESPONSE];

        /**
         * {@code >= 0} once the finish has announced the response length.
         */
        private int responseLength = -1;

        private boolean selected;

        public CardSession(byte[] init) {
            this.init = init;
        }

        /**
         * Handles one reader APDU; null after a valid finish, whose reply follows via
         * {@link #finishReply}.
         */
        public byte[] process(byte[] apdu) {
            // Shorter than CLA, INS, P1 and P2 cannot be dispatched; the same status word covers
            // every malformed or unexpected APDU.
            if (apdu == null || apdu.length < 4) {
                return SW_WRONG;
            }
            if (isSelect(apdu)) {
                selected = true;
                // Select reply: version byte, init length as big-endian 16 bits, then 9000. An
                // init of 300 bytes gives 01 01 2C 90 00; lengths above 65535 lose their high
                // bits.
                return concat(new byte[]{VERSION, (byte) (init.length >> 8), (byte) init.length}, SW_OK);
            }
            // Any command before a select is refused, so a reader that skipped the AID gets 6985
            // rather than data.
            if (!selected || apdu[0] != CLA) {
                return SW_WRONG;
            }
            // P1:P2 is a 16-bit byte offset, 0 to 65535, into the init for GET and into the
            // response for PUT.
            int offset = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
            switch (apdu[1]) {
                case INS_GET -> {
                    // An offset equal to the init length is allowed and yields an empty chunk with
                    // 9000.
                    if (offset > init.length) {
                        return SW_WRONG;
                    }
                    // A 450-byte init is served as 200, 200 and 50 bytes at offsets 0, 200 and
                    // 400.
                    int n = Math.min(CHUNK, init.length - offset);
                    return concat(Arrays.copyOfRange(init, offset, offset + n), SW_OK);
                }
                case INS_PUT -> {
                    if (apdu.length < 5) {
                        return SW_WRONG;
                    }
                    int lc = apdu[4] & 0xFF;
                    // The chunk must fit inside the 4096-byte buffer; chunks may arrive in any
                    // order or overwrite each other, and no check ties them to the finish length.
                    if (apdu.length < 5 + lc || offset + lc > MAX_RESPONSE) {
                        return SW_WRONG;
                    }
                    System.arraycopy(apdu, 5, response, offset, lc);
                    return SW_OK;
                }
                case INS_FINISH -> {
                    if (apdu.length < 7) {
                        return SW_WRONG;
                    }
                    int length = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
                    // A zero length is rejected, so an empty response can never be finished.
                    if (length <= 0 || length > MAX_RESPONSE) {
                        return SW_WRONG;
                    }
                    // Returning null tells the caller to send the reply itself, after it has
                    // judged the response with finishReply.
                    responseLength = length;
                    // The reply is sent later, via finishReply.
                    return null;
                }
                default -> {
                    return SW_WRONG;
                }
            }
        }

        /**
         * The received response once a finish has announced it, otherwise null.
         */
        public byte[] finishedResponse() {
            // Returns a copy, so later PUTs into the buffer do not change a response already
            // handed out.
            return responseLength < 0 ? null : Arrays.copyOf(response, responseLength);
        }

        /**
         * The status word answering the finish: OK, or 6F&lt;reason&gt;.
         */
        public static byte[] finishReply(boolean ok, int reason) {
            // Only the low 8 bits of reason are sent; the reader reads them back as 0 to 255.
            return ok ? SW_OK : new byte[]{(byte) SW_FAILED_PREFIX, (byte) reason};
        }

        /** The status word for a card side that is not ready for a transfer. */
        public static byte[] notReady() {
            return SW_NOT_READY;
        }
    }

    /**
     * Selects, learns the init length and pulls the init completely in chunks.
     */
    public static byte[] readInit(Transceiver t) throws IOException {
        byte[] sel = t.transceive(selectApdu());
        checkOk(sel);
        // Five bytes is the minimum select reply: version, two length bytes and the status word.
        if (sel.length < 5 || sel[0] != VERSION) {
            throw new IOException("Unsupported NFC version");
        }
        int length = ((sel[1] & 0xFF) << 8) | (sel[2] & 0xFF);
        byte[] out = new byte[length];
        int pos = 0;
        // Each chunk must carry at least one byte and must not run past the announced length, so a
        // card that stalls or overshoots ends the loop with an IOException.
        while (pos < length) {
            byte[] r = t.transceive(apdu(INS_GET, pos));
            checkOk(r);
            int n = r.length - 2;
            if (n <= 0 || pos + n > length) {
                throw new IOException("Bad chunk");
            }
            System.arraycopy(r, 0, out, pos, n);
            pos += n;
        }
        return out;
    }

    /**
     * Transfers the response in chunks and closes it with a finish; a 6F&lt;reason&gt;
     * reply becomes a {@link RemoteFailure}.
     */
    public static void sendResponse(Transceiver t, byte[] response) throws IOException {
        int pos = 0;
        while (pos < response.length) {
            // Lc is one byte, so CHUNK must stay at or below 255.
            int n = Math.min(CHUNK, response.length - pos);
            byte[] apdu = new byte[5 + n];
            apdu[0] = CLA;
            apdu[1] = INS_PUT;
            apdu[2] = (byte) (pos >> 8);
            apdu[3] = (byte) pos;
            apdu[4] = (byte) n;
            System.arraycopy(response, pos, apdu, 5, n);
            checkOk(t.transceive(apdu));
            pos += n;
        }
        // The finish length goes out as 16 bits, while the card accepts only 1 to 4096; an empty
        // response sends no PUT and is refused at the finish.
        byte[] r = t.transceive(new byte[]{
                CLA, INS_FINISH, 0, 0, 2,
                (byte) (response.length >> 8), (byte) response.length,
        });
        // Checked before checkOk so that a 6F reply surfaces as a RemoteFailure, not as a plain
        // status error.
        if (r.length == 2 && (r[0] & 0xFF) == SW_FAILED_PREFIX) {
            throw new RemoteFailure(r[1] & 0xFF);
        }
        checkOk(r);
    }

    private static byte[] apdu(byte ins, int offset) {
        // Le is 0, so the card decides how much of the chunk to return.
        return new byte[]{CLA, ins, (byte) (offset >> 8), (byte) offset, 0};
    }

    /**
     * A SELECT by name: CLA 00, INS A4, P1 04, Lc = AID length, the AID, and Le 00.
     */
    static byte[] selectApdu() {
        byte[] apdu = new byte[6 + AID.length];
        apdu[0] = 0x00;
        apdu[1] = (byte) 0xA4;
        apdu[2] = 0x04;
        apdu[3] = 0x00;
        apdu[4] = (byte) AID.length;
        System.arraycopy(AID, 0, apdu, 5, AID.length);
        apdu[apdu.length - 1] = 0x00;
        return apdu;
    }

    /**
     * True when the APDU is a SELECT for our AID - the card side dispatches on this.
     */
    public static boolean isSelect(byte[] apdu) {
        // P2 and the trailing Le are not checked; only CLA, INS, P1, Lc and the AID bytes decide.
        if (apdu == null || apdu.length < 5 + AID.length
                || apdu[0] != 0x00 || apdu[1] != (byte) 0xA4 || apdu[2] != 0x04) {
            return false;
        }
        if ((apdu[4] & 0xFF) != AID.length) {
            return false;
        }
        return Arrays.equals(Arrays.copyOfRange(apdu, 5, 5 + AID.length), AID);
    }

    private static void checkOk(byte[] r) throws IOException {
        // Only the last two bytes are read as the status word; any data before them is left to the
        // caller.
        if (r == null || r.length < 2
                || r[r.length - 2] != SW_OK[0] || r[r.length - 1] != SW_OK[1]) {
            throw new IOException("NFC status " + (r == null || r.length < 2 ? "none"
                    : String.format("%02X%02X", r[r.length - 2], r[r.length - 1])));
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
