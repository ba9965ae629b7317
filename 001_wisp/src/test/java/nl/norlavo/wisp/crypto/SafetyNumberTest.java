package nl.norlavo.wisp.crypto;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SafetyNumberTest {
    @Test
    void sameForBothSidesAndAnotherKeyGivesAnotherNumber() {
        byte[] a = IdentityKeys.fromSeed(new byte[32]).publicKey();
        byte[] b = a.clone();
        b[0] ^= 1;
        byte[] c = a.clone();
        c[31] ^= 1;
        String ab = SafetyNumber.of(a, b);
        assertTrue(ab.matches("[0-9]{5}( [0-9]{5}){11}"), ab);
        assertEquals(ab, SafetyNumber.of(b, a));
        assertNotEquals(ab, SafetyNumber.of(a, c));
        String[] lines = SafetyNumber.formatted(ab).split("\n");
        assertEquals(4, lines.length);
        assertTrue(lines[0].matches("[0-9]{5}  [0-9]{5}  [0-9]{5}"), lines[0]);
    }
}
