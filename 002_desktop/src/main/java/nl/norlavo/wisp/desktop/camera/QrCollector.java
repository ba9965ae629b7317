package nl.norlavo.wisp.desktop.camera;

import nl.norlavo.wisp.crypto.QrCodec;

/**
 * Reads animated QRs: a message shown in parts, each a QR of its own, caught in any order.
 *
 * The scanner feeds it decoded text and shows what comes back.
 */
public final class QrCollector {

    public enum Kind {
        /**
         * A complete code: text.
         */
        COMPLETE,
        /**
         * A new part, or a new code: have of total.
         */
        PROGRESS,
        /**
         * A part already in hand.
         */
        NOTHING_NEW,
        /**
         * A QR, but not one of ours.
         */
        NOT_OURS,
        /**
         * Ours, from another version.
         */
        OTHER_VERSION
    }

    public static final class Result {
        public final Kind kind;
        /**
         * The complete code's text for COMPLETE; null otherwise.
         */
        public final String text;
        /**
         * Parts in hand; zero when the QR wasn't a part.
         */
        public final int have;
        /**
         * Parts expected; zero when the QR wasn't a part.
         */
        public final int total;

        Result(Kind kind, String text, int have, int total) {
            this.kind = kind;
            this.text = text;
            this.have = have;
            this.total = total;
        }
    }

    private QrCodec.Assembler assembler = new QrCodec.Assembler();
    private String codeId;

    /**
     * Offer one decoded QR text.
     */
    public synchronized Result add(String scanned) {
        // A single code holding the whole message.
        if (QrCodec.decode(scanned) != null) return new Result(Kind.COMPLETE, scanned, 1, 1);

        QrCodec.Part part = QrCodec.parsePart(scanned);
        if (part == null)
            return new Result(QrCodec.fromOtherVersion(scanned)
                    ? Kind.OTHER_VERSION : Kind.NOT_OURS, null, 0, 0);

        int before = assembler.have();
        boolean sameCode = part.id.equals(codeId);
        // A part from another code switches codeId but the assembler is not reset; how mixed ids
        // are handled rests with Assembler.
        codeId = part.id;
        assembler.add(part);

        byte[] whole = assembler.message();
        if (whole != null) {
            // Start fresh for the next code.
            reset();
            // Re-encoding the assembled bytes gives the same text form a single code would have
            // had.
            return new Result(Kind.COMPLETE, QrCodec.encode(whole), part.total, part.total);
        }
        // A different code counts as news even without a new part.
        boolean fresh = !sameCode || assembler.have() != before;
        return new Result(fresh ? Kind.PROGRESS : Kind.NOTHING_NEW,
                null, assembler.have(), assembler.total());
    }

    /**
     * Forget the parts collected so far.
     */
    public synchronized void reset() {
        assembler = new QrCodec.Assembler();
        codeId = null;
    }
}
