package nl.norlavo.wisp.desktop.at;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * SMS PDUs as the modem lists and takes them in PDU mode (3GPP TS 23.040): SMS-DELIVER and
 * SMS-STATUS-REPORT read, SMS-SUBMIT written. Text goes out as GSM 7-bit when every character
 * has a place in the default alphabet or its extension table, otherwise as UCS-2.
 */
public final class Pdu {

    private Pdu() {}

    /** The GSM 7-bit default alphabet, indexed by septet; 0x1B escapes to the extension table. */
    private static final String GSM =
            "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞ\u001BÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
            + "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";
    /**
     * ESC is a position in GSM, not a printable character.
     */
    private static final int ESC = 0x1B;
    /** The extension table: each character of EXT goes as ESC and the septet at its index. */
    private static final String EXT = "\f^{}\\[~]|€";
    /**
     * EXT_CODES[n] is the septet after ESC for EXT.charAt(n).
     */
    private static final int[] EXT_CODES =
            {0x0A, 0x14, 0x28, 0x29, 0x2F, 0x3C, 0x3D, 0x3E, 0x40, 0x65};

    private static final int GSM7 = 0, EIGHT_BIT = 1, UCS2 = 2;
    /** Septets or UTF-16 units in one text, and in a part of a long one (after its header). */
    private static final int GSM7_ONE = 160, GSM7_PART = 153, UCS2_ONE = 70, UCS2_PART = 67;

    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    /** A received text, or one part of a long one. */
    public static final class Deliver {
        public final String from;       // "+31612345678", or a sender name
        public final String text;
        public final long timestamp;    // when the service centre got it, epoch ms
        public final int reference;     // concatenation reference; -1 for a text on its own
        public final int part;          // 1-based
        public final int total;

        private Deliver(String from, String text, long timestamp, int reference, int part,
                int total) {
            this.from = from;
            this.text = text;
            this.timestamp = timestamp;
            this.reference = reference;
            this.part = part;
            this.total = total;
        }
    }

    /** What the network says became of a text sent with a report requested. */
    public static final class StatusReport {
        public final String recipient;
        public final int reference;     // the message reference from "+CMGS: <mr>"
        public final int status;        // TP-ST: 0 received, 0x20.. still trying, 0x40.. failed

        private StatusReport(String recipient, int reference, int status) {
            this.recipient = recipient;
            this.reference = reference;
            this.status = status;
        }
    }

    /** One SMS-SUBMIT, ready for "AT+CMGS=tpduLength" and its payload. */
    public static final class Submit {
        public final int tpduLength;    // octets after the leading "00" (no SMSC given: the SIM's)
        public final String hex;

        private Submit(int tpduLength, String hex) {
            this.tpduLength = tpduLength;
            this.hex = hex;
        }
    }

    // --- reading -------------------------------------------------------------------------------

    /** The text in an SMS-DELIVER (SMSC prefix included), or null when the PDU is something else.
     *  A broken PDU may throw. */
    public static Deliver parseDeliver(String hex) {
        byte[] b = HEX.parseHex(hex);
        // b[0] counts the address octets after it, so the TPDU starts one past them.
        int i = 1 + (b[0] & 0xFF);               // past the service-centre address
        int first = b[i++] & 0xFF;
        // The low two bits of the first octet are TP-MTI.
        if ((first & 0x03) != 0) return null;    // TP-MTI 0: SMS-DELIVER
        int oaDigits = b[i] & 0xFF;
        String from = address(b, i);
        // Length octet, type octet, then digits two per octet: 11 digits take 6 octets. For a name
        // the length counts semi-octets, so the same sum holds.
        i += 2 + (oaDigits + 1) / 2;
        i++;                                     // TP-PID
        int alphabet = alphabet(b[i++] & 0xFF);
        long timestamp = timestamp(b, i);
        // The time stamp is always 7 octets.
        i += 7;
        int udl = b[i++] & 0xFF;
        int start = 0, reference = -1, part = 1, total = 1;
        if ((first & 0x40) != 0) {               // TP-UDHI: a user data header comes first
            int udhl = b[i] & 0xFF;
            // Each element is an id, a length and that many octets; unknown ids are stepped over.
            for (int j = i + 1; j < i + 1 + udhl; j += 2 + (b[j + 1] & 0xFF)) {
                int iei = b[j] & 0xFF;
                if (iei == 0x00) {               // concatenation, 8-bit reference
                    reference = b[j + 2] & 0xFF;
                    total = b[j + 3] & 0xFF;
                    part = b[j + 4] & 0xFF;
                } else if (iei == 0x08) {        // concatenation, 16-bit reference
                    reference = (b[j + 2] & 0xFF) << 8 | (b[j + 3] & 0xFF);
                    total = b[j + 4] & 0xFF;
                    part = b[j + 5] & 0xFF;
                }
            }
            // start counts the header and its length octet, in octets.
            start = udhl + 1;
        }
        String text;
        if (alphabet == GSM7) {
            // The header is padded with fill bits up to a septet boundary; UDL counts septets.
            int skip = (start * 8 + 6) / 7;
            // Only the septets after the header are read: a 6-octet header is 48 bits, so 7
            // septets (49 bits, one fill bit) are skipped.
            text = unpack(b, i, skip, udl - skip);
        } else {
            // In 8-bit and UCS-2, UDL counts octets, header included.
            text = new String(b, i + start, udl - start,
                    alphabet == UCS2 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
        }
        return new Deliver(from, text, timestamp, reference, part, total);
    }

    /** The report in an SMS-STATUS-REPORT (SMSC prefix included); null, never a throw, for
     *  anything else. */
    public static StatusReport parseStatusReport(String hex) {
        try {
            byte[] b = HEX.parseHex(hex);
            int i = 1 + (b[0] & 0xFF);
            if ((b[i++] & 0x03) != 0x02) return null;    // TP-MTI 2: SMS-STATUS-REPORT
            int reference = b[i++] & 0xFF;
            String recipient = address(b, i);
            // Length octet, type octet and the packed digits of the recipient.
            i += 2 + ((b[i] & 0xFF) + 1) / 2;
            i += 14;                                     // service-centre time, discharge time
            return new StatusReport(recipient, reference, b[i] & 0xFF);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The address at b[i]: its length in semi-octets, its type, then the digits or packed name. */
    private static String address(byte[] b, int i) {
        int digits = b[i] & 0xFF;
        int type = b[i + 1] & 0xFF;
        // Length in semi-octets times 4 bits, in whole septets: 20 semi-octets hold 11 characters.
        if ((type & 0x70) == 0x50) return unpack(b, i + 2, 0, digits * 4 / 7);   // alphanumeric
        StringBuilder s = new StringBuilder((type & 0x70) == 0x10 ? "+" : "");
        for (int n = 0; n < digits; n++) {
            // Low nibble first: digit n sits in octet n/2.
            int d = (b[i + 2 + n / 2] >> (n % 2 * 4)) & 0x0F;
            // 0xF pads an odd number of digits.
            if (d == 0x0F) break;
            s.append("0123456789*#abc".charAt(d));
        }
        return s.toString();
    }

    /** The alphabet a data coding scheme names (3GPP TS 23.038); unknown ones read as GSM 7-bit. */
    private static int alphabet(int dcs) {
        int group = dcs >> 4;
        if (group <= 7) {                        // general data coding, with or without auto-delete
            int a = (dcs >> 2) & 0x03;
            // Values 0, 1 and 2 are GSM7, EIGHT_BIT and UCS2 as they stand; reserved 3 reads as
            // GSM 7-bit.
            return a == 3 ? GSM7 : a;
        }
        if (group == 0x0E) return UCS2;          // message waiting, UCS-2
        if (group == 0x0F) return (dcs & 0x04) != 0 ? EIGHT_BIT : GSM7;
        return GSM7;
    }

    /** The service-centre time stamp at b[i]: swapped semi-octets, and a zone in quarter hours. */
    private static long timestamp(byte[] b, int i) {
        int[] f = new int[6];
        // Each octet holds two digits, the low nibble as tens: 0x21 reads 12.
        for (int n = 0; n < 6; n++) f[n] = (b[i + n] & 0x0F) * 10 + ((b[i + n] >> 4) & 0x0F);
        int zone = b[i + 6] & 0xFF;
        // The zone swaps its digits the same way, and bit 3 is the sign: 0x80 is 8 quarters,
        // +02:00.
        int quarters = (zone & 0x07) * 10 + (zone >> 4);
        if ((zone & 0x08) != 0) quarters = -quarters;
        // Years have two digits and are read as 20xx.
        return OffsetDateTime.of(2000 + f[0], f[1], f[2], f[3], f[4], f[5], 0,
                ZoneOffset.ofTotalSeconds(quarters * 15 * 60)).toInstant().toEpochMilli();
    }

    /** Count septets of packed GSM 7-bit from b[at], starting skip septets in; escapes resolved. */
    private static String unpack(byte[] b, int at, int skip, int count) {
        StringBuilder s = new StringBuilder();
        boolean escaped = false;
        for (int n = skip; n < skip + count; n++) {
            // Septet n starts at bit 7n: septet 3 is at octet 2, shift 5.
            int bit = n * 7, o = at + bit / 8, shift = bit % 8;
            int v = (b[o] & 0xFF) >> shift;
            // From shift 2 on, the septet runs into the next octet.
            if (shift > 1) v |= (b[o + 1] & 0xFF) << (8 - shift);
            v &= 0x7F;
            if (escaped) {
                escaped = false;
                int e = indexOf(EXT_CODES, v);
                // An escape the table lacks shows the default character, as 23.038 asks.
                s.append(e >= 0 ? EXT.charAt(e) : GSM.charAt(v));
            } else if (v == ESC) {
                escaped = true;
            } else {
                s.append(GSM.charAt(v));
            }
        }
        return s.toString();
    }

    private static int indexOf(int[] a, int v) {
        for (int n = 0; n < a.length; n++) if (a[n] == v) return n;
        return -1;
    }

    // --- writing -------------------------------------------------------------------------------

    /**
     * The SMS-SUBMITs that carry the text to the number: one, or several parts with a
     * concatenation header under the given reference (0..255). An escape pair or a surrogate
     * pair is never split over two parts. A destination that is not a number is sent as an
     * alphanumeric address, which the network is free to refuse.
     */
    public static List<Submit> submit(String to, String text, int reference, boolean report) {
        boolean gsm = true;
        // One character outside both tables sends the whole text as UCS-2.
        for (char c : text.toCharArray()) gsm &= septets(c) != null;
        // Each unit is what may not be split: the septets of one character, or one code point's
        // UTF-16 units.
        List<int[]> units = new ArrayList<>();
        if (gsm) {
            for (char c : text.toCharArray()) units.add(septets(c));
        } else {
            // A code point beyond the BMP gives one unit of two surrogates.
            text.codePoints().forEach(cp -> units.add(Character.toString(cp).chars().toArray()));
        }
        int size = 0;
        for (int[] u : units) size += u.length;
        List<List<int[]>> parts = new ArrayList<>();
        if (size <= (gsm ? GSM7_ONE : UCS2_ONE)) {
            parts.add(units);
        } else {
            // A part holds 153 septets or 67 units, the 6-octet header taking 7 septets or 3
            // units. used starts full so the first unit opens the first part.
            int room = gsm ? GSM7_PART : UCS2_PART, used = room;
            for (int[] u : units) {
                // A unit that would overrun the part opens a new one, so a part may end a septet
                // short.
                if (used + u.length > room) { parts.add(new ArrayList<>()); used = 0; }
                parts.get(parts.size() - 1).add(u);
                used += u.length;
            }
        }
        byte[] da = destination(to);
        List<Submit> out = new ArrayList<>();
        for (int p = 0; p < parts.size(); p++) {
            // UDHL 5, then IEI 0 (concatenation, 8-bit reference), length 3, reference, total,
            // this part's number.
            byte[] udh = parts.size() == 1 ? new byte[0]
                    : new byte[]{5, 0x00, 3, (byte) reference, (byte) parts.size(), (byte) (p + 1)};
            ByteArrayOutputStream t = new ByteArrayOutputStream();
            // TP-MTI 1 (SUBMIT), no validity period; TP-SRR asks for a status report, TP-UDHI
            // says a header leads the user data.
            t.write(0x01 | (report ? 0x20 : 0) | (udh.length > 0 ? 0x40 : 0));
            t.write(0x00);                       // TP-MR: the modem fills it in
            t.writeBytes(da);
            t.write(0x00);                       // TP-PID
            t.write(gsm ? 0x00 : 0x08);          // TP-DCS
            if (gsm) {
                // Same fill as reading: a 6-octet header skips 7 septets.
                int skip = (udh.length * 8 + 6) / 7;
                List<Integer> septets = new ArrayList<>();
                for (int[] u : parts.get(p)) for (int v : u) septets.add(v);
                t.write(skip + septets.size());  // TP-UDL in septets, header and fill included
                byte[] ud = pack(septets, skip);
                // pack leaves the skipped septets zero, so the header fills only its own octets
                // and the fill bit stays 0.
                System.arraycopy(udh, 0, ud, 0, udh.length);
                t.writeBytes(ud);
            } else {
                StringBuilder s = new StringBuilder();
                for (int[] u : parts.get(p)) for (int v : u) s.append((char) v);
                byte[] ucs2 = s.toString().getBytes(StandardCharsets.UTF_16BE);
                // UDL in octets for UCS-2, header included.
                t.write(udh.length + ucs2.length);
                t.writeBytes(udh);
                t.writeBytes(ucs2);
            }
            byte[] tpdu = t.toByteArray();
            // The "00" SMSC length is not part of the TPDU, so tpduLength leaves it out.
            out.add(new Submit(tpdu.length, "00" + HEX.formatHex(tpdu)));
        }
        return out;
    }

    /** The septets for a character: one, or ESC and its extension code; null if it has none. */
    private static int[] septets(char c) {
        int d = GSM.indexOf(c);
        // The ESC position itself is never sent as a character.
        if (d >= 0 && d != ESC) return new int[]{d};
        int e = EXT.indexOf(c);
        return e >= 0 ? new int[]{ESC, EXT_CODES[e]} : null;
    }

    /** TP-DA: an international or national number, or else a name packed as GSM 7-bit. */
    private static byte[] destination(String to) {
        if (to.matches("\\+?[0-9]{1,20}")) {
            String digits = to.startsWith("+") ? to.substring(1) : to;
            byte[] a = new byte[2 + (digits.length() + 1) / 2];
            a[0] = (byte) digits.length();
            // 0x91 marks an international number, its + dropped; 0x81 a number without one.
            a[1] = (byte) (to.startsWith("+") ? 0x91 : 0x81);
            for (int n = 0; n < digits.length(); n++) {
                // Low nibble first, as address() reads them.
                a[2 + n / 2] |= (byte) ((digits.charAt(n) - '0') << (n % 2 * 4));
            }
            // An odd count fills the last high nibble with 0xF.
            if (digits.length() % 2 == 1) a[a.length - 1] |= (byte) 0xF0;
            return a;
        }
        // At most eleven characters fit; one without a septet of its own goes as '?'.
        List<Integer> name = new ArrayList<>();
        for (char c : to.toCharArray()) {
            if (name.size() == 11) break;
            int d = GSM.indexOf(c);
            name.add(d >= 0 && d != ESC ? d : GSM.indexOf('?'));
        }
        byte[] packed = pack(name, 0);
        byte[] a = new byte[2 + packed.length];
        // 11 characters are 77 bits, 20 semi-octets.
        a[0] = (byte) ((name.size() * 7 + 3) / 4);   // the semi-octets in use
        // Alphanumeric type: its 0x70 bits are 0x50, as address() checks.
        a[1] = (byte) 0xD0;
        System.arraycopy(packed, 0, a, 2, packed.length);
        return a;
    }

    /** Septets packed into octets, the first one skip septets in (room left for a header). */
    private static byte[] pack(List<Integer> septets, int skip) {
        // Rounded up to whole octets: 160 septets take 140.
        byte[] out = new byte[((skip + septets.size()) * 7 + 7) / 8];
        for (int n = 0; n < septets.size(); n++) {
            int bit = (skip + n) * 7, o = bit / 8, shift = bit % 8, v = septets.get(n);
            out[o] |= (byte) (v << shift);
            // At shift 0 or 1 the septet fits in one octet.
            if (shift > 1) out[o + 1] |= (byte) (v >> (8 - shift));
        }
        return out;
    }
}
