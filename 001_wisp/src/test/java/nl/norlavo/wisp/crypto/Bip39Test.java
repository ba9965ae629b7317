package nl.norlavo.wisp.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class Bip39Test {
    private static final String VECTOR = "letter advice cage absurd amount doctor acoustic avoid letter advice cage"
            + " absurd amount doctor acoustic avoid letter advice cage absurd amount doctor acoustic bless";

    @Test
    void standardVectorBothWaysAndPrintedLayoutReadsBack() throws Exception {
        byte[] entropy = new byte[32];
        Arrays.fill(entropy, (byte) 0x80);
        List<String> words = Bip39.english().toMnemonic(entropy);
        assertEquals(VECTOR, String.join(" ", words));
        assertArrayEquals(entropy, Bip39.english().toEntropy(Bip39.split(VECTOR.toUpperCase())));
        StringBuilder printed = new StringBuilder();   // as Cli init prints them
        for (int i = 0; i < words.size(); i++) {
            printed.append(String.format("  %2d. %-10s%s", i + 1, words.get(i), i % 4 == 3 ? "\n" : ""));
        }
        assertEquals(words, Bip39.split(printed.toString()));
    }

    @Test
    void wrongCountUnknownWordAndBadChecksumAreRefused() {
        List<String> words = new ArrayList<>(Bip39.split(VECTOR));
        assertEquals(InvalidPhraseException.Reason.WRONG_COUNT, refused(words.subList(0, 23)).reason);
        assertEquals(InvalidPhraseException.Reason.WRONG_COUNT, refused(Bip39.split("")).reason);
        List<String> typo = new ArrayList<>(words);
        typo.set(4, "amont");
        InvalidPhraseException e = refused(typo);
        assertEquals(InvalidPhraseException.Reason.UNKNOWN_WORD, e.reason);
        assertEquals(5, e.position);
        assertEquals("amont", e.word);
        Collections.swap(words, 0, 1);
        assertEquals(InvalidPhraseException.Reason.BAD_CHECKSUM, refused(words).reason);
    }

    private static InvalidPhraseException refused(List<String> words) {
        return assertThrows(InvalidPhraseException.class, () -> Bip39.english().toEntropy(words));
    }
}
