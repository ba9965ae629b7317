package nl.norlavo.wisp.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DisguiseTest {

    @Test
    void disguisedTextsRevealTheCiphertext() {
        SecureRandom rng = new SecureRandom();
        byte[] ciphertext = new byte[80];
        rng.nextBytes(ciphertext);
        List<Disguise.Piece> pieces = new ArrayList<>();
        for (String text : Disguise.hide(ciphertext, rng)) {
            assertTrue(text.length() <= Disguise.SMS_CHARS && text.matches("[A-Z][A-Za-z',.?! ]*[.?!]"), text);
            pieces.add(Disguise.reveal(text));
        }
        assertArrayEquals(ciphertext, Disguise.join(pieces));
    }
}
