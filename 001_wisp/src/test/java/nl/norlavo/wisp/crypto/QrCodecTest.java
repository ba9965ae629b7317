package nl.norlavo.wisp.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class QrCodecTest {

    private static byte[] message(long seed) {
        byte[] b = new byte[1327];
        new Random(seed).nextBytes(b);
        return b;
    }

    @Test
    void wholeCodeRoundTripsAndOtherTextIsRefused() {
        byte[] m = message(1);
        String code = QrCodec.encode(m);
        assertArrayEquals(m, QrCodec.decode(code));
        assertFalse(QrCodec.fromOtherVersion(code));
        for (String other : new String[] { "hello", "https://example.org", "WISP1:***", null,
                QrCodec.encodeParts(m, 4).get(0) }) {
            assertNull(QrCodec.decode(other), other);
        }
        assertNull(QrCodec.parsePart("hello"));
        assertNull(QrCodec.parsePart(code));
        String newer = code.replace("WISP1:", "WISP2:");
        assertNull(QrCodec.decode(newer));
        assertTrue(QrCodec.fromOtherVersion(newer));
        assertTrue(QrCodec.fromOtherVersion(QrCodec.encodeParts(m, 4).get(1).replace("WISP1.", "WISP2.")));
        assertFalse(QrCodec.fromOtherVersion("hello"));
    }

    @Test
    void partsJoinInAnyOrderAndAnotherCodeStartsOver() {
        byte[] m = message(2);
        List<String> parts = QrCodec.encodeParts(m, 4);
        List<String> others = QrCodec.encodeParts(message(3), 4);
        QrCodec.Assembler a = new QrCodec.Assembler();
        assertEquals(0, a.total());
        a.add(QrCodec.parsePart(others.get(0)));
        a.add(QrCodec.parsePart(parts.get(3)));
        assertEquals(1, a.have());
        assertEquals(4, a.total());
        a.add(QrCodec.parsePart(parts.get(1)));
        a.add(QrCodec.parsePart(parts.get(1)));
        a.add(QrCodec.parsePart(parts.get(0)));
        assertEquals(3, a.have());
        assertNull(a.message());
        QrCodec.Part last = QrCodec.parsePart(parts.get(2));
        assertEquals(QrCodec.parsePart(parts.get(0)).id, last.id);
        a.add(last);
        assertArrayEquals(m, a.message());
    }
}
