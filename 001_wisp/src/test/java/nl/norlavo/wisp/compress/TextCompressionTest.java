package nl.norlavo.wisp.compress;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TextCompressionTest {

    @Test
    void roundTripsAndEnglishComesOutShorter() throws Exception {
        TextModel model = TextModel.one();
        String english = "Are you coming to dinner tonight? I will bring the bread and some cheese.";
        byte[] coded = TextCompression.compress(model, english);
        assertTrue(coded.length < english.getBytes(StandardCharsets.UTF_8).length);
        for (String text : new String[] {english, "Café \uD83D\uDE00 \u00e9\u00e9n", ""})
            assertEquals(text, TextCompression.decompress(model, TextCompression.compress(model, text)));
    }
}
