/*
 * Checks Pdu's SMS encoding and parsing against the standard PDU layout. delivered turns a SUBMIT
 * built by Pdu.submit into the DELIVER the network would store, and parseDeliver reads it back, so
 * a text round-trips without a modem. The tests cover packed GSM text with extension characters,
 * UCS-2 with surrogate pairs, splitting into concatenated parts, alphanumeric senders, 16-bit
 * references and status reports.
 */
package nl.norlavo.wisp.desktop.at;

import static org.junit.jupiter.api.Assertions.*;

import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

class PduTest {
    private static final String SMSC = "07911326040000F0";
    private static final String NUMBER = "+31641600986", FROM = "0B911346610089F6";
    private static final String TIME = "20806291731480";     // 2002-08-26 19:37:41 +02:00

    /** What the network makes of a SUBMIT: a stored DELIVER from NUMBER with its user data. */
    private static String delivered(Pdu.Submit s) {
        // Drops the leading 00, the empty service-centre field, so t is the TPDU alone, whose
        // octet count tpduLength must match.
        String t = s.hex.substring(2);
        assertEquals(s.tpduLength * 2, t.length());
        int first = Integer.parseInt(t.substring(0, 2), 16);
        // The address digit count sits at hex offset 4 and the digits start at 8, half an octet
        // each, rounded up to whole octets; 11 digits give (11+1)/2*2 = 12 hex chars, so da = 20,
        // where PID and DCS begin.
        int da = 8 + (Integer.parseInt(t.substring(4, 6), 16) + 1) / 2 * 2;
        // Type-of-number bits 101 mark an alphanumeric sender, whose address is copied as is; any
        // other address is replaced by the fixed FROM.
        boolean named = (Integer.parseInt(t.substring(6, 8), 16) & 0x70) == 0x50;
        String oa = named ? t.substring(4, da) : FROM;
        // The DELIVER's first octet keeps only the user-data-header bit 0x40 of the SUBMIT. The
        // message reference is dropped, and the service-centre time goes between DCS and the user
        // data.
        return SMSC + String.format("%02X", 0x04 | first & 0x40) + oa + t.substring(da, da + 4)
                + TIME + t.substring(da + 4);
    }

    private static long epochMs(String iso) {
        return OffsetDateTime.parse(iso).toInstant().toEpochMilli();
    }

    private static Pdu.Deliver roundTrip(String text) {
        List<Pdu.Submit> parts = Pdu.submit(NUMBER, text, 7, false);
        assertEquals(1, parts.size());
        return Pdu.parseDeliver(delivered(parts.get(0)));
    }

    @Test
    void gsmTextGoesOutPackedAndAKnownDeliverReads() {
        Pdu.Submit s = Pdu.submit("+46708251358", "hellohello", 0, false).get(0);
        assertEquals("0001000B916407281553F800000AE8329BFD4697D9EC37", s.hex);
        assertEquals(22, s.tpduLength);
        Pdu.Deliver d = Pdu.parseDeliver(SMSC + "04" + FROM + "0000" + TIME + "0CC8F71D14969741F977FD07");
        assertEquals(NUMBER, d.from);
        assertEquals("How are you?", d.text);
        assertEquals(epochMs("2002-08-26T19:37:41+02:00"), d.timestamp);
        // A single-part text has no concatenation reference, which parseDeliver gives as -1.
        assertEquals(-1, d.reference);
        // The last time octet is the zone in quarter hours with swapped digits; 4A sets the sign
        // bit on 24 quarters, six hours behind.
        String minusSix = TIME.substring(0, 12) + "4A";
        assertEquals(epochMs("2002-08-26T19:37:41-06:00"),
                Pdu.parseDeliver(SMSC + "04" + FROM + "0000" + minusSix + "00").timestamp);
        // 21 is a SUBMIT first octet with the status-report request bit 0x20 set; the text sent
        // without a report above starts 0001.
        assertTrue(Pdu.submit(NUMBER, "x", 0, true).get(0).hex.startsWith("0021"), "report asked");
    }

    @Test
    void extensionCharactersStayGsmAndAnEscapeIsNeverSplit() {
        String ext = "€ [x] {y} ~^|\\ @£ñ";
        assertEquals(ext, roundTrip(ext).text);
        assertTrue(Pdu.submit(NUMBER, ext, 0, false).get(0).hex.contains("0000"), "DCS 0");
        // 152 a's plus the euro's two-septet escape need 154 septets, one more than the 153 a part
        // holds after its concatenation header, so the escape pair moves whole into part two.
        List<Pdu.Submit> parts = Pdu.submit(NUMBER, "a".repeat(152) + "€" + "b".repeat(9), 9, false);
        assertEquals(2, parts.size());
        Pdu.Deliver one = Pdu.parseDeliver(delivered(parts.get(0)));
        Pdu.Deliver two = Pdu.parseDeliver(delivered(parts.get(1)));
        assertEquals("a".repeat(152), one.text);
        assertEquals("€" + "b".repeat(9), two.text);
        assertEquals(9, two.reference);
        assertEquals(2, two.part);
    }

    @Test
    void aLongUnicodeTextComesBackWholeInPartOrder() {
        // The 66 é's plus the emoji's two UTF-16 units make 68, over the 67 that a UCS-2 part
        // holds after its header, so part one stops at the é's and the 168 units need three parts.
        String text = "é".repeat(66) + "😀" + "y".repeat(100);
        List<Pdu.Submit> parts = Pdu.submit(NUMBER, text, 200, false);
        assertEquals(3, parts.size());
        String[] texts = new String[3];
        for (int i = parts.size() - 1; i >= 0; i--) {        // stored out of order
            Pdu.Deliver d = Pdu.parseDeliver(delivered(parts.get(i)));
            assertEquals(200, d.reference);
            assertEquals(3, d.total);
            texts[d.part - 1] = d.text;
        }
        assertEquals("é".repeat(66), texts[0]);            // the surrogate pair moved on whole
        assertEquals(text, String.join("", texts));
        assertEquals("Hi 😀", roundTrip("Hi 😀").text);
    }

    @Test
    void aFrameIsOneGsmText() {
        byte[] coded = new byte[118];
        for (int i = 0; i < coded.length; i++) coded[i] = (byte) (i * 37);
        // 118 bytes give 158 Base64 characters without padding; with the #w prefix the frame is
        // exactly 160, the most one unsplit GSM text holds.
        String frame = "#w" + Base64.getEncoder().withoutPadding().encodeToString(coded);
        assertEquals(160, frame.length());
        assertEquals(frame, roundTrip(frame).text);
    }

    @Test
    void namedSendersSixteenBitReferencesAndStatusReports() {
        Pdu.Deliver named = Pdu.parseDeliver(delivered(Pdu.submit("My Bank", "Hi", 0, false).get(0)));
        assertEquals("My Bank", named.from);
        assertEquals("Hi", named.text);
        // 44 is a DELIVER with a user-data header and DCS 08 is UCS-2; the header element 08
        // carries a 16-bit reference 1234, total 2 and part 1.
        Pdu.Deliver part = Pdu.parseDeliver(SMSC + "44" + FROM + "0008" + TIME + "0906080412340201" + "0041");
        assertEquals(0x1234, part.reference);
        assertEquals(2, part.total);
        assertEquals(1, part.part);
        assertEquals("A", part.text);

        String report = SMSC + "062A" + FROM + TIME + TIME + "00";
        Pdu.StatusReport r = Pdu.parseStatusReport(report);
        assertEquals(NUMBER, r.recipient);
        assertEquals(42, r.reference);
        assertEquals(0, r.status);
        // A status report is not read as a DELIVER, and a DELIVER is not read as a report.
        assertNull(Pdu.parseDeliver(report));
        assertNull(Pdu.parseStatusReport(SMSC + "04" + FROM + "0000" + TIME + "00"));
        // A cut-off PDU and null input both give null rather than an exception.
        assertNull(Pdu.parseStatusReport("0006"));
        assertNull(Pdu.parseStatusReport(null));
    }
}
